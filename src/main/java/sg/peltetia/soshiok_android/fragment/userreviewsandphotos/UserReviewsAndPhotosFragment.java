package sg.peltetia.soshiok_android.fragment.userreviewsandphotos;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.base.DataParsingController;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.interfaces.LoginHandle;
import sg.peltetia.soshiok_android.interfaces.SearchMenuListener;
import sg.peltetia.soshiok_android.model.MReviewAndPhoto;
import sg.peltetia.soshiok_android.networking.NetRating;
import sg.peltetia.soshiok_android.networking.SoshiokVolley;
import sg.peltetia.soshiok_android.networking.VolleyErrorHelper;
import sg.peltetia.soshiok_android.utility.FontUtility;
import sg.peltetia.soshiok_android.utility.LocationUtility;
import sg.peltetia.soshiok_android.utility.TextRefineUtil;
import sg.peltetia.soshiok_android.utility.ToastUtility;
import sg.peltetia.soshiok_android.utility.UserUtility;
import sg.peltetia.soshiok_android.widget.LocatorPopupWindow;
import sg.peltetia.soshiok_android.widget.LoginPopupWindow;

/**
 * Users' reviews and photos: the list (with search) or, when built with true, the submit form
 * (title, review, place picked with LocatorPopupWindow, photo). Both live under the tag
 * "USER_REVIEWS_AND_PHOTOS".
 */
@SuppressLint("ValidFragment")
public class UserReviewsAndPhotosFragment extends BaseFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener, SearchMenuListener {

	public static final String TAG = "USER_REVIEWS_AND_PHOTOS";
	private static final int REQUEST_PICK_PHOTO = 21;

	private boolean isSubmit;
	private boolean isRefresh;

	private View layoutList, layoutSubmit;
	private PullToRefreshListView lvReviews;
	private TextView tvEmpty;
	private Button btnSubmitNew;
	private ReviewsPhotosAdapter adapter;
	private List<MReviewAndPhoto> reviews = new ArrayList<MReviewAndPhoto>();
	private List<MReviewAndPhoto> reviewsBackup = new ArrayList<MReviewAndPhoto>();

	private EditText etTitle, etReview, etLocation;
	private ImageView ivPhoto;
	private Button btnPhoto, btnSend, btnCancel;
	private File photoFile;
	private double locationX, locationY;
	private int pageBackup;

	public UserReviewsAndPhotosFragment() {
		page = 0;
	}

	public UserReviewsAndPhotosFragment(boolean isSubmit) {
		this();
		this.isSubmit = isSubmit;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			isSubmit = savedInstanceState.getBoolean("isSubmit");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("isSubmit", isSubmit);
	}

	public void setRefresh(boolean isRefresh) {
		this.isRefresh = isRefresh;
	}

	public void setLocationX(double locationX) {
		this.locationX = locationX;
	}

	public void setLocationY(double locationY) {
		this.locationY = locationY;
	}

	public EditText getEtLocation() {
		return etLocation;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.user_reviews_and_photos_fragment, container, false);
		findViews(view);
		return view;
	}

	private void findViews(View view) {
		layoutList = view.findViewById(R.id.layoutList);
		layoutSubmit = view.findViewById(R.id.layoutSubmit);
		lvReviews = (PullToRefreshListView) view.findViewById(R.id.listReviewsPhotos);
		tvEmpty = (TextView) view.findViewById(R.id.tvEmpty);
		btnSubmitNew = (Button) view.findViewById(R.id.btnSubmitNew);
		etTitle = (EditText) view.findViewById(R.id.etTitle);
		etReview = (EditText) view.findViewById(R.id.etReview);
		etLocation = (EditText) view.findViewById(R.id.etLocation);
		ivPhoto = (ImageView) view.findViewById(R.id.ivPhoto);
		btnPhoto = (Button) view.findViewById(R.id.btnPhoto);
		btnSend = (Button) view.findViewById(R.id.btnSend);
		btnCancel = (Button) view.findViewById(R.id.btnCancel);

		btnSubmitNew.setTypeface(FontUtility.get(mContext, "Oswald-Bold.ttf"));
		etTitle.setTypeface(FontUtility.get(mContext, "Roboto-Regular.ttf"));
		etReview.setTypeface(FontUtility.get(mContext, "Roboto-Regular.ttf"));
		etLocation.setTypeface(FontUtility.get(mContext, "Roboto-Regular.ttf"));

		btnSubmitNew.setOnClickListener(this);
		etLocation.setOnClickListener(this);
		btnPhoto.setOnClickListener(this);
		btnSend.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		// The place comes from the locator popup only.
		etLocation.setFocusable(false);

		adapter = new ReviewsPhotosAdapter(mContext, reviews);
		lvReviews.setAdapter(adapter);
		lvReviews.setEmptyView(tvEmpty);
		lvReviews.setOnItemClickListener(this);
		lvReviews.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				page = 0;
				loadReviews();
			}
		});
		lvReviews.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				loadReviews();
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		actionBar.setDisplayHomeAsUpEnabled(false);
		if (isRefresh) {
			isRefresh = false;
			isSubmit = false;
			reviews.clear();
		}
		if (isSubmit) {
			NetRating.trackingEvent("Enter UserReviews_Submit_View", mContext);
			showCustomActionBar(true, null, "Submit Review & Photo", false);
			layoutList.setVisibility(View.GONE);
			layoutSubmit.setVisibility(View.VISIBLE);
			if (locationX == 0 && locationY == 0) {
				LocationUtility location = new LocationUtility(mContext);
				location.setLocationInterface(new LocationUtility.LocationInterface() {
					@Override
					public void locationCallback(double lat, double lng) {
						locationX = lat;
						locationY = lng;
					}
				});
				location.getUserLocation();
			}
		} else {
			NetRating.trackingEvent("Enter UserReviews_Listing_View", mContext);
			showCustomActionBar(true, null, "Users' Reviews & Photos", false, true, this, "Search for Reviews & Photos...");
			layoutList.setVisibility(View.VISIBLE);
			layoutSubmit.setVisibility(View.GONE);
			if (reviews.isEmpty()) {
				page = 0;
				loadReviews();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		settingSlingMenu(1);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			getActivity().getSupportFragmentManager().popBackStack();
		}
		return true;
	}

	private void loadReviews() {
		showProgressBar(true);
		page++;
		if (isSearchMode) {
			SoshiokVolley.getVnvClient().searchUsersReviewsAndPhotos(mContext, query, page, getListener(), getErrorListener());
		} else {
			SoshiokVolley.getVnvClient().getAllReviewsAndPhotos(mContext, page, getListener(), getErrorListener());
		}
	}

	private Response.Listener<JSONArray> getListener() {
		return new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray json) {
				showProgressBar(false);
				List<MReviewAndPhoto> reviewsTmp = DataParsingController.parseAllReviewsPhotosData(json);
				if (page == 1) {
					reviews.clear();
				}
				// An empty page is not counted, so the next scroll asks for it again.
				if (reviewsTmp.isEmpty() && page > 1) {
					page--;
				}
				reviews.addAll(reviewsTmp);
				adapter.notifyDataSetChanged();
				lvReviews.onRefreshComplete();
			}
		};
	}

	private Response.ErrorListener getErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError err) {
				showProgressBar(false);
				page--;
				lvReviews.onRefreshComplete();
				VolleyErrorHelper.getMessage(err, mContext);
				ToastUtility.showToastWithImage(mContext, -1, "Connection Failed", 0);
			}
		};
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// ArrayAdapter ids are positions in reviews; position counts the pull-to-refresh header.
		switchContent(new UserReviewsAndPhotosArticleFragment(reviews.get((int) id)), true);
	}

	@Override
	public void onClick(View v) {
		if (v == btnSubmitNew) {
			if (UserUtility.isLogin(mContext)) {
				switchContent(new UserReviewsAndPhotosFragment(true), false, true, TAG);
			} else {
				showLoginPopup();
			}
		} else if (v == etLocation) {
			Display display = getActivity().getWindowManager().getDefaultDisplay();
			View popupView = LayoutInflater.from(getActivity()).inflate(R.layout.popup_locator, null, false);
			new LocatorPopupWindow(this, locationX, locationY, display.getWidth(), display.getHeight(), popupView, getView());
		} else if (v == btnPhoto) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(Intent.createChooser(intent, "Choose a photo"), REQUEST_PICK_PHOTO);
		} else if (v == btnSend) {
			submitReview();
		} else if (v == btnCancel) {
			hideSoftKeyboard();
			switchContent(new UserReviewsAndPhotosFragment(), false, true, TAG);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_PICK_PHOTO && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
			// The picked image is copied to a private file, which the upload sends.
			File file = new File(getActivity().getCacheDir(), "review_and_photo.jpg");
			InputStream in = null;
			OutputStream out = null;
			try {
				in = getActivity().getContentResolver().openInputStream(data.getData());
				out = new FileOutputStream(file);
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				out.close();
				in.close();
				photoFile = file;
				Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				ivPhoto.setImageBitmap(bitmap);
				ivPhoto.setVisibility(View.VISIBLE);
			} catch (IOException e) {
				Log.e(TAG, "Cannot read the photo: " + e.getMessage());
				ToastUtility.showToastWithImage(mContext, -1, "Cannot read the photo", Toast.LENGTH_SHORT);
			} finally {
				closeQuietly(out);
				closeQuietly(in);
			}
		}
	}

	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException ignored) {
			}
		}
	}

	private void submitReview() {
		String title = etTitle.getText().toString().trim();
		String content = etReview.getText().toString().trim();
		String address = etLocation.getText().toString();
		if (TextUtils.isEmpty(title) || TextUtils.isEmpty(content)) {
			ToastUtility.showToastWithImage(mContext, -1, "Please enter a title and your review", Toast.LENGTH_SHORT);
			return;
		}
		if (TextUtils.isEmpty(address)) {
			ToastUtility.showToastWithImage(mContext, -1, "Please choose a location", Toast.LENGTH_SHORT);
			return;
		}
		if (photoFile == null) {
			ToastUtility.showToastWithImage(mContext, -1, "Please add a photo", Toast.LENGTH_SHORT);
			return;
		}
		hideSoftKeyboard();
		showProgressBar(true);
		btnSend.setEnabled(false);
		SoshiokVolley.getVnvClient().createUserReviewsAndPhotos(mContext, title, content, locationX, locationY,
				address, photoFile, new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject json, AjaxStatus status) {
						showProgressBar(false);
						btnSend.setEnabled(true);
						if (json != null && "success".equalsIgnoreCase(json.optString("status"))) {
							ToastUtility.showToastWithImage(mContext, -1, "Your review has been submitted", Toast.LENGTH_SHORT);
							UserReviewsAndPhotosFragment frag = new UserReviewsAndPhotosFragment();
							frag.setRefresh(true);
							switchContent(frag, false, true, TAG);
						} else {
							String message = json == null ? "Connection Failed" : json.optString("error", "Submit failed");
							ToastUtility.showToastWithImage(mContext, -1, message, Toast.LENGTH_SHORT);
						}
					}
				});
	}

	private void showLoginPopup() {
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.login_page_signin, null, false);
		LoginPopupWindow loginPopup = new LoginPopupWindow(this, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, v, getView());
		loginPopup.setHandleLogin(new LoginHandle() {
			@Override
			public void onLoginSuccess() {
				ToastUtility.showToastWithImage(mContext, -1, "Login successfully", Toast.LENGTH_SHORT);
				switchContent(new UserReviewsAndPhotosFragment(true), false, true, TAG);
			}

			@Override
			public void onLoginFailed() {
				ToastUtility.showToastWithImage(mContext, -1, "Login failed", Toast.LENGTH_SHORT);
			}
		});
	}

	@Override
	public boolean onSearchOpen() {
		reviewsBackup.clear();
		reviewsBackup.addAll(reviews);
		pageBackup = page;
		return true;
	}

	@Override
	public boolean onSearchCancel() {
		reviews.clear();
		reviews.addAll(reviewsBackup);
		adapter.notifyDataSetChanged();
		isSearchMode = false;
		page = pageBackup;
		return true;
	}

	@Override
	public boolean onQuerySubmit(String query) {
		this.query = query;
		isSearchMode = true;
		page = 0;
		reviews.clear();
		adapter.notifyDataSetChanged();
		loadReviews();
		hideSoftKeyboard();
		return true;
	}

	private class ReviewsPhotosAdapter extends ArrayAdapter<MReviewAndPhoto> {
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

		public ReviewsPhotosAdapter(Context context, List<MReviewAndPhoto> list) {
			super(context, R.layout.user_reviews_and_photos_row, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			MReviewAndPhoto item = getItem(position);
			if (row == null) {
				row = LayoutInflater.from(getContext()).inflate(R.layout.user_reviews_and_photos_row, parent, false);
				((TextView) row.findViewById(R.id.tvTitle)).setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
				((TextView) row.findViewById(R.id.tvAuthor)).setTypeface(FontUtility.get(mContext, "Roboto-Regular.ttf"));
				((TextView) row.findViewById(R.id.tvLocation)).setTypeface(FontUtility.get(mContext, "Roboto-Regular.ttf"));
			}
			ImageView ivThumb = (ImageView) row.findViewById(R.id.ivThumb);
			((TextView) row.findViewById(R.id.tvTitle)).setText(TextRefineUtil.refineString(item.getTitle()));
			((TextView) row.findViewById(R.id.tvAuthor)).setText("By " + TextRefineUtil.refineString(item.getAuthorName()));
			((TextView) row.findViewById(R.id.tvLocation)).setText(TextRefineUtil.refineString(item.getAddress()));
			if (!TextUtils.isEmpty(item.getImageUrl())) {
				ivThumb.setVisibility(View.VISIBLE);
				imageLoader.displayImage(item.getImageUrl(), ivThumb, options, animateFirstListener);
			} else {
				ivThumb.setVisibility(View.GONE);
			}
			return row;
		}
	}
}
