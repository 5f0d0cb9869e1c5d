/*
 * Builds a new invite from a form: title, location, recipients chosen from the contacts' email
 * addresses, one or more date slots, a duration and a message. DateTimePickerDialog formats each
 * picked slot with DATE_TIME_FORMAT_2, stores it in the static listDates and adds a row to the
 * static llAddDate. DateTimeEditorDialog replaces a row's string in both places. On Send,
 * createInvite posts the invite. The reply's resource_uri then drives one addRecipient call per
 * address and one addDate call per stored slot. pendingRequests counts those calls down, and the
 * last reply, whether a success or a failure, pops the back stack through the static fm. The
 * static fields let the nested static dialogs reach the fragment's list, layout and manager; they
 * are set in the constructor, findViews and onActivityCreated.
 */
package sg.peltetia.soshiok_android.fragment.makankaki;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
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
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.networking.MakanKakiAPI;
import sg.peltetia.soshiok_android.networking.NetRating;
import sg.peltetia.soshiok_android.networking.VolleyErrorHelper;

@SuppressLint("NewApi")
public class MakanKakiNewInviteFragment extends BaseFragment implements
		View.OnClickListener {
	/**
	 * hh together with aa gives a 12-hour clock, so 19:30 reads "07:30 PM" in an English locale.
	 * The same pattern parses the row text back in the editor and in sendInviteInformation.
	 */
	private static final String DATE_TIME_FORMAT_2 = "yyyy MMM dd EEE hh:mm aa";

	/*
	 * FIELDS
	 */
	private static final String TAG = "MakanKakiNewInviteFragment";

	/*
	 * The following class is used to edit a picked date && time of the invite.
	 */
	@SuppressLint({ "ValidFragment", "SimpleDateFormat" })
	public static class DateTimeEditorDialog extends DialogFragment {
		// The row text that this dialog edits; it is set only by the one-argument constructor.
		TextView tvDateTime;

		private int year;
		private int month;
		private int date;
		private int hour;
		private int minute;

		public DateTimeEditorDialog() {
		}

		// The pickers start from the row's current text. If that text cannot be parsed, the stack
		// trace is printed and x keeps the current time.
		public DateTimeEditorDialog(TextView tvDateTime) {
			this.tvDateTime = tvDateTime;
			SimpleDateFormat sf = new SimpleDateFormat(DATE_TIME_FORMAT_2);
			Date x = new Date();
			try {
				x = sf.parse(tvDateTime.getText().toString());
			} catch (ParseException e) {
				e.printStackTrace();
			}

			/*
			 * Year is kept as an offset from 1900, as returned by Date
			 */
			year = x.getYear();
			// Month stays zero-based as Date returns it, which matches DatePicker's zero-based
			// months.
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
			// Get the layout inflater
			LayoutInflater inflater = getActivity().getLayoutInflater();

			// Inflate the layout for this dialog
			View view = inflater.inflate(R.layout.dialog_datetimepicker,
					null);
			final DatePicker datePicker = (DatePicker) view
					.findViewById(R.id.datePicker);
			final TimePicker timePicker = (TimePicker) view
					.findViewById(R.id.timePicker);
			// Adding 1900 back gives the calendar year that DatePicker expects.
			datePicker.init(year + 1900, month, date, null);
			timePicker.setCurrentHour(hour);
			timePicker.setCurrentMinute(minute);
			// Inflate and set the layout for the dialog
			// Pass null as the parent view because its going in the dialog
			// layout
			builder.setView(view)
					// Add action buttons
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									int day 	 = datePicker.getDayOfMonth();
									int month 	 = datePicker.getMonth();
									// The deprecated Date(int,int,int,int,int) constructor takes
									// the year as an offset from 1900, e.g. picker year 2000
									// becomes 100.
									int year 	 = datePicker.getYear() - 1900;
									int hour 	 = timePicker.getCurrentHour();
									int minute 	 = timePicker.getCurrentMinute();
									
									// Reformat Date and Time
									SimpleDateFormat sdf2 = new SimpleDateFormat(
											DATE_TIME_FORMAT_2);
									String formatedDateFull = sdf2.format(new Date(year, month, day,
											hour, minute));
									
									// The stored string that matches the row's old text is dropped
									// and the new one is appended. listDates therefore follows the
									// order of edits, not the order of rows.
									for (int i = 0; i < listDates.size(); i++) {
										if (listDates.get(i).equals(
												tvDateTime.getText().toString())) {
											listDates.remove(i);
										}
									}
									
									// EDIT THE LIST OF DATE IN DIALOG, ITEM I-TH
									listDates.add(formatedDateFull);
									// The row text changes last, because the comparison above
									// needs the old text.
									tvDateTime.setText(formatedDateFull);
								}
							})
					.setNegativeButton(R.string.text_btn_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									DateTimeEditorDialog.this.getDialog()
											.cancel();
								}
							});
			return builder.create();
		}
	}

	/*
	 * The following class is used to pick date && time of the invite.
	 */
	@SuppressLint("SimpleDateFormat")
	public static class DateTimePickerDialog extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// Get the layout inflater
			LayoutInflater inflater = getActivity().getLayoutInflater();

			// Inflate and set the layout for the dialog
			// Pass null as the parent view because its going in the dialog
			// layout
			final View view = inflater.inflate(R.layout.dialog_datetimepicker, null);
			
			builder.setView(view)
					// Add action buttons
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									// The pickers are read only when OK is pressed; no init is
									// done, so they open at the widgets' own defaults.
									DatePicker datePicker = (DatePicker) view
											.findViewById(R.id.datePicker);
									TimePicker timePicker = (TimePicker) view
											.findViewById(R.id.timePicker);
									
									int day 	 = datePicker.getDayOfMonth();
									int month 	 = datePicker.getMonth();
									int year 	 = datePicker.getYear() - 1900;
									int hour 	 = timePicker.getCurrentHour();
									int minute 	 = timePicker.getCurrentMinute();
									
									// Reformat Date and Time
									SimpleDateFormat sdf2 = new SimpleDateFormat(
											DATE_TIME_FORMAT_2);
									String formatedDateFull = sdf2.format(new Date(year, month, day,
											hour, minute));
									
									// sendInviteInformation sends what is in listDates; the row
									// built below only displays and edits the slot.
									listDates.add(formatedDateFull);

									View vDateRow = 
											getActivity().getLayoutInflater().
											inflate(R.layout.makankaki_datetime_row, null);
									
									LinearLayout llDateRow = 
											(LinearLayout) vDateRow.
											findViewById(R.id.ll_date_row);
									final TextView tvDateRow = 
											(TextView) vDateRow.findViewById(R.id.tv_add_date);
									tvDateRow.setText(formatedDateFull);
									// Tapping the row opens DateTimeEditorDialog bound to this
									// TextView, shown through the static fm.
									tvDateRow.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											Log.e(TAG, tvDateRow.getText().toString());
											DateTimeEditorDialog dateTimeEdit = new DateTimeEditorDialog(tvDateRow);
											dateTimeEdit.show(fm, TAG);
										}
									});

									// Index 0 puts the newest slot at the top of the date rows.
									llAddDate.addView(llDateRow, 0);
								}
							})
					.setNegativeButton(R.string.text_btn_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									DateTimePickerDialog.this.getDialog()
											.cancel();
								}
							});
			return builder.create();
		}
	}

	/**
	 * A 24-hour time picker used to choose a length rather than a clock time, with the chosen
	 * value shown in the title.
	 */
	public class DurationPickerDialog extends TimePickerDialog {

		public DurationPickerDialog(Context context, int theme,
				TimePickerDialog.OnTimeSetListener callBack, int hour,
				int minute) {
			super(context, theme, callBack, hour, minute, true);
			// The title is set at once so that it shows before the first change.
			updateTitle(hour, minute);
		}

		public DurationPickerDialog(Context context,
				TimePickerDialog.OnTimeSetListener callBack, int hour,
				int minute) {
			super(context, callBack, hour, minute, true);
			updateTitle(hour, minute);
		}

		@Override
		public void onTimeChanged(TimePicker view, int hour, int minute) {
			super.onTimeChanged(view, hour, minute);
			updateTitle(hour, minute);

		}

		public void updateTitle(int hour, int minute) {
			// For example, hour 1 and minute 5 give "Duration: 1:05".
			setTitle("Duration: " + hour + ":" + formatNumber(minute));
		}

		private String formatNumber(int number) {
			// A single zero is added only below 10, so 5 gives "05" and 30 stays "30".
			String result = "";
			if (number < 10)
				result += "0";
			result += number;
			return result;
		}
	}

	/*
	 * FIELDS
	 */
	static List<String> listDates = new ArrayList<String>();
	/**
	 * The static listDates is reset here so slots from an earlier form are not sent with a new
	 * invite.
	 */
	public MakanKakiNewInviteFragment() {
		arrContact = new ArrayList<ChipsItem>();
		listDates = new ArrayList<String>();
	}

	/**
	 * It is static so that the static DateTimePickerDialog can add rows to it; it is set in
	 * findViews.
	 */
	static LinearLayout llAddDate;
	private EditText etTitle;
	private EditText etLocation;
	private TextView addDate;
	private ChipsMultiAutoCompleteTextview etPickContact;
	private TextView tvDuration;
	private EditText etMessage;

	private ArrayList<ChipsItem> arrContact = new ArrayList<ChipsItem>();

	private String title;
	private String location;
	private String additionEmail;
	private String duration;
	private String message;

	/**
	 * Duration in minutes sent to createInvite. It stays at 60 unless the duration dialog is
	 * confirmed.
	 */
	private int durationValue = 60;
	/**
	 * Recipients and dates of the sent invite still waiting for their answer.
	 */
	private int pendingRequests;

	/*
	 * For fragment management
	 */
	static FragmentManager fm;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		NetRating.trackingEvent("Enter Invite_Makankaki_View", mContext);
		setHasOptionsMenu(true);

		// Get the layout for this fragment
		View view = inflater.inflate(R.layout.makankaki_new_invite_fragment,
				container, false);

		findViews(view);
		return view;
	}
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		showCustomActionBar("New Invite", null, null);
		
		// This manager shows the dialogs and, in requestDone, pops back after sending, so it must
		// be set before any click or send.
		fm = getFragmentManager();
	}

	public void findViews(View view) {
		etTitle = (EditText) view.findViewById(R.id.etTitle);
		etLocation = (EditText) view.findViewById(R.id.etLocation);
		etPickContact = (ChipsMultiAutoCompleteTextview) view
				.findViewById(R.id.etPickEmail);
		addDate = (TextView) view.findViewById(R.id.add_date);
		llAddDate = (LinearLayout) view.findViewById(R.id.ll_add_date);
		tvDuration = (TextView) view.findViewById(R.id.duration);
		etMessage = (EditText) view.findViewById(R.id.etMessage);

		etPickContact.setOnClickListener(this);

		addDate.setOnClickListener(this);
		tvDuration.setOnClickListener(this);

		// Each email address of each contact becomes one suggestion chip for the recipient field.
		arrContact = readAllContacts();

		ChipsAdapter chipsAdapter = new ChipsAdapter(getActivity(),
				arrContact); // arrContact, ArrayList<ChipsItem>
		etPickContact.setAdapter(chipsAdapter);

	}

	// Collect the e-mail addresses of all contacts

	public ArrayList<ChipsItem> readAllContacts() {
		List<String> listEmail = new ArrayList<String>();
		ArrayList<ChipsItem> arr = new ArrayList<ChipsItem>();
		ContentResolver cr = getActivity().getContentResolver();
		// For each contact, a second query fetches its email rows by contact ID. A contact with
		// three addresses yields three chips; a contact with none yields none.
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null,
				null, null, null);

		while (cur.moveToNext()) {
			String id = cur.getString(cur
					.getColumnIndex(ContactsContract.Contacts._ID));
			Cursor cur1 = cr
					.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
							null,
							ContactsContract.CommonDataKinds.Email.CONTACT_ID
									+ " = " + id, null, null);
			while (cur1.moveToNext()) {
				String email = cur1
						.getString(cur1
								.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
				listEmail.add(email);
				ChipsItem item = new ChipsItem();
				item.setTitle(email);
				arr.add(item);
			}
			// Each inner cursor is closed before the next contact is queried.
			cur1.close();
		}
		cur.close();
		return arr;
	}

	@Override
	public void onClick(View v) {

		if (v == addDate) {

			DateTimePickerDialog dialog = new DateTimePickerDialog();
			dialog.show(fm, TAG);

			Log.e(TAG, listDates.toString());

		} else if (v == tvDuration) {
			// The picker opens at 1:00. Confirming updates both the shown text and durationValue.
			DurationPickerDialog timeDialog = new DurationPickerDialog(
					mContext, new TimePickerDialog.OnTimeSetListener() {

						@Override
						public void onTimeSet(TimePicker view, int hourOfDay,
								int minute) {
							Log.e(TAG, hourOfDay + " " + minute);
							// Hour 2 and minute 30 give "2 hours, 30 min", and durationValue 150 minutes.
							duration = hourOfDay + " hours, " + minute + " min";
							durationValue = hourOfDay * 60 + minute;
							tvDuration.setText(duration);
						}
					}, 1, 0);
			timeDialog.show();
		} else if (v == etPickContact) {
			// Tapping the recipient field only records two tracking events.
			NetRating
					.trackingEvent("Enter Recipient_Makankaki_View", mContext);
			NetRating.trackingEvent("Enter Multi_Select_Makankaki_View",
					mContext);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// onOptionsItemSelected treats item id 1 as Send.
		menu.add(0, 1, 0, "Send").setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == android.R.id.home) {
			getActivity().getSupportFragmentManager().popBackStack();
		} else if (item.getItemId() == 1) {
			title = etTitle.getText().toString();
			location = etLocation.getText().toString();
			// This is the raw text of the recipient field; sendInviteInformation later splits it
			// on ", ".
			additionEmail = etPickContact.getText().toString();

			duration = tvDuration.getText().toString();
			message = etMessage.getText().toString();
			TimeZone tz = TimeZone.getDefault();
			Log.e("timeZone", tz.getID());
			// Only the ID sent to the server is changed. "Asia/Saigon" and "Asia/Ho_Chi_Minh" name
			// the same zone.
			if (tz.getID().equals("Asia/Saigon")) {
				tz.setID("Asia/Ho_Chi_Minh");
			}
			// Recipients and dates are sent only from this reply, because they need the new
			// invite's resource_uri.
			MakanKakiAPI.createInvite(mContext, title, location, message, durationValue, tz.getID(), new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject json) {
					sendInviteInformation(json.optString("resource_uri"));
				}
			}, getErrorListener());
		}
		return true;
	}

	public void sendInviteInformation(String iInviteId) {
		String[] emails = additionEmail.split(", ");

		// The total is set before any request goes out. For example, 2 addresses and 3 slots give
		// 5, and the screen closes after the fifth reply or failure.
		pendingRequests = emails.length + listDates.size();
		for (String eMail : emails) {
			MakanKakiAPI.addRecipient(iInviteId, eMail, getSentListener(), getErrorListener());
		}
		SimpleDateFormat sdf2 = new SimpleDateFormat(DATE_TIME_FORMAT_2);
		// This turns a shown slot into local time with no zone suffix; e.g. "07:30 PM" becomes the
		// time part "19:30:00".
		SimpleDateFormat startsAt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		for (String s : listDates) {
			try {
				MakanKakiAPI.addDate(iInviteId, startsAt.format(sdf2.parse(s)), getSentListener(), getErrorListener());
			} catch (ParseException e) {
				Log.e(TAG, "Cannot parse date " + s);
				// A slot that cannot be parsed still counts as done, so the count can reach zero.
				requestDone();
			}
		}
	}

	private Response.Listener<JSONObject> getSentListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				requestDone();
			}
		};
	}

	private Response.ErrorListener getErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(mContext, VolleyErrorHelper.getMessage(error, mContext), Toast.LENGTH_SHORT).show();
				// A failure also counts down, so the screen closes after the last request even if
				// some requests failed.
				requestDone();
			}
		};
	}

	// Back to the invite list once the invite is complete.
	private void requestDone() {
		pendingRequests--;
		if (pendingRequests == 0) {
			fm.popBackStack();
		}
	}
};
