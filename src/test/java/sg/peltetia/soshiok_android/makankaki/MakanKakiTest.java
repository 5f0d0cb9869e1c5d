/*
 * Drives the Makan Kaki invite feature from the left menu: registration, sign-in with an
 * activation code, the invite list and its edit dialog, new and edited invites, the invite detail
 * with its date answers, messages, and device rotation at several steps. The tests talk to a back
 * end through the app's API client, so answers arrive asynchronously and are awaited with
 * AppRobot.await. The helpers build on one another: emailStep passes the tour to the email screen,
 * signInStep types an address there, demoList signs the seed account in, and newAccountWithInvite
 * creates a fresh account with one sent invite directly through MakanKakiAPI. Each test starts
 * from a freshly launched activity.
 */
package sg.peltetia.soshiok_android.makankaki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.garsarex.chipsedittextlibrary.ChipsMultiAutoCompleteTextview;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sg.peltetia.soshiok_android.AppRobot;
import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.fragment.makankaki.MakanKakiEditInviteFragment;
import sg.peltetia.soshiok_android.fragment.makankaki.MakanKakiInstructionFragment;
import sg.peltetia.soshiok_android.fragment.makankaki.MakanKakiInviteDetailFragment;
import sg.peltetia.soshiok_android.fragment.makankaki.MakanKakiListInvitesFragment;
import sg.peltetia.soshiok_android.fragment.makankaki.MakanKakiMessagesFragment;
import sg.peltetia.soshiok_android.fragment.makankaki.MakanKakiNewInviteFragment;
import sg.peltetia.soshiok_android.fragment.makankaki.MakanKakiRegisterEmailFragment;
import sg.peltetia.soshiok_android.fragment.makankaki.MakanKakiRegisterNameFragment;
import sg.peltetia.soshiok_android.fragment.makankaki.MakanKakiSignInFragment;
import sg.peltetia.soshiok_android.fragment.makankaki.MakanKakiStartedFragment;
import sg.peltetia.soshiok_android.model.MMKInvite;
import sg.peltetia.soshiok_android.networking.MakanKakiAPI;
import sg.peltetia.soshiok_android.utility.UserUtility;

/** Makan Kaki invites, from the left menu. The seed account demo@food-portal.example is not activated yet (code 482913). */
@RunWith(RobolectricTestRunner.class)
public class MakanKakiTest {

	/**
	 * Address of the seed account; once signed in, its list holds at least the two invites
	 * demoList waits for.
	 */
	static final String DEMO = "demo@food-portal.example";

	/**
	 * Replaced by each rotation, so later lookups always go to the current activity.
	 */
	ContentActivity activity;

	@Before
	public void start() {
		activity = AppRobot.launch();
	}

	// ---- helpers

	static String text(Fragment f, int id) {
		// Reads the text of a TextView inside the fragment's view; the View overload serves
		// adapter rows and dialogs.
		return text(f.getView(), id);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static void type(Fragment f, int id, String s) {
		((EditText) f.getView().findViewById(id)).setText(s);
	}

	/**
	 * Calls the fragment's menu handler with a fake item carrying the given item id, then idles.
	 * As used here, 1 moves a screen forward (submit, save, messages), 2 opens a new invite and 3
	 * puts the list into edit mode.
	 */
	static void menu(BaseFragment f, int id) {
		f.onOptionsItemSelected(new ActionMenuItem(f.getActivity(), 0, id, 0, 0, ""));
		AppRobot.idle();
	}

	/**
	 * These toasts use a custom layout, so their message is read from the tvMessage view of the
	 * latest toast rather than as plain toast text.
	 */
	static String customToast() {
		return text(ShadowToast.getLatestToast().getView(), R.id.tvMessage);
	}

	MakanKakiRegisterEmailFragment emailStep() {
		AppRobot.openMenu(activity, "Makan Kaki");
		MakanKakiStartedFragment tour = AppRobot.shown(activity, MakanKakiStartedFragment.class);
		// The getting-started tour has four pages before its start button leads to the email step.
		assertEquals(4, ((ViewPager) tour.getView().findViewById(R.id.pagerGetStarted)).getAdapter().getCount());
		tour.getView().findViewById(R.id.btnGetStarted).performClick();
		return AppRobot.shown(activity, MakanKakiRegisterEmailFragment.class);
	}

	MakanKakiSignInFragment signInStep(String email) {
		MakanKakiRegisterEmailFragment step = emailStep();
		type(step, R.id.tfYourEmail, email);
		// For an address that already has an account, submitting leads to sign-in instead of the
		// name step.
		menu(step, 1);
		return AppRobot.shown(activity, MakanKakiSignInFragment.class);
	}

	/** Signs the seed account in and returns the list once it shows its invites. */
	ListView demoList() {
		MakanKakiSignInFragment signIn = signInStep(DEMO);
		type(signIn, R.id.tfActivationCode, "482913");
		menu(signIn, 1);
		// Waits for two invites, because the seed account's list holds at least those two.
		return invites(AppRobot.shown(activity, MakanKakiListInvitesFragment.class), 2);
	}

	/** The list's rows (between the refresh header and footer), once at least atLeast invites show. */
	static ListView invites(MakanKakiListInvitesFragment list, int atLeast) {
		ListView lv = ((PullToRefreshListView) list.getView().findViewById(R.id.lvInvites)).getRefreshableView();
		// The adapter count includes the pull-to-refresh header and footer, hence the minus two;
		// an empty list reports a count of 2.
		AppRobot.await(() -> lv.getAdapter().getCount() - 2 >= atLeast);
		return lv;
	}

	/** Position (after the refresh header) of the invite with this subject, or -1. */
	static int row(ListView lv, String subject) {
		// Callers test row(...) > 0 to mean found, because position 0 is taken by the refresh
		// header.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object item = lv.getAdapter().getItem(i);
			if (item instanceof MMKInvite && subject.equals(((MMKInvite) item).getSubject()))
				return i;
		}
		return -1;
	}

	static View rowView(ListView lv, int position) {
		// Builds a fresh row view from the adapter rather than reading a laid-out child, so it
		// reflects the adapter's current data.
		return lv.getAdapter().getView(position, null, lv);
	}

	static void click(ListView lv, int position) {
		// Goes through performItemClick, so the list's item click listener runs as it would for a
		// tap.
		lv.performItemClick(rowView(lv, position), position, lv.getAdapter().getItemId(position));
		AppRobot.idle();
	}

	/** A new signed-in account with one invite it sent, set up through the app's client. */
	String newAccountWithInvite(String subject) {
		JSONObject[] answer = new JSONObject[1];
		// A unique address per run makes the back end create a new user; any error from the client
		// fails the test.
		MakanKakiAPI.createUser("kaki" + System.nanoTime() + "@mail.example", "Siti", "Lim", j -> answer[0] = j, e -> {
			throw new AssertionError(e);
		});
		AppRobot.await(() -> answer[0] != null);
		// Storing the created user's JSON makes the app treat this account as signed in for the
		// following calls and screens.
		UserUtility.setMMKUser(activity, answer[0].toString());
		// Cleared so that the next await waits for the invite answer and not the user answer.
		answer[0] = null;
		// Creates the invite with a 105-minute duration; its resource_uri then keys the recipient
		// and date calls.
		MakanKakiAPI.createInvite(activity, subject, "Maxwell Food Centre", "Chicken rice", 105, "Asia/Singapore", j -> answer[0] = j, null);
		AppRobot.await(() -> answer[0] != null);
		String uri = answer[0].optString("resource_uri");
		// Both callbacks increment the counter, so waiting for 2 covers both calls in either
		// order.
		int[] done = { 0 };
		MakanKakiAPI.addRecipient(uri, "ahmad@mail.example", j -> done[0]++, null);
		MakanKakiAPI.addDate(uri, "2027-02-20T19:00:00", j -> done[0]++, null);
		AppRobot.await(() -> done[0] == 2);
		return uri;
	}

	// ---- start

	@Test
	public void newAddressRegistersItsNameAndReachesTheEmptyList() {
		MakanKakiRegisterEmailFragment emailStep = emailStep();
		// Submitting with the field empty only shows a toast and stays on this step.
		menu(emailStep, 1);
		assertEquals("Please enter your email address", ShadowToast.getTextOfLatestToast());
		String email = "mei" + System.nanoTime() + "@mail.example";
		type(emailStep, R.id.tfYourEmail, email);
		menu(emailStep, 1);

		MakanKakiRegisterNameFragment nameStep = AppRobot.shown(activity, MakanKakiRegisterNameFragment.class);
		// Both names empty, last name missing and first name missing are each rejected with the
		// same toast.
		for (String[] names : new String[][] { { "", "" }, { "Mei", "" }, { "", "Tan" } }) {
			type(nameStep, R.id.tfFirstName, names[0]);
			type(nameStep, R.id.tfLastName, names[1]);
			menu(nameStep, 1);
			assertEquals("Please enter your first name and last name", ShadowToast.getTextOfLatestToast());
		}
		type(nameStep, R.id.tfFirstName, "Mei");
		type(nameStep, R.id.tfLastName, "Tan");
		menu(nameStep, 1);

		MakanKakiInstructionFragment instructions = AppRobot.shown(activity, MakanKakiInstructionFragment.class);
		assertEquals("Hi Mei Tan,", text(instructions, R.id.tvTitle));
		assertEquals(email, text(instructions, R.id.tvEmail));
		// Finishing registration signs the user in.
		assertTrue(UserUtility.isMakankakiLogin(activity));
		instructions.getView().findViewById(R.id.btnStartUsingInvy).performClick();

		MakanKakiListInvitesFragment list = AppRobot.shown(activity, MakanKakiListInvitesFragment.class);
		assertEquals("Hi Mei Tan,", text(list, R.id.tvTitle));
		assertEquals(View.VISIBLE, list.getView().findViewById(R.id.layoutEmptyView).getVisibility());
		// The list is reached with an empty back stack, and the menu now opens the list directly.
		assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
		// signed in now: the menu opens the list itself
		AppRobot.openMenu(activity, "Makan Kaki");
		AppRobot.shown(activity, MakanKakiListInvitesFragment.class);
	}

	@Test
	public void inactiveAccountSignsInWithItsCodeAndCanAskForANewOne() {
		MakanKakiSignInFragment signIn = signInStep(DEMO);
		assertEquals(DEMO, text(signIn, R.id.tfEmailAddr));
		// Submitting without a code is rejected with a custom toast.
		menu(signIn, 1);
		assertEquals("Please enter your email and password", customToast());

		type(signIn, R.id.tfEmailAddr, "nobody@mail.example");
		// The forgot-code button uses the typed address: an unknown address gets one answer, and a
		// registered one has a new code sent.
		signIn.getView().findViewById(R.id.btnForgotActivationCode).performClick();
		AppRobot.await(() -> "There is no account with this email address".equals(customToast()));
		type(signIn, R.id.tfEmailAddr, "kavitha@mail.example");
		signIn.getView().findViewById(R.id.btnForgotActivationCode).performClick();
		AppRobot.await(() -> "We have sent you a new activation code".equals(customToast()));

		type(signIn, R.id.tfEmailAddr, DEMO);
		// A wrong code is rejected. The right code opens the list with the seed account's name in
		// the greeting and nothing on the back stack.
		type(signIn, R.id.tfActivationCode, "000000");
		menu(signIn, 1);
		AppRobot.await(() -> "Wrong email address or activation code".equals(customToast()));
		type(signIn, R.id.tfActivationCode, "482913");
		menu(signIn, 1);
		MakanKakiListInvitesFragment list = AppRobot.shown(activity, MakanKakiListInvitesFragment.class);
		assertEquals("Hi Wei Ling Chua,", text(list, R.id.tvTitle));
		assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
	}

	// ---- the invite list and its edit dialog

	@Test
	public void listShowsTheInvitesWithTheirAnswersAndOffersEditOnlyForOwnOnes() {
		ListView lv = demoList();
		MakanKakiListInvitesFragment list = AppRobot.shown(activity, MakanKakiListInvitesFragment.class);
		assertEquals(View.GONE, list.getView().findViewById(R.id.layoutEmptyView).getVisibility());
		View sent = rowView(lv, row(lv, "Chilli crab night"));
		// The status counts answers over invitees, so 2/4 means two of four have answered; the
		// notice names the first invitee and the number of others.
		assertEquals("2/4 Responded", text(sent, R.id.tvStatus));
		assertEquals("You invited jun@mail.example and 3 other", text(sent, R.id.tvNotice));
		View received = rowView(lv, row(lv, "Nasi lemak breakfast"));
		assertEquals("1/2 Responded", text(received, R.id.tvStatus));
		assertEquals("You invited Wei Ling Chua", text(received, R.id.tvNotice));

		// Edit mode first asks the user to pick an invite. The dialog for the invite that is not
		// the user's own hides its positive (edit) button, and the neutral button closes it.
		menu(list, 3);
		assertEquals("Choose article to edit", customToast());
		click(lv, row(lv, "Nasi lemak breakfast"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		AppRobot.idle();
		click(lv, row(lv, "Chilli crab night"));
		assertEquals(View.VISIBLE, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
	}

	// ---- new invite

	/** A new account with one invite, on the new-invite screen its list opens. */
	private MakanKakiNewInviteFragment newInviteAfter(String existing) {
		// Creates the account and invite through the client first. Opening the menu then goes
		// straight to the list, because the account is stored as signed in.
		newAccountWithInvite(existing);
		AppRobot.openMenu(activity, "Makan Kaki");
		MakanKakiListInvitesFragment list = AppRobot.shown(activity, MakanKakiListInvitesFragment.class);
		invites(list, 1);
		menu(list, 2);
		return AppRobot.shown(activity, MakanKakiNewInviteFragment.class);
	}

	@Test
	public void newInviteIsSentAndShowsInTheList() {
		MakanKakiNewInviteFragment invite = newInviteAfter("Prata supper");
		View v = invite.getView();
		ChipsMultiAutoCompleteTextview recipients = (ChipsMultiAutoCompleteTextview) v.findViewById(R.id.etPickEmail);
		// The recipient picker offers three addresses to choose from.
		assertEquals(3, recipients.getAdapter().getCount());

		type(invite, R.id.etTitle, "Durian party");
		type(invite, R.id.etLocation, "Geylang");
		type(invite, R.id.etMessage, "Mao Shan Wang season");
		// Recipients are typed as a comma-separated string with a trailing separator, in the same
		// form the edit screen shows them.
		recipients.setText("kavitha@mail.example, jun@mail.example, ");
		v.findViewById(R.id.add_date).performClick();
		AppRobot.idle();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(2027, 2, 6);
		((TimePicker) picker.findViewById(R.id.timePicker)).setHour(20);
		((TimePicker) picker.findViewById(R.id.timePicker)).setMinute(15);
		// DatePicker months are zero-based, so month 2 is March; with 20:15, the row reads Mar 06
		// at 08:15 PM.
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRobot.idle();
		LinearLayout dates = (LinearLayout) v.findViewById(R.id.ll_add_date);
		assertEquals("2027 Mar 06 Sat 08:15 PM", text(dates.getChildAt(0), R.id.tv_add_date));
		// The duration uses a time dialog, so 1 hour 45 minutes becomes 105 minutes.
		v.findViewById(R.id.duration).performClick();
		TimePickerDialog duration = (TimePickerDialog) ShadowDialog.getLatestDialog();
		duration.updateTime(1, 45);
		duration.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("1 hours, 45 min", text(v, R.id.duration));

		menu(invite, 1);
		MakanKakiListInvitesFragment list = AppRobot.shown(activity, MakanKakiListInvitesFragment.class);
		ListView lv = invites(list, 1);
		AppRobot.pullToRefresh(list.getView().findViewById(R.id.lvInvites));
		// The new invite may only show after a refresh; a position above 0 means it was found past
		// the header.
		AppRobot.await(() -> row(lv, "Durian party") > 0);
		assertEquals("0/3 Responded", text(rowView(lv, row(lv, "Durian party")), R.id.tvStatus));
		click(lv, row(lv, "Durian party"));
		MakanKakiInviteDetailFragment detail = AppRobot.shown(activity, MakanKakiInviteDetailFragment.class);
		ListView rows = (ListView) detail.getView().findViewById(R.id.lvDetail);
		// One date gives two rows: the date itself and the can't-make-it row that always follows
		// the dates in the detail.
		AppRobot.await(() -> rows.getAdapter().getCount() == 2);
		// 105 minutes reached the back-end
		assertEquals("Mar 06 Sat 08:15 PM - 10:00 PM", text(rowView(rows, 0), R.id.tvTime));
	}

	// ---- edit invite (and the dialog's delete)

	/** A new account's invite, opened from the list's edit mode. */
	private MakanKakiEditInviteFragment editNewInvite(String title) {
		newAccountWithInvite(title);
		AppRobot.openMenu(activity, "Makan Kaki");
		MakanKakiListInvitesFragment list = AppRobot.shown(activity, MakanKakiListInvitesFragment.class);
		menu(list, 3);
		ListView shown = invites(list, 1);
		click(shown, row(shown, title));
		// The positive button of the dialog opens the editor for the user's own invite.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRobot.idle();
		return AppRobot.shown(activity, MakanKakiEditInviteFragment.class);
	}

	@Test
	public void editedInviteIsSavedAndCanBeDeleted() {
		MakanKakiEditInviteFragment edit = editNewInvite("Chicken rice lunch");
		assertEquals("Chicken rice lunch", text(edit, R.id.etTitle));
		assertEquals("Maxwell Food Centre", text(edit, R.id.etLocation));
		assertEquals("Chicken rice", text(edit, R.id.etMessage));
		// The editor fills its fields from the saved invite, with the recipient written back in
		// the comma-separated form.
		assertEquals("ahmad@mail.example, ", text(edit, R.id.etPickEmail));
		LinearLayout dates = (LinearLayout) edit.getView().findViewById(R.id.ll_add_date);
		// The dates layout is filled asynchronously, so its first child is read only after two
		// children are present.
		AppRobot.await(() -> dates.getChildCount() == 2);
		assertEquals("2027 Feb 20 Sat 07:00 PM", text(dates.getChildAt(0), R.id.tv_add_date));

		type(edit, R.id.etTitle, "Chicken rice dinner");
		((EditText) edit.getView().findViewById(R.id.etPickEmail)).setText("ahmad@mail.example, jun@mail.example, ");
		menu(edit, 1);
		MakanKakiListInvitesFragment list = AppRobot.shown(activity, MakanKakiListInvitesFragment.class);
		ListView lv = invites(list, 1);
		AppRobot.pullToRefresh(list.getView().findViewById(R.id.lvInvites));
		AppRobot.await(() -> row(lv, "Chicken rice dinner") > 0);
		MMKInvite saved = (MMKInvite) lv.getAdapter().getItem(row(lv, "Chicken rice dinner"));
		// After one recipient is added, the people count is three, and the single date and the
		// 105-minute duration survive the save.
		assertEquals(3, saved.getCountTotalPPL());
		assertEquals(1, saved.getDates().size());
		assertEquals(105, saved.getDuration());

		click(lv, row(lv, "Chicken rice dinner"));
		// The negative button deletes the invite: the list shows its empty view, and after a
		// refresh only the header and footer remain.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppRobot.await(() -> list.getView().findViewById(R.id.layoutEmptyView).getVisibility() == View.VISIBLE);
		AppRobot.pullToRefresh(list.getView().findViewById(R.id.lvInvites));
		AppRobot.await(() -> lv.getAdapter().getCount() == 2);
	}

	// ---- invite detail

	@Test
	public void detailShowsTheDatesWithAnswersAndTheCantMakeItRow() {
		ListView lv = demoList();
		click(lv, row(lv, "Chilli crab night"));
		MakanKakiInviteDetailFragment detail = AppRobot.shown(activity, MakanKakiInviteDetailFragment.class);
		assertEquals("East Coast Seafood Centre", text(detail, R.id.tvLocation));
		assertEquals("You invited jun@mail.example and 3 other", text(detail, R.id.tvNotice));
		ListView rows = (ListView) detail.getView().findViewById(R.id.lvDetail);
		AppRobot.await(() -> rows.getAdapter().getCount() == 3);

		View first = rowView(rows, 0);
		// The first date shows a two-hour span, the user's yes and who has not answered yet; its
		// detail part stays collapsed until the expand button is pressed.
		assertEquals("Jan 15 Fri 07:00 PM", text(first, R.id.tvTitle));
		assertEquals("Jan 15 Fri 07:00 PM - 09:00 PM", text(first, R.id.tvTime));
		assertEquals("You", text(first, R.id.tvYes));
		assertEquals("Kavitha Raj, jun@mail.example", text(first, R.id.tvAwaitting));
		assertEquals("You", text(rowView(rows, 1), R.id.tvNo));
		assertEquals(View.GONE, first.findViewById(R.id.layout_detail).getVisibility());
		first.findViewById(R.id.btnExpand).performClick();
		assertEquals(View.VISIBLE, first.findViewById(R.id.layout_detail).getVisibility());

		// Checking another date's box adds the user to that date's yes list.
		rowView(rows, 1).findViewById(R.id.cbPlan).performClick();
		AppRobot.idle();
		assertEquals("You", text(rowView(rows, 1), R.id.tvYes));

		View last = rowView(rows, 2);
		assertEquals("Can't make it", text(last, R.id.tvTitle));
		// Checking the can't-make-it row marks the user as unable to attend and puts the user
		// under the first date's no column.
		last.findViewById(R.id.cbPlan).performClick();
		AppRobot.idle();
		assertEquals("- You can't make it", text(rowView(rows, 2), R.id.tvCantMake));
		assertTrue(((CheckBox) rowView(rows, 2).findViewById(R.id.cbPlan)).isChecked());
		assertEquals("You", text(rowView(rows, 0), R.id.tvNo));
	}

	// ---- messages

	@Test
	public void messagesAreListedAndASentOneIsAdded() {
		ListView lv = demoList();
		click(lv, row(lv, "Chilli crab night"));
		MakanKakiInviteDetailFragment detail = AppRobot.shown(activity, MakanKakiInviteDetailFragment.class);
		menu(detail, 1);
		MakanKakiMessagesFragment messages = AppRobot.shown(activity, MakanKakiMessagesFragment.class);
		ListView rows = (ListView) messages.getView().findViewById(R.id.lvMessages);
		AppRobot.await(() -> rows.getAdapter().getCount() >= 2);
		assertEquals("Ahmad Yusof:", text(rowView(rows, 0), R.id.tvName));
		assertEquals("Count me in, Friday works best.", text(rowView(rows, 0), R.id.tvBody));

		// The sent message is appended at the old count, under the signed-in user's name, and the
		// input field is cleared.
		int before = rows.getAdapter().getCount();
		type(messages, R.id.etMessage, "See you there");
		messages.getView().findViewById(R.id.ibSend).performClick();
		AppRobot.await(() -> rows.getAdapter().getCount() == before + 1);
		View sent = rowView(rows, before);
		assertEquals("Wei Ling Chua:", text(sent, R.id.tvName));
		assertEquals("See you there", text(sent, R.id.tvBody));
		assertEquals("", text(messages, R.id.etMessage));
	}

	// ---- turning the device

	/** The dialog fragments of this type the screen still holds. */
	static int open(ContentActivity a, Class<?> type) {
		int n = 0;
		// Counts fragments of the type still held by the fragment manager, to see whether a dialog
		// survived a rotation.
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (type.isInstance(f))
				n++;
		return n;
	}

	@Test
	public void turningTheDeviceWhileRegisteringKeepsTheEmailAndTheName() {
		String email = "mei" + System.nanoTime() + "@mail.example";
		MakanKakiRegisterEmailFragment emailStep = emailStep();
		type(emailStep, R.id.tfYourEmail, email);
		menu(emailStep, 1);
		AppRobot.shown(activity, MakanKakiRegisterNameFragment.class);
		// After a rotation on the name step, going back must still show the typed email on the
		// email step.
		activity = AppRobot.turn(activity);
		AppRobot.shown(activity, MakanKakiRegisterNameFragment.class);
		activity.onBackPressed();
		AppRobot.idle();
		emailStep = AppRobot.shown(activity, MakanKakiRegisterEmailFragment.class);
		assertEquals(email, text(emailStep, R.id.tfYourEmail));
		menu(emailStep, 1);
		AppRobot.shown(activity, MakanKakiRegisterNameFragment.class);
		// Each later step is rotated as well, and the final screens must still show the entered
		// name and email.
		activity = AppRobot.turn(activity);

		MakanKakiRegisterNameFragment nameStep = AppRobot.shown(activity, MakanKakiRegisterNameFragment.class);
		type(nameStep, R.id.tfFirstName, "Mei");
		type(nameStep, R.id.tfLastName, "Tan");
		menu(nameStep, 1);
		AppRobot.shown(activity, MakanKakiInstructionFragment.class);
		activity = AppRobot.turn(activity);
		MakanKakiInstructionFragment instructions = AppRobot.shown(activity, MakanKakiInstructionFragment.class);
		assertEquals("Hi Mei Tan,", text(instructions, R.id.tvTitle));
		assertEquals(email, text(instructions, R.id.tvEmail));
		instructions.getView().findViewById(R.id.btnStartUsingInvy).performClick();
		assertEquals("Hi Mei Tan,", text(AppRobot.shown(activity, MakanKakiListInvitesFragment.class), R.id.tvTitle));
	}

	@Test
	public void turningTheDeviceKeepsTheMessagesAndTheInviteAndListUnderThem() {
		ListView lv = demoList();
		click(lv, row(lv, "Chilli crab night"));
		menu(AppRobot.shown(activity, MakanKakiInviteDetailFragment.class), 1);
		AppRobot.shown(activity, MakanKakiMessagesFragment.class);
		// After rotation, the messages screen, the detail under it and the list under that are
		// each rebuilt and load their data again.
		activity = AppRobot.turn(activity);

		MakanKakiMessagesFragment messages = AppRobot.shown(activity, MakanKakiMessagesFragment.class);
		ListView rows = (ListView) messages.getView().findViewById(R.id.lvMessages);
		AppRobot.await(() -> rows.getAdapter().getCount() >= 2);
		assertEquals("Count me in, Friday works best.", text(rowView(rows, 0), R.id.tvBody));
		activity.onBackPressed();
		AppRobot.idle();
		MakanKakiInviteDetailFragment detail = AppRobot.shown(activity, MakanKakiInviteDetailFragment.class);
		assertEquals("East Coast Seafood Centre", text(detail, R.id.tvLocation));
		assertEquals("You invited jun@mail.example and 3 other", text(detail, R.id.tvNotice));
		ListView dates = (ListView) detail.getView().findViewById(R.id.lvDetail);
		AppRobot.await(() -> dates.getAdapter().getCount() == 3);
		assertEquals("Jan 15 Fri 07:00 PM", text(rowView(dates, 0), R.id.tvTitle));
		activity.onBackPressed();
		AppRobot.idle();
		MakanKakiListInvitesFragment list = AppRobot.shown(activity, MakanKakiListInvitesFragment.class);
		assertEquals("Hi Wei Ling Chua,", text(list, R.id.tvTitle));
		ListView again = invites(list, 2);
		assertTrue(row(again, "Chilli crab night") > 0);
	}

	@Test
	public void turningTheDeviceWhileADateIsEditedClosesTheEditorAndKeepsTheNewInvite() {
		MakanKakiNewInviteFragment invite = newInviteAfter("Prata supper");
		type(invite, R.id.etTitle, "Durian party");
		invite.getView().findViewById(R.id.add_date).performClick();
		AppRobot.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRobot.idle();
		LinearLayout dates = (LinearLayout) invite.getView().findViewById(R.id.ll_add_date);
		dates.getChildAt(0).findViewById(R.id.tv_add_date).performClick();
		AppRobot.idle();
		// One date editor dialog is open before rotation and none after, while the typed title and
		// the list below survive.
		assertEquals(1, open(activity, MakanKakiNewInviteFragment.DateTimeEditorDialog.class));
		activity = AppRobot.turn(activity);

		invite = AppRobot.shown(activity, MakanKakiNewInviteFragment.class);
		assertEquals(0, open(activity, MakanKakiNewInviteFragment.DateTimeEditorDialog.class));
		assertEquals("Durian party", text(invite, R.id.etTitle));
		activity.onBackPressed();
		AppRobot.idle();
		ListView lv = invites(AppRobot.shown(activity, MakanKakiListInvitesFragment.class), 1);
		assertTrue(row(lv, "Prata supper") > 0);
	}

	@Test
	public void turningTheDeviceKeepsTheInviteBeingEditedAndItIsSaved() {
		MakanKakiEditInviteFragment edit = editNewInvite("Chicken rice lunch");
		LinearLayout dates = (LinearLayout) edit.getView().findViewById(R.id.ll_add_date);
		AppRobot.await(() -> dates.getChildCount() == 2);
		dates.getChildAt(0).findViewById(R.id.tv_add_date).performClick();
		AppRobot.idle();
		// Here too the date editor is gone after rotation, while the edit screen keeps the
		// invite's fields and dates and saving still leaves exactly one date.
		assertEquals(1, open(activity, MakanKakiEditInviteFragment.DateTimeEditorDialog.class));
		activity = AppRobot.turn(activity);

		edit = AppRobot.shown(activity, MakanKakiEditInviteFragment.class);
		assertEquals(0, open(activity, MakanKakiEditInviteFragment.DateTimeEditorDialog.class));
		assertEquals("Chicken rice lunch", text(edit, R.id.etTitle));
		assertEquals("Maxwell Food Centre", text(edit, R.id.etLocation));
		assertEquals("ahmad@mail.example, ", text(edit, R.id.etPickEmail));
		LinearLayout turnedDates = (LinearLayout) edit.getView().findViewById(R.id.ll_add_date);
		AppRobot.await(() -> turnedDates.getChildCount() == 2);
		assertEquals("2027 Feb 20 Sat 07:00 PM", text(turnedDates.getChildAt(0), R.id.tv_add_date));
		type(edit, R.id.etTitle, "Chicken rice dinner");
		menu(edit, 1);
		MakanKakiListInvitesFragment list = AppRobot.shown(activity, MakanKakiListInvitesFragment.class);
		ListView lv = invites(list, 1);
		AppRobot.pullToRefresh(list.getView().findViewById(R.id.lvInvites));
		AppRobot.await(() -> row(lv, "Chicken rice dinner") > 0);
		assertEquals(1, ((MMKInvite) lv.getAdapter().getItem(row(lv, "Chicken rice dinner"))).getDates().size());
	}

}
