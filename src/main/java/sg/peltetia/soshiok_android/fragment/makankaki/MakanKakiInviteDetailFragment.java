/*
 * Shows one invite's subject, location and notice, then fetches each of the invite's date
 * resources and lists them in the invite's own date order, followed by a locally built "can't make
 * it" row. onActivityCreated clears the list shared with the adapter and starts the fetch. Each
 * date answer fills a fixed array slot, and rows are added only once every slot is filled. Row
 * taps and checkbox clicks go through postConfirm or resetCantMakeIt, which change local confirm
 * flags, redraw the list and send the answer through MakanKakiAPI. The shared listeners only hide
 * the progress bar or toast the error.
 */
package sg.peltetia.soshiok_android.fragment.makankaki;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tjerkw.slideexpandable.library.SlideExpandableListAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.base.DataParsingController;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.model.MMKInvite;
import sg.peltetia.soshiok_android.model.MMKInviteDetail;
import sg.peltetia.soshiok_android.model.MMKRecipient;
import sg.peltetia.soshiok_android.networking.MakanKakiAPI;
import sg.peltetia.soshiok_android.networking.NetRating;
import sg.peltetia.soshiok_android.networking.VolleyErrorHelper;
import sg.peltetia.soshiok_android.utility.UserUtility;

/**
 * Shows one invite's proposed dates as expandable rows, plus a synthetic "can't make it" row. The
 * invite comes from the constructor, not from arguments, and is kept in the saved state.
 */
@SuppressLint({ "SimpleDateFormat", "ValidFragment" })
public class MakanKakiInviteDetailFragment extends BaseFragment{
	
	public final static String TAG = "MakanKakiInviteDetailFragment";
	
	// Parses start times in the yyyy-MM-dd'T'HH:mm:ss layout, which has no zone, so they are read
	// in the device's default time zone.
	private SimpleDateFormat df;
	private TextView tvTitle, tvLocation, tvNotice;
	private ListView lvInviteDetail;
	private ListDetailAdapter adapter;
	private MMKInvite mInvite;
	// Backing list of the row adapter, passed to it by reference, so every change here must be
	// followed by notifyDataSetChanged before the list shows it.
	private List<MMKInviteDetail> lstInviteDetail;
	private MMKInviteDetail mDetail;
	public MakanKakiInviteDetailFragment(){
		// The no-argument form leaves mInvite null, so onCreate must restore it from saved state
		// before findView reads it.
		this(null);
	}
	
	@SuppressLint("ValidFragment")
	public MakanKakiInviteDetailFragment(MMKInvite mInvite){
		this.mInvite = mInvite;
		if(lstInviteDetail == null){
			lstInviteDetail = new ArrayList<MMKInviteDetail>();
		}
		df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the invite only when the constructor gave none, so an instance that kept its
		// invite is not overwritten.
		if (savedInstanceState != null && mInvite == null) {
			mInvite = (MMKInvite) savedInstanceState.getSerializable("mInvite");
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under the same key onCreate reads; MMKInvite must be Serializable for this to
		// work.
		outState.putSerializable("mInvite", mInvite);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		NetRating.trackingEvent("Enter Invite_Detail_Makankaki_View", mContext);
		View view = inflater.inflate(R.layout.makan_kaki_invite_detail_fragment, container, false);
		findView(view);
		return view;
	}
	
	private void findView(View view){
		
		tvTitle = (TextView) view.findViewById(R.id.tvTitle);
		tvLocation = (TextView) view.findViewById(R.id.tvLocation);
		tvNotice = (TextView) view.findViewById(R.id.tvNotice);
		lvInviteDetail = (ListView) view.findViewById(R.id.lvDetail);
		
		// The notice text is the one the invite list wrote onto the invite with setNotice while
		// drawing that invite's row.
		tvTitle.setText(mInvite.getSubject());
		tvLocation.setText(mInvite.getLocation());
		tvNotice.setText(mInvite.getNotice());
				
		adapter = new ListDetailAdapter(mContext, R.layout.row_makan_kaki_invite_detail, lstInviteDetail);
		// The wrapper makes btnExpand in each row slide that row's layout_detail panel open or
		// closed.
		lvInviteDetail.setAdapter(new SlideExpandableListAdapter(
				adapter,
				R.id.btnExpand,
				R.id.layout_detail
			)
		);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The progress bar stays up until every date has answered, or until the empty-dates branch
		// hides it.
		showProgressBar(true);
		showCustomActionBar("MakanKaki", null, null);
		setHasOptionsMenu(true);
		
		// Clear in place before reloading so a recreated view does not duplicate rows. The adapter
		// holds the same list and is told of the change.
		lstInviteDetail.clear();
		adapter.notifyDataSetChanged();
		getListInviteDetail();
	}
	
	private void postConfirm(boolean cfm, MMKInviteDetail mDetail){
		showProgressBar(true);

		// reset Can't make it
		for (MMKInviteDetail mDetailTemp : lstInviteDetail) {
			// Any change to a date first unchecks the "can't make it" row. Only the first such row
			// is touched, which is enough because getListInviteDetail adds exactly one.
			if (mDetailTemp.isCantMake()) {
				mDetailTemp.setConfirm(false);
				break;
			}
		}

		mDetail.setConfirm(cfm);
		adapter.notifyDataSetChanged();

		Log.e(TAG, "confirm? " + cfm);
		// For the "can't make it" row itself, for example from its choose button with cfm true,
		// the row has just been checked and the cantMakeIt request is sent instead of confirmDate.
		if (mDetail.isCantMake()) {
			resetCantMakeIt();
		}
		else {
			// The local flag is set before the request, and neither listener changes it
			// afterwards.
			MakanKakiAPI.confirmDate(mContext, mDetail.getResourceUri(), cfm, getAnswerListener(), getErrorListener());
		}
	}
	
	private void resetCantMakeIt(){
		showProgressBar(true);
		
		// Sends one cantMakeIt request for each recipient entry whose user URI matches the
		// signed-in user's URI, ignoring case. With no match, no request is sent.
		List<MMKRecipient> lstRecipients = mInvite.getLstRecipientsObj();
		for (MMKRecipient mRecipient : lstRecipients) {
			if (mRecipient.getUser() != null) {
				if (mRecipient.getUser().equalsIgnoreCase(UserUtility.getMMKUser(mContext).getResourceUri())) {
					MakanKakiAPI.cantMakeIt(mContext, mInvite.getResourceUri(), getAnswerListener(), getErrorListener());
				}
			}
		}
	}

	private void setUserConfirm(MMKInviteDetail mDetail){
		// Marks the date confirmed when any confirmation URI matches a recipient entry that
		// belongs to the signed-in user. It only ever sets true, never false.
		List<String> lstRecipient = mDetail.getConfirmations();
		for (String string : lstRecipient) {
			for (MMKRecipient mRecipient : mInvite.getLstRecipientsObj()) {
				if (string.equalsIgnoreCase(mRecipient.getResourceUri()) && mRecipient.getUser() != null
						&& mRecipient.getUser().equalsIgnoreCase(UserUtility.getMMKUser(mContext).getResourceUri())) {
					mDetail.setConfirm(true);
				}
			}
		}
	}
	
	// Both listeners are created new on each call. The answer listener only hides the progress
	// bar, and the error listener also toasts the message from VolleyErrorHelper.
	private Response.Listener<JSONObject> getAnswerListener(){
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				showProgressBar(false);
			}
		};
	}
	
	private Response.ErrorListener getErrorListener(){
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				showProgressBar(false);
				Toast.makeText(mContext, VolleyErrorHelper.getMessage(error, mContext), Toast.LENGTH_SHORT).show();
			}
		};
	}


	private void getListInviteDetail(){
		// This row is built locally and never fetched. Its text starts as "- " and gets the user's
		// phrase only when its checkbox is ticked.
		final MMKInviteDetail mCantMake = new MMKInviteDetail();
		mCantMake.setCantMake(true);
		mCantMake.setTextCantMake("- ");
		final List<String> lstDateResource = mInvite.getDates();
		// With no dates, the "can't make it" row is the only row and starts checked.
		if(lstDateResource.isEmpty()){
			showProgressBar(false);
			mCantMake.setConfirm(true);
			lstInviteDetail.add(mCantMake);
			adapter.notifyDataSetChanged();
		}
		else{
			// The rows keep the invite's date order, whatever order the answers come in; the
			// "can't make it" row follows them.
			final MMKInviteDetail[] details = new MMKInviteDetail[lstDateResource.size()];
			for (String dateResource : lstDateResource) {
				// indexOf returns the string's first position, so with dates [a, b, c] the answer
				// for b fills details[1].
				final int index = lstDateResource.indexOf(dateResource);
				MakanKakiAPI.getDate(dateResource, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject json) {
						details[index] = DataParsingController.parseMMKInviteDetailData(json);
						setUserConfirm(details[index]);
						// Each answer returns early while any slot is still empty, so only the
						// last answer to arrive adds the rows. For example, if answers come for 2,
						// then 0, then 1, the rows are added on the answer for 1.
						for (MMKInviteDetail detail : details) {
							if (detail == null) {
								return;
							}
						}
						showProgressBar(false);
						for (MMKInviteDetail detail : details) {
							lstInviteDetail.add(detail);
						}
						// The "can't make it" row is always added after every date row.
						lstInviteDetail.add(mCantMake);
						adapter.notifyDataSetChanged();
					}
				}, getErrorListener());
			}
		}
	}
	
	// Caches one row's child views in the row tag, so a recycled row does not have to look its
	// views up again.
	public static class DetailHolder{
		public LinearLayout layout_group, layout_people, layout_info, layout_cant_make;
		public RelativeLayout layout_detail;
		public TextView tvTitle, tvTime, tvAwaitting, tvYes, tvNo, tvCantMake;
		public CheckBox cbPlan;
		public ImageButton btnChoose;
		public Button btnExpand;
		public boolean isExpaned;
		
	}
	
	public class ListDetailAdapter extends ArrayAdapter<MMKInviteDetail>{

		private List<MMKInviteDetail> lstDetails;
		/**
		 * Holds only the holder of the row currently being drawn and is reassigned on every
		 * getView call.
		 */
		private DetailHolder holder;
		
		public ListDetailAdapter(Context context, int resource,
				List<MMKInviteDetail> lstDetails) {
			super(context, resource, lstDetails);
			this.lstDetails = lstDetails;
		}

		@Override
		public int getViewTypeCount() {
			// Type 0 is a date row and type 1 is the "can't make it" row, matching
			// getItemViewType, so the ListView recycles rows only within the same kind.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return lstDetails.get(position).isCantMake() ? 1 : 0;
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			final MMKInviteDetail mDetail = lstDetails.get(position);
			if(row == null){
				LayoutInflater mInf = LayoutInflater.from(mContext);
				// Both kinds inflate the same layout and differ only in which inner layout is
				// shown.
				row = mInf.inflate(R.layout.row_makan_kaki_invite_detail, parent, false);
				
				holder = new DetailHolder();
				holder.layout_detail = (RelativeLayout) row.findViewById(R.id.layout_detail);
				holder.layout_group = (LinearLayout) row.findViewById(R.id.layout_group);
				holder.layout_people = (LinearLayout) row.findViewById(R.id.layout_people);
				holder.layout_info = (LinearLayout) row.findViewById(R.id.layout_info);
				holder.layout_cant_make = (LinearLayout) row.findViewById(R.id.layout_cant_make);	
				holder.tvCantMake = (TextView) row.findViewById(R.id.tvCantMake);
				holder.cbPlan = (CheckBox) row.findViewById(R.id.cbPlan);
				holder.tvTitle = (TextView) row.findViewById(R.id.tvTitle);
				holder.tvTime = (TextView) row.findViewById(R.id.tvTime);
				holder.tvYes = (TextView) row.findViewById(R.id.tvYes);
				holder.tvNo = (TextView) row.findViewById(R.id.tvNo);
				holder.tvAwaitting = (TextView) row.findViewById(R.id.tvAwaitting);
				holder.btnChoose = (ImageButton) row.findViewById(R.id.btnChoose);
				row.setTag(holder);
			}
			else{
				holder = (DetailHolder) row.getTag();
			}
			// Rows are recycled only within their own kind; each branch still sets the
			// visibility of both layouts.
			if(mDetail.isCantMake()){
				holder.layout_info.setVisibility(View.GONE);
				holder.layout_cant_make.setVisibility(View.VISIBLE);
				holder.tvTitle.setText(getString(R.string.text_cant_make_it));
				holder.tvCantMake.setText(mDetail.getTextCantMake());
				holder.cbPlan.setButtonDrawable(getResources().getDrawable(R.drawable.checkbox_makan_kaki_last_row));
	            holder.cbPlan.setChecked(mDetail.isConfirm());
			}
			else{
				holder.layout_info.setVisibility(View.VISIBLE);
				holder.layout_cant_make.setVisibility(View.GONE);
			
				SimpleDateFormat newFormat;
				String dateString = "";
				String endTimeString = "";
				try {
					// If parsing fails, both strings stay empty and the time line shows only " -
					// ".
					Date start = df.parse(mDetail.getStartsAt());
					newFormat = new SimpleDateFormat("MMM dd EEE hh:mm a");
					dateString = newFormat.format(start.getTime());
					

					Calendar endTime = Calendar.getInstance();
					// The duration is taken as minutes. For example, 90 becomes 90*60*1000 =
					// 5,400,000 ms, so a 07:30 PM start shows 09:00 PM as the end.
					endTime.setTimeInMillis(start.getTime() + mInvite.getDuration() * 60 * 1000);
					SimpleDateFormat endTimeFormat = new SimpleDateFormat("hh:mm a");
					endTimeString = endTimeFormat.format(endTime.getTime());
				} catch (ParseException e1) {
					Log.e(TAG, "Cannot parse start date");
				}
				holder.tvTitle.setText(dateString);
				holder.tvTime.setText(dateString + " - " + endTimeString);
				// The Yes and No columns show only the current user, placed by this row's confirm
				// flag.
				if (mDetail.isConfirm()) {
					holder.tvYes.setText("You");
					holder.tvNo.setText("");
				}
				else {
					holder.tvYes.setText("");
					holder.tvNo.setText("You");
				}
				// The same list of every awaiting recipient's usual name appears on each date row.
				holder.tvAwaitting.setText(formatStringTextView(mInvite.getListAwaitting()));
				
	            holder.cbPlan.setChecked(mDetail.isConfirm());
			}

			// Listeners are bound again on every getView, so a recycled view acts on the detail
			// now drawn, captured as the final mDetail.
			holder.btnChoose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					postConfirm(true, mDetail);
				}
			});
			
			holder.cbPlan.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Ticking sets the user's text, sends cantMakeIt, then checks only the "can't
					// make it" row and unchecks every date locally without any confirmDate
					// request. Unticking only resets the row locally and sends nothing.
					if (mDetail.isCantMake()) {
						if(((CheckBox) v).isChecked()){
							mDetail.setTextCantMake("- " + "You" + " can't make it");
							resetCantMakeIt();
							for (MMKInviteDetail mDetail : lstInviteDetail) {
								if (mDetail.isCantMake()) {
									mDetail.setConfirm(true);
								}
								else{
									mDetail.setConfirm(false);
								}
							}
							adapter.notifyDataSetChanged();
						}
						else {
							mDetail.setConfirm(false);
							mDetail.setTextCantMake("- ");
						}
						adapter.notifyDataSetChanged();
					}
					else {
						// Toggles the date: an unchecked date is confirmed and a checked one is
						// withdrawn. postConfirm also unchecks the "can't make it" row.
						if (!mDetail.isConfirm()) {
							postConfirm(true, mDetail);
						} else {
							postConfirm(false, mDetail);
						}
					}
				}
			});

			return row;
		}	
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Item id 1 is the id that onOptionsItemSelected maps to the messages screen.
		menu.add(0, 1, 0, "Count Comment").setIcon(R.drawable.ic_makankaki_comment).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == android.R.id.home) {
			getActivity().getSupportFragmentManager().popBackStack();
		}
		else if(item.getItemId() == 1){
			// The messages fragment receives the same invite object, not a fetched copy.
			switchContent(new MakanKakiMessagesFragment(mInvite), true);
		}
		// Every item counts as handled, including ids not matched above.
		return true;
	}
	
	// Joins usual names with ", " and no trailing separator. For example, [A, B, C] gives "A, B,
	// C", and an empty list gives "".
	private String formatStringTextView(List<MMKRecipient> lstRecipients) {
		String awaitting = "";
		for (int i = 0; i < lstRecipients.size(); i++) {
			if (i == lstRecipients.size() - 1) {
				awaitting += lstRecipients.get(i).getUsualName();
			} else {
				awaitting += lstRecipients.get(i).getUsualName() + ", ";
			}
		}

		return awaitting;
	}
}
