package sg.peltetia.soshiok_android.news;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;


import sg.peltetia.soshiok_android.AppRobot;
import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.fragment.menu.HomeFragment;
import sg.peltetia.soshiok_android.fragment.menu.HomeWelcomeFragment;
import sg.peltetia.soshiok_android.model.MComment;
import sg.peltetia.soshiok_android.model.MNews;

/** What the tests of this area do on the app's screens. */
final class Screens {

	private Screens() {
	}

	static HomeFragment enterHome(ContentActivity activity) {
		AppRobot.tap(AppRobot.shown(activity, HomeWelcomeFragment.class), R.id.ibEnter);
		return AppRobot.shown(activity, HomeFragment.class);
	}

	/** Titles of the news rows, or contents of the comment rows, in list order. */
	static List<String> rows(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			if (o instanceof MNews)
				out.add(((MNews) o).getTitle());
			else if (o instanceof MComment)
				out.add(((MComment) o).getContent());
		}
		return out;
	}

	static void tapRow(ListView list, String title) {
		int i = rows(list).indexOf(title);
		assertTrue("no row " + title, i >= 0);
		AppRobot.tapRow(list, i);
	}
}
