/*
 * Fills the summary screen for one recipe: title, featured image, comment, like and view counts,
 * author and publisher lines, an HTML body in a WebView, and a formatted creation date.
 * onCreateView reports a tracking event, then findViews looks up each view and sets its typeface,
 * then fillViews copies values from the recipe. fillViews uses the fields that findViews sets, so
 * the two must run in that order. The body is wrapped in PAGE_HTML. Author, publisher and date
 * each fall back to another value when the first choice is missing or cannot be parsed.
 */
package sg.peltetia.soshiok_android.fragment.recipe;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.model.MRecipe;
import sg.peltetia.soshiok_android.networking.NetRating;
import sg.peltetia.soshiok_android.utility.FontUtility;
import sg.peltetia.soshiok_android.utility.TextRefineUtil;

/**
 * Shows the recipe header, counts, author, publisher, HTML body and date. onCreateView reads
 * recipe, so this fragment must be built with the MRecipe constructor; a framework re-creation
 * restores recipe from the saved state.
 */
@SuppressLint("ValidFragment")
public class SubSummaryFragment extends BaseFragment {
    /**
     * The template has a single %s where String.format puts the body. It loads the font from the
     * app's assets and styles text grey at 14pt on white. The template has no other % sign, so
     * adding a literal percent would need %%.
     */
    private static final String PAGE_HTML = "<html>\n"
            + "  <style type=\"text/css\"> \n"
            + "   @font-face { \n"
            + "       font-family: MyFont; \n"
            + "       src: url(\"file:///android_asset/fonts/Roboto-Regular.ttf\") \n"
            + "   } \n"
            + "   body { \n"
            + "       font-family: MyFont; \n"
            + "       font-size: 14pt; \n"
            + " color:#5c5c5c   } \n"
            + "  </style> \n"
            + "  <body bgcolor=\"#ffffff\">%s  </body>\n"
            + "</html>";

    private MRecipe recipe;
    private TextView tvTitle;
    private ImageView ivThumbnail;
    private TextView tvCountComment;
    private TextView tvCountLike;
    private TextView tvCountView;
    private TextView tvAuthor;
    private TextView tvPublisher;
    private WebView wvContent;
    private TextView tvDateTime;

    /**
     * FORMAT_1 is the pattern the stored creation date is parsed with. FORMAT_2 is the display
     * form: full weekday name, abbreviated month, two-digit day and year.
     */
    private static final String DATE_TIME_FORMAT_1 = "yyyy-MM-dd HH:mm:ss";
        private static final String DATE_TIME_FORMAT_2 = "EEEE, MMM dd, yyyy";

    public SubSummaryFragment() {
    }

    @SuppressLint("ValidFragment")
    public SubSummaryFragment(MRecipe recipe) {
        this.recipe = recipe;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a no-argument re-creation leaves recipe null, so only then is the saved copy read
        // back.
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
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        // This is the first use of recipe, so a fragment with no recipe throws here.
        NetRating.trackingEvent("Enter Recipe_Introduction_View "
                + recipe.getTitle(), mContext);
        View v = inflater.inflate(R.layout.recipe_subsection_summary, container,
                false);
        findViews(v);
        fillViews();
        return v;
    }

    private void findViews(View v) {
        tvTitle = (TextView) v.findViewById(R.id.tv_title);
        ivThumbnail = (ImageView) v.findViewById(R.id.iv_thumb);
        tvCountComment = (TextView) v.findViewById(R.id.tv_count_cmt);
        tvCountLike = (TextView) v.findViewById(R.id.tv_count_like);
        tvCountView = (TextView) v.findViewById(R.id.tv_count_view);
        tvTitle.setTypeface(FontUtility.get(getActivity(),
                "Roboto-Bold.ttf"));
        tvCountComment.setTypeface(FontUtility.get(getActivity(),
                "Roboto-Regular.ttf"));
        tvCountLike.setTypeface(FontUtility.get(getActivity(),
                "Roboto-Regular.ttf"));
        tvCountView.setTypeface(FontUtility.get(getActivity(),
                "Roboto-Regular.ttf"));
        tvAuthor = (TextView) v.findViewById(R.id.tv_author);
        tvPublisher = (TextView) v.findViewById(R.id.tv_publisher);
        tvAuthor.setTypeface(FontUtility.get(getActivity(),
                "Roboto-Bold.ttf"));
        tvPublisher.setTypeface(FontUtility.get(getActivity(),
                "Roboto-Bold.ttf"));
        wvContent = (WebView) v.findViewById(R.id.wv_content);
        tvDateTime = (TextView) v.findViewById(R.id.tv_date_time);
        tvDateTime.setTypeface(FontUtility.get(getActivity(),
                "Roboto-Regular.ttf"));
    }

    @SuppressLint("SimpleDateFormat")
	private void fillViews() {
        tvTitle.setText(TextRefineUtil.refineString(recipe.getTitle()));
        // With an empty image URL nothing is loaded, and ivThumbnail keeps whatever its layout
        // shows.
        if (!TextUtils.isEmpty(recipe.getFeaturedImage())) {
            imageLoader.displayImage(recipe.getFeaturedImage(),
                    ivThumbnail, options);
        }
        // Concatenating with "" turns each count into text before it is set.
        tvCountComment.setText("" + recipe.getCommentsCount());
        tvCountLike.setText("" + recipe.getLikesCount());
        tvCountView.setText("" + recipe.getViewsCount());
        // Author precedence is authorName, then customAuthor, and if neither is usable the view is
        // hidden. An empty value or the literal text "null" in any letter case counts as missing.
        if (!TextUtils.isEmpty(recipe.getAuthorName()) && !recipe.getAuthorName().equalsIgnoreCase("null")) {
            tvAuthor.setText("By " + recipe.getAuthorName());
        } else {
            if (!TextUtils.isEmpty(recipe.getCustomAuthor()) && !recipe.getCustomAuthor().equalsIgnoreCase("null")) {
                tvAuthor.setText("By " + recipe.getCustomAuthor());
            } else {
                tvAuthor.setVisibility(View.GONE);
            }
        }

        // Publisher uses the same precedence but has no hiding branch. When both values are
        // missing, tvPublisher stays visible with its layout text.
        if (!TextUtils.isEmpty(recipe.getPublisherName()) && !recipe.getPublisherName().equalsIgnoreCase("null")) {
            tvPublisher.setText(recipe.getPublisherName());
        } else {
            if (!TextUtils.isEmpty(recipe.getCustomPublisher()) && !recipe.getCustomPublisher().equalsIgnoreCase("null")) {
                tvPublisher.setText(recipe.getCustomPublisher());
            }
        }

        // Only &lt; and &gt; are decoded here, so escaped tags render as markup. Other entities
        // are left for the WebView to resolve.
        String recipe_content = TextUtils.isEmpty(recipe.getContent()) ? "" : recipe.getContent().replaceAll("&lt;", "<").replaceAll("&gt;", ">");
        Log.v("content", "recipe content is => " + recipe_content);

        // The test uses the raw content, so an empty body shows "No content available" inside the
        // same template. The body is passed as a format argument, so a % inside it is never read
        // as a format specifier.
        if (!TextUtils.isEmpty(recipe.getContent())) {
            // The base URL is the asset folder, and the page is loaded as UTF-8 HTML with no
            // history URL.
            wvContent
                    .loadDataWithBaseURL("file:///android_asset", String
                            .format(PAGE_HTML, recipe_content),
                            "text/html",
                            "utf-8", null);
        } else {
            wvContent
                    .loadDataWithBaseURL("file:///android_asset", String
                            .format(PAGE_HTML, "No content available"),
                            "text/html",
                            "utf-8", null);
        }
        
      // An empty creation date leaves tvDateTime with its layout text.
      if (!TextUtils.isEmpty(recipe.getCreatedDate())) {
  			SimpleDateFormat sdf1 = new SimpleDateFormat(DATE_TIME_FORMAT_1);
  			SimpleDateFormat sdf2 = new SimpleDateFormat(DATE_TIME_FORMAT_2);
  			Date date = new Date();
  			try {
  				// parse reads the text from its start in the default time zone. format writes
  				// weekday and month names in the device's default locale. If parse throws, the
  				// catch shows the raw date passed through refineString instead.
  				date = sdf1.parse(recipe.getCreatedDate());
  				tvDateTime.setText(sdf2.format(date));
  			} catch (ParseException e) {
  				tvDateTime.setText(TextRefineUtil.refineString(recipe.getCreatedDate()));
  				e.printStackTrace();
  			}
  		} 
      }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
