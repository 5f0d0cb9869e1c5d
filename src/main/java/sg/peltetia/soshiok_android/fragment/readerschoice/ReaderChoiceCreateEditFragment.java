/*
 * Shows an edit screen for one reader's-choice entry: a headline, restaurant name, review and
 * rating. The values come in through the four-argument constructor or, after the framework
 * re-creates the fragment, from the saved state. They fill the form when the view is built. OK
 * copies the form into the create fragment registered under "CREATE_READERS_CHOICE" and rebuilds
 * its pager, then pops the back stack. Cancel and the home button only pop the back stack.
 */
package sg.peltetia.soshiok_android.fragment.readerschoice;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.networking.NetRating;
import sg.peltetia.soshiok_android.utility.FontUtility;

@SuppressLint("ValidFragment")
public class ReaderChoiceCreateEditFragment extends BaseFragment implements OnClickListener
{
	private TextView tvHeadLine, tvResName, tvReview;
	private EditText etHeadLine, etResName, etReview;
	private ImageButton ibOK, ibCancel;
	private RatingBar ratingReadersChoiceEdit;
	private String headline, resName, review;
	/**
	 * The four-argument constructor, or the saved state after a framework re-creation, always
	 * overwrites this default.
	 */
	private float rate = 3.0f;
	ReaderChoiceCreateFragment createFrg;

	/**
	 * Used by the framework when it re-creates the fragment; the fields then stay unset until
	 * onCreate reads them from the saved state.
	 */
	public ReaderChoiceCreateEditFragment()
	{
	}

	@SuppressLint("ValidFragment")
	public ReaderChoiceCreateEditFragment(String headline, String resName, String review, float rate)
	{
		this.headline = headline;
		this.resName = resName;
		this.review = review;
		this.rate = rate;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Restores only when headline is still null, so values set through the four-argument
		// constructor on a live instance are not overwritten by the bundle.
		if (savedInstanceState != null && headline == null)
		{
			headline = savedInstanceState.getString("headline");
			resName = savedInstanceState.getString("resName");
			review = savedInstanceState.getString("review");
			rate = savedInstanceState.getFloat("rate");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The saved values are the ones held in the fields, not the current form text, because
		// edits never write back to these fields.
		outState.putString("headline", headline);
		outState.putString("resName", resName);
		outState.putString("review", review);
		outState.putFloat("rate", rate);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		NetRating.trackingEvent("Enter ReadersChoice_Create_Edit_Info_View", mContext);
		// Inflating with a null root means the layout root's own layout parameters are not
		// applied.
		View view = inflater.inflate(R.layout.reader_choice_create_edit_fragment, null);
		findView(view);
		return view;
	}

	private void findView(View view)
	{
		tvHeadLine = (TextView) view.findViewById(R.id.tvHeadLine);
		tvResName = (TextView) view.findViewById(R.id.tvResName);
		tvReview = (TextView) view.findViewById(R.id.tvYourReview);
		etHeadLine = (EditText) view.findViewById(R.id.etHeadline);
		etResName = (EditText) view.findViewById(R.id.etRestaurantName);
		etReview = (EditText) view.findViewById(R.id.etReview);
		ratingReadersChoiceEdit = (RatingBar) view.findViewById(R.id.ratingRCEdit);
		ibOK = (ImageButton) view.findViewById(R.id.ibRCOK);
		ibCancel = (ImageButton) view.findViewById(R.id.ibRCCancel);
		ibOK.setOnClickListener(this);
		ibCancel.setOnClickListener(this);

		tvHeadLine.setTypeface(FontUtility.get(getActivity(), "Oswald-Regular.ttf"));
		tvResName.setTypeface(FontUtility.get(getActivity(), "Oswald-Regular.ttf"));
		tvReview.setTypeface(FontUtility.get(getActivity(), "Oswald-Regular.ttf"));
		etHeadLine.setTypeface(FontUtility.get(getActivity(), "Oswald-Regular.ttf"));
		etResName.setTypeface(FontUtility.get(getActivity(), "Oswald-Regular.ttf"));
		etReview.setTypeface(FontUtility.get(getActivity(), "Oswald-Regular.ttf"));

		// Found by tag and cast without a check; onClick dereferences it on OK, so the create
		// fragment must be registered under this tag when the form is built.
		createFrg = (ReaderChoiceCreateFragment) getActivity().getSupportFragmentManager().findFragmentByTag("CREATE_READERS_CHOICE");

		// The default headline is a placeholder and is not shown for editing
		if (!TextUtils.isEmpty(headline) && !headline.equalsIgnoreCase(getString(R.string.default_headline)))
		{
			etHeadLine.setText(headline);
		}
		if (!TextUtils.isEmpty(resName))
		{
			etResName.setText(resName);
		}
		if (!TextUtils.isEmpty(review))
		{
			etReview.setText(review);
		}
		// The rating is set unconditionally, unlike the text fields, so the bar always shows the
		// stored rate.
		ratingReadersChoiceEdit.setRating(rate);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				backToCreateReaderChoice();
				break;
			default:
				break;
		}
		// Returns true for every item, including ones that are not handled, which marks them as
		// consumed.
		return true;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.ibRCOK:

				// OK reads the widgets directly, so any edits made in the form reach the create
				// fragment.
				createFrg.setHeadline(etHeadLine.getText().toString());
				createFrg.setRestaurantName(etResName.getText().toString());
				createFrg.setReview(etReview.getText().toString());
				createFrg.setRating(ratingReadersChoiceEdit.getRating());
				// Called after all four setters so the rebuilt pager shows the new values.
				createFrg.initSlidePager();
				backToCreateReaderChoice();
				break;
			case R.id.ibRCCancel:
				backToCreateReaderChoice();
				break;
			default:
				break;
		}
	}

	private void backToCreateReaderChoice()
	{
		getActivity().getSupportFragmentManager().popBackStack();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Without this the fragment gets no options callbacks, and the home button would not reach
		// onOptionsItemSelected.
		setHasOptionsMenu(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		setContentForRightMenu("RMENU_RECENT_ACTIVITIES");
	}
}
