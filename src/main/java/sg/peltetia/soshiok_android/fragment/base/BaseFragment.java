/*
 * Gives every screen one set of shared helpers, and most of them only work once onAttach has
 * stored mContext and actionBar. showCustomActionBar builds a fresh bar each time and keeps its
 * search field, title block and SearchMenuListener in fields; openSearchBar, showSearch,
 * restoreSearchBar and cancelSearch read those fields later. Both sign-in paths, login and
 * getUserDataFromFacebook, end in onLoginAnswer, which stores the user and tells the LoginHandle.
 * Avatar picking runs from showDialogMenuRegister, which keeps the popup, through the camera or
 * gallery request to onActivityResult, which decodes the bitmap and hands it back to that popup.
 */
package sg.peltetia.soshiok_android.fragment.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.BaseActivity;
import sg.peltetia.soshiok_android.activity.BaseActivityWithMenu;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.interfaces.LoginHandle;
import sg.peltetia.soshiok_android.interfaces.SearchMenuListener;
import sg.peltetia.soshiok_android.model.MDelivery;
import sg.peltetia.soshiok_android.model.MNews;
import sg.peltetia.soshiok_android.model.MReadersChoice;
import sg.peltetia.soshiok_android.model.MRecipe;
import sg.peltetia.soshiok_android.model.MReservation;
import sg.peltetia.soshiok_android.model.MRestaurant;
import sg.peltetia.soshiok_android.model.MReview;
import sg.peltetia.soshiok_android.model.MReviewAndPhoto;
import sg.peltetia.soshiok_android.networking.SoshiokVolley;
import sg.peltetia.soshiok_android.networking.VolleyErrorHelper;
import sg.peltetia.soshiok_android.utility.DialogUtils;
import sg.peltetia.soshiok_android.utility.FontUtility;
import sg.peltetia.soshiok_android.utility.ToastUtility;
import sg.peltetia.soshiok_android.utility.UserUtility;
import sg.peltetia.soshiok_android.widget.EditProfilePopupWindow;
import sg.peltetia.soshiok_android.widget.NavListAdapter;
import sg.peltetia.soshiok_android.widget.RegisterPopupWindow;

/**
 * Base of every screen hosted by ContentActivity: the custom action bar with its search field,
 * banner ads, the sliding menus, screen switching, progress, login and the social shares. mContext
 * and actionBar are set when the fragment is attached.
 */
public class BaseFragment extends SherlockFragment {

	/**
	 * Request codes that showAvatarMenu passes to startActivityForResult; onActivityResult acts on
	 * these two and returns right after the super call for any other code.
	 */
	private static final int REQUEST_AVATAR_CAMERA = 101;
	private static final int REQUEST_AVATAR_GALLERY = 102;

	// AT Internet tagging state, read by ATTagging.sendTag
	public static String pageAT = "";
	/**
	 * These fields are static, so every BaseFragment instance shares one value; a screen that sets
	 * them overwrites what an earlier screen left.
	 */
	public static String levelAT = "";
	public static List<NameValuePair> paramsAT = new ArrayList<NameValuePair>();

	protected Context mContext;
	protected ActionBar actionBar;
	/**
	 * getInstance returns the library's single loader, so all fragments share it and its caches;
	 * both option sets show a placeholder while loading and cache in memory and on disc.
	 */
	public ImageLoader imageLoader = ImageLoader.getInstance();
	public DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.stub_image).cacheInMemory(true)
			.cacheOnDisc(true).build();
	/**
	 * Same caching as options, but with the default avatar as the placeholder, for user pictures.
	 */
	public DisplayImageOptions optionsAvatar = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.ic_default_avt).cacheInMemory(true)
			.cacheOnDisc(true).build();

	/**
	 * Nothing in this class assigns adView; refreshBanner reloads it only after a subclass has set
	 * it.
	 */
	protected AdView adView;
	protected boolean isHeadingAdLoaded;
	protected boolean isShowBackButton;
	protected String pagePre;
	protected int page;
	protected String query;
	protected boolean isSearchMode;
	protected String mode_view;
	protected int modeView;
	protected String param;
	protected int pageAlphabet;
	protected TextView tvModeView;

	public BaseDetailFragment.ActionButtonListener actionListener;
	public boolean isFromEditProfilePopup;
	/**
	 * When true and an edit-profile popup is stored, onActivityResult gives the picked photo to
	 * that popup and resets the flag; otherwise the photo goes to the register popup.
	 */
	public boolean isFromProfile;

	/**
	 * Created on the first showDialog and reused after that; hideDialog hides it rather than
	 * dismissing it, so the same dialog can be shown again.
	 */
	private ProgressDialog progressDialog;
	/**
	 * These three are replaced on every showCustomActionBar call, so they always refer to the
	 * views and listener of the latest bar.
	 */
	private EditText etSearch;
	private View lloTitle;
	private SearchMenuListener searchListener;
	/**
	 * Stored by the showDialogMenuRegister overloads and read when the picker's result comes back
	 * in onActivityResult.
	 */
	private RegisterPopupWindow registerPopup;
	private EditProfilePopupWindow editProfilePopup;

	/**
	 * Passed to createAdView and called after the banner has loaded and been made visible.
	 */
	public interface AdsLoaded {
		void onLoaded();
	}

	/**
	 * A subclass that implements this gets a drop-down list in the action bar from
	 * showCustomActionBar, and receives the position of each entry the user picks.
	 */
	public interface NavigationModeViewListener {
		void onNavigationClick(int pos);
	}

	/**
	 * Reuses BaseActivity's listener under this class's name.
	 */
	public static class AnimateFirstDisplayListener extends BaseActivity.AnimateFirstDisplayListener {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
		// getSherlockActivity assumes a Sherlock host activity; the action bar kept here is what
		// showCustomActionBar configures.
		actionBar = getSherlockActivity().getSupportActionBar();
	}

	// ================== progress

	public void showProgressBar(boolean show) {
		// Outside attachment the activity is null, for example when a network answer arrives after
		// the screen has left, so the call is skipped.
		if (getSherlockActivity() != null) {
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(show);
		}
	}

	public void showDialog() {
		if (progressDialog == null) {
			progressDialog = DialogUtils.createProgressDialog(getActivity());
		}
		progressDialog.show();
	}

	public void hideDialog() {
		if (progressDialog != null) {
			progressDialog.hide();
		}
	}

	public void hideSoftKeyboard() {
		if (getActivity() == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Any view in the window carries the token the keyboard needs; the focused view is tried
		// first, then the fragment's root view, and with neither nothing happens.
		View focus = getActivity().getCurrentFocus();
		if (focus == null) {
			focus = getView();
		}
		if (focus != null) {
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	// ================== action bar

	/**
	 * A plain bar: with no back title it is a root screen (menu button), otherwise a back button
	 * labelled titleBack. A listener adds the search field.
	 */
	public void showCustomActionBar(String title, String titleBack, SearchMenuListener listener) {
		// Example: titleBack "" makes a root bar with the menu button; titleBack "Home" makes a
		// back button labelled Home. The search button appears only when a listener is given, and
		// its hint is null.
		showCustomActionBar(TextUtils.isEmpty(titleBack), titleBack, title, false, listener != null, listener, null);
	}

	public void showCustomActionBar(boolean isRootView, String titleBack, String title, boolean isTitleBack) {
		// Same bar with no search button, no listener and no hint.
		showCustomActionBar(isRootView, titleBack, title, isTitleBack, false, null, null);
	}

	/**
	 * Root screens get the menu button, the others a back button (labelled titleBack when given).
	 * isTitleBack makes the title of a non-root screen a back link too. hasSearch adds the search
	 * button: it opens the field (listener.onSearchOpen), the keyboard's search action submits the
	 * text (onQuerySubmit) and a second tap closes it again (onSearchCancel).
	 */
	public void showCustomActionBar(boolean isRootView, String titleBack, String title, boolean isTitleBack,
			boolean hasSearch, SearchMenuListener listener, String searchHint) {
		actionBar.show();
		// Each call inflates a new layout, so a search field left open on an earlier bar is
		// dropped along with its text.
		View customNav = LayoutInflater.from(mContext).inflate(R.layout.my_custom_actionbar, null);
		TextView tvTitle = (TextView) customNav.findViewById(R.id.tvTitle);
		TextView tvTitleBack = (TextView) customNav.findViewById(R.id.tvTitleBack);
		RelativeLayout layoutBack = (RelativeLayout) customNav.findViewById(R.id.layoutBtnBack);
		ImageButton ibSearch = (ImageButton) customNav.findViewById(R.id.ibIconSearch);
		ImageButton ivMenu = (ImageButton) customNav.findViewById(R.id.ivMenuIcon);
		etSearch = (EditText) customNav.findViewById(R.id.etSearch);
		lloTitle = customNav.findViewById(R.id.llo_tv_title);
		// The listener is stored even when hasSearch is false, so the plain overloads clear any
		// earlier listener by passing null.
		searchListener = listener;

		tvTitle.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
		tvTitleBack.setTypeface(FontUtility.get(mContext, "Oswald-Regular.ttf"));
		etSearch.setTypeface(FontUtility.get(mContext, "Roboto-Regular.ttf"));

		// Shared by the back label and, when isTitleBack applies, the title; it pops the top entry
		// of the fragment back stack.
		View.OnClickListener backListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSoftKeyboard();
				getActivity().getSupportFragmentManager().popBackStack();
			}
		};
		if (isRootView) {
			ivMenu.setVisibility(View.VISIBLE);
			layoutBack.setVisibility(View.GONE);
			ivMenu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideSoftKeyboard();
					getSlidingMenu().showMenu(true);
				}
			});
		} else {
			ivMenu.setVisibility(View.GONE);
			layoutBack.setVisibility(View.VISIBLE);
			// Without a label the back button shows only its icon, so the padding drops to 0; with
			// a label, 10 separates the icon from the text.
			tvTitleBack.setText(TextUtils.isEmpty(titleBack) ? "" : titleBack);
			tvTitleBack.setCompoundDrawablePadding(TextUtils.isEmpty(titleBack) ? 0 : 10);
			tvTitleBack.setOnClickListener(backListener);
		}

		if (TextUtils.isEmpty(title)) {
			tvTitle.setVisibility(View.GONE);
		} else {
			tvTitle.setVisibility(View.VISIBLE);
			tvTitle.setText(title);
			// Only a non-root bar can turn its title into a back link with the back-arrow icon.
			if (isTitleBack && !isRootView) {
				tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_back_with_text, 0, 0, 0);
				tvTitle.setCompoundDrawablePadding(5);
				tvTitle.setOnClickListener(backListener);
			}
		}

		if (hasSearch) {
			ibSearch.setVisibility(View.VISIBLE);
			etSearch.setHint(searchHint);
			ibSearch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// One button toggles the field: while it is visible a tap cancels the search,
					// otherwise the field opens with its current text and the open event fires.
					if (etSearch.getVisibility() == View.VISIBLE) {
						cancelSearch();
					} else {
						openSearchBar(null, true);
					}
				}
			});
			// Every editor action lands here. Text is trimmed first: "  " becomes empty and is
			// swallowed, with the keyboard left up, while " laksa " reaches onQuerySubmit as
			// "laksa".
			etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					String text = etSearch.getText().toString().trim();
					if (TextUtils.isEmpty(text)) {
						return true;
					}
					hideSoftKeyboard();
					if (searchListener != null) {
						searchListener.onQuerySubmit(text);
					}
					return true;
				}
			});
		} else {
			ibSearch.setVisibility(View.GONE);
		}

		if (this instanceof NavigationModeViewListener) {
			final NavigationModeViewListener navListener = (NavigationModeViewListener) this;
			String[] navTitles = getResources().getStringArray(R.array.navigation_titles);
			// The list opens on its last entry. Example: four titles give opening 3, so the bar's
			// own report of position 3 matches selected and is not forwarded. Picking 1 forwards 1
			// and stores it, and picking 1 again is ignored.
			final int opening = navTitles.length - 1;
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			actionBar.setListNavigationCallbacks(new NavListAdapter(mContext, navTitles, title), new ActionBar.OnNavigationListener() {
				private int selected = opening;

				@Override
				public boolean onNavigationItemSelected(int itemPosition, long itemId) {
					// the bar also reports its own selection of the entry it opens on (View All):
					// only a pick of another entry is passed on
					if (itemPosition != selected) {
						selected = itemPosition;
						navListener.onNavigationClick(itemPosition);
					}
					return true;
				}
			});
			actionBar.setSelectedNavigationItem(opening);
		} else {
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		}
		// The custom view takes the place of the logo, the title and the home area.
		actionBar.setCustomView(customNav);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
	}

	/**
	 * Does nothing until a bar has built etSearch.
	 */
	private void openSearchBar(String text, boolean notify) {
		if (etSearch == null) {
			return;
		}
		lloTitle.setVisibility(View.GONE);
		etSearch.setVisibility(View.VISIBLE);
		// The search action makes the keyboard show a search key, which fires the editor listener
		// set in showCustomActionBar.
		etSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		// A null text leaves the field as it is; a given text replaces it, and the cursor moves to
		// its end.
		if (text != null) {
			etSearch.setText(text);
			etSearch.setSelection(text.length());
		}
		etSearch.requestFocus();
		if (notify && searchListener != null) {
			searchListener.onSearchOpen();
		}
	}

	/** Reopens the search field of the current bar for the given listener. */
	public void showSearch(SearchMenuListener listener) {
		searchListener = listener;
		// Puts the fragment's own query field back into the search box; when query is null, the
		// box keeps its current text.
		openSearchBar(query, true);
	}

	/** Shows the search field again with the query still in force, without a new open event. */
	public void restoreSearchBar(String query) {
		openSearchBar(query, false);
	}

	/** Closes an open search field and tells its listener, which leaves search mode. */
	public void cancelSearch() {
		// Only an open field is closed, so repeated calls, or a bar without search, do not notify
		// the listener again.
		if (etSearch == null || etSearch.getVisibility() != View.VISIBLE) {
			return;
		}
		hideSoftKeyboard();
		// The text is cleared before the field hides, so the next open starts empty.
		etSearch.setText("");
		etSearch.setVisibility(View.GONE);
		lloTitle.setVisibility(View.VISIBLE);
		if (searchListener != null) {
			searchListener.onSearchCancel();
		}
	}

	// ================== sliding menus

	public SlidingMenu getSlidingMenu() {
		// Returns null when the host activity has no sliding menus or the fragment is detached.
		if (getActivity() instanceof BaseActivityWithMenu) {
			return ((BaseActivityWithMenu) getActivity()).getSlidingMenu();
		}
		return null;
	}

	public void toggleSlidingMenu() {
		if (getSlidingMenu() != null) {
			getSlidingMenu().toggle();
		}
	}

	/** Touch mode of the content above the menus: SlidingMenu.TOUCHMODE_MARGIN, _FULLSCREEN or _NONE. */
	public void settingSlingMenu(int touchMode) {
		if (getSlidingMenu() != null) {
			getSlidingMenu().setTouchModeAbove(touchMode);
		}
	}

	public void setContentForRightMenu(String tag) {
		// Does nothing for hosts other than BaseActivityWithMenu.
		if (getActivity() instanceof BaseActivityWithMenu) {
			((BaseActivityWithMenu) getActivity()).setContentForRightMenu(tag);
		}
	}

	// ================== switching screens

	public void switchContent(Fragment fragment, boolean addToBackStack) {
		// The switchContent overloads only forward to ContentActivity; with another host, or while
		// detached, the instanceof check fails and nothing happens.
		if (getActivity() instanceof ContentActivity) {
			((ContentActivity) getActivity()).switchContent(fragment, addToBackStack);
		}
	}

	public void switchContent(Fragment fragment, boolean addToBackStack, boolean clearBackStack) {
		if (getActivity() instanceof ContentActivity) {
			((ContentActivity) getActivity()).switchContent(fragment, addToBackStack, clearBackStack);
		}
	}

	/** tag names the new screen, so it can be found again with findFragmentByTag. */
	public void switchContent(Fragment fragment, boolean addToBackStack, String tag) {
		if (getActivity() instanceof ContentActivity) {
			((ContentActivity) getActivity()).switchContent(fragment, addToBackStack, tag);
		}
	}

	public void switchContent(Fragment fragment, boolean addToBackStack, boolean clearBackStack, String tag) {
		if (getActivity() instanceof ContentActivity) {
			((ContentActivity) getActivity()).switchContent(fragment, addToBackStack, clearBackStack, tag);
		}
	}

	// ================== ads

	public AdView createAdView(AdSize size, String adUnitId, AdsLoaded callback) {
		// Uses mContext, so this overload needs the fragment to be attached.
		return createAdView(size, adUnitId, callback, mContext);
	}

	/**
	 * Starts loading a banner. The callback runs once it has loaded (the caller then adds it to
	 * its layout); a banner that fails is hidden (GONE).
	 */
	public AdView createAdView(AdSize size, String adUnitId, final AdsLoaded callback, Context context) {
		// Loading starts before the view is returned, so the caller gets the AdView at once and
		// the listener fires later.
		final AdView ad = new AdView(context);
		ad.setAdSize(size);
		ad.setAdUnitId(adUnitId);
		ad.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				ad.setVisibility(View.VISIBLE);
				if (callback != null) {
					callback.onLoaded();
				}
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				// A failed load logs its error code and hides the banner; the callback is not
				// called.
				Log.e("BaseFragment", "ad failed to load: " + errorCode);
				ad.setVisibility(View.GONE);
			}
		});
		ad.loadAd(new AdRequest.Builder().build());
		return ad;
	}

	public void refreshBanner() {
		if (adView != null) {
			// Requests a fresh ad into the existing banner.
			adView.loadAd(new AdRequest.Builder().build());
		}
	}

	// ================== login

	/** Signs in by e-mail; the answer is the user, kept by UserUtility. handle may be null. */
	public void login(String email, String password, final LoginHandle handle) {
		// The progress dialog is shown before the request; both the success path and
		// loginErrorListener hide it again.
		showDialog();
		SoshiokVolley.getVnvClient().signinObject(email, password, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				hideDialog();
				onLoginAnswer(json, handle);
			}
		}, loginErrorListener(handle));
	}

	/** A failed sign-in request: says why and tells the handle. */
	private Response.ErrorListener loginErrorListener(final LoginHandle handle) {
		// Shared by the e-mail sign-in and the Graph request of the Facebook flow; the toast text
		// comes from VolleyErrorHelper.
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError e) {
				hideDialog();
				ToastUtility.showToastWithImage(mContext, -1, VolleyErrorHelper.getMessage(e, mContext), Toast.LENGTH_SHORT);
				if (handle != null) {
					handle.onLoginFailed();
				}
			}
		};
	}

	/**
	 * Opens the Facebook session, reads the user's id from the Graph API and signs in with it and
	 * the session's token.
	 */
	public void getUserDataFromFacebook(final LoginHandle handle) {
		authFacebook(new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				// it answers this sign-in only: a later close (logout) is no failed login
				session.removeCallback(this);
				if (!session.isOpened()) {
					if (handle != null) {
						handle.onLoginFailed();
					}
					return;
				}
				final String accessToken = session.getAccessToken();
				// The Facebook token is stored before the Graph call, so it is kept even when that
				// call or the sign-in fails.
				UserUtility.setFacebookToken(mContext, accessToken);
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("fields", "id,name,email");
				params.put("access_token", accessToken);
				showDialog();
				SoshiokVolley.get("https://graph.facebook.com/me", params, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject me) {
						// Only the id from the Graph answer is sent, together with the token; a
						// null json in the callback counts as a failure in onLoginAnswer.
						SoshiokVolley.getVnvClient().signinFaceBookObject(mContext, me.optString("id"), accessToken,
								new AjaxCallback<JSONObject>() {
									@Override
									public void callback(String url, JSONObject json, AjaxStatus status) {
										hideDialog();
										onLoginAnswer(json, handle);
									}
								});
					}
				}, loginErrorListener(handle));
			}
		});
	}

	private void onLoginAnswer(JSONObject json, LoginHandle handle) {
		// Success needs a non-null answer, a non-empty "token" and a "status" other than "failed"
		// in any letter case. {"token":"abc","status":"ok"} succeeds;
		// {"token":"abc","status":"FAILED"} and {"status":"ok"} fail, since optString gives "" for
		// a missing key.
		if (json != null && !TextUtils.isEmpty(json.optString("token")) && !"failed".equalsIgnoreCase(json.optString("status"))) {
			// The whole answer is stored as the user's JSON string.
			UserUtility.setUser(mContext, json.toString());
			if (handle != null) {
				handle.onLoginSuccess();
			}
		} else {
			String error = json == null ? null : json.optString("error");
			// The failure toast shows the server's "error" text, or "Login failed" when there is
			// none.
			ToastUtility.showToastWithImage(mContext, -1, TextUtils.isEmpty(error) ? "Login failed" : error, Toast.LENGTH_SHORT);
			if (handle != null) {
				handle.onLoginFailed();
			}
		}
	}

	public void authFacebookForRead(Session.StatusCallback callback) {
		authFacebook(callback);
	}

	/**
	 * Does the same as authFacebookForRead; neither asks for permissions of its own.
	 */
	public void authFacebookForPublish(Session.StatusCallback callback) {
		authFacebook(callback);
	}

	private void authFacebook(Session.StatusCallback callback) {
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			// A session that is already open gets the callback at once, on this thread, with
			// OPENED and no login screen.
			callback.call(session, SessionState.OPENED, null);
		} else {
			// Otherwise the login screen is allowed (true), and the callback runs on the session's
			// state changes.
			Session.openActiveSession(getActivity(), true, callback);
		}
	}

	// ================== avatar picking for the register / edit profile popups

	public void showDialogMenuRegister(RegisterPopupWindow popup) {
		registerPopup = popup;
		// The register menu has two items; positions 0 and 1 mean the same in both menus, and only
		// the edit-profile menu has position 2.
		showAvatarMenu(new String[] { "Take a photo", "Choose from gallery" });
	}

	public void showDialogMenuRegister(EditProfilePopupWindow popup) {
		editProfilePopup = popup;
		showAvatarMenu(new String[] { "Take a photo", "Choose from gallery", "Remove photo" });
	}

	private void showAvatarMenu(String[] items) {
		new AlertDialog.Builder(getActivity()).setTitle("Profile photo")
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Position 2 starts no activity: it marks the avatar as removed and shows
						// the default picture straight away.
						if (which == 0) {
							// Without an output URI, the camera returns a small thumbnail in the
							// "data" extra, which onActivityResult reads.
							startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_AVATAR_CAMERA);
						} else if (which == 1) {
							// The gallery pick returns a content URI in the result's data.
							Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
							pick.setType("image/*");
							startActivityForResult(Intent.createChooser(pick, "Choose a photo"), REQUEST_AVATAR_GALLERY);
						} else if (editProfilePopup != null) {
							editProfilePopup.isUserRemoveAvatar = true;
							editProfilePopup.setUserAvatar(BitmapFactory.decodeResource(getResources(), R.drawable.ic_default_avt));
						}
					}
				}).show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, an empty result or another request code changes nothing.
		if (resultCode != Activity.RESULT_OK || data == null
				|| (requestCode != REQUEST_AVATAR_CAMERA && requestCode != REQUEST_AVATAR_GALLERY)) {
			return;
		}
		Bitmap avatar = null;
		if (requestCode == REQUEST_AVATAR_CAMERA) {
			avatar = (Bitmap) data.getParcelableExtra("data");
		} else if (data.getData() != null) {
			try {
				// decodeStream gives null for content that is not an image, and an IOException is
				// logged; both leave avatar null and end at the next check.
				InputStream in = getActivity().getContentResolver().openInputStream(data.getData());
				avatar = BitmapFactory.decodeStream(in);
				in.close();
			} catch (IOException e) {
				Log.e("BaseFragment", e.toString());
			}
		}
		if (avatar == null) {
			return;
		}
		if (isFromProfile && editProfilePopup != null) {
			isFromProfile = false;
			// A new photo undoes an earlier "Remove photo" choice in the edit-profile popup.
			editProfilePopup.isUserRemoveAvatar = false;
			editProfilePopup.setUserAvatar(avatar);
		} else if (registerPopup != null) {
			registerPopup.setUserAvatar(avatar);
		}
	}

	// ================== sharing

	/** Opens Facebook's share page for the article's link in the browser. */
	public void shareFacebook(Object article) {
		// setOnAdPresentScreen(true) is set before each of the three share intents that leave the
		// app, this one included.
		String link = getShareLink(article);
		ContentActivity.setOnAdPresentScreen(true);
		startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://www.facebook.com/sharer/sharer.php?u=" + Uri.encode(link))));
	}

	/** Opens the tweet page with the text and link filled in. */
	public void auth_twitter_update(String text, String link) {
		ContentActivity.setOnAdPresentScreen(true);
		// Example: text "Chilli crab" with an empty link gives only the text parameter, encoded as
		// Chilli%20crab; a non-empty link adds an encoded url parameter.
		String url = "https://twitter.com/intent/tweet?text=" + Uri.encode(text)
				+ (TextUtils.isEmpty(link) ? "" : "&url=" + Uri.encode(link));
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/** Downloads the image, then tweets it with the text and link (the link alone if it fails). */
	public void auth_twitter_upload(final String text, String imageUrl, final String articleId, final String link) {
		// The file name comes from the article id, so the same article always maps to the same
		// cache file.
		File file = new File(mContext.getExternalCacheDir(), "tweet_" + articleId + ".png");
		new AQuery(mContext).download(imageUrl, file, new AjaxCallback<File>() {
			@Override
			public void callback(String url, File image, AjaxStatus status) {
				// When the download gives no file, the tweet falls back to the text-and-link page
				// with no image.
				if (image != null) {
					auth_twitter_upload(text, image, articleId, link);
				} else {
					auth_twitter_update(text, link);
				}
			}
		});
	}

	/** Hands the image with the text and link to the app the user picks (the Twitter app). */
	public void auth_twitter_upload(String text, File image, String articleId, String link) {
		Intent tweet = new Intent(Intent.ACTION_SEND);
		tweet.setType("image/*");
		// Example: text "Try this" with link L gives "Try this L"; with an empty link the text
		// goes alone.
		tweet.putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(link) ? text : text + " " + link);
		tweet.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
		ContentActivity.setOnAdPresentScreen(true);
		startActivity(Intent.createChooser(tweet, "Tweet"));
	}

	/**
	 * News, reviews, restaurants and recipes share their article URL, reservations and deliveries
	 * their booking link, and review photos and readers' choices their image URL. Any other type,
	 * or null, gives "".
	 */
	private static String getShareLink(Object article) {
		String link = null;
		if (article instanceof MNews) {
			link = ((MNews) article).getArticleUrl();
		} else if (article instanceof MReview) {
			link = ((MReview) article).getArticleUrl();
		} else if (article instanceof MRestaurant) {
			link = ((MRestaurant) article).getArticleUrl();
		} else if (article instanceof MRecipe) {
			link = ((MRecipe) article).getArticleUrl();
		} else if (article instanceof MReservation) {
			link = ((MReservation) article).getBooking();
		} else if (article instanceof MDelivery) {
			link = ((MDelivery) article).getBooking();
		} else if (article instanceof MReviewAndPhoto) {
			link = ((MReviewAndPhoto) article).getImageUrl();
		} else if (article instanceof MReadersChoice) {
			link = ((MReadersChoice) article).getImageUrl();
		}
		if (link == null) {
			link = "";
		}
		// relative article paths are served under the share site, as in SharePopupWindow
		if (!link.startsWith("http://") && !link.startsWith("https://") && !link.startsWith("www.")) {
			link = "http://www.shareapp.example/" + link;
		}
		return link;
	}
}
