/*
 * Builds a reader's choice entry from fields held in this fragment (headline, restaurant, review,
 * rating, address and coordinates) and posts it. Other screens change these fields through the
 * public setters, and the saved-state bundle carries them across recreation. onCreateView builds
 * the slide pager, and initSlidePager rebuilds it whenever the fields should show. The post and
 * share buttons first check the restaurant and the address, ask for a login if needed, then render
 * the shown slide to a PNG in the cache directory. createReadersChoice then sends the entry,
 * either directly or from the Facebook popup, and on success opens the created entry in
 * ReaderChoiceDetailFragment.
 */
package sg.peltetia.soshiok_android.fragment.readerschoice;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.facebook.Session;
import com.facebook.SessionState;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.adapter.ReadersChoiceCreateAdapter;
import sg.peltetia.soshiok_android.base.DataParsingController;
import sg.peltetia.soshiok_android.fragment.base.BaseDetailFragment;
import sg.peltetia.soshiok_android.fragment.menu.RightMenuSearchPlaceFragment;
import sg.peltetia.soshiok_android.interfaces.LoginHandle;
import sg.peltetia.soshiok_android.model.MReadersChoice;
import sg.peltetia.soshiok_android.networking.NetRating;
import sg.peltetia.soshiok_android.networking.SoshiokVolley;
import sg.peltetia.soshiok_android.utility.FontUtility;
import sg.peltetia.soshiok_android.utility.LocationUtility;
import sg.peltetia.soshiok_android.utility.ToastUtility;
import sg.peltetia.soshiok_android.utility.UserUtility;
import sg.peltetia.soshiok_android.widget.FacebookPopupWindow;
import sg.peltetia.soshiok_android.widget.LoginPopupWindow;

/**
 * Creates a reader's choice entry: the user picks one of the seven slide designs, edits headline,
 * restaurant, review and rating (ReaderChoiceCreateEditFragment), picks the place in the right menu
 * (RightMenuSearchPlaceFragment), then posts it, optionally sharing the slide on Facebook first.
 * The slide shown is posted as the entry's image and its position as the template number. It must
 * be added under the tag "CREATE_READERS_CHOICE", by which the edit and place screens find it.
 */
public class ReaderChoiceCreateFragment extends BaseDetailFragment implements View.OnClickListener {

	/**
	 * Also used as the log tag when saving the slide image fails.
	 */
	public static final String TAG = "CREATE_READERS_CHOICE";

	private ViewPager pagerSlides;
	private CirclePageIndicator indicator;
	private TextView tvRestaurant, tvLocation;
	private Button btnEdit, btnLocation, btnPost, btnShareFacebook;

	/**
	 * An empty currAddress means no place is picked yet: isReadyToPost refuses to post, and the
	 * device location callback may still overwrite the coordinates.
	 */
	private String headline, restaurantName, review, currAddress;
	/**
	 * Starts at 3.0 until the edit screen or the saved state sets another value.
	 */
	private float rating = 3.0f;
	/**
	 * locationX takes the latitude and locationY the longitude from the device fix; both stay 0.0
	 * until a fix or a setter writes them.
	 */
	private double locationX, locationY;
	/**
	 * Written by saveSlideImage before every post, always to the same cache file, so each post
	 * overwrites the previous image.
	 */
	private File imageFile;
	/**
	 * Zero-based page of the pager, kept across view rebuilds and saved state; it is sent as the
	 * template number plus one.
	 */
	private int currentSlide = 0;
	/**
	 * Limits the request to one device location per instance; it is not in the saved state, so a
	 * recreated fragment asks again.
	 */
	private boolean isLocationAsked = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores only while headline is still null, so values already held by this instance are
		// not replaced by the bundle.
		if (savedInstanceState != null && headline == null) {
			headline = savedInstanceState.getString("headline");
			restaurantName = savedInstanceState.getString("restaurantName");
			review = savedInstanceState.getString("review");
			currAddress = savedInstanceState.getString("currAddress");
			rating = savedInstanceState.getFloat("rating");
			locationX = savedInstanceState.getDouble("locationX");
			locationY = savedInstanceState.getDouble("locationY");
			currentSlide = savedInstanceState.getInt("currentSlide");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("headline", headline);
		outState.putString("restaurantName", restaurantName);
		outState.putString("review", review);
		outState.putString("currAddress", currAddress);
		outState.putFloat("rating", rating);
		outState.putDouble("locationX", locationX);
		outState.putDouble("locationY", locationY);
		outState.putInt("currentSlide", currentSlide);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		NetRating.trackingEvent("Enter ReadersChoice_Create_View", mContext);
		// After this point headline is never null; setHeadline likewise replaces an empty value
		// with the default.
		if (headline == null) {
			headline = getString(R.string.default_headline);
		}
		View view = inflater.inflate(R.layout.reader_choice_create_fragment, container, false);
		pagerSlides = (ViewPager) view.findViewById(R.id.pagerSlides);
		indicator = (CirclePageIndicator) view.findViewById(R.id.indicatorSlides);
		tvRestaurant = (TextView) view.findViewById(R.id.tvRestaurant);
		tvLocation = (TextView) view.findViewById(R.id.tvLocation);
		btnEdit = (Button) view.findViewById(R.id.btnEdit);
		btnLocation = (Button) view.findViewById(R.id.btnLocation);
		btnPost = (Button) view.findViewById(R.id.btnPost);
		btnShareFacebook = (Button) view.findViewById(R.id.btnShareFacebook);

		tvRestaurant.setTypeface(FontUtility.get(mContext, "Oswald-Bold.ttf"));
		tvLocation.setTypeface(FontUtility.get(mContext, "Oswald-Regular.ttf"));
		btnEdit.setTypeface(FontUtility.get(mContext, "Oswald-Regular.ttf"));
		btnLocation.setTypeface(FontUtility.get(mContext, "Oswald-Regular.ttf"));
		btnPost.setTypeface(FontUtility.get(mContext, "Oswald-Bold.ttf"));
		btnShareFacebook.setTypeface(FontUtility.get(mContext, "Oswald-Bold.ttf"));

		btnEdit.setOnClickListener(this);
		btnLocation.setOnClickListener(this);
		btnPost.setOnClickListener(this);
		btnShareFacebook.setOnClickListener(this);
		// Runs after every view is found, because it writes to the pager, the indicator and both
		// text views.
		initSlidePager();
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		actionBar.setDisplayHomeAsUpEnabled(false);
		showCustomActionBar(true, null, "Readers' Choice", false);
		// The right menu is the place search while this screen is shown.
		if (getActivity() instanceof ContentActivity) {
			((ContentActivity) getActivity()).setContentForRightMenu(new RightMenuSearchPlaceFragment());
		}
		if (!isLocationAsked) {
			isLocationAsked = true;
			LocationUtility location = new LocationUtility(mContext);
			location.setLocationInterface(new LocationUtility.LocationInterface() {
				@Override
				public void locationCallback(double lat, double lng) {
					// A place picked meanwhile keeps its coordinates.
					if (TextUtils.isEmpty(currAddress)) {
						locationX = lat;
						locationY = lng;
					}
				}
			});
			// A fix that arrives later is only stored; the slides are not rebuilt from it.
			location.getUserLocation();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		settingSlingMenu(0);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Keeps the page shown, so saved state and the next view rebuild reopen on the same slide.
		currentSlide = pagerSlides.getCurrentItem();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			getActivity().getSupportFragmentManager().popBackStack();
		}
		// Returns true for every item, so no menu item reaches other handlers.
		return true;
	}

	/**
	 * Rebuilds the slides from the current headline, address and rating, staying on the slide
	 * shown.
	 */
	public void initSlidePager() {
		// made again after the device turned and not shown since: onCreateView builds the slides
		if (pagerSlides == null) {
			return;
		}
		// While an adapter is set, the pager's own page is newer than currentSlide, which is
		// otherwise only refreshed in onPause.
		if (pagerSlides.getAdapter() != null) {
			currentSlide = pagerSlides.getCurrentItem();
		}
		// A fresh adapter each time makes a changed headline, address or rating show on every
		// slide.
		pagerSlides.setAdapter(new ReadersChoiceCreateAdapter(mContext, headline, currAddress, imageLoader,
				optionsAvatar, rating));
		// The page is set after the adapter so that it is resolved against the new slides; for
		// example, currentSlide 2 puts the third slide back in view. The indicator is bound
		// afterwards so it marks that slide.
		pagerSlides.setCurrentItem(currentSlide);
		indicator.setViewPager(pagerSlides);
		indicator.setCurrentItem(currentSlide);
		tvRestaurant.setText(TextUtils.isEmpty(restaurantName) ? getString(R.string.rc_create_no_restaurant)
				: restaurantName);
		tvLocation.setText(TextUtils.isEmpty(currAddress) ? getString(R.string.rc_create_no_location) : currAddress);
	}

	@Override
	public void onClick(View v) {
		if (v == btnEdit) {
			// The edit screen receives the current values; it writes them back through the setters
			// below.
			switchContent(new ReaderChoiceCreateEditFragment(headline, restaurantName, review, rating), true);
		} else if (v == btnLocation) {
			// Opens the place search set as the right menu in onActivityCreated; without a sliding
			// menu the tap does nothing.
			if (getSlidingMenu() != null) {
				getSlidingMenu().showSecondaryMenu(true);
			}
		} else if (v == btnPost || v == btnShareFacebook) {
			final boolean share = v == btnShareFacebook;
			// Validation comes before the login check, so a missing restaurant or place is
			// reported without showing the login popup.
			if (!isReadyToPost()) {
				return;
			}
			if (UserUtility.isLogin(mContext)) {
				post(share);
			} else {
				// A user who is not logged in gets a full-size login popup; posting resumes only
				// from onLoginSuccess.
				View loginView = LayoutInflater.from(getActivity()).inflate(R.layout.login_page_signin, null, false);
				LoginPopupWindow loginPopup = new LoginPopupWindow(this, ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT, loginView, getView());
				loginPopup.setHandleLogin(new LoginHandle() {
					@Override
					public void onLoginSuccess() {
						initSlidePager();
						// the new slides are laid out on the next pass, and the one shown is saved after it
						pagerSlides.post(new Runnable() {
							@Override
							public void run() {
								post(share);
							}
						});
					}

					@Override
					public void onLoginFailed() {
						// Nothing is posted; the user has to tap again.
						ToastUtility.showToastWithImage(mContext, -1, "Login failed", Toast.LENGTH_SHORT);
					}
				});
			}
		}
	}

	/**
	 * Only the restaurant name and the address are required: the headline always has a value, and
	 * a null review is sent as an empty string.
	 */
	private boolean isReadyToPost() {
		if (TextUtils.isEmpty(restaurantName)) {
			ToastUtility.showToastWithImage(mContext, -1, getString(R.string.rc_create_need_restaurant), Toast.LENGTH_SHORT);
			return false;
		}
		if (TextUtils.isEmpty(currAddress)) {
			ToastUtility.showToastWithImage(mContext, -1, getString(R.string.rc_create_need_location), Toast.LENGTH_SHORT);
			return false;
		}
		return true;
	}

	/**
	 * Saves the slide shown as the image; sharing posts the entry once Facebook has the photo
	 * (FacebookPopupWindow then calls createReadersChoice).
	 */
	private void post(boolean share) {
		// The image is saved first on both paths, so a post and a share carry the same file; if
		// saving fails, no network call is made.
		if (!saveSlideImage()) {
			ToastUtility.showToastWithImage(mContext, -1, "Cannot create the image", Toast.LENGTH_SHORT);
			return;
		}
		if (!share) {
			createReadersChoice();
			return;
		}
		// If the session is not open, or the fragment is no longer attached, the callback does
		// nothing and nothing is posted.
		authFacebookForPublish(new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				if (session.isOpened() && getActivity() != null) {
					Display display = getActivity().getWindowManager().getDefaultDisplay();
					View popupView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_facebook, null, false);
					FacebookPopupWindow popup = new FacebookPopupWindow(ReaderChoiceCreateFragment.this,
							display.getWidth(), display.getHeight(), popupView, getView());
					popup.setData(headline, review, imageFile, session);
				}
			}
		});
	}

	private boolean saveSlideImage() {
		View slide = null;
		// The page shown is the child laid out at the pager's scroll position.
		for (int i = 0; i < pagerSlides.getChildCount(); i++) {
			View child = pagerSlides.getChildAt(i);
			// With pages as wide as the pager, the shown slide's left edge equals scrollX (slide 2
			// at width 480 sits at 960), while the neighbours the pager keeps have other edges.
			if (child.getLeft() == pagerSlides.getScrollX()) {
				slide = child;
			}
		}
		// Fails mid-scroll, when no child lines up, or before layout, when the size is zero; this
		// is why the post after login waits for the next pass.
		if (slide == null || slide.getWidth() == 0 || slide.getHeight() == 0) {
			return false;
		}
		// A full-size 32-bit bitmap uses 4 bytes per pixel, so a 720 by 720 slide needs about 2
		// MB.
		Bitmap bitmap = Bitmap.createBitmap(slide.getWidth(), slide.getHeight(), Bitmap.Config.ARGB_8888);
		// Draws the slide as it looks now, including the headline and rating text it displays.
		slide.draw(new android.graphics.Canvas(bitmap));
		imageFile = new File(getActivity().getCacheDir(), "readers_choice.png");
		try {
			FileOutputStream out = new FileOutputStream(imageFile);
			// PNG is lossless, so the quality argument has no effect; the boolean result of
			// compress is not checked, and only an IOException fails the save.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			Log.e(TAG, "Cannot save the slide: " + e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Posts the entry; the answer is the new entry (with "status": "success"), which is then shown.
	 */
	public void createReadersChoice() {
		// The progress bar stays visible until the callback hides it on both outcomes.
		showProgressBar(true);
		// The template number is one-based: the first slide is sent as 1. The user token assumes a
		// logged-in user, which the button path checks before posting.
		SoshiokVolley.getVnvClient().createReadersChoice(mContext, headline, restaurantName,
				pagerSlides.getCurrentItem() + 1, review == null ? "" : review, locationX, locationY, rating,
				imageFile, UserUtility.getUser(mContext).getToken(), currAddress, new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject json, AjaxStatus status) {
						showProgressBar(false);
						// Only a JSON answer whose "status" is "success", in any letter case,
						// counts as posted; a null answer or any other status takes the failure
						// branch.
						if (json != null && "success".equalsIgnoreCase(json.optString("status"))) {
							ToastUtility.showToastWithImage(mContext, -1, mContext.getString(R.string.rc_create_posted), Toast.LENGTH_SHORT);
							// The parsed entry is marked loaded and opened as the only item of a
							// one-element list at index 0.
							MReadersChoice created = DataParsingController.parseReadersChoice(json);
							created.setLoaded(true);
							List<MReadersChoice> list = new ArrayList<MReadersChoice>();
							list.add(created);
							switchContent(new ReaderChoiceDetailFragment(list, 0), true);
						} else {
							// A null answer is reported as a connection failure; otherwise the
							// server's "error" text is shown, or "Post failed" when it has none.
							String message = json == null ? "Connection Failed" : json.optString("error", "Post failed");
							ToastUtility.showToastWithImage(mContext, -1, message, Toast.LENGTH_SHORT);
						}
					}
				});
	}

	public double getLocationX() {
		return locationX;
	}

	/**
	 * The setters only store values; the slides and labels show them only after initSlidePager
	 * runs again.
	 */
	public void setLocationX(double locationX) {
		this.locationX = locationX;
	}

	public double getLocationY() {
		return locationY;
	}

	public void setLocationY(double locationY) {
		this.locationY = locationY;
	}

	public void setCurrAddress(String currAddress) {
		// A non-empty address also stops a device fix that arrives later from overwriting the
		// coordinates.
		this.currAddress = currAddress;
	}

	public void setHeadline(String headline) {
		// A null or empty headline becomes the default string; like any getString call, this needs
		// the fragment attached.
		this.headline = TextUtils.isEmpty(headline) ? getString(R.string.default_headline) : headline;
	}

	public void setRestaurantName(String restaurantName) {
		this.restaurantName = restaurantName;
	}

	public void setReview(String review) {
		this.review = review;
	}

	public void setRating(float rating) {
		this.rating = rating;
	}
}
