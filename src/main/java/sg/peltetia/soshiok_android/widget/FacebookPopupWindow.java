/*
 * Shows a share popup that uploads a photo file with a caption and description to Facebook through
 * the Graph SDK's photo upload request. The constructor shows the popup and prepares one reusable
 * progress dialog. The buttons and text field are bound only when setData calls findView, so
 * setData must follow construction. Share shows the progress dialog, starts the upload
 * asynchronously and closes the popup straight away. The callback hides the progress dialog and,
 * when a photo id comes back, tells the host ReaderChoiceCreateFragment to create its entry.
 */
package sg.peltetia.soshiok_android.widget;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

import java.io.File;
import java.io.FileNotFoundException;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.fragment.base.BaseDetailFragment;
import sg.peltetia.soshiok_android.fragment.readerschoice.ReaderChoiceCreateFragment;
import sg.peltetia.soshiok_android.utility.FontUtility;
import sg.peltetia.soshiok_android.utility.ToastUtility;

@SuppressLint("ViewConstructor")
public class FacebookPopupWindow extends PopupWindow implements
        View.OnClickListener {

    private LineEditText etContent;
    private Button btnCancel;
    private Button btnShare;
    private File imageFile;
    private String caption, description;
    private View contentView;
    private BaseDetailFragment fragment;
    private Session session;
    /**
     * Created once and reused across share attempts; it is dismissed in the upload callback or
     * when the file cannot be opened.
     */
    private ProgressDialog progressDialog;

    public FacebookPopupWindow(BaseDetailFragment fragment, int width, int height, View view, View parantView) {
        super(view, width, height, true);
        contentView = view;
        this.fragment = fragment;
        this.setAnimationStyle(R.style.AnimationPopupSlideVerticalUp);
        this.setOutsideTouchable(true);
        // Pans the window instead of resizing it, so the focused text field stays visible above
        // the keyboard.
        this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        this.setBackgroundDrawable(new BitmapDrawable());
        this.showAtLocation(parantView, Gravity.NO_GRAVITY, 0, 0);

        progressDialog = new ProgressDialog(fragment.getActivity());
        progressDialog.setMessage("Sharing with Facebook...");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Stores only the text; imageFile and session keep their earlier values, which are null unless
     * the four-argument form ran before.
     */
    public void setData(String caption, String description) {
        this.caption = caption;
        this.description = description;
        findView();
    }

    /**
     * The only setter that supplies the file and session the share upload reads.
     */
    public void setData(String caption, String description, File imageFile, Session session) {
        this.caption = caption;
        this.description = description;
        this.imageFile = imageFile;
        this.session = session;
        findView();
    }

    private void findView() {
        etContent = (LineEditText) contentView.findViewById(R.id.etContent);
        btnCancel = (Button) contentView.findViewById(R.id.btnCancel);
        btnShare = (Button) contentView.findViewById(R.id.btnShare);

        etContent.setTypeface(FontUtility.get(fragment.getActivity(),
                "Oswald-Regular.ttf"));

        btnCancel.setTypeface(FontUtility.get(fragment.getActivity(),
                "Oswald-Bold.ttf"));

        btnShare.setTypeface(FontUtility.get(fragment.getActivity(),
                "Oswald-Bold.ttf"));

        btnCancel.setOnClickListener(this);
        btnShare.setOnClickListener(this);

        // Focus comes first; the keyboard request is posted 200 ms later so that it runs after the
        // popup's window is attached and focused.
        etContent.requestFocus();
        etContent.postDelayed(new Runnable() {

            @Override
            public void run() {
                InputMethodManager keyboard = (InputMethodManager) fragment.getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(etContent, 0);
            }
        }, 200);
    }

    @Override
    public void onClick(View v) {
        if (v == btnCancel) {
            dismiss();
        } else if (v == btnShare) {
            // Shown before the request starts; both the callback and the FileNotFoundException
            // path dismiss it.
            progressDialog.show();
            try {
                // The upload runs asynchronously. The progress dialog is dismissed in
                // onCompleted, or at once if the request cannot be started.
                Request.newUploadPhotoRequest(session, imageFile, caption, description,
                        new Request.Callback() {

                            @Override
                            public void onCompleted(Response response) {
                                progressDialog.dismiss();
                                // A null response shows nothing beyond dismissing the progress
                                // dialog.
                                if (response != null) {
                                    if (response.getError() == null) {
                                        // The id property of the Graph response is the uploaded
                                        // photo's id. Only a non-empty id leads to creation on the
                                        // host fragment, which is cast to
                                        // ReaderChoiceCreateFragment.
                                        String graphResponse = (String) response.getGraphObject().getProperty("id");
                                        if (!TextUtils.isEmpty(graphResponse)) {
                                            Log.e("FacebookPopupWindow", "https://www.facebook.com/photo.php?fbid=" + graphResponse);
                                            ReaderChoiceCreateFragment rcFragment = (ReaderChoiceCreateFragment) fragment;
                                            rcFragment.createReadersChoice();
                                        }
                                    } else {
                                        ToastUtility.showToastWithImage(fragment.getActivity(), -1, "Error when upload image", Toast.LENGTH_SHORT);
                                        Log.e("FacebookPopupWindow", response.getError().getErrorMessage());
                                    }

                                }
                            }
                        }).executeAsync();
            } catch (FileNotFoundException e) {
                // Thrown when the image file cannot be opened, before any request is sent.
                e.printStackTrace();
                progressDialog.dismiss();
                ToastUtility.showToastWithImage(fragment.getActivity(), -1, "Error when upload image", Toast.LENGTH_SHORT);
            }

            // Runs right after the upload starts, so the popup closes while the upload is still in
            // flight; the callback touches only the fragment and the progress dialog.
            dismiss();
        }

    }

}
