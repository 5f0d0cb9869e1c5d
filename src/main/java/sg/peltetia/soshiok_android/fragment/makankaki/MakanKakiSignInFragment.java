/*
 * Signs in an existing user with an email and activation code, and can ask the server to resend
 * the code. The email given to the constructor prefills the email field when the views are found.
 * The DONE menu item checks that both fields are filled before signin posts them. A success stores
 * the returned JSON as the user and replaces the content with the invites list. The forgot-code
 * button calls resendActivationCode for whatever the email field holds, and both requests share
 * one kind of error listener that shows the error text in a toast.
 */
package sg.peltetia.soshiok_android.fragment.makankaki;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.model.MMKUser;
import sg.peltetia.soshiok_android.networking.MakanKakiAPI;
import sg.peltetia.soshiok_android.networking.NetRating;
import sg.peltetia.soshiok_android.networking.VolleyErrorHelper;
import sg.peltetia.soshiok_android.utility.FontUtility;
import sg.peltetia.soshiok_android.utility.ToastUtility;
import sg.peltetia.soshiok_android.utility.UserUtility;

public class MakanKakiSignInFragment extends BaseFragment implements View.OnClickListener{

  public static final String TAG = "MakanKakiSignInFragment";
  public static final String MENU_DONE = "DONE";
  public static final int ID_MENU_DONE = 1;
  public static final String WARNING = "Please enter your email and password";
  /**
   * Shown only after a resend request succeeds.
   */
  private static String MESSAGE = "We have sent you a new activation code";
  private EditText tfEmail;
  private EditText tfActivationCode;
  private TextView tvSignin;
  private Button btnForgotCode;
  
  private String email;
  private MMKUser mkUser;
  
  public MakanKakiSignInFragment() {
  }

  public MakanKakiSignInFragment(String email) {
    this.email = email;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // Logged each time onCreateView runs, so every return to this screen counts again.
    NetRating.trackingEvent("Enter Inactive_Makankaki_View", mContext);
    View view = inflater.inflate(R.layout.makan_kaki_sign_in_fragment, container, false);
    findViews(view);
    return view;
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Without this the DONE item is never added and sign-in cannot start.
    setHasOptionsMenu(true);
  }
  
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    menu.add(Menu.NONE, ID_MENU_DONE, Menu.NONE, MENU_DONE)
    .setIcon(R.drawable.icon_right2)
    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if(item.getItemId() == ID_MENU_DONE){
      // If either field is empty, only the warning toast is shown and no request is sent.
      if(TextUtils.isEmpty(tfEmail.getText().toString()) || TextUtils.isEmpty(tfActivationCode.getText().toString())){
        ToastUtility.showToastWithImage(mContext, -1, WARNING, Toast.LENGTH_SHORT);
      }
      else{
        signin();
      }
    }
    return true;
  }
  
  private void findViews(View view){
    tvSignin = (TextView) view.findViewById(R.id.tvSignIn);
    tfEmail = (EditText) view.findViewById(R.id.tfEmailAddr);
    tfActivationCode = (EditText) view.findViewById(R.id.tfActivationCode);
    btnForgotCode = (Button) view.findViewById(R.id.btnForgotActivationCode);
    
    tvSignin.setTypeface(FontUtility.get(mContext, "Maven-Pro-Bold.otf"));
    tfEmail.setTypeface(FontUtility.get(mContext, "Maven-Pro-Bold.otf"));
    tfActivationCode.setTypeface(FontUtility.get(mContext, "Maven-Pro-Bold.otf"));
    btnForgotCode.setTypeface(FontUtility.get(mContext, "Maven-Pro-Bold.otf"));
    
    // With the no-argument constructor email is null, and TextView shows null as an empty field.
    tfEmail.setText(email);
    // This fragment is the click listener, and onClick tells the button apart by its view id.
    btnForgotCode.setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    if(v.getId() == R.id.btnForgotActivationCode){
      try {
        // Unlike DONE, this path sends the email field as it stands. resetPassword declares
        // JSONException, so it is caught and logged here rather than passed up to the click
        // handler.
        resetPassword();
      } catch (JSONException e) {
        Log.e(TAG, e.toString());
      }
    }
  }
  
  private void signin(){
    MakanKakiAPI.signin(tfEmail.getText().toString(), tfActivationCode.getText().toString(), new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject json) {
        // The JSON is saved first and then read back through getMMKUser, so mkUser holds the
        // parsed form of what was just stored.
        UserUtility.setMMKUser(mContext, json.toString());
        mkUser = UserUtility.getMMKUser(mContext);
        // The sign-up screens before this one are dropped.
        switchContent(new MakanKakiListInvitesFragment(json.optString("usual_name")), false, true);
      }
    }, getErrorListener());
  }
  
  private void resetPassword() throws JSONException{
    MakanKakiAPI.resendActivationCode(tfEmail.getText().toString(), new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject json) {
        ToastUtility.showToastWithImage(mContext, -1, MESSAGE, Toast.LENGTH_SHORT);
      }
    }, getErrorListener());
  }
  
  /**
   * Each call builds a new listener. Sign-in and resend failures therefore look the same to the
   * user: a toast with VolleyErrorHelper's message.
   */
  private Response.ErrorListener getErrorListener(){
    return new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        ToastUtility.showToastWithImage(mContext, -1, VolleyErrorHelper.getMessage(error, mContext), Toast.LENGTH_SHORT);
      }
    };
  }
  
}
