/*
 * Shows a full-screen place picker popup that searches places around a fixed latitude and
 * longitude, through Foursquare by default or through Facebook once the user has signed in there.
 * Each search goes through the shared Volley client with a listener that parses the JSON into
 * model objects and rebinds the list. Tapping a row copies that place's coordinates and a "name.
 * city/address" label into the calling fragment and closes the popup. The Facebook radio button
 * starts a login first, and the access token it returns is kept in a field and sent with later
 * Facebook searches.
 */
package sg.peltetia.soshiok_android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.Session;
import com.facebook.SessionState;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.base.DataParsingController;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.fragment.userreviewsandphotos.UserReviewsAndPhotosFragment;
import sg.peltetia.soshiok_android.model.MCategoriesFS;
import sg.peltetia.soshiok_android.model.MPlaceFB;
import sg.peltetia.soshiok_android.model.MPlaceFS;
import sg.peltetia.soshiok_android.networking.SoshiokVolley;
import sg.peltetia.soshiok_android.utility.FontUtility;
import sg.peltetia.soshiok_android.utility.ToastUtility;
import sg.peltetia.soshiok_android.utility.UserUtility;

@SuppressLint({ "ViewConstructor", "SimpleDateFormat" }) 
public class LocatorPopupWindow extends PopupWindow implements View.OnClickListener, AdapterView.OnItemClickListener {
	public static final String TAG = "LocatorPopupWindow";

	Context mContext;
	View parentView, contentView;
	ImageButton ibCancel;
	TextView tvTitle;
	EditText etSearch;
	RadioButton rbFoursquare, rbFacebook;
	ListView lvPlaces;
	// Search center, fixed for the popup's lifetime; the initial search and every typed search use
	// these values.
	private double latitude, longitude;
	BaseFragment fragment;
	// Latest parsed search result, holding MPlaceFB or MPlaceFS objects depending on which search
	// produced it.
	private List<Object> lstPlace;
	private PlaceAdapter adapter;

	// Facebook access token, null until the Facebook login callback reports an open session.
	String accessToken;

	// The popup shows itself from the constructor, so the caller does not call show. An empty
	// Foursquare query runs at once, so the list fills with nearby places before the user types
	// anything.
	public LocatorPopupWindow(BaseFragment fragment, double latitide, double longitude, int width, int height,
	        View contentView, View parentView) {
		super(contentView, width, height, true);
		this.contentView = contentView;
		this.parentView = parentView;
		this.latitude = latitide;
		this.longitude = longitude;

		setAnimationStyle(R.style.AnimationPopupFade);
		setOutsideTouchable(true);
		// Giving the popup a background is what lets the outside-touch setting dismiss it on older
		// platform versions.
		setBackgroundDrawable(new BitmapDrawable());
		showAtLocation(parentView, Gravity.NO_GRAVITY, 0, 0);

		// mContext must be set before findView, which uses it to load the title typeface.
		mContext = fragment.getActivity();
		this.fragment = fragment;

		findView();
		searchPlaceFS("", latitude, longitude);
		Toast.makeText(mContext, "Searching...", Toast.LENGTH_LONG).show();
	}

	private void findView() {
		ibCancel = (ImageButton) contentView.findViewById(R.id.ibCancel);
		tvTitle = (TextView) contentView.findViewById(R.id.tvTitle);
		etSearch = (EditText) contentView.findViewById(R.id.etSearchPlace);
		rbFoursquare = (RadioButton) contentView.findViewById(R.id.rbFoursquare);
		rbFacebook = (RadioButton) contentView.findViewById(R.id.rbFacebook);
		lvPlaces = (ListView) contentView.findViewById(R.id.list_place);

		tvTitle.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));

		ibCancel.setOnClickListener(LocatorPopupWindow.this);
		rbFacebook.setOnClickListener(LocatorPopupWindow.this);
		rbFoursquare.setOnClickListener(LocatorPopupWindow.this);
		lvPlaces.setOnItemClickListener(LocatorPopupWindow.this);

		// A search runs only on the keyboard's search action. The radio button checked at that
		// moment picks the backend, and with neither checked nothing is sent.
		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					Toast.makeText(mContext, "Searching...", Toast.LENGTH_LONG).show();

					if (rbFacebook.isChecked()) {
						searchPlaceFB(etSearch.getText().toString(), latitude, longitude);
					}
					if (rbFoursquare.isChecked()) {
						searchPlaceFS(etSearch.getText().toString(), latitude, longitude);
					}
					InputMethodManager inputManager = (InputMethodManager) mContext
					        .getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
				}
				// Returning false leaves the event unconsumed, so the default editor handling
				// still runs.
				return false;
			}
		});

	}

	// Sends whatever accessToken holds, so a Facebook search made before a successful login goes
	// out with a null token.
	private void searchPlaceFB(String textSearch, double latitude, double longitude) {
		SoshiokVolley.getVnvClient().searchPlaceFacebook(textSearch, latitude, longitude, accessToken,
		        getListenerSearchFB(), getErrorListener());
	}

	private void searchPlaceFS(String textSearch, double latitude, double longitude) {
		// Foursquare requests carry the current day as an eight-digit year-month-day string in the
		// device's default time zone.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		String today = df.format(new Date());
		SoshiokVolley.getVnvClient().searchPlaceFoursquare(textSearch, latitude, longitude, today,
		        getListenerSearchFS(), getErrorListener());
	}

	// Hides the fragment's progress bar while the listener is being built, which happens as the
	// request is issued. The returned listener binds Facebook results.
	private Response.Listener<JSONObject> getListenerSearchFB() {
		fragment.showProgressBar(false);

		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject jsonObj) {
				// Each response replaces lstPlace; onItemClick reads the tapped row from the list's adapter,
				// so after a "Not Found" the rows still shown stay usable.
				lstPlace = DataParsingController.parseSearchPlaceFB(jsonObj);
				Log.e(TAG, "Size: " + lstPlace.size());
				if (lstPlace == null || lstPlace.isEmpty()) {
					ToastUtility.showToastWithImage(mContext, -1, "Not Found", Toast.LENGTH_SHORT);
				} else {
					// Each non-empty result gets a new adapter. The adapter keeps its own
					// reference to this list, so later replacements of lstPlace do not change the
					// rows on screen.
					adapter = new PlaceAdapter(mContext, R.layout.right_menu_place_row, lstPlace);
					lvPlaces.setAdapter(adapter);
				}
			}
		};
	}

	// Same flow as the Facebook listener, but it parses Foursquare JSON into MPlaceFS rows.
	private Response.Listener<JSONObject> getListenerSearchFS() {
		fragment.showProgressBar(false);

		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject jsonObj) {
				lstPlace = DataParsingController.parseSearchPlaceFS(jsonObj);
				Log.e(TAG, "Size: " + lstPlace.size());
				if (lstPlace == null || lstPlace.isEmpty()) {
					ToastUtility.showToastWithImage(mContext, -1, "Not Found", Toast.LENGTH_SHORT);
				} else {
					adapter = new PlaceAdapter(mContext, R.layout.right_menu_place_row, lstPlace);
					lvPlaces.setAdapter(adapter);
				}
			}
		};
	}

	// Failures are only logged. The list and lstPlace stay as they were, and the user sees no
	// message.
	private Response.ErrorListener getErrorListener() {
		fragment.showProgressBar(false);

		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError err) {
				Log.e(TAG, "Error: " + err.getMessage());
			}
		};
	}

	// Radio taps only change the hint, and the Facebook one also starts a login. No search runs
	// until the keyboard's search action.
	@Override
	public void onClick(View v) {
		if (v == rbFacebook) {
			ContentActivity.setOnAdPresentScreen(true);

			etSearch.setHint(fragment.getString(R.string.hint_search_facebook));
			// The callback decides the final radio state. An open session checks Facebook and
			// stores the token both here and through UserUtility; any other state falls back to
			// Foursquare.
			Session.StatusCallback fbCallBack = new Session.StatusCallback() {

				@Override
				public void call(Session session, SessionState state, Exception exception) {
					if (session.isOpened()) {
						rbFacebook.setChecked(true);
						rbFoursquare.setChecked(false);
						accessToken = session.getAccessToken();
						UserUtility.setFacebookToken(mContext, accessToken);
						ToastUtility.showToastWithImage(mContext, -1, "Authentication Facebook Success",
						        Toast.LENGTH_SHORT);
					} else {
						rbFacebook.setChecked(false);
						rbFoursquare.setChecked(true);
					}
				}
			};
			// The login is delegated to the fragment, which invokes fbCallBack with the session
			// result.
			fragment.authFacebookForRead(fbCallBack);
		} else if (v == rbFoursquare) {
			etSearch.setHint(fragment.getString(R.string.hint_search_foursquare));
		} else if (v == ibCancel) {
			dismiss();
		}
	}

	// Caches a row's three text views in the row tag, so recycled rows skip findViewById.
	public static class MPlaceHolder {
		TextView tvAddressPlace;
		TextView tvTitlePlace;
		TextView tvLocationPlace;
	}

	// Binds rows of either place type into right_menu_place_row. The row type is chosen per item
	// with instanceof, so the list may hold either model.
	public class PlaceAdapter extends ArrayAdapter<Object> {

		private Context mContext;
		private MPlaceHolder holder;
		private List<Object> listPlaces;

		public PlaceAdapter(Context context, int resource, List<Object> objects) {
			super(context, resource, objects);
			this.mContext = context;
			this.listPlaces = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;

			Object mplace = listPlaces.get(position);
			// Only a freshly inflated row has its views looked up and its fonts set; a recycled
			// convertView already carries its holder in the tag.
			if (row == null) {

				row = LayoutInflater.from(mContext).inflate(R.layout.right_menu_place_row, parent, false);

				holder = new MPlaceHolder();
				holder.tvLocationPlace = (TextView) row.findViewById(R.id.tvLocationPlace);
				holder.tvTitlePlace = (TextView) row.findViewById(R.id.tvTitlePlace);
				holder.tvAddressPlace = (TextView) row.findViewById(R.id.tvAddressPlace);

				holder.tvTitlePlace.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
				holder.tvLocationPlace.setTypeface(FontUtility.get(mContext, "Roboto-Regular.ttf"));

				row.setTag(holder);
			} else {
				holder = (MPlaceHolder) row.getTag();
			}
			// Facebook places show the name and the city.
			if (mplace instanceof MPlaceFB) {
				holder.tvLocationPlace.setText(((MPlaceFB) mplace).getLocation().getCity());
				holder.tvTitlePlace.setText(((MPlaceFB) mplace).getName());
			}

			if (mplace instanceof MPlaceFS) {
				holder.tvTitlePlace.setText(((MPlaceFS) mplace).getName());
				// With no categories, the second line is only the check-in count, and it is blank
				// when the count is 0.
				if (((MPlaceFS) mplace).getCategories().isEmpty()) {
					holder.tvLocationPlace
					        .setText(((MPlaceFS) mplace).getStats().getCheckinCount() == 0 ? "" : ((MPlaceFS) mplace)
					                .getStats().getCheckinCount() + " were here");
				} else {
					// Otherwise the first category name gets a " | " separator. For example,
					// category "Cafe" with 12 check-ins gives "Cafe | 12 were here", an empty name
					// with 12 gives "12 were here", and an empty name with 0 gives an empty line.
					holder.tvLocationPlace.setText((TextUtils.isEmpty(((MCategoriesFS) ((MPlaceFS) mplace)
					        .getCategories().get(0)).getName()) ? "" : ((MCategoriesFS) ((MPlaceFS) mplace)
					        .getCategories().get(0)).getName() + " | ")
					        + (((MPlaceFS) mplace).getStats().getCheckinCount() == 0 ? "" : ((MPlaceFS) mplace)
					                .getStats().getCheckinCount() + " were here"));
				}
				holder.tvAddressPlace.setText(((MPlaceFS) mplace).getLocation().getAddress());
			}
			return row;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// The popup only works when called from a UserReviewsAndPhotosFragment; any other
		// BaseFragment makes this cast throw on the first tap.
		UserReviewsAndPhotosFragment createFragment = (UserReviewsAndPhotosFragment) fragment;
		Object mplace = parent.getItemAtPosition(pos);

		if (mplace instanceof MPlaceFB) {
			// X holds latitude and Y holds longitude. For Facebook places the location field is
			// filled as "name. city".
			createFragment.setLocationX(((MPlaceFB) mplace).getLocation().getLatitude());
			createFragment.setLocationY(((MPlaceFB) mplace).getLocation().getLongitude());
			createFragment.getEtLocation()
			        .setText(((MPlaceFB) mplace).getName() + ". " + (((MPlaceFB) mplace).getLocation().getCity()));
		}
		if (mplace instanceof MPlaceFS) {
			// Foursquare places use lat and lng, and the label is "name. address".
			createFragment.setLocationX(((MPlaceFS) mplace).getLocation().getLat());
			createFragment.setLocationY(((MPlaceFS) mplace).getLocation().getLng());
			createFragment.getEtLocation()
			        .setText(((MPlaceFS) mplace).getName() + ". " + (((MPlaceFS) mplace).getLocation().getAddress()));
		}

		dismiss();
	}

}
