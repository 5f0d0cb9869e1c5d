/*
 * Builds a share sheet popup for an article-like model object and routes each button tap to one
 * share action. The constructor shows the window and wires every button to onClick; setData then
 * copies id, title, summary, image URL and link out of the supported model types into fields. Each
 * tap dismisses the sheet and normalises the link with generateShareUrl. It then copies the link,
 * opens it, mails it, hands it to the Twitter popup, to PlusShare, or to the fragment's Facebook
 * share, and each path passes a label to ATTagging. The screenshot button instead saves the
 * fragment's view as a JPEG.
 */
package sg.peltetia.soshiok_android.widget;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.at.ATParams.clicType;
import com.google.android.gms.plus.PlusShare;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.fragment.userreviewsandphotos.UserReviewsAndPhotosArticleFragment;
import sg.peltetia.soshiok_android.model.MDelivery;
import sg.peltetia.soshiok_android.model.MNews;
import sg.peltetia.soshiok_android.model.MRecipe;
import sg.peltetia.soshiok_android.model.MReservation;
import sg.peltetia.soshiok_android.model.MRestaurant;
import sg.peltetia.soshiok_android.model.MReview;
import sg.peltetia.soshiok_android.model.MReviewAndPhoto;
import sg.peltetia.soshiok_android.networking.ATTagging;
import sg.peltetia.soshiok_android.utility.EmailUtils;
import sg.peltetia.soshiok_android.utility.ToastUtility;

@SuppressLint("ViewConstructor")
public class SharePopupWindow extends PopupWindow implements View.OnClickListener {

	/**
	 * Context of the hosting fragment's activity, captured once in the constructor; used for
	 * tagging, toasts and the mail intents.
	 */
	Context mContext;
	String summary;
	/**
	 * Starts empty so generateShareUrl and the copy and browser actions get a non-null string even
	 * when setData was never called or the model type matched no branch.
	 */
	String link = "";
	String title, imageUrl;
	String articleId;
	/**
	 * The model passed to setData; only the Facebook action reads it directly, guarded by a null
	 * check, while the other actions read the fields copied from it.
	 */
	Object article;
	BaseFragment fragment;
	View contentView,parentView;
	ImageButton ibShareTwitter, ibShareFB, ibShareGoogle, ibSendTip,
			ibOpenBrowser, ibCopyLink, ibShareMail,ibTakeScreenshot;
	Button btnCancel;

	/**
	 * The popup is shown at the parent's bottom-right as soon as it is built, and the buttons are
	 * looked up afterwards, so view must be the inflated share layout holding all nine button ids.
	 */
	public SharePopupWindow(BaseFragment fragment, int width, int height,
			View view, View parentView) {
		super(view, width, height, true);
		this.fragment = fragment;
		this.contentView = view;
		this.parentView = parentView;
		mContext = fragment.getActivity();
		setAnimationStyle(R.style.AnimationPopupSlideVerticalUp);
		setOutsideTouchable(true);
		// Gives the window a background; PopupWindow needs one for outside-touch dismissal to take
		// effect on older platform versions.
		setBackgroundDrawable(new BitmapDrawable());
		showAtLocation(parentView, Gravity.BOTTOM | Gravity.RIGHT, 0,
				0);
		findView();
	}
	
	
	/**
	 * Re-shows the sheet at the same bottom-right anchor after a dismiss, reusing the same fields
	 * and listeners.
	 */
	public void show(){
		showAtLocation(parentView, Gravity.BOTTOM | Gravity.RIGHT, 0,
				0);
	}

	/**
	 * Call this before the user taps anything, since the field copy happens here; otherwise
	 * actions run with the empty link and a null title.
	 */
	public void setData(Object article) {
		this.article = article;
		getDataFromObject();
	}

	public void generateShareUrl() {
		if (!(fragment instanceof UserReviewsAndPhotosArticleFragment)) {
			if (link != null && !link.startsWith("http://")
					&& !link.startsWith("https://")
					&& !link.startsWith("www.")) {
				link = "http://www.shareapp.example/" + link;
			}
		}
	}

	private void findView() {
		ibShareTwitter = (ImageButton) contentView
				.findViewById(R.id.ibShareTwitter);
		ibShareFB = (ImageButton) contentView.findViewById(R.id.ibShareFacebook);
		ibShareGoogle = (ImageButton) contentView
				.findViewById(R.id.ibShareGoogle);
		ibOpenBrowser = (ImageButton) contentView
				.findViewById(R.id.ibOpenChrome);
		ibCopyLink = (ImageButton) contentView.findViewById(R.id.ibCopyLink);
		ibSendTip = (ImageButton) contentView.findViewById(R.id.ibSendTip);
		ibTakeScreenshot = (ImageButton) contentView.findViewById(R.id.ibTakeScreenshot);
		ibShareMail = (ImageButton) contentView.findViewById(R.id.ibShareMail);
		btnCancel = (Button) contentView.findViewById(R.id.btnCancel);

		// Every button, cancel included, shares this one listener; onClick tells them apart by
		// reference.
		ibShareFB.setOnClickListener(this);
		ibShareTwitter.setOnClickListener(this);	
		ibShareGoogle.setOnClickListener(this);
		ibOpenBrowser.setOnClickListener(this);
		ibCopyLink.setOnClickListener(this);
		ibSendTip.setOnClickListener(this);
		ibTakeScreenshot.setOnClickListener(this);
		ibShareMail.setOnClickListener(this);
		btnCancel.setOnClickListener(this);

	}

	@Override
	@SuppressLint("NewApi")
	public void onClick(View v) {
		// The sheet closes first on every tap, before the link is normalised, so each action below
		// runs with the popup already gone.
		dismiss();
		generateShareUrl();
		if (v == btnCancel) {
			dismiss();
			ATTagging.tagClicks(mContext, "btn cancel clicked", "19", "",
					clicType.navigation);
		} else if (v == ibShareFB) {
			// With no model set there is nothing to share, so the tap only closes the sheet and
			// sends no tag.
			if (article != null) {
				fragment.shareFacebook(article);
				ATTagging.tagClicks(mContext, "shareFB clicked", "19", "",
						clicType.navigation);
			}

		} else if (v == ibShareTwitter) {
			// The Twitter popup shows itself in its constructor; setData afterwards fills its text
			// box with the title and passes the normalised link.
			LayoutInflater inflater = (LayoutInflater) fragment.getActivity().getSystemService("layout_inflater");
		    View view = inflater.inflate(R.layout.dialog_twitter,null,false);
			TwitterPopupWindow twitterPopup = new TwitterPopupWindow(
					fragment, LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT, view, parentView);
			ATTagging.tagClicks(mContext, "shareTwitter clicked" + title, "19",
					"", clicType.navigation);
			twitterPopup.setData(title, imageUrl, articleId, link);

		} else if (v == ibCopyLink) {
			// API levels below 11 only have the text-only clipboard; newer ones take a ClipData
			// with a label.
			if (Build.VERSION.SDK_INT < 11) {
				android.text.ClipboardManager clipboard = (android.text.ClipboardManager) fragment
						.getActivity().getSystemService(
								Context.CLIPBOARD_SERVICE);
				clipboard.setText(link);
			} else {
				android.content.ClipboardManager clipboard = (android.content.ClipboardManager) fragment
						.getActivity().getSystemService(
								Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("Copied Text", link);
				clipboard.setPrimaryClip(clip);
			}
			ATTagging.tagClicks(mContext, "copy link clicked" + link, "19", "",
					clicType.navigation);
			ToastUtility.showToastWithImage(fragment.getActivity(), -1,
					"Copied", 0);

		} else if (v == ibShareMail) {
			ContentActivity.setOnAdPresentScreen(true);
			Log.e("Share","Image Url: "+imageUrl);
			// The image is fetched to a fixed file name on external storage, so every mail share
			// targets the same file.
			AQuery aq = new AQuery(mContext);
			File sdCard = Environment.getExternalStorageDirectory();
			File imageFile = new File(sdCard, "image_send_mail.png");
			aq.download(imageUrl,imageFile, new AjaxCallback<File>() {

				@Override
				public void callback(String url, File file, AjaxStatus status) {
					Log.e("Share","CallBack: File:"+file);
					Intent emailIntent = null;
					// A failed download leaves file null, and the mail is then built without an
					// attachment rather than dropped.
					if(file != null)
						emailIntent = EmailUtils.createShareEmailIntent(mContext, title, summary, Uri.fromFile(file), link);
				    else
				    	emailIntent = EmailUtils.createShareEmailIntent(mContext, title, summary, null, link);
				    ATTagging.tagClicks(mContext, "shareviaemail clicked" + link, "19", "", clicType.navigation);
				    // EmailUtils gives null when no mail app is installed.
				    if (emailIntent != null)
				    	fragment.getActivity().startActivity(emailIntent);
				    else
				    	ToastUtility.showToastWithImage(mContext, -1, "No mail app found", 0);
				}
			});
		} else if (v == ibOpenBrowser) {
			ContentActivity.setOnAdPresentScreen(true);
			Intent browserIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(link));
			ATTagging.tagClicks(mContext, "open browser clicked" + link, "19",
					"", clicType.navigation);
			fragment.getActivity().startActivity(browserIntent);
		} else if(v == ibTakeScreenshot){
			ATTagging.tagClicks(mContext, "screenshot clicked", "19",
					"", clicType.navigation);
			Date date = new Date();
			// Screenshots go to Pictures/Soshiok under external storage, named with the current
			// epoch milliseconds as "Screenshot-<millis>.jpg", so each tap writes a new file.
			final String mPath = Environment.getExternalStorageDirectory().toString() + "/Pictures/Soshiok";
			String fileName = "Screenshot-" + date.getTime() + ".jpg";
			View v1 = fragment.getView();
			v1.setDrawingCacheEnabled(true);
			// The drawing cache is copied into a new bitmap before caching is switched off,
			// because turning the cache off releases the cached bitmap.
			Bitmap bitmap = Bitmap.createBitmap(v1.getDrawingCache());
			v1.setDrawingCacheEnabled(false);
			File mDir = new File(mPath);
			try{
				if(!mDir.exists()){
					mDir.mkdirs();
				}
				File imageFile = new File(mDir,fileName);
				OutputStream fout = new FileOutputStream(imageFile);
				// JPEG at quality 90 on a 0 to 100 scale; the same bitmap is then also inserted
				// into the media store, so the gallery gets a second copy.
				bitmap.compress(Bitmap.CompressFormat.JPEG,90,fout);
				fout.flush();
				fout.close();
				MediaStore.Images.Media.insertImage(fragment.getActivity().getContentResolver(), bitmap, "Soshiok", "Soshiok Screenshot");
				ToastUtility.showToastWithImage(fragment.getActivity(), -1,"Screenshot saved",0);
			}catch (FileNotFoundException e) {
				e.printStackTrace();
				ToastUtility.showToastWithImage(fragment.getActivity(), -1,"Screenshot failed",0);
			}catch (IOException e) {
				e.printStackTrace();
				ToastUtility.showToastWithImage(fragment.getActivity(), -1,"Screenshot failed",0);
			}

		} else if(v == ibSendTip){
			ContentActivity.setOnAdPresentScreen(true);
			// The tip mail uses a fixed subject and an empty body and carries no article link.
			Intent sendTipIntent = EmailUtils.createSendTipEmailIntent(mContext, "I have a Tip", "");
			if (sendTipIntent != null)
				fragment.getActivity().startActivity(sendTipIntent);
			else
				ToastUtility.showToastWithImage(mContext, -1, "No mail app found", 0);
			ATTagging.tagClicks(mContext, "send tip clicked", "19", "",clicType.navigation);
		} 
		else if(v == ibShareGoogle){
			ContentActivity.setOnAdPresentScreen(true);
			Intent shareIntent = new PlusShare.Builder(fragment.getActivity())
	        .setType("text/plain")
	        .setText(title)
	        .setContentUrl(Uri.parse(link))
	        .getIntent();
			// Request code 3 is the code the activity receives in onActivityResult when the share
			// screen returns.
			fragment.getActivity().startActivityForResult(shareIntent, 3);
			
			ATTagging.tagClicks(mContext, "share google clicked", "19", "",clicType.navigation);
		}

	}

	/**
	 * Copies five fields out of the model by its runtime type. Reservations and deliveries use the
	 * booking value as the link and their information as the summary, and reviews-and-photos use
	 * the image URL as both link and image. Any other type, or null, leaves the fields as they
	 * were.
	 */
	private void getDataFromObject() {
		if (article instanceof MNews) {
			articleId = ((MNews) article).getId();
			title = ((MNews) article).getTitle();
			summary = ((MNews) article).getSummary();
			imageUrl = ((MNews) article).getFeaturedImage();
			link = ((MNews) article).getArticleUrl();
		} else if (article instanceof MReview) {
			articleId = ((MReview) article).getId();
			title = ((MReview) article).getTitle();
			summary = ((MReview) article).getSummary();
			imageUrl = ((MReview) article).getFeaturedImage();
			link = ((MReview) article).getArticleUrl();
		} else if (article instanceof MRestaurant) {
			articleId = ((MRestaurant) article).getId();
			title = ((MRestaurant) article).getName();
			summary = ((MRestaurant) article).getSummary();
			imageUrl = ((MRestaurant) article).getFeaturedImage();
			link = ((MRestaurant) article).getArticleUrl();
		} else if (article instanceof MReservation) {
			articleId = ((MReservation) article).getId();
			title = ((MReservation) article).getName();
			summary = ((MReservation) article).getInformation();
			imageUrl = ((MReservation) article).getImageUrl();
			link = ((MReservation) article).getBooking();
		} else if (article instanceof MDelivery) {
			articleId = ((MDelivery) article).getId();
			title = ((MDelivery) article).getName();
			summary = ((MDelivery) article).getInformation();
			link = ((MDelivery) article).getBooking();
			imageUrl = ((MDelivery) article).getImageUrl();
		} else if (article instanceof MReviewAndPhoto) {
			articleId = ((MReviewAndPhoto) article).getId();
			title = ((MReviewAndPhoto) article).getTitle();
			summary = ((MReviewAndPhoto) article).getReviewContent();
			link = ((MReviewAndPhoto) article).getImageUrl();
			imageUrl = ((MReviewAndPhoto) article).getImageUrl();
		} else if(article instanceof MRecipe){
			articleId = ((MRecipe)article).getId();
			title = ((MRecipe)article).getTitle();
			summary = ((MRecipe)article).getSummary();
			imageUrl = ((MRecipe)article).getFeaturedImage();
			link = ((MRecipe)article).getArticleUrl();
		}
	}
}
