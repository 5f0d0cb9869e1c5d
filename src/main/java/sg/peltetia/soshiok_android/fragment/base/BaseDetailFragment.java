package sg.peltetia.soshiok_android.fragment.base;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

import java.io.IOException;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.BaseActivityWithMenu;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.fragment.menu.RightMenuNoteFragment;
import sg.peltetia.soshiok_android.fragment.webcontrol.RestaurantMapFragment;
import sg.peltetia.soshiok_android.fragment.webcontrol.WebviewFragment;
import sg.peltetia.soshiok_android.interfaces.LoginHandle;
import sg.peltetia.soshiok_android.model.MRecipe;
import sg.peltetia.soshiok_android.networking.SoshiokVolley;
import sg.peltetia.soshiok_android.networking.VolleyErrorHelper;
import sg.peltetia.soshiok_android.utility.DialogUtils;
import sg.peltetia.soshiok_android.utility.NoteUtility;
import sg.peltetia.soshiok_android.utility.ToastUtility;
import sg.peltetia.soshiok_android.utility.UserUtility;
import sg.peltetia.soshiok_android.widget.LoginPopupWindow;
import sg.peltetia.soshiok_android.widget.PersonalNotePopupWindow;
import sg.peltetia.soshiok_android.widget.PopupRating;

/**
 * Base of the article screens: like, bookmark, rate, view count, comments, notes, map, web page
 * and phone actions. The user's actions ask for a login first; their results come back through
 * actionListener.
 */
public class BaseDetailFragment extends BaseFragment {

	protected boolean isCountView = true;
	protected int filter;

	public interface ActionButtonListener {
		void handleBookmarkedEvent();

		void handleUnBookmarkedEvent();

		void handleLikedEvent();

		void handleViewEvent();

		void handleErrorEvent();

		void handleRatingEvent(float rate, int rateCount);

		void handleNoteEvent(boolean isWriteNote);
	}

	public interface ActionCommentListener {
		void onCommentSuccess();
	}

	public Response.ErrorListener getErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError e) {
				showProgressBar(false);
				if (mContext != null) {
					ToastUtility.showToastWithImage(mContext, -1, VolleyErrorHelper.getMessage(e, mContext), Toast.LENGTH_SHORT);
				}
				if (actionListener != null) {
					actionListener.handleErrorEvent();
				}
			}
		};
	}

	/**
	 * True for a logged-in user. Otherwise the login popup is shown and action runs after a
	 * successful login.
	 */
	private boolean checkLogin(final Runnable action) {
		if (UserUtility.isLogin(mContext)) {
			return true;
		}
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.login_page_signin, null, false);
		LoginPopupWindow loginPopup = new LoginPopupWindow(this, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, v, getView());
		loginPopup.setHandleLogin(new LoginHandle() {
			@Override
			public void onLoginSuccess() {
				action.run();
			}

			@Override
			public void onLoginFailed() {
				if (actionListener != null) {
					actionListener.handleErrorEvent();
				}
			}
		});
		return false;
	}

	/** An answer is a success unless it says it failed. */
	private boolean isSuccess(JSONObject json) {
		if (json == null || json.has("error") || "failed".equalsIgnoreCase(json.optString("status"))) {
			String error = json == null ? null : json.optString("error");
			ToastUtility.showToastWithImage(mContext, -1, TextUtils.isEmpty(error) ? "Failed, please try again" : error,
					Toast.LENGTH_SHORT);
			if (actionListener != null) {
				actionListener.handleErrorEvent();
			}
			return false;
		}
		return true;
	}

	public void likeArticle(final String type, final String id, final String name) {
		if (!checkLogin(new Runnable() {
			@Override
			public void run() {
				likeArticle(type, id, name);
			}
		})) {
			return;
		}
		showProgressBar(true);
		SoshiokVolley.getVnvClient().likeObject(mContext, type, id, name, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				showProgressBar(false);
				if (isSuccess(json) && actionListener != null) {
					actionListener.handleLikedEvent();
				}
			}
		}, getErrorListener());
	}

	public void bookmarkArticle(final String type, final String id) {
		if (!checkLogin(new Runnable() {
			@Override
			public void run() {
				bookmarkArticle(type, id);
			}
		})) {
			return;
		}
		showProgressBar(true);
		SoshiokVolley.getVnvClient().bookmarkObject(mContext, type, id, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				showProgressBar(false);
				if (isSuccess(json)) {
					ToastUtility.showToastWithImage(mContext, -1, "Bookmarked", Toast.LENGTH_SHORT);
					if (actionListener != null) {
						actionListener.handleBookmarkedEvent();
					}
				}
			}
		}, getErrorListener());
	}

	public void unbookmarkArticle(final String type, final String id) {
		if (!checkLogin(new Runnable() {
			@Override
			public void run() {
				unbookmarkArticle(type, id);
			}
		})) {
			return;
		}
		showProgressBar(true);
		SoshiokVolley.getVnvClient().unbookmarkObject(mContext, type, id, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				showProgressBar(false);
				if (isSuccess(json) && actionListener != null) {
					actionListener.handleUnBookmarkedEvent();
				}
			}
		}, getErrorListener());
	}

	/** Shows the rating popup for the article; its Rate button calls rateArticle. */
	public void showRatingPopup(final String id, final View anchor, final String type) {
		if (!checkLogin(new Runnable() {
			@Override
			public void run() {
				showRatingPopup(id, anchor, type);
			}
		})) {
			return;
		}
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_rating, null, false);
		new PopupRating(this, type, id, display.getWidth(), display.getHeight(), v, anchor);
	}

	/** Sends the user's rating; the answer carries the article's new average and count. */
	public void rateArticle(final String type, final String id, final String rate) {
		if (!checkLogin(new Runnable() {
			@Override
			public void run() {
				rateArticle(type, id, rate);
			}
		})) {
			return;
		}
		showProgressBar(true);
		SoshiokVolley.getVnvClient().rateObject(mContext, type, id, rate, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				showProgressBar(false);
				if (isSuccess(json)) {
					ToastUtility.showToastWithImage(mContext, -1, "Thanks for rating", Toast.LENGTH_SHORT);
					if (actionListener != null) {
						actionListener.handleRatingEvent((float) json.optDouble("rating", Float.parseFloat(rate)),
								json.optInt("rate_count"));
					}
				}
			}
		}, getErrorListener());
	}

	/** Counts one view of the article. */
	public void setCountView(String type, String id) {
		SoshiokVolley.getVnvClient().viewObject(type, id, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				if (isAdded() && actionListener != null && !json.has("error")) {
					actionListener.handleViewEvent();
				}
			}
		}, getErrorListener());
	}

	/** Shows the article's number of comments in target. */
	public void getCommentCounts(String type, String id, final TextView target) {
		SoshiokVolley.getVnvClient().getCommentsCountForObject(type, id, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				if (json.has("count")) {
					target.setText(json.optInt("count") + "");
				}
			}
		}, getErrorListener());
	}

	/** Toggles the share button; true means the share popup should now be open. */
	public boolean changeBtShare(ImageButton ibShare) {
		ibShare.setSelected(!ibShare.isSelected());
		return ibShare.isSelected();
	}

	public void refreshMenuItems() {
		if (getSherlockActivity() != null) {
			getSherlockActivity().supportInvalidateOptionsMenu();
		}
	}

	public void goToComment(String id, String title, String type) {
		switchContent(new CommentFragment(id, title, type), true);
	}

	public void goToComment(String id, String title, String type, Object article) {
		switchContent(new CommentFragment(id, title, type, article), true);
	}

	public void goToComment(String id, String title, boolean isShowTitle, String type, Object article) {
		switchContent(new CommentFragment(id, title, isShowTitle, type, article), true);
	}

	public void gotoRestaurantMap(String x, String y, Object article, String type) {
		switchContent(new RestaurantMapFragment(x, y, article, type), true);
	}

	public void goToWebViewFragment(String url, String title) {
		switchContent(new WebviewFragment(url, title), true);
	}

	/** Offers to call the number; a list of numbers ("/" or "," between them) is offered first. */
	public void pickNumberPhone(String phone) {
		final String[] phones = phone.split("\\s*[/,]\\s*");
		if (phones.length > 1) {
			DialogUtils.showPickPhoneNumberDialog(getActivity(), phones, new DialogUtils.DialogUtilListInterface() {
				@Override
				public void onItemClick(int position) {
					showCallDialog(phones[position]);
				}
			});
		} else {
			showCallDialog(phones[0]);
		}
	}

	private void showCallDialog(final String phone) {
		DialogUtils.showCallDialog(getActivity(), phone, new DialogUtils.DialogUtilInterface() {
			@Override
			public void onPositiveButtonClicked() {
				ContentActivity.setOnAdPresentScreen(true);
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone.replaceAll("[^0-9+]", ""))));
			}

			@Override
			public void onNegativeButtonClicked() {
			}

			@Override
			public void onNatrualButtonClicked() {
			}
		});
	}

	/** Opens the personal note of the recipe for editing. */
	public void handleRecipeNote(final MRecipe recipe, final ImageButton ibNote, final LayoutInflater inflater) {
		if (!checkLogin(new Runnable() {
			@Override
			public void run() {
				handleRecipeNote(recipe, ibNote, inflater);
			}
		})) {
			return;
		}
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		View v = inflater.inflate(R.layout.dialog_personal_note, null, false);
		new PersonalNotePopupWindow(this, recipe, display.getWidth(), display.getHeight(), v, ibNote);
	}

	/** Saves the recipe's note; an empty text leaves the recipe without a note. */
	public void writeNote(final String content, final MRecipe recipe) {
		showProgressBar(true);
		SoshiokVolley.getVnvClient().writeRecipeNote(mContext, recipe.getId(), recipe.getTitle(), content,
				recipe.getFeaturedImage(), new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject json) {
						showProgressBar(false);
						if (isSuccess(json)) {
							ToastUtility.showToastWithImage(mContext, -1, "Note saved", Toast.LENGTH_SHORT);
							// Kept on the device too, for the note right menu.
							try {
								NoteUtility.writeNote(mContext, recipe.getId(), content, json.optString("updated_at"),
										recipe.getFeaturedImage());
							} catch (IOException e) {
								Log.e("BaseDetailFragment", e.toString());
							}
							if (getActivity() instanceof BaseActivityWithMenu) {
								((BaseActivityWithMenu) getActivity()).setContentForRightMenu(
										new RightMenuNoteFragment(recipe.getId()), RightMenuNoteFragment.TAG);
							}
							if (actionListener != null) {
								actionListener.handleNoteEvent(!TextUtils.isEmpty(content.trim()));
							}
						}
					}
				}, getErrorListener());
	}
}
