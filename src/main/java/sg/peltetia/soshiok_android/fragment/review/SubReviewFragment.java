/*
 * Displays one review: onCreate restores the review model after a re-creation, onCreateView sends
 * a tracking event and looks up the views, and onActivityCreated fills them. The calls must run in
 * that order, because onActivityCreated writes into view fields that only findViews assigns. The
 * review body is rendered in a WebView through an HTML template that loads a bundled font. The
 * creation timestamp is re-parsed into a weekday-style date.
 */
package sg.peltetia.soshiok_android.fragment.review;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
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
import sg.peltetia.soshiok_android.model.MReview;
import sg.peltetia.soshiok_android.networking.NetRating;
import sg.peltetia.soshiok_android.utility.FontUtility;
import sg.peltetia.soshiok_android.utility.TextRefineUtil;
import sg.peltetia.soshiok_android.widget.CircleImage;

/**
 * review is set by the one-argument constructor, or restored from the saved state after a
 * framework re-creation. onCreateView and onActivityCreated read it without a null check, so it
 * must be supplied before the view is created.
 */
@SuppressLint("ValidFragment")
public class SubReviewFragment extends BaseFragment {
	private MReview review;
	private WebView wvContent;
	private TextView tvTitle, tvCommentCount, tvLikeCount, tvViewCount,
			tvName, tvPushlishBy;
	private ImageView ivThumb;
	private CircleImage ivAvatar;
	private TextView tvDateTime;
	private final static String PAGE_HTML = "<html>\n"
			+ "  <style type=\"text/css\"> \n"
			+ "   @font-face { \n"
			+ "       font-family: MyFont; \n"
			+ "       src: url(\"file:///android_asset/fonts/Roboto-Regular.ttf\") \n"
			+ "   } \n"
			+ "   body { \n"
			+ "       font-size: 15pt; \n"
			+ " color: #666666"
			+ "   } \n  </style> \n  <body bgcolor=\"#ffffff\">\n" + "    %s<br>"
			+ "  </body>\n" + "</html>";

	public SubReviewFragment(MReview mReview) {
		this.review = mReview;
	}

	public SubReviewFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A review passed to the constructor wins. The bundle is read only when the fragment was
		// rebuilt through the no-argument constructor and review is still unset.
		if (savedInstanceState != null && review == null) {
			review = (MReview) savedInstanceState.getSerializable("review");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under the same "review" key that onCreate reads back, so MReview has to be
		// Serializable for putSerializable and the cast to work.
		outState.putSerializable("review", review);
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The "Reviews" title goes in the second or the third argument depending on the inherited
		// isShowBackButton flag.
		if (isShowBackButton) {
			showCustomActionBar(false, "Reviews", null, false);
		} else {
			showCustomActionBar(false, null, "Reviews", false);
		}
		// The asset base URL is what lets the template's font url resolve. The content is inserted
		// as an argument to format, not as the pattern, so a % sign in the review text cannot
		// break the format call.
		wvContent.loadDataWithBaseURL("file:///android_asset",
				String.format(PAGE_HTML,
						TextRefineUtil.refineString(review.getContent())),
				"text/html", "utf-8", null);
		tvTitle.setText(TextRefineUtil.refineString(review.getTitle()));
		imageLoader.displayImage(review.getFeaturedImage(), ivThumb, options);
		// Appending an empty string turns each count into a String, so setText shows the number as
		// text instead of taking a numeric value as a resource id.
		tvCommentCount.setText(review.getCommentsCount() + "");
		tvLikeCount.setText(review.getLikesCount() + "");
		tvViewCount.setText(review.getViewsCount() + "");
		// Without a reviewer, the avatar and name views keep whatever the layout gives them.
		if (review.getReviewer() != null) {
			imageLoader.displayImage(review.getReviewer().getAvatarUrl(),
					ivAvatar, optionsAvatar);

			if (!TextUtils.isEmpty(review.getReviewer().getName())) {
				tvName.setText("By "
						+ TextRefineUtil.refineString(review.getReviewer()
								.getName()));
			} else {
				// An empty name hides the view instead of showing a bare "By ".
				tvName.setVisibility(View.GONE);
			}
		}
		// set date creator
		if (!TextUtils.isEmpty(review.getCreatedDate())) {
			// The same formatter first parses the server form yyyy-MM-dd HH:mm:ss, then
			// applyPattern switches it to weekday, abbreviated month, day and year. If parsing
			// fails, only the stack trace is printed and tvDateTime keeps its layout text.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				Date createDate = df.parse(review.getCreatedDate());
				df.applyPattern("EEEE, MMM dd, yyyy");

				String dateTime = df.format(createDate);
				tvDateTime.setText(dateTime);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		tvPushlishBy.setText(TextRefineUtil.refineString(review.getAgencyName()));

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The event name is the fixed prefix plus the review title, so review must already be set
		// when the view is created.
		NetRating.trackingEvent("Enter Reviews_Descriptions_View "
				+ review.getTitle(), mContext);
		View view = inflater.inflate(R.layout.review_subsection_review,
				container, false);
		findViews(view);
		return view;
	}

	/**
	 * Finds every bound view and sets the bold or regular Roboto typefaces. It runs from
	 * onCreateView, ahead of the data binding in onActivityCreated.
	 */
	private void findViews(View view) {
		wvContent = (WebView) view.findViewById(R.id.wvReview);
		tvTitle = (TextView) view.findViewById(R.id.tvTitlePlace);
		ivThumb = (ImageView) view.findViewById(R.id.ivThumb);
		tvCommentCount = (TextView) view.findViewById(R.id.tvCountCmt);
		tvLikeCount = (TextView) view.findViewById(R.id.tvCountLike);
		tvViewCount = (TextView) view.findViewById(R.id.tvCountView);
		tvTitle.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
		ivAvatar = (CircleImage) view.findViewById(R.id.ivTitle);
		tvName = (TextView) view.findViewById(R.id.tvName);
		tvPushlishBy = (TextView) view.findViewById(R.id.tvPushlishBy);
		tvName.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
		tvPushlishBy.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
		tvDateTime = (TextView) view.findViewById(R.id.tvDateTime);
		tvDateTime.setTypeface(FontUtility.get(mContext, "Roboto-Regular.ttf"));
	}

}
