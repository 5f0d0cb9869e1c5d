/*
 * Shows a notice that greets the user by name, says an activation email was sent to the given
 * address, and asks them to click its link. The button swaps in the invite list for that name.
 * Email and name arrive through the two-argument constructor and are written to the saved state,
 * so a recreation through the no-argument constructor gets them back in onCreate before the view
 * is built.
 */
package sg.peltetia.soshiok_android.fragment.makankaki;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.networking.NetRating;
import sg.peltetia.soshiok_android.utility.FontUtility;

@SuppressLint("ValidFragment")
public class MakanKakiInstructionFragment extends BaseFragment implements View.OnClickListener{
	public final static String TAG = "MakanKakiInstructionFragment";
	private final String TITLE = "Hi ";
	private final String INSTRUCTION = "We have sent you an email with an activation link to";
	private final String CLICK = "Please click on the link to verify this email address, so we know it is yours. Without activation Invy is limited to one invite";
	private TextView tvTitle;
	private TextView tvInstruction;
	private TextView tvEmail;
	private TextView tvClick;
	private ImageButton btnStartUsingInvy;
	private String email;
	private String name;
	
	public MakanKakiInstructionFragment(){
	}
	
	public MakanKakiInstructionFragment(String email, String name){
		this.email = email;
		this.name = name;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only restores when the constructor supplied nothing, so values passed in directly win
		// over saved ones.
		if (savedInstanceState != null && email == null) {
			email = savedInstanceState.getString("email");
			name = savedInstanceState.getString("name");
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("email", email);
		outState.putString("name", name);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Records a tracking event each time the view is built, including after recreation.
		NetRating.trackingEvent("Enter Tips_Makankaki_View", mContext);
		View view = inflater.inflate(R.layout.makan_kaki_instruction_fragment, container, false);
		findViews(view);
		return view;
	}
	
	private void findViews(View view){
		tvTitle = (TextView)view.findViewById(R.id.tvTitle);
		tvInstruction = (TextView)view.findViewById(R.id.tvInstruction);
		tvEmail = (TextView)view.findViewById(R.id.tvEmail);
		tvClick = (TextView)view.findViewById(R.id.tvClick);
		btnStartUsingInvy = (ImageButton)view.findViewById(R.id.btnStartUsingInvy);
		
		// The same font is requested for each of the four texts.
		tvTitle.setTypeface(FontUtility.get(mContext, "Maven-Pro-Regular.otf"));
		tvInstruction.setTypeface(FontUtility.get(mContext, "Maven-Pro-Regular.otf"));
		tvEmail.setTypeface(FontUtility.get(mContext, "Maven-Pro-Regular.otf"));
		tvClick.setTypeface(FontUtility.get(mContext, "Maven-Pro-Regular.otf"));
		
		// Produces "Hi " followed by the name and a comma; a null name would show as the text
		// "null".
		tvTitle.setText(TITLE+name+",");
		tvInstruction.setText(INSTRUCTION);
		tvEmail.setText(email);
		tvClick.setText(CLICK);
		
		btnStartUsingInvy.setOnClickListener(this);
	}

	public void onClick(View v) {
		if(v == btnStartUsingInvy){
			Log.e(TAG, "Click button");
			// The invite list gets the same name that was passed in here.
			switchContent(new MakanKakiListInvitesFragment(name), false);
		}
	}
}
