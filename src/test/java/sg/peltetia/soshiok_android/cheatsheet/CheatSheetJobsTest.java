/*
 * Exercises the Foodie Guides screen, which lays guides out six tiles to a pager page, together
 * with its search, the card pager of a single guide, rotation, and the Explore pager, all on a
 * launched ContentActivity. page scrolls a pager to a position and returns the child sitting at
 * the scroll offset. tiles reads the names of the visible tiles on such a page by pairing TILES
 * and NAMES index for index. tagged scans the log lines written under ATTag for one holding every
 * given fragment, which is how the tests check the tracking a page change writes.
 */
package sg.peltetia.soshiok_android.cheatsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import sg.peltetia.soshiok_android.AppRobot;
import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.fragment.cheatsheet.CheatSheetDetailFragment;
import sg.peltetia.soshiok_android.fragment.cheatsheet.CheatSheetsFragment;
import sg.peltetia.soshiok_android.fragment.explore.ExploreSoshiokFragment;

@RunWith(RobolectricTestRunner.class)
public class CheatSheetJobsTest {

	/**
	 * A tile container and its name label share an index, so TILES[i] and NAMES[i] belong to the
	 * same tile; the two arrays must stay the same length.
	 */
	private static final int[] TILES = { R.id.view_no_1, R.id.view_no_2, R.id.view_no_3, R.id.view_no_4,
			R.id.view_no_5, R.id.view_no_6 };
	private static final int[] NAMES = { R.id.tv_name_1, R.id.tv_name_2, R.id.tv_name_3, R.id.tv_name_4,
			R.id.tv_name_5, R.id.tv_name_6 };

	private ContentActivity activity;

	private CheatSheetsFragment openGuides() {
		activity = AppRobot.launch();
		AppRobot.openMenu(activity, "Foodie Guides");
		CheatSheetsFragment f = AppRobot.shown(activity, CheatSheetsFragment.class);
		final ViewPager pager = pager(f);
		// Waits until the adapter has pages and the pager has laid out children, because the
		// guides arrive asynchronously and page() needs children to search.
		AppRobot.await(() -> pager.getAdapter().getCount() > 0 && pager.getChildCount() > 0);
		return f;
	}

	private static ViewPager pager(android.support.v4.app.Fragment f) {
		return (ViewPager) f.getView().findViewById(R.id.pager);
	}

	/** The page view the pager shows at the given position. */
	private static View page(ViewPager pager, int position) {
		// With no smooth scroll and after idling, the page at this position has its left edge
		// equal to the pager's scroll offset. That is how it is told apart from the neighbouring
		// pages the pager keeps.
		pager.setCurrentItem(position, false);
		AppRobot.idle();
		for (int i = 0; i < pager.getChildCount(); i++) {
			View child = pager.getChildAt(i);
			if (child.getLeft() == pager.getScrollX())
				return child;
		}
		throw new AssertionError("no page " + position);
	}

	/** The guide names on a page's visible tiles. */
	private static List<String> tiles(View page) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < TILES.length; i++) {
			// Hidden tiles are skipped, so a page that is not full reports fewer than six names.
			if (page.findViewById(TILES[i]).getVisibility() == View.VISIBLE)
				names.add(((TextView) page.findViewById(NAMES[i])).getText().toString());
		}
		return names;
	}

	private static boolean tagged(String... parts) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ATTag")) {
			boolean all = true;
			for (String p : parts)
				all &= item.msg.contains(p);
			if (all)
				return true;
		}
		return false;
	}

	// ---- the guides in pages of six, a tile opens its guide ----

	@Test
	public void guidesArePagedSixToAPageAndATileOpensItsGuide() {
		CheatSheetsFragment f = openGuides();
		ViewPager pager = pager(f);
		// Two pages, with the second also full, means twelve guides in the sample data.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(Arrays.asList("Hawker Etiquette", "Kopi Decoded", "Durian Guide", "Chilli Sauces 101",
				"Peranakan Kueh", "Breakfast Classics"), tiles(page(pager, 0)));
		View second = page(pager, 1);
		assertEquals(6, tiles(second).size());

		// The second tile on page two is the eighth guide overall; its detail title is checked.
		second.findViewById(R.id.view_no_2).performClick();
		AppRobot.idle();
		CheatSheetDetailFragment detail = AppRobot.shown(activity, CheatSheetDetailFragment.class);
		assertEquals("Supper Spots", ((TextView) detail.getView().findViewById(R.id.tvTitle)).getText().toString());
	}

	@Test
	public void searchShowsTheMatchingGuidesAndCancelBringsAllBack() {
		CheatSheetsFragment f = openGuides();
		final ViewPager pager = pager(f);
		AppRobot.search(activity, "chilli sauces");
		AppRobot.await(() -> pager.getAdapter().getCount() == 1);
		assertEquals(Arrays.asList("Chilli Sauces 101"), tiles(page(pager, 0)));
		AppRobot.search(activity, "kopi");
		// a new search empties the pages until its answer is in
		AppRobot.await(() -> pager.getAdapter().getCount() == 1 && tiles(page(pager, 0)).equals(Arrays.asList("Kopi Decoded")));
		// The finished search leaves a tracking line that holds both mc=kopi and np=1.
		assertTrue(tagged("mc=kopi", "np=1"));

		// back from the guide the results and the query are still there
		page(pager, 0).findViewById(R.id.view_no_1).performClick();
		AppRobot.shown(activity, CheatSheetDetailFragment.class);
		// Popping the back stack returns to the guides screen. The asserts check that the query
		// stayed in the action bar field and the filtered page stayed in the pager.
		activity.getSupportFragmentManager().popBackStack();
		f = AppRobot.shown(activity, CheatSheetsFragment.class);
		assertEquals("kopi", ((TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.etSearch))
				.getText().toString());
		assertEquals(Arrays.asList("Kopi Decoded"), tiles(page(pager(f), 0)));

		AppRobot.search(activity, "laksa");
		final ViewPager results = pager(f);
		// A query with no match leaves zero pages once its tracking line is written.
		AppRobot.await(() -> tagged("mc=laksa") && results.getAdapter().getCount() == 0);

		// Tapping the search icon cancels the search and restores both pages of all guides after a
		// single idle.
		activity.getSupportActionBar().getCustomView().findViewById(R.id.ibIconSearch).performClick();
		AppRobot.idle();
		assertEquals(2, results.getAdapter().getCount());
		assertEquals(6, tiles(page(results, 0)).size());
	}

	// ---- a guide's cards ----

	@Test
	public void guideCardsFlipAndEachSwipeIsTagged() {
		CheatSheetsFragment f = openGuides();
		page(pager(f), 0).findViewById(R.id.view_no_1).performClick();
		AppRobot.idle();
		CheatSheetDetailFragment detail = AppRobot.shown(activity, CheatSheetDetailFragment.class);
		ViewPager cards = pager(detail);
		// The first guide has three cards; each card shows the guide name on one side and a
		// numbered tip on the other.
		assertEquals(3, cards.getAdapter().getCount());
		View card = page(cards, 0);
		assertEquals("Hawker Etiquette", ((TextView) card.findViewById(R.id.tvItem1)).getText().toString());
		assertEquals("Hawker Etiquette: tip 1", ((TextView) card.findViewById(R.id.tvItem2)).getText().toString());
		ViewFlipper flipper = (ViewFlipper) card.findViewById(R.id.viewFlippter);
		// Clicking the flipper shows its other side (child 1), and clicking the tip text flips it
		// back to child 0.
		flipper.performClick();
		assertEquals(1, flipper.getDisplayedChild());
		card.findViewById(R.id.tvItem2).performClick();
		assertEquals(0, flipper.getDisplayedChild());

		// Moving to the third card writes a tracking line with the guide name URL-encoded and
		// x4=3.
		page(cards, 2);
		assertTrue(tagged("p=Hawker%20Etiquette", "x4=3"));
	}

	@Test
	public void turningTheDeviceKeepsTheGuideAndItsCardsAndBackShowsTheGuides() {
		CheatSheetsFragment f = openGuides();
		page(pager(f), 0).findViewById(R.id.view_no_1).performClick();
		AppRobot.idle();
		AppRobot.shown(activity, CheatSheetDetailFragment.class);
		// turn recreates the activity, so the field is replaced and later lookups go to the new
		// instance.
		activity = AppRobot.turn(activity);

		CheatSheetDetailFragment detail = AppRobot.shown(activity, CheatSheetDetailFragment.class);
		assertEquals("Hawker Etiquette", AppRobot.text(detail, R.id.tvTitle));
		assertEquals(3, pager(detail).getAdapter().getCount());
		activity.onBackPressed();
		AppRobot.idle();
		ViewPager guides = pager(AppRobot.shown(activity, CheatSheetsFragment.class));
		// Back from the detail, the guides are filled again, so the test waits for the two pages
		// instead of asserting at once.
		AppRobot.await(() -> guides.getAdapter().getCount() == 2);
	}

	// ---- Explore ----

	@Test
	public void exploreShowsSevenPagesEachTagged() {
		activity = AppRobot.launch();
		AppRobot.openMenu(activity, "Explore");
		ExploreSoshiokFragment f = AppRobot.shown(activity, ExploreSoshiokFragment.class);
		ViewPager pager = (ViewPager) f.getView().findViewById(R.id.pager_explore);
		// Opening Explore writes x4=1 for the first page. Moving to position 6 writes x4=7, one
		// more than the zero-based position.
		assertEquals(7, pager.getAdapter().getCount());
		assertTrue(tagged("p=Explore_Page", "x4=1"));
		page(pager, 6);
		assertTrue(tagged("p=Explore_Page", "x4=7"));
	}
}
