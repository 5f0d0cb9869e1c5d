/*
 * Lets the user search Facebook or Foursquare for places near the coordinates held by the
 * reader's-choice create fragment, list the results, and send the chosen place back to that
 * fragment. findView, run from onCreateView, binds the views, copies the starting coordinates from
 * the fragment tagged "CREATE_READERS_CHOICE" and installs every listener. A search key press
 * sends a Volley request for each checked radio button, and the response listeners parse the JSON
 * into lstPlace and rebuild the list adapter. Picking a row writes that place's coordinates and
 * address into the create fragment, rebuilds its pager and closes the sliding menu. Choosing
 * Facebook first runs an authorization whose callback stores the token that later Facebook
 * searches send.
 */
package sg.peltetia.soshiok_android.fragment.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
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
import sg.peltetia.soshiok_android.base.DataParsingController;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.fragment.readerschoice.ReaderChoiceCreateFragment;
import sg.peltetia.soshiok_android.model.MCategoriesFS;
import sg.peltetia.soshiok_android.model.MPlaceFB;
import sg.peltetia.soshiok_android.model.MPlaceFS;
import sg.peltetia.soshiok_android.networking.SoshiokVolley;
import sg.peltetia.soshiok_android.utility.ToastUtility;
import sg.peltetia.soshiok_android.utility.UserUtility;

/**
 * Silences the lint warning for the SimpleDateFormat that searchPlaceFS builds without a locale.
 */
@SuppressLint("SimpleDateFormat")
public class RightMenuSearchPlaceFragment extends BaseFragment implements
		View.OnClickListener {
	/**
	 * The checked radio button decides which service a search goes to.
	 */
	private RadioButton rbFoursquare;
	private RadioButton rbFacebook;
	private EditText etSearch;
	private ListView lvPlaces;
	/**
	 * Holds the last parsed result list and is replaced on every successful response, even one
	 * with no places.
	 */
	private List<Object> lstPlace;
	private RightMenuPlaceAdapter adapter;
	/**
	 * Set only in the Facebook login callback and null until then; every Facebook search sends
	 * whatever it holds.
	 */
	private String accessToken;
	/**
	 * findView dereferences this at once, so the create fragment must already be added under its
	 * tag before this view is built.
	 */
	private ReaderChoiceCreateFragment rcCreate;
	
	// coordinate
	private double longitude;
	/**
	 * The create fragment keeps latitude as X and longitude as Y. These copies are taken when the
	 * view is built and again after a Facebook login, so they can lag behind later changes made
	 * there.
	 */
	private double latitude;
	
	public static final int ACTIVITY_SSO = 1001;
	public static final String TAG = "RightMenuSearchPlace";
	public static final String PERMISSIONS = "publish_stream,publish_checkins,offline_access,user_photos";	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.right_menu_search_place,
				container, false);
		// Listeners are wired here, before the view is returned, so the first key press already
		// triggers a search.
		findView(view);
		return view;
	}

	private void findView(View view) {
		rbFoursquare = (RadioButton) view.findViewById(R.id.rbFoursquare);
		rbFacebook = (RadioButton) view.findViewById(R.id.rbFacebook);
		etSearch = (EditText) view.findViewById(R.id.etSearchPlace);
		lvPlaces = (ListView) view.findViewById(R.id.list_place);
		rcCreate = (ReaderChoiceCreateFragment)getActivity().getSupportFragmentManager().findFragmentByTag("CREATE_READERS_CHOICE");
		
		latitude = rcCreate.getLocationX();
		longitude = rcCreate.getLocationY();
		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only the search action starts a query; any other editor action falls through
				// untouched.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					Toast.makeText(mContext, "Searching...",
							Toast.LENGTH_LONG).show();
					// The two checks are independent, so if both buttons were checked both
					// requests would go out, and whichever response arrived last would fill the
					// list.
					if(rbFacebook.isChecked()) {
						searchPlaceFB(etSearch.getText().toString(), latitude, longitude);
					}
					if(rbFoursquare.isChecked()) {
						searchPlaceFS(etSearch.getText().toString(), latitude, longitude);
					}
					InputMethodManager inputManager = (InputMethodManager) mContext
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(etSearch.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
				// Returning false lets the editor still run its default handling for the action.
				return false;
			}
		});
		rbFacebook.setOnClickListener(this);
		rbFoursquare.setOnClickListener(this);
		
		lvPlaces.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The shown adapter holds MPlaceFB or MPlaceFS objects from the last search with results.
				// The position is looked up in that adapter, which matches the rows on screen.
				Object mplace = parent.getItemAtPosition(position);
				 // Facebook places give latitude, longitude and city, while Foursquare places give
				 // lat, lng and street address, so the text passed as the current address differs
				 // by source.
				 if(mplace instanceof MPlaceFB) {
						rcCreate.setLocationX(((MPlaceFB) mplace).getLocation().getLatitude());
						rcCreate.setLocationY(((MPlaceFB) mplace).getLocation().getLongitude());
						rcCreate.setCurrAddress(((MPlaceFB) mplace).getLocation().getCity());					
				 }
				 if(mplace instanceof MPlaceFS) {
					 	rcCreate.setLocationX(((MPlaceFS) mplace).getLocation().getLat());
						rcCreate.setLocationY(((MPlaceFS) mplace).getLocation().getLng());
						rcCreate.setCurrAddress(((MPlaceFS) mplace).getLocation().getAddress());
				 }
					// Runs after the setters so the rebuilt pager reads the new place.
					rcCreate.initSlidePager();
					toggleSlidingMenu();
			}

			
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rbFoursquare:
			etSearch.setHint(getString(R.string.hint_search_foursquare));
			break;
		case R.id.rbFacebook:
			etSearch.setHint(getString(R.string.hint_search_facebook));
			 // The hint changes at once, but the button state is settled in the callback: an
			 // opened session keeps Facebook checked, and any other state switches back to
			 // Foursquare.
			 authFacebookForPublish(new Session.StatusCallback() {
				
				@Override
				public void call(Session session, SessionState state,
						Exception exception) {
					if (session.isOpened()) {
						rbFacebook.setChecked(true);
						rbFoursquare.setChecked(false);
						// The token is kept in the field for searches from this fragment and also
						// saved through UserUtility.
						accessToken = session.getAccessToken();
						UserUtility.setFacebookToken(mContext, accessToken);
						Log.e(TAG, "Facebook token received");
						// Coordinates are copied again so a search after login uses the create
						// fragment's current values.
						latitude = rcCreate.getLocationX();
						longitude = rcCreate.getLocationY();
						ToastUtility.showToastWithImage(mContext, -1,
								"Authentication Facebook Success", 0);
					} else {
						rbFacebook.setChecked(false);
						rbFoursquare.setChecked(true);
					}
				}
			});
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void searchPlaceFB(final String textSearch, final double latitude, final double longitude) {
		// The stored access token goes with the query; see the accessToken field for when it is
		// set.
		SoshiokVolley.getVnvClient().searchPlaceFacebook(textSearch, latitude, longitude, accessToken, getListenerSearchFB(), getErrorListener());
	}
	
	private void searchPlaceFS(final String textSearch, final double latitude, final double longitude) {
		 // Gives an eight-digit year, month and day string from the device clock in the default
		 // time zone, which the Foursquare request takes as its date value.
		 SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		 String today = df.format(new Date());
		SoshiokVolley.getVnvClient().searchPlaceFoursquare(textSearch, latitude, longitude, today, getListenerSearchFS(), getErrorListener());
	}

	private Response.Listener<JSONObject> getListenerSearchFB() {
		// Runs when the listener is built, which is while the request is being issued, not when
		// its response arrives.
		showProgressBar(false);
		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject jsonObj) {
				// The Facebook parser fills the list with MPlaceFB objects, which the adapter and
				// the row click tell apart by type.
				lstPlace = DataParsingController.parseSearchPlaceFB(jsonObj);
				Log.e(TAG, "Size: " + lstPlace.size());

				// With no results the old adapter stays on screen and only a toast is shown.
				if ((lstPlace != null) && (!lstPlace.isEmpty())) {
					adapter = new RightMenuPlaceAdapter(mContext,
							R.layout.right_menu_place_row, lstPlace);
					lvPlaces.setAdapter(adapter);
				} else {
					ToastUtility.showToastWithImage(mContext, -1,
							"Not Found", 0);
				}
			}
		};
	}
	
	private Response.Listener<JSONObject> getListenerSearchFS() {
		showProgressBar(false);
		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject jsonObj) {
				lstPlace = DataParsingController.parseSearchPlaceFS(jsonObj);
				Log.e(TAG, "Size: " + lstPlace.size());

				if ((lstPlace != null) && (!lstPlace.isEmpty())) {
					adapter = new RightMenuPlaceAdapter(mContext,
							R.layout.right_menu_place_row, lstPlace);
					lvPlaces.setAdapter(adapter);
				} else {
					ToastUtility.showToastWithImage(mContext, -1,
							"Not Found", 0);
				}
			}
		};
	}

	/**
	 * Failures are only logged; the list and the adapter are left as they were.
	 */
	private Response.ErrorListener getErrorListener() {
		showProgressBar(false);
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError err) {
				Log.e(TAG, "Error: " + err.getMessage());
			}
		};
	}

	/**
	 * Shows rows of either place type from one list; the list it gets is the same object held in
	 * lstPlace.
	 */
	public class RightMenuPlaceAdapter extends ArrayAdapter<Object> {
		private Context mContext;
		private List<Object> listPlaces;
		/**
		 * Reassigned on each getView call, so it only refers to the holder of the row being built
		 * at that moment.
		 */
		private MPlaceHolder holder;

		public RightMenuPlaceAdapter(Context mContext, int resource,
				List<Object> listPlaces) {
			super(mContext, resource, listPlaces);
			this.mContext = mContext;
			this.listPlaces = listPlaces;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			Object mplace = listPlaces.get(position);
			// A new row is inflated and its holder stored as the tag; a recycled row reuses its
			// tagged holder and skips the view lookups.
			if (row == null) {
				row = LayoutInflater.from(mContext).inflate(
						R.layout.right_menu_place_row, parent, false);
				holder = new MPlaceHolder();
				holder.tvLocationPlace = (TextView) row
						.findViewById(R.id.tvLocationPlace);
				holder.tvTitlePlace = (TextView) row
						.findViewById(R.id.tvTitlePlace);
				holder.tvAddressPlace = (TextView) row
						.findViewById(R.id.tvAddressPlace);
				row.setTag(holder);
			} else {
				holder = (MPlaceHolder) row.getTag();
			}
            // Facebook rows fill only the title and the city.
            if(mplace instanceof MPlaceFB) {
                holder.tvLocationPlace.setText(((MPlaceFB) mplace).getLocation().getCity());
                holder.tvTitlePlace.setText(((MPlaceFB) mplace).getName());
            }
            if(mplace instanceof MPlaceFS) {
            	holder.tvTitlePlace.setText(((MPlaceFS) mplace).getName());
                // The first category name, when not empty, is followed by " | ", and a non-zero
                // check-in count adds "N were here". For example "Cafe" with 12 check-ins gives
                // "Cafe | 12 were here", no categories with 0 check-ins gives "", an empty name
                // with 5 gives "5 were here", and "Cafe" with 0 gives "Cafe | ".
                if(((MPlaceFS) mplace).getCategories().isEmpty()) 
                	holder.tvLocationPlace.setText(((MPlaceFS) mplace).getStats().getCheckinCount()==0 ? ""
                			: "" + ((MPlaceFS) mplace).getStats().getCheckinCount() + " were here");
                else 
                	holder.tvLocationPlace.setText(
                		(TextUtils.isEmpty(((MCategoriesFS)(((MPlaceFS) mplace).getCategories().get(0))).getName())? "" 
                		: ( "" + ((MCategoriesFS)(((MPlaceFS) mplace).getCategories().get(0))).getName() + " | ")) 
                		+ ( ((MPlaceFS) mplace).getStats().getCheckinCount()==0 ? ""
                			: ("" + ((MPlaceFS) mplace).getStats().getCheckinCount() + " were here")) );
                holder.tvAddressPlace.setText(((MPlaceFS) mplace).getLocation().getAddress());
            }
			return row;
		}

	}

	/**
	 * Static, so it keeps no link to the fragment; it caches one row's three text views as that
	 * row's tag.
	 */
	public static class MPlaceHolder {
		TextView tvTitlePlace;
		TextView tvLocationPlace;
		TextView tvAddressPlace;
	}

}
