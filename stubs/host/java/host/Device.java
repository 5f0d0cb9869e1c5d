/*
 * Stand-in for the parts of the host device that the app uses and Robolectric lacks: the contacts
 * provider (ContactsStandIn) and the media of the app's raw sound, without which MediaPlayer.create
 * answers null. The start that every run goes through (AppRobot.launch) sets them up.
 */
package host;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import sg.peltetia.soshiok_android.R;

public final class Device {

	private Device() {
	}

	public static void setUp() {
		ContactsStandIn.register();
		Context context = RuntimeEnvironment.getApplication();
		// the wheel's sound plays for two seconds
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + R.raw.wheel),
				new ShadowMediaPlayer.MediaInfo(2000, 0));
	}
}
