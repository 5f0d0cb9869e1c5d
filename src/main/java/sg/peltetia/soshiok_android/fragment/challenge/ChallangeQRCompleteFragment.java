/*
 * Shows the completion screen for a QR challenge, with the earned points printed after a "+" in
 * the Oswald font and the banner in Lobster. The points string comes from the one-argument
 * constructor and is written to the saved state under "points", so a fragment recreated through
 * the no-argument constructor gets it back in onCreate before onCreateView fills the text.
 */
package sg.peltetia.soshiok_android.fragment.challenge;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.utility.FontUtility;

public class ChallangeQRCompleteFragment  extends BaseFragment {
	
	private String points;
	private TextView tvTitle;
	private TextView tvPoints;

	public ChallangeQRCompleteFragment() {
		super();
	}

	public ChallangeQRCompleteFragment(String point) {
		super();
		this.points = point;
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores only when no value came from a constructor, so a freshly passed value is not
		// overwritten.
		if (savedInstanceState != null && points == null) {
			points = savedInstanceState.getString("points");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("points", points);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.challange_qr_complete_fragment, container, false);
		findView(view);
		return view;
	}
	private void findView(View view){
		tvTitle = (TextView) view.findViewById(R.id.text_banner);
		tvPoints = (TextView) view.findViewById(R.id.tvPoints);
		tvTitle.setTypeface(FontUtility.get(mContext, "Lobster.otf"));
		tvPoints.setTypeface(FontUtility.get(mContext, "Oswald-Regular.ttf"));
		tvPoints.setText("+" + points);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

}
