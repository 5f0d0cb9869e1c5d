/*
 * Collects a first and last name for a sign-up whose email was handed in, and on the DONE action
 * creates the user through MakanKakiAPI. The email comes from the constructor or, after the
 * fragment is recreated, from the saved bundle under "email", which onSaveInstanceState writes
 * back. The options menu is turned on in onActivityCreated. The DONE item checks both name fields,
 * clears the back stack and then sends the request. On success the returned JSON is stored through
 * UserUtility and the activity shows the instruction screen; on failure a toast shows the error
 * text.
 */
package sg.peltetia.soshiok_android.fragment.makankaki;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.networking.MakanKakiAPI;
import sg.peltetia.soshiok_android.networking.VolleyErrorHelper;
import sg.peltetia.soshiok_android.utility.UserUtility;
import sg.peltetia.soshiok_android.utility.FontUtility;

public class MakanKakiRegisterNameFragment extends BaseFragment {

  public static final String TAG = "MakanKakiRegisterNameFragment";
  public static final String MENU_DONE = "DONE";
  public static final int ID_MENU_DONE = 1;
  public static final String WARNING = "Please enter your first name and last name";
  
  private EditText tfLastName;
  private EditText tfFirstName;
  private TextView tvYourName;
  
  private String email;
  
  
  
  public MakanKakiRegisterNameFragment() {
  }
  
  /**
   * With the no-argument constructor, which the system uses when it recreates a fragment, email
   * stays null until onCreate restores it from the saved bundle.
   */
  public MakanKakiRegisterNameFragment(String pEmail) {
    this.email = pEmail;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The null check lets an email given to the constructor win over a saved one.
    if (savedInstanceState != null && email == null) {
      email = savedInstanceState.getString("email");
    }
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The key must match the one read in onCreate, or email comes back null after recreation.
    outState.putString("email", email);
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.makan_kaki_register_name, container, false);
    findViews(view);
    return view;
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Without this call onCreateOptionsMenu is not called and the DONE item never appears.
    setHasOptionsMenu(true);
  }
  
  private void findViews(View view){
    tvYourName = (TextView) view.findViewById(R.id.tvYourName);
    tfFirstName = (EditText) view.findViewById(R.id.tfFirstName);
    tfLastName = (EditText) view.findViewById(R.id.tfLastName);
    tvYourName.setTypeface(FontUtility.get(mContext, "Maven-Pro-Bold.otf"));
    tfFirstName.setTypeface(FontUtility.get(mContext, "Maven-Pro-Bold.otf"));
    tfLastName.setTypeface(FontUtility.get(mContext, "Maven-Pro-Bold.otf"));
  }
  
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    // The item id ID_MENU_DONE (1) is the one onOptionsItemSelected matches on.
    menu.add(Menu.NONE, ID_MENU_DONE, Menu.NONE, MENU_DONE)
    .setIcon(R.drawable.icon_right2)
    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if(item.getItemId() == ID_MENU_DONE){
      // TextUtils.isEmpty is true only for null or "", so a name of just spaces passes this check.
      if(TextUtils.isEmpty(tfFirstName.getText().toString()) || TextUtils.isEmpty(tfLastName.getText().toString())){
        Toast.makeText(mContext, WARNING, Toast.LENGTH_SHORT).show();
      }
      else{
        // A null name with POP_BACK_STACK_INCLUSIVE pops every back stack entry. popBackStack is
        // asynchronous, so the text fields are still readable in createMakankakiUser, which runs
        // right after.
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        createMakankakiUser();
      }
    }
    // True is returned for every item, not just DONE, so any item is reported as handled.
    return true;
  }
  
  private void createMakankakiUser(){
    // This screen has left the back stack by the time the answer comes, so the activity (mContext)
    // shows the next one.
    MakanKakiAPI.createUser(email, tfFirstName.getText().toString(), tfLastName.getText().toString(), new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject json) {
        // The whole response is stored as the user's JSON, and "usual_name" is passed on;
        // optString gives "" when that key is missing.
        UserUtility.setMMKUser(mContext, json.toString());
        ((ContentActivity) mContext).switchContent(new MakanKakiInstructionFragment(email, json.optString("usual_name")), false);
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        // VolleyErrorHelper turns the Volley error into the text shown, and the user stays signed
        // out.
        Toast.makeText(mContext, VolleyErrorHelper.getMessage(error, mContext), Toast.LENGTH_SHORT).show();
      }
    });
  }
}
