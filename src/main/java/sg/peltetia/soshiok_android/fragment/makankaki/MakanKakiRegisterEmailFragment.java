/*
 * Asks for the user's email address and, on Done, sends it to signup, choosing the next screen
 * from the reply. A reply whose "objects" array has at least one entry leads to the sign-in
 * fragment; any other successful reply leads to the name-registration fragment. Both fragments
 * receive the address and are opened through switchContent with true. An empty field shows the
 * warning toast instead. A network error shows its message as a toast and leaves the user on this
 * screen.
 */
package sg.peltetia.soshiok_android.fragment.makankaki;

import android.os.Bundle;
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

import org.json.JSONArray;
import org.json.JSONObject;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.networking.MakanKakiAPI;
import sg.peltetia.soshiok_android.networking.VolleyErrorHelper;
import sg.peltetia.soshiok_android.utility.FontUtility;

public class MakanKakiRegisterEmailFragment extends BaseFragment {
	
	private static final String TAG = MakanKakiRegisterEmailFragment.class.getSimpleName();
	public static final String MENU_DONE = "DONE";
	public static final String WARNING = "Please enter your email address";
	public static final int ID_MENU_DONE = 1;
	
	private TextView tvYourEmail;
	private EditText tfYourEmail;
	private TextView tvDescription;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.makan_kaki_register, container,false);
		
		findViews(view);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Without this call, onCreateOptionsMenu is not invoked and the Done item never appears.
		setHasOptionsMenu(true);
		actionBar.show();
		showCustomActionBar("MakanKaki", null, null);
		settingSlingMenu(1);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The Done item, with id ID_MENU_DONE, is always shown as an icon. It is the only item
		// onOptionsItemSelected acts on, though every item returns true.
		menu.add(0, ID_MENU_DONE, 0, MENU_DONE)
		.setIcon(R.drawable.icon_right2)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == ID_MENU_DONE){
			// Only a zero-length field is rejected; the address format is not checked here.
			if (TextUtils.isEmpty(tfYourEmail.getText().toString())){
				Toast.makeText(mContext, WARNING, Toast.LENGTH_SHORT).show();
			}
			else {
				signup(tfYourEmail.getText().toString());
			}
		}
		
		return true;
	}
	
	private void findViews(View view){
		tvYourEmail   	  = (TextView) view.findViewById(R.id.tvYourEmail);
		tfYourEmail   	  = (EditText) view.findViewById(R.id.tfYourEmail);
		tvDescription 	  = (TextView) view.findViewById(R.id.tvDescription);
		
		// The labels and the input use the bold font file and the description uses the regular
		// one, each loaded by file name through FontUtility.
		tvYourEmail.setTypeface(FontUtility.get(mContext, "Maven-Pro-Bold.otf"));
		tfYourEmail.setTypeface(FontUtility.get(mContext, "Maven-Pro-Bold.otf"));
		tvDescription.setTypeface(FontUtility.get(mContext, "Maven-Pro-Regular.otf"));
		
	}
	
	private void signup(final String emailAddress){
		MakanKakiAPI.signup(emailAddress, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				// An address with an account signs in with its activation code; a new one goes on to
				// the name step.
				JSONArray users = json.optJSONArray("objects");
				// optJSONArray gives null when "objects" is missing or not an array. That case,
				// like an empty array, goes to the name step.
				if (users != null && users.length() > 0) {
					switchContent(new MakanKakiSignInFragment(emailAddress), true);
				}
				else {
					switchContent(new MakanKakiRegisterNameFragment(emailAddress), true);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(mContext, VolleyErrorHelper.getMessage(error, mContext), Toast.LENGTH_SHORT).show();
			}
		});
	}
	 
}
