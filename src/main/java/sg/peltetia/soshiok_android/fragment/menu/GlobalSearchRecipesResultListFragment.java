/*
 * Shows recipe search results for one query in a pull-to-refresh list with an alphabetical
 * fast-scroll index, loading them a page at a time. getSearchRecipeArticles bumps page and
 * searches; getSearchListener parses the reply and asks for extra details on those recipes, and
 * its inner listener merges them and adds the page to recipeArticles, the list the adapter wraps.
 * Pull-to-refresh, and a resume with an empty list, start over from page 1; reaching the last row
 * requests the next page, and the error listener rolls page back by one. RecipeAdapter also serves
 * the section index, mapping a letter to the first recipe whose title starts with it, and tapping
 * a row opens that recipe's article screen.
 */
package sg.peltetia.soshiok_android.fragment.menu;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.base.DataParsingController;
import sg.peltetia.soshiok_android.base.SoshiokException;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.fragment.recipe.RecipeArticleFragment;
import sg.peltetia.soshiok_android.model.MRecipe;
import sg.peltetia.soshiok_android.model.MRecipeGroup;
import sg.peltetia.soshiok_android.networking.SoshiokVolley;
import sg.peltetia.soshiok_android.networking.VolleyErrorHelper;
import sg.peltetia.soshiok_android.utility.FontUtility;
import sg.peltetia.soshiok_android.utility.StringMatcher;
import sg.peltetia.soshiok_android.utility.ToastUtility;
import sg.peltetia.soshiok_android.widget.IndexableListView;
import sg.peltetia.soshiok_android.widget.RefreshIndexableListView;

public class GlobalSearchRecipesResultListFragment extends BaseFragment implements
        AdapterView.OnItemClickListener {

    private RefreshIndexableListView lvRecipes;
    /**
     * Backing list of the adapter; it is cleared and appended in place, so the adapter built in
     * findViews keeps seeing each change.
     */
    private List<MRecipe> recipeArticles = new ArrayList<MRecipe>();
    private RecipeAdapter adapter;

    private String query;
    private List<MRecipe> recipeBackup;
    private MRecipeGroup curArticle;

    int index, top;
    View v;

    /**
     * The no-argument form leaves query null; onCreate then fills it from saved state when the
     * fragment is recreated.
     */
    public GlobalSearchRecipesResultListFragment() {
        this(null);
    }

    public GlobalSearchRecipesResultListFragment(String query) {
        this.query = query;
        // Marks this screen as being in search mode for the shared BaseFragment state.
        isSearchMode = true;
        recipeArticles = new ArrayList<MRecipe>();
        recipeBackup = new ArrayList<MRecipe>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A query given to the constructor takes precedence over the saved one.
        if (savedInstanceState != null && query == null) {
            query = savedInstanceState.getString("query");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("query", query);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        actionBar.setDisplayHomeAsUpEnabled(false);
        showCustomActionBar(Boolean.valueOf(false), null, "Recipes", false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,
            MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Results are fetched again, from the first page, only when none are held, so returning to this
     * screen keeps the loaded list and its page count.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (recipeArticles.size() == 0) {
            page = 0;
            getSearchRecipeArticles();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.v("GlobalSearchResultListFragment", "onStrop");
        // Puts the shared action bar back to the Search Results title once this screen is no
        // longer visible.
        showCustomActionBar(false, null, "Search Results", true, false, null,
                null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.global_searchresult_recipe_list_fragment, null);
        findViews(view);
        return view;
    }

    private void findViews(View view) {
        lvRecipes = (RefreshIndexableListView) view
                .findViewById(R.id.gs_listRecipeArticles);

        lvRecipes.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<IndexableListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<IndexableListView> refreshView) {
                // Page returns to 0 because getSearchRecipeArticles increments before requesting,
                // so this request is page 1; clearing now empties the screen while it loads.
                page = 0;
                recipeArticles.clear();
                adapter.notifyDataSetChanged();
                getSearchRecipeArticles();
            }
        });

        lvRecipes.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

            @Override
            public void onLastItemVisible() {
                // Each time the last row comes into view, this asks for the page after the current
                // one.
                getSearchRecipeArticles();
            }
        });

        // Wraps recipeArticles by reference, so later clear and addAll calls on that list show up
        // after notifyDataSetChanged.
        adapter = new RecipeAdapter(mContext, R.layout.recipes_row,
                recipeArticles);

        lvRecipes.setAdapter(adapter);
        lvRecipes.setOnItemClickListener(this);
    }

    public void getSearchRecipeArticles() {
        showProgressBar(true);
        // Incremented before the request so it carries the page being fetched; the error listener
        // decrements it. For example, with page 2 loaded, a failed request for page 3 leaves page
        // at 2, so the next attempt asks for 3 again.
        page++;
        SoshiokVolley.getSfClient().searchRecipes(mContext, query, page,
                getSearchListener(), getErrorListener());
    }

    private Response.Listener<JSONObject> getSearchListener() {
        return new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject json) {
                // The parsed list is a final local captured by the inner listener, so each reply
                // merges details into its own page of recipes rather than a shared field.
                final List<MRecipe> recipes = DataParsingController.parseRecipeSearchData(json);
                final String ids = MRecipe.getIdsFromRecipes(recipes);
                
                // Second request: details for all parsed recipes, fetched by their id string; the
                // same error listener handles its failure.
                SoshiokVolley.getVnvClient().getPresenterInforFromPeltetia(mContext, "recipe", ids, new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray jsonArr) {
                        showProgressBar(false);
                        try {
                            MRecipe.mergeVnvRecipesInfo(recipes, jsonArr);
                            // Page is read when this reply arrives: after a refresh or first load
                            // it is 1 and the list is replaced, otherwise the page is appended.
                            // For example, with pages 1 and 2 shown, the reply for page 3 adds its
                            // recipes after them.
                            if (page == 1) {
                                recipeArticles.clear();
                            }
                            recipeArticles.addAll(recipes);
                            
                            adapter.notifyDataSetChanged();
                            // Stops the pull-to-refresh spinner whether this reply came from a
                            // pull, a resume or load-more.
                            lvRecipes.onRefreshComplete();
                            
                            // The toast depends on the whole list, so an empty later page after
                            // earlier results shows nothing.
                            if (recipeArticles == null || recipeArticles.size() == 0) {
                                ToastUtility.showToastWithImage(mContext,
                                        -1, "Not Found",
                                        0);
                            }
                            
                        } catch (SoshiokException e) {
                            e.printStackTrace();
                        }
                        
                    }
               
                    
                }, getErrorListener());
            }
        };
    }

    protected Response.ErrorListener getErrorListener() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError err) {
                // Closes any dialog and the progress bar and stops the refresh spinner, then rolls
                // page back one so a retry asks for the same page.
                hideDialog();
                showProgressBar(false);
                page--;
                lvRecipes.onRefreshComplete();
                Log.e("Error", err.toString());
                Log.e("Connection Failed",
                        "Connection Failed => " + err.getMessage()
                                + " stack trace: " + err.getStackTrace());
                VolleyErrorHelper.getMessage(err, mContext);
                ToastUtility.showToastWithImage(mContext,
                        -1, "Connection Failed",
                        0);
                // Passes the failure on to the registered action listener, when one is set.
                if (actionListener != null) {
                    actionListener.handleErrorEvent();
                }
            }
        };
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        // The row id serves as the index into recipeArticles; ArrayAdapter reports each item's
        // position as its id.
        gotoRecipeArticle(recipeArticles.get((int) arg3));
    }

    public void gotoRecipeArticle(MRecipe article) {
        // Outside a ContentActivity the tap does nothing.
        if (getActivity() != null
                && getActivity() instanceof ContentActivity) {
            ContentActivity activity = (ContentActivity) getActivity();
            activity.switchContentByAddingInsteadOfReplacing(
                    new RecipeArticleFragment(article, true), true);
        }
    }

    public class RecipeAdapter extends ArrayAdapter<MRecipe> implements
            SectionIndexer {
        private Context ctx;
        private RecipeArticlesHolder holder;
        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
        /**
         * Index letters in section order: index 0 is '#', for titles starting with a digit, and
         * indexes 1 to 26 are A to Z.
         */
        private String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

        public RecipeAdapter(Context context, int resource,
                List<MRecipe> objects) {
            super(context, resource, objects);
            ctx = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row keeps its holder in the tag, so views are looked up only when a row
            // is first inflated.
            View row = convertView;
            MRecipe recipeArticle = recipeArticles.get(position);

            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(ctx);
                row = inflater.inflate(R.layout.recipes_detail_row, parent,
                        false);
                holder = new RecipeArticlesHolder();
                holder.ivThumb = (ImageView) row.findViewById(R.id.ivThumb);
                holder.tvAuthrName = (TextView) row.findViewById(R.id.tvName);
                holder.tvCountCmt = (TextView) row.findViewById(R.id.tvCountCmt);
                holder.tvCountView = (TextView) row.findViewById(R.id.tvCountView);
                holder.tvCountLike = (TextView) row.findViewById(R.id.tvCountLike);
                holder.tvTitle = (TextView) row.findViewById(R.id.tvTitlePlace);

                row.setTag(holder);
            } else {
                holder = (RecipeArticlesHolder) row.getTag();
            }

            // The author line falls back in order: author name, then custom author, then publisher
            // name, then empty. A recipe with only a publisher name shows that name.
            if (recipeArticle.getAuthorName() != null) {
                holder.tvAuthrName.setText(recipeArticle.getAuthorName());
            } else if (recipeArticle.getCustomAuthor() != null) {
                holder.tvAuthrName.setText(recipeArticle.getCustomAuthor());
            } else if (recipeArticle.getPublisherName() != null) {
                holder.tvAuthrName.setText(recipeArticle.getPublisherName());
            } else {
                // Every branch sets some text, so a recycled row never keeps the previous recipe's
                // author.
                holder.tvAuthrName.setText("");
            }
            // Counts become text through StringBuilder so the number is shown; passing an int to
            // setText would treat it as a resource id.
            holder.tvCountCmt.setText(new StringBuilder().append(recipeArticle.getCommentsCount()).toString());
            holder.tvCountView.setText(new StringBuilder().append(recipeArticle.getViewsCount()).toString());
            holder.tvCountLike.setText(new StringBuilder().append(recipeArticle.getLikesCount()).toString());

            // A null title is shown as empty so a recycled row does not keep an old title.
            if (recipeArticle.getTitle() != null) {
                holder.tvTitle.setText(recipeArticle.getTitle());
            } else {
                holder.tvTitle.setText("");
            }

            // Fonts are set on each bind, recycled rows included, using the hosting activity as
            // context.
            holder.tvAuthrName.setTypeface(FontUtility.get(getActivity(),
                    "Roboto-Bold.ttf"));
            holder.tvTitle.setTypeface(FontUtility.get(getActivity(),
                    "Roboto-Bold.ttf"));

            holder.tvCountLike.setTypeface(FontUtility.get(getActivity(),
                    "Roboto-Regular.ttf"));
            holder.tvCountCmt.setTypeface(FontUtility.get(getActivity(),
                    "Roboto-Regular.ttf"));
            holder.tvCountView.setTypeface(FontUtility.get(getActivity(),
                    "Roboto-Regular.ttf"));

            // The thumbnail loads asynchronously with the fragment's shared image options, with
            // animateFirstListener notified as each image displays.
            imageLoader.displayImage(recipeArticle.getFeaturedImage(),
                    holder.ivThumb, options, animateFirstListener);

            return row;
        }

        @Override
        public int getPositionForSection(int sectionIndex) {
            // Walks from the requested section back toward '#', so a letter with no matching title
            // jumps to the nearest earlier letter that has one. For example, section 3 ('C') with
            // no C titles but some B titles returns the first B recipe; a match is judged by
            // StringMatcher.match on the first character.
            for (int i = sectionIndex; i >= 0; i--) {
                for (int j = 0; j < getCount(); j++) {
                    String title = getItem(j).getTitle();
                    // recipes without a title cannot be indexed
                    if (title == null || title.length() == 0) {
                        continue;
                    }
                    // Section 0 ('#') takes the first title whose first character matches any
                    // digit from 0 to 9.
                    if (i == 0) {

                        for (int k = 0; k <= 9; k++) {
                            if (StringMatcher
                                    .match(String.valueOf(title.charAt(0)),
                                            String.valueOf(k))) {
                                return j;
                            }
                        }
                    } else {
                        if (StringMatcher
                                .match(String.valueOf(title.charAt(0)),
                                        String.valueOf(mSections.charAt(i)))) {
                            Log.d("Index_S", title);
                            return j;
                        }
                    }
                }
            }
            // When no section down to '#' has a match, position 0 is returned.
            return 0;
        }

        @Override
        public int getSectionForPosition(int position) {
            // Returns section 0 for every position.
            return 0;
        }

        @Override
        public Object[] getSections() {
            // One single-character string per index letter, in the same order
            // getPositionForSection uses.
            String[] sections = new String[mSections.length()];
            for (int i = 0; i < mSections.length(); i++)
                sections[i] = String.valueOf(mSections.charAt(i));
            return sections;
        }
    }

    /**
     * Row view references stored in each row's tag by getView, so recycled rows skip findViewById.
     */
    public static class RecipeArticlesHolder {
        public TextView tvTitle, tvCountCmt, tvCountView, tvCountLike, tvAuthrName;
        public ImageView ivThumb;

    }

}
