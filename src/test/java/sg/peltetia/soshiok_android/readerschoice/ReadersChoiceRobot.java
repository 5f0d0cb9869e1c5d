package sg.peltetia.soshiok_android.readerschoice;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.robolectric.RuntimeEnvironment;

import sg.peltetia.soshiok_android.AppRobot;
import sg.peltetia.soshiok_android.Backend;
import sg.peltetia.soshiok_android.activity.ContentActivity;

/** Steps shared by the tests of Readers' Choice and User Reviews & Photos. */
public final class ReadersChoiceRobot {
	private static int users;

	private ReadersChoiceRobot() {
	}

	/** Registers a new account on the back-end, launches the app and logs in from the welcome screen. */
	public static ContentActivity launchLoggedIn() throws Exception {
		Backend.start();
		String email = "reader" + (++users) + "." + System.nanoTime() + "@mail.example";
		String body = "user[email]=" + email + "&user[password]=secret1&user[password_confirmation]=secret1"
				+ "&user[first_name]=Mei&user[last_name]=Ling";
		HttpURLConnection c = (HttpURLConnection) new URL("http://backend-app.example/api/users/register").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes("UTF-8"));
		}
		c.getResponseCode();
		ContentActivity activity = AppRobot.launch();
		AppRobot.logIn(activity, email, "secret1");
		return activity;
	}

	/** Gives the device's GPS this fix. */
	public static void gps(double lat, double lng) {
		android.location.LocationManager lm = (android.location.LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.LOCATION_SERVICE);
		android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, fix);
	}

	/** GET on the back-end, as text. */
	public static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}

	/** Types into a search field and submits it with the keyboard's search key. */
	public static void search(View root, int id, String text) {
		EditText field = (EditText) root.findViewById(id);
		field.setText(text);
		field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
		AppRobot.idle();
	}

	/** The texts of the list's rows. */
	public static String rows(ListView list) {
		StringBuilder b = new StringBuilder();
		if (list.getAdapter() != null)
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				b.append(AppRobot.viewText(list.getAdapter().getView(i, null, list)));
		return b.toString();
	}
}
