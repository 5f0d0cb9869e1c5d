/*
 * Shows a recipe's method steps in a ListView, one row per MMethod returned by
 * recipe.getMethods(). The fragment restores its recipe after re-creation, reports a tracking
 * event when its view is made, and binds MethodAdapter to the steps list. The adapter recycles
 * rows through a MethodHolder stored as the row tag, sets each step's text, and shows the step
 * image only when a usable URL is present. Tapping that image opens a ViewImagePopupWindow that
 * loads the same URL.
 */
package sg.peltetia.soshiok_android.fragment.recipe;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.at.ATParams;

import java.util.ArrayList;
import java.util.List;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.model.MMethod;
import sg.peltetia.soshiok_android.model.MRecipe;
import sg.peltetia.soshiok_android.networking.ATTagging;
import sg.peltetia.soshiok_android.networking.NetRating;
import sg.peltetia.soshiok_android.utility.FontUtility;
import sg.peltetia.soshiok_android.widget.ViewImagePopupWindow;

/**
 * Lists the recipe's method steps with optional images. onCreateView reads recipe, so this
 * fragment must be built with the MRecipe constructor; a framework re-creation restores recipe
 * from the saved state.
 */
@SuppressLint("ValidFragment")
public class SubMethodFragment extends BaseFragment {
    private MRecipe recipe;
    private ListView lvMethod;
    /**
     * The constructor's empty list is replaced in findViews by recipe.getMethods(). getView
     * indexes this field, which is the same list handed to the adapter.
     */
    private List<MMethod> steps;
    private MethodAdapter adapter;

    public SubMethodFragment() {
    }

    @SuppressLint("ValidFragment")
    public SubMethodFragment(MRecipe recipe) {
        this.recipe = recipe;
        this.steps = new ArrayList<MMethod>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment built with MRecipe keeps its recipe. Only a no-argument re-creation leaves
        // recipe null and reads it back from the saved state.
        if (savedInstanceState != null && recipe == null) {
            recipe = (MRecipe) savedInstanceState.getSerializable("recipe");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("recipe", recipe);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        // recipe is used here first, so a fragment with no recipe throws at this call.
        NetRating.trackingEvent("Enter Recipe_Method_View " + recipe.getTitle(),
                mContext);
        View v = inflater.inflate(R.layout.recipe_subsection_method, container,
                false);
        findViews(v);
        return v;
    }

    private void findViews(View v) {
        lvMethod = (ListView) v.findViewById(R.id.lvMethod);
        steps = recipe.getMethods();
        adapter = new MethodAdapter(this.mContext, R.layout.recipe_method_row,
                steps);
        lvMethod.setAdapter(adapter);
    }

    public class MethodAdapter extends ArrayAdapter<MMethod> {

        /**
         * Reassigned on each getView call and valid only during that call. The click listener
         * captures method, not holder.
         */
        private MethodHolder holder;

        private Context ctx;

        public MethodAdapter(Context context, int resource, List<MMethod> objects) {
            super(context, resource, objects);
            this.ctx = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            final MMethod method = steps.get(position);
            // Every row uses the same layout. A fresh row gets a new holder stored as its tag, and
            // a recycled row always carries a MethodHolder that can be reused.
            if (v == null) {
                v = LayoutInflater.from(this.ctx).inflate(
                        R.layout.recipe_method_row,
                        parent, false);
                this.holder = new MethodHolder();
                holder.tvMethod = (TextView) v.findViewById(R.id.tvMethod);
                holder.ivMethod = (ImageView) v.findViewById(R.id.ivMethod);
                v.setTag(holder);
            } else {
                holder = (MethodHolder) v.getTag();
            }

            holder.tvMethod.setText(method.getContent());

            // The image is reset to GONE first because a recycled row may still show the previous
            // step's picture. It becomes visible only for a non-empty URL other than the literal
            // "Coming Soon", so both "" and "Coming Soon" stay hidden.
            holder.ivMethod.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(method.getImageUrl())) {
                if (!method.getImageUrl().equals("Coming Soon")) {
                    holder.ivMethod.setVisibility(View.VISIBLE);
                    imageLoader.displayImage(method.getImageUrl(),
                            holder.ivMethod, options);
                }
            }

            // A new listener replaces the old one on every bind. Its field initializers run when
            // it is created, so each getView call reads the display and inflates a fresh
            // dialog_imageview view before any tap.
            holder.ivMethod.setOnClickListener(new View.OnClickListener() {
                Display display = getActivity().getWindowManager()
                        .getDefaultDisplay();
                LayoutInflater inflater = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.dialog_imageview, null,
                        false);
                ImageView viewMethod = (ImageView) view
                        .findViewById(R.id.viewMethod);

                @Override
                public void onClick(View v) {
                    ATTagging
                    .tagClicks(
                            mContext,
                            "image view method is clicked",
                            "19"
                                    ,
                            "", ATParams.clicType.navigation);

                    NetRating.trackingEvent("Enter Recipe_ShowImageMethod_View",
                            mContext);
                    // The popup gets the display's width and height, the inflated dialog view and
                    // the tapped image view v, which shadows the row variable of the same name.
                    // The same URL and options are then loaded into the dialog's viewMethod.
                    new ViewImagePopupWindow(display
                            .getWidth(), display.getHeight(), view, v);
                    imageLoader.displayImage(method.getImageUrl(), viewMethod,
                            options);
                }
            });

            holder.tvMethod.setTypeface(FontUtility.get(getActivity(),
                    "Roboto-Regular.ttf"));

            return v;
        }
    }

    public static class MethodHolder {
        public TextView tvMethod;
        public ImageView ivMethod;
    }
}
