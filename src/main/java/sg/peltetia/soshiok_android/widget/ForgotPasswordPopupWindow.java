/*
 * Shows a focusable popup that asks for an email address and submits it as a forgot-password
 * request through the Volley client. The constructor displays the popup and then binds the email
 * field and the submit and cancel buttons to this listener. Submit rejects a blank field before
 * calling SubmitForgotPassword, whose callback turns the JSON reply into a toast and closes the
 * popup only on success.
 */
package sg.peltetia.soshiok_android.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import org.json.JSONObject;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.networking.SoshiokVolley;
import sg.peltetia.soshiok_android.networking.VolleyErrorHelper;
import sg.peltetia.soshiok_android.utility.ToastUtility;

public class ForgotPasswordPopupWindow extends PopupWindow implements
        View.OnClickListener {

    View contentView;
    Context mContext;

    EditText etEmail;
    ImageButton ibSubmit, ibCancel;

    /**
     * Width, height and the content view go straight to PopupWindow; parentView only anchors
     * showAtLocation at its top-left corner with no gravity.
     */
    public ForgotPasswordPopupWindow(Context mContext, int width, int height, View view, View parentView) {
        super(view, width, height, true);
        contentView = view;
        this.mContext = mContext;
        this.setAnimationStyle(R.style.AnimationPopupSlideVerticalUp);
        this.setOutsideTouchable(true);
        this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        this.setBackgroundDrawable(new BitmapDrawable());
        this.showAtLocation(parentView, Gravity.NO_GRAVITY, 0, 0);
        findView();
    }

    /**
     * Called after showAtLocation, so the buttons take clicks only once this returns.
     */
    private void findView() {
        etEmail = (EditText) contentView.findViewById(R.id.etEmail);
        ibSubmit = (ImageButton) contentView.findViewById(R.id.ibSubmit);
        ibCancel = (ImageButton) contentView.findViewById(R.id.ibCancel);
        ibSubmit.setOnClickListener(this);
        ibCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == ibSubmit) {
            String email = etEmail.getText().toString();
            // Only emptiness is checked; any non-empty text is sent as typed, and a blank field
            // leaves the popup open with a toast.
            if (TextUtils.isEmpty(email))
                ToastUtility.showToastWithImage(mContext, -1, "Email cannot be blank.",
                        Toast.LENGTH_SHORT);
            else
                SubmitForgotPassword(email);
        } else if (v == ibCancel)
            dismiss();
    }

    private void SubmitForgotPassword(String email) {
        // The dialog is handed to the client instead of being shown here, so it gets only a
        // message.
        ProgressDialog pd = new ProgressDialog(mContext);
        pd.setMessage("Submitting...");

        SoshiokVolley.getVnvClient().forgotPassword(mContext,
                email,
                pd,
                new AjaxCallback<JSONObject>() {
                    @Override
                    public void callback(String url, JSONObject json, AjaxStatus status) {
                        try {
                            // Both status checks run in turn; a status other than success or
                            // failed gives no feedback.
                            if (json != null) {
                                if (json.getString("status").equalsIgnoreCase(
                                        "success")) {
                                    ToastUtility.showToastWithImage(mContext, -1, "Please check your mailbox.",
                                            Toast.LENGTH_LONG);
                                    // Only success closes the popup; on failure the user can
                                    // correct the address and submit again.
                                    dismiss();
                                }
                                if (json.getString("status").equalsIgnoreCase(
                                        "failed")) {
                                    ToastUtility.showToastWithImage(mContext, -1, json.getString("error"),
                                            Toast.LENGTH_LONG);
                                }
                            } else {
                                Log.e("Connection Failed", "Connection Failed => json is null");
                                ToastUtility.showToastWithImage(mContext, -1, "Connection Failed",
                                        Toast.LENGTH_LONG);
                            }
                        } catch (Exception e) {
                            // Catches a reply that lacks the status or error key, among other
                            // errors, and reports it as a connection failure after passing the
                            // exception to VolleyErrorHelper.
                            e.printStackTrace();
                            Log.e("Connection Failed", "Connection Failed ");
                            VolleyErrorHelper.getMessage(e, mContext);
                            ToastUtility.showToastWithImage(mContext, -1, "Connection Failed",
                                    Toast.LENGTH_LONG);
                        }
                    }
                });
    }
}
