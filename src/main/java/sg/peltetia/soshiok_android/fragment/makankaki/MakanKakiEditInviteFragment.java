/*
 * Lets the user change an existing invite: the form is filled from the MMKInvite, each of its
 * dates is fetched by URI and shown as a row, and Done turns the differences into separate server
 * calls. listDates, llAddDate and fm are static so the static nested dialogs can add or rewrite
 * date rows and open further dialogs. Because of that, the constructor must reset listDates, and
 * fm is only set in onActivityCreated, before any dialog can be opened. Each call sent by Done
 * adds one to pendingRequests, and the shared listeners take one off per answer, success or error.
 * The screen closes when the count reaches zero.
 */
package sg.peltetia.soshiok_android.fragment.makankaki;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.garsarex.chipsedittextlibrary.ChipsAdapter;
import com.garsarex.chipsedittextlibrary.ChipsItem;
import com.garsarex.chipsedittextlibrary.ChipsMultiAutoCompleteTextview;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.base.DataParsingController;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.model.MMKInvite;
import sg.peltetia.soshiok_android.model.MMKRecipient;
import sg.peltetia.soshiok_android.networking.MakanKakiAPI;
import sg.peltetia.soshiok_android.networking.NetRating;
import sg.peltetia.soshiok_android.networking.VolleyErrorHelper;
import sg.peltetia.soshiok_android.utility.UserUtility;

public class MakanKakiEditInviteFragment extends BaseFragment implements android.view.View.OnClickListener {
	public static final String TAG = "MakanKakiEditInviteFragment";
	private ChipsMultiAutoCompleteTextview etPickContact;
	/**
	 * Suggestions for the recipient field: every email address found in the device contacts,
	 * followed by the current recipients' addresses.
	 */
	private ArrayList<ChipsItem> arrContact = new ArrayList<ChipsItem>();
	/**
	 * Duration in minutes sent by Done. findView overwrites it with the invite's value, and the
	 * duration picker overwrites it with hours * 60 + minutes.
	 */
	private int durationValue=1;
	/**
	 * sdf1 is the server form (yyyy-MM-dd'T'HH:mm:ss) and sdf2 is the display form. Dates live in
	 * listDates as display text and are converted back with sdf2.parse followed by sdf1.format.
	 */
	SimpleDateFormat sdf1, sdf2;
	private MMKInvite mmkInvite;
	private EditText etTitle;
	private EditText etLocation;
	private EditText etMessage;
	private TextView tvDuration;
	private TextView addDate;
	private String title;
	private String location;
	private String additionEmail;
	private String duration;
	private String message;
	/**
	 * The invite's own dates: URI to the text shown in listDates.
	 */
	private HashMap<String, String> dateUris = new HashMap<String, String>();
	/**
	 * Changes sent by Done still waiting for their answer.
	 */
	private int pendingRequests;
	/**
	 * Set in onActivityCreated and used by the static dialogs to show the date editor.
	 */
	static FragmentManager fm;
	/**
	 * Display text of every date now on the form, both fetched and newly picked. Done compares it
	 * with the values in dateUris to decide which dates to delete and which to add.
	 */
	static List<String> listDates = new ArrayList<String>();
	/**
	 * Rows are inserted at index 0, so the most recently added row is on top.
	 */
	static LinearLayout llAddDate;
	private static final String DATE_TIME_FORMAT_1 = "yyyy-MM-dd'T'HH:mm:ss";
	private static final String DATE_TIME_FORMAT_2 = "yyyy MMM dd EEE hh:mm aa";
	
	/**
	 * Passes a null invite. In that case onCreate must restore it from the saved state, because
	 * findView reads the invite without a null check.
	 */
	public MakanKakiEditInviteFragment() {
		this(null);
	}

	@SuppressLint("SimpleDateFormat")
	public MakanKakiEditInviteFragment(MMKInvite invite) {
		arrContact = new ArrayList<ChipsItem>();
		// The list is static, so without this reset the dates of an earlier instance would show up
		// in this form and be sent by Done.
		listDates = new ArrayList<String>();
		this.mmkInvite = invite;
		sdf1 = new SimpleDateFormat(DATE_TIME_FORMAT_1);
		sdf2 = new SimpleDateFormat(DATE_TIME_FORMAT_2);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only restores when no invite came through the constructor, as when the system recreates
		// the fragment with the no-argument constructor.
		if (savedInstanceState != null && mmkInvite == null) {
			mmkInvite = (MMKInvite) savedInstanceState.getSerializable("mmkInvite");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("mmkInvite", mmkInvite);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.makankaki_new_invite_fragment, container, false);
		findView(view);
		return view;
	}

	private void findView(View view) {
		etTitle = (EditText) view.findViewById(R.id.etTitle);
		etLocation = (EditText) view.findViewById(R.id.etLocation);
		etPickContact = (ChipsMultiAutoCompleteTextview) view.findViewById(R.id.etPickEmail);
		addDate = (TextView) view.findViewById(R.id.add_date);
		llAddDate = (LinearLayout) view.findViewById(R.id.ll_add_date);
		tvDuration = (TextView) view.findViewById(R.id.duration);
		etMessage = (EditText) view.findViewById(R.id.etMessage);

		etPickContact.setOnClickListener(this);
		addDate.setOnClickListener(this);
		tvDuration.setOnClickListener(this);

		// Built as "a, b, " with a trailing separator; Done splits the field text on ", " to get
		// the addresses back.
		String emails = "";
		arrContact = readAllContacts();
		for (MMKRecipient mRecipient : mmkInvite.getLstRecipientsObj()) {
			// The signed-in user's own recipient entry is left out of the field. Done also drops
			// it before comparing, so the user is never deleted from the invite.
			if (mRecipient.getUser() != null && mRecipient.getUser().equalsIgnoreCase((UserUtility.getMMKUser(mContext).getResourceUri()))) {
				Log.e(TAG, "remove current user");
			}else{
				ChipsItem item = new ChipsItem();
				item.setTitle(mRecipient.getEmail());
				arrContact.add(item);
				emails += mRecipient.getEmail() + ", ";
			}
		}

		ChipsAdapter chipsAdapter=new ChipsAdapter(getActivity(), arrContact);

		etPickContact.setAdapter(chipsAdapter);
		etPickContact.setText(emails);
		etTitle.setText(mmkInvite.getSubject());
		etLocation.setText(mmkInvite.getLocation());
		etMessage.setText(mmkInvite.getExtraInformation());
		// In minutes; Done sends it back unless a new one is picked.
		durationValue = mmkInvite.getDuration();

		// Asynchronous: date rows appear as each fetch answers, in whatever order they arrive.
		getDateByUri();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setHasOptionsMenu(true);
		fm = getFragmentManager();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	
		// Item id 1 is what onOptionsItemSelected checks for Done.
		menu.add(0, 1, 0, "Done").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home leaves without saving anything.
		if (item.getItemId() == android.R.id.home){
			getActivity().getSupportFragmentManager().popBackStack();
		}else if(item.getItemId() == 1){
			// Done copies the current field values into the member strings and saves them.
			title = etTitle.getText().toString();
			location = etLocation.getText().toString();
			additionEmail = etPickContact.getText().toString();
			// Kept for reference only; the server gets durationValue, not this text.
			duration = tvDuration.getText().toString();
			message = etMessage.getText().toString();
			editInviteInformation(mmkInvite);
		}
		return true;
	}

	private void editInviteInformation(MMKInvite mmkInvite) {
		// Starts at 1 to count the updateInvite call sent on the next line. Each further call adds
		// one just before it is sent.
		pendingRequests = 1;
		MakanKakiAPI.updateInvite(mContext, mmkInvite.getResourceUri(), title, location, message, durationValue, getSavedListener(), getErrorListener());
		// Dates no longer listed are deleted and new ones added; kept ones keep their answers.
		for (String date : mmkInvite.getDates()) {
			// A fetched date is deleted only when its display text is no longer in listDates,
			// which happens after its row was edited. URIs whose fetch failed never entered
			// dateUris, so they are left untouched.
			if (dateUris.containsKey(date) && !listDates.contains(dateUris.get(date))) {
				pendingRequests++;
				MakanKakiAPI.deleteResource(date, getSavedListener(), getErrorListener());
			}
		}
		for (String date : listDates) {
			// Text that matches no fetched date is new and is sent in server form. A row edited
			// from a fetched date counts as new, because the editor replaced its text.
			if (!dateUris.containsValue(date)) {
				try {
					String startsAt = sdf1.format(sdf2.parse(date));
					pendingRequests++;
					MakanKakiAPI.addDate(mmkInvite.getResourceUri(), startsAt, getSavedListener(), getErrorListener());
				} catch (ParseException e) {
					Log.e(TAG, "Cannot parse date " + date);
				}
			}
		}
		
		List<MMKRecipient> lstCurrentRecipients = mmkInvite.getLstRecipientsObj();
		// Removes the signed-in user's entry from the list used below, so it is neither deleted
		// nor compared. The loop stops at the first match.
		for (MMKRecipient mRecipient : lstCurrentRecipients) {
			if (mRecipient.getUser() != null && mRecipient.getUser().equalsIgnoreCase((UserUtility.getMMKUser(mContext).getResourceUri()))) {
				lstCurrentRecipients.remove(mRecipient);
				Log.e(TAG, "remove current user");
				break;
			}
		}
		List<String> currentEmails = new ArrayList<String>();
		for (MMKRecipient recipient : lstCurrentRecipients) {
			currentEmails.add(recipient.getEmail());
			// A recipient whose address no longer appears in the field is deleted.
			if (!Arrays.asList(additionEmail.split(", ")).contains(recipient.getEmail())) {
				pendingRequests++;
				MakanKakiAPI.deleteResource(recipient.getResourceUri(), getSavedListener(), getErrorListener());
			}
		}
		// Java's split drops trailing empty strings, so "a@x, b@y, " yields two addresses.
		String[] emails = additionEmail.split(", ");
		// An address already on the invite keeps its recipient.
		for (String email : emails) {
			// Only addresses not already on the invite are added.
			if (!currentEmails.contains(email)) {
				pendingRequests++;
				MakanKakiAPI.addRecipient(mmkInvite.getResourceUri(), email, getSavedListener(), getErrorListener());
			}
		}

	}

	/**
	 * A fresh listener for each request. Success only counts down.
	 */
	private Response.Listener<JSONObject> getSavedListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				requestDone();
			}
		};
	}

	/**
	 * Shared by the save calls and by the date fetches in getDateByUri. It shows the error as a
	 * toast and still counts down, so a failed call does not keep the screen open.
	 */
	private Response.ErrorListener getErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(mContext, VolleyErrorHelper.getMessage(error, mContext), Toast.LENGTH_SHORT).show();
				requestDone();
			}
		};
	}

	// Back to the invite list once every change is saved.
	private void requestDone() {
		pendingRequests--;
		if (pendingRequests == 0) {
			fm.popBackStack();
		}
	}

	/**
	 * Runs one query for all contacts, then one email query per contact id. Each address found
	 * becomes a chip suggestion, so the cost grows with the number of contacts.
	 */
	public ArrayList<ChipsItem> readAllContacts() {
		List<String> listEmail = new ArrayList<String>();
		ArrayList<ChipsItem> arr = new ArrayList<ChipsItem>();
		Cursor cursor = getActivity().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		while (cursor.moveToNext()) {
			String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));

			Cursor emails = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + contactId,
					null, null);
			while (emails.moveToNext()) {
				String emailAddress = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
				listEmail.add(emailAddress);
				ChipsItem item = new ChipsItem();
				item.setTitle(emailAddress);
				arr.add(item);
			}
			emails.close();
		}
		cursor.close();

		return arr;
	}

	public void onClick(View v) {
		if(v == addDate){
			new DateTimePickerDialog().show(fm, TAG);
			Log.e(TAG, listDates.toString());
		}else if(v == tvDuration){
			// Starts at 1:00. The callback stores both the text shown and the minutes sent; for
			// example, 2 h 15 min gives 135.
			new DurationPickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {
				
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					Log.e(TAG, hourOfDay+" "+minute);
					duration = hourOfDay+" hours, " + minute +" min";
					durationValue = hourOfDay * 60 + minute;
					tvDuration.setText(duration);
				}
			}, 1, 0).show();
		}else if(v == etPickContact){
			NetRating.trackingEvent("Enter Recipient_Makankaki_View", mContext);
			NetRating.trackingEvent("Enter Multi_Select_Makankaki_View", mContext);
		}
	}
	
	@SuppressLint({ "ValidFragment", "SimpleDateFormat" })
	public static class DateTimeEditorDialog extends DialogFragment {
		TextView tvDateTime;
		private int year;
		private int month;
		private int date;
		private int hour;
		private int minute;
		
		public DateTimeEditorDialog() {
		}

		public DateTimeEditorDialog(TextView tv) {
			tvDateTime = tv;
			SimpleDateFormat sf = new SimpleDateFormat(DATE_TIME_FORMAT_2);
			Date x = new Date();
			try {
				x = sf.parse(tv.getText().toString());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// Date.getYear counts years since 1900. That is why 1900 is added back when
			// initialising the picker and subtracted again for the Date constructor on OK.
			year = x.getYear();
			month = x.getMonth();
			date = x.getDate();
			hour = x.getHours();
			minute = x.getMinutes();
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// made again after the device turned: the date row it edits is gone
			if (savedInstanceState != null) {
				dismiss();
			}
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			LayoutInflater inflater = getActivity().getLayoutInflater();
			View view = inflater.inflate(R.layout.dialog_datetimepicker, null);

			final DatePicker datePicker = (DatePicker) view.findViewById(R.id.datePicker);
			final TimePicker timePicker = (TimePicker) view.findViewById(R.id.timePicker);
			
			datePicker.init(year+1900, month, date, null);
			
			timePicker.setCurrentHour(hour);
			timePicker.setCurrentMinute(minute);
			
			builder.setView(view).setPositiveButton(R.string.ok, new Dialog.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {
					int day = datePicker.getDayOfMonth();
					int month = datePicker.getMonth();
					int year = datePicker.getYear() - 1900;
					int hour = timePicker.getCurrentHour();
					int minute = timePicker.getCurrentMinute();

					SimpleDateFormat sdf2 = new SimpleDateFormat(DATE_TIME_FORMAT_2);
					String formatedDateFull = sdf2.format(new Date(year, month, day, hour, minute));
					
					// Removing the old text before adding the new one makes Done see the old date
					// as gone (and delete its URI) and the new text as a date to add.
					for (int i = 0; i < listDates.size(); i++) {
						if (listDates.get(i).equals(tvDateTime.getText().toString())) {
							listDates.remove(i);
						}
					}
					listDates.add(formatedDateFull);
					tvDateTime.setText(formatedDateFull);
				}
			}).setNegativeButton(R.string.text_btn_cancel, new Dialog.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					getDialog().cancel();
				}
			});

			return builder.create();
		}

	}

	@SuppressLint("SimpleDateFormat")
	public static class DateTimePickerDialog extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			// Get the layout inflater
			LayoutInflater inflater = getActivity().getLayoutInflater();
			final View view = inflater.inflate(R.layout.dialog_datetimepicker, null);

			builder.setView(view).setPositiveButton(R.string.ok, new Dialog.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {
					DatePicker datePicker = (DatePicker) view.findViewById(R.id.datePicker);
					TimePicker timePicker = (TimePicker) view.findViewById(R.id.timePicker);
					int day = datePicker.getDayOfMonth();
					int month = datePicker.getMonth();
					// The deprecated Date(int, int, int, int, int) constructor takes years since
					// 1900, so the picker's year has 1900 subtracted.
					int year = datePicker.getYear() - 1900;
					int hour = timePicker.getCurrentHour();
					int minute = timePicker.getCurrentMinute();
					
					SimpleDateFormat sdf2 = new SimpleDateFormat(DATE_TIME_FORMAT_2);
					String formatedDateFull = sdf2.format(new Date(year, month, day, hour, minute));
					
					listDates.add(formatedDateFull);

					View vDateRow = getActivity().getLayoutInflater().inflate(R.layout.makankaki_datetime_row, null);
					final LinearLayout llDateRow = (LinearLayout) vDateRow.findViewById(R.id.ll_date_row);
					final TextView tvDateRow = (TextView) vDateRow.findViewById(R.id.tv_add_date);
					tvDateRow.setText(formatedDateFull);
					tvDateRow.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							Log.e(TAG, tvDateRow.getText().toString());
							new DateTimeEditorDialog(tvDateRow).show(fm, TAG);
						}
					});
					
					llAddDate.addView(llDateRow, 0);
				}

			}).setNegativeButton(R.string.text_btn_cancel, new Dialog.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					getDialog().cancel();
				}
			});

			return builder.create();
		}
	}
	
	/**
	 * A 24-hour TimePickerDialog reused to pick a length of time. The title shows "Duration: h:mm"
	 * and is refreshed every time the wheels move.
	 */
	public class DurationPickerDialog extends TimePickerDialog {
		public DurationPickerDialog(Context context, int theme, OnTimeSetListener callBack, int hourOfDay, int minute) {
			super(context, theme, callBack, hourOfDay, minute, true);
			updateTitle(hourOfDay, minute);
		}

		public DurationPickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute) {
			super(context, callBack, hourOfDay, minute, true);
			updateTitle(hourOfDay, minute);
		}

		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			super.onTimeChanged(view, hourOfDay, minute);
			updateTitle(hourOfDay, minute);
		}

		public void updateTitle(int hourOfDay, int minute) {
			setTitle("Duration: " + hourOfDay + ":" + formatNumber(minute));
		}

		/**
		 * Pads to two digits: 5 becomes "05", while 12 stays "12".
		 */
		private String formatNumber(int number) {
			String result = "";
			if (number < 10) {
				result += "0";
			}
			result += number;
			return result;
		}
	}
	
	/**
	 * For each date URI on the invite, fetches the date resource and turns its startsAt from
	 * server form into display form. It records the URI-to-text pair in dateUris, adds the text to
	 * listDates and inserts a tappable row at the top. If parsing fails, the date is only logged
	 * and stays out of both dateUris and listDates.
	 */
	private void getDateByUri(){
		
		for (String dateString : mmkInvite.getDates()) {
			// Final copy so the callback can record which URI this answer belongs to.
			final String dateUri = dateString;
			MakanKakiAPI.getDate(dateUri, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject json) {
					try {
						String formatedDateFull = sdf2.format(sdf1.parse(DataParsingController.parseMMKInviteDetailData(json).getStartsAt()));
						dateUris.put(dateUri, formatedDateFull);
						listDates.add(formatedDateFull);

						View vDateRow = LayoutInflater.from(mContext).inflate(R.layout.makankaki_datetime_row, null);
						final TextView tvDateRow = (TextView) vDateRow.findViewById(R.id.tv_add_date);
						tvDateRow.setText(formatedDateFull);
						tvDateRow.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								new DateTimeEditorDialog(tvDateRow).show(fm, TAG);
							}
						});
						llAddDate.addView(vDateRow, 0);
					} catch (ParseException e) {
						Log.e(TAG, "Cannot parse start date");
					}
				}
			}, getErrorListener());
		}
	}
}
