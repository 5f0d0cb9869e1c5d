/*
 * Lets the user claim a challenge code and shows the challenge photos from the game server in a
 * grid. When the activity is created, getChallenges fetches the photos with the user's token and
 * refills the shared photos list in place. That one list backs the grid's adapter and is also
 * handed to any gallery popup opened by a tap. Claiming sends the typed code and, on a "success"
 * status, switches to the QR completed screen with the returned points; any other status toasts
 * the server's error. Both requests share one error listener that hides the progress bar and
 * toasts a message.
 */
package sg.peltetia.soshiok_android.fragment.challenge;

import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.model.MGMChallengePhoto;
import sg.peltetia.soshiok_android.networking.GameMakiVolley;
import sg.peltetia.soshiok_android.networking.VolleyErrorHelper;
import sg.peltetia.soshiok_android.utility.ToastUtility;
import sg.peltetia.soshiok_android.utility.UserUtility;
import sg.peltetia.soshiok_android.widget.ChallengePopupGallery;

/**
 * The game's challenges: the code of a found challenge QR is claimed here, which opens the
 * completed screen with the points granted; the photos users claimed photo challenges with are
 * shown in a grid, a tap opening them in the gallery popup.
 */
public class ChallengeFragment extends BaseFragment implements View.OnClickListener {

	private EditText etCode;
	private Button btnClaim;
	private GridView gvPhotos;
	private PhotosAdapter adapter;
	/**
	 * Belongs to the fragment instance, not its view, so a screen rebuilt from the back stack
	 * still holds the last photos and onActivityCreated skips the reload.
	 */
	private List<MGMChallengePhoto> photos = new ArrayList<MGMChallengePhoto>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.challenge_fragment, container, false);
		etCode = (EditText) view.findViewById(R.id.etCode);
		btnClaim = (Button) view.findViewById(R.id.btnClaim);
		gvPhotos = (GridView) view.findViewById(R.id.gvPhotos);
		btnClaim.setOnClickListener(this);
		adapter = new PhotosAdapter();
		gvPhotos.setAdapter(adapter);
		gvPhotos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The popup gets the full display size and the tapped grid position, along with
				// the same photos list the grid shows.
				Display display = getActivity().getWindowManager().getDefaultDisplay();
				View popupView = LayoutInflater.from(getActivity()).inflate(R.layout.popup_challenge_gallery, null, false);
				new ChallengePopupGallery(popupView, getView(), mContext, photos, display.getWidth(), display.getHeight(),
						position, imageLoader, options);
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		showCustomActionBar(false, "Challenges", null, false);
		// Loads only while the list is empty, so an empty server answer means a new request each
		// time the activity is created again.
		if (photos.isEmpty()) {
			getChallenges();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up pops this screen; true is returned for every item, so every menu selection counts as
		// handled here.
		if (item.getItemId() == android.R.id.home) {
			getActivity().getSupportFragmentManager().popBackStack();
		}
		return true;
	}

	private void getChallenges() {
		showProgressBar(true);
		GameMakiVolley.getChallenges(UserUtility.getUser(mContext).getToken(), new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				showProgressBar(false);
				Gson gson = new Gson();
				// optJSONArray gives null when "photos" is missing or not an array, and the loop
				// condition treats that as an empty list.
				JSONArray arr = json.optJSONArray("photos");
				// Cleared only once the answer arrives, so the old photos stay in the grid while
				// the request runs.
				photos.clear();
				for (int i = 0; arr != null && i < arr.length(); i++) {
					// Each photo is parsed by Gson from the element's text, then the same raw
					// object is passed to updateMChallenge.
					MGMChallengePhoto photo = gson.fromJson(arr.optJSONObject(i).toString(), MGMChallengePhoto.class);
					photo.updateMChallenge(arr.optJSONObject(i));
					photos.add(photo);
				}
				// Needed because the list was changed in place under the adapter, which does not
				// see such changes on its own.
				adapter.notifyDataSetChanged();
			}
		}, getErrorListener());
	}

	@Override
	public void onClick(View v) {
		if (v == btnClaim) {
			showProgressBar(true);
			// The code is sent as typed, with no trimming or empty check before the request.
			GameMakiVolley.claimQRChallenge(UserUtility.getUser(mContext).getToken(), etCode.getText().toString(),
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject json) {
							showProgressBar(false);
							if ("success".equals(json.optString("status"))) {
								switchContent(new ChallangeQRCompleteFragment(json.optString("points")), true);
							} else {
								ToastUtility.showToastWithImage(mContext, -1, json.optString("error"), Toast.LENGTH_SHORT);
							}
						}
					}, getErrorListener());
		}
	}

	private Response.ErrorListener getErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError err) {
				showProgressBar(false);
				ToastUtility.showToastWithImage(mContext, -1, VolleyErrorHelper.getMessage(err, mContext), Toast.LENGTH_SHORT);
			}
		};
	}

	private class PhotosAdapter extends ArrayAdapter<MGMChallengePhoto> {

		/**
		 * Backed by the photos field itself, so refilling that list is what the grid shows;
		 * resource 0 is never inflated because getView builds its own cells.
		 */
		PhotosAdapter() {
			super(mContext, 0, photos);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Only a new cell gets its size and crop; e.g. 100 dp on a density-2.0 screen gives a
			// 200 by 200 pixel square. A recycled cell keeps those settings.
			ImageView cell = (ImageView) convertView;
			if (cell == null) {
				cell = new ImageView(getContext());
				int size = (int) (100 * getContext().getResources().getDisplayMetrics().density);
				cell.setLayoutParams(new GridView.LayoutParams(size, size));
				cell.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			// Every cell, new or recycled, is rebound here, so a recycled cell's old image is
			// replaced by the photo at this position.
			imageLoader.displayImage(getItem(position).getClaimPhotoSmall(), cell, options);
			return cell;
		}
	}
}
