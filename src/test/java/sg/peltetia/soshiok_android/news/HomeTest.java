/*
 * Covers the home screen and the places reached from it. The top-story pager opens a news detail,
 * a review detail or a web page. The login page links to the terms page. The home buttons open
 * their sections or an external ad, and the home search carries its text into the global search
 * and back. Each test starts from a fresh launch on the welcome screen and reaches home either
 * through Screens.enterHome or through the login page's skip button. The helpers re-find the shown
 * fragment after each navigation and idle after pops, so each lookup sees the screen that
 * navigation left.
 */
package sg.peltetia.soshiok_android.news;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static sg.peltetia.soshiok_android.AppRobot.tap;
import static sg.peltetia.soshiok_android.AppRobot.text;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sg.peltetia.soshiok_android.AppRobot;
import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.fragment.cheatsheet.CheatSheetsFragment;
import sg.peltetia.soshiok_android.fragment.login.LoginPageFragment;
import sg.peltetia.soshiok_android.fragment.menu.GlobalSearchFragment;
import sg.peltetia.soshiok_android.fragment.menu.HomeFragment;
import sg.peltetia.soshiok_android.fragment.menu.HomeWelcomeFragment;
import sg.peltetia.soshiok_android.fragment.news.NewsDetailFragment;
import sg.peltetia.soshiok_android.fragment.reservation.ReservationFragment;
import sg.peltetia.soshiok_android.fragment.review.ReviewDetailFragment;
import sg.peltetia.soshiok_android.fragment.review.ReviewListArticlesFragment;
import sg.peltetia.soshiok_android.fragment.termsAndCondittion.TermsAndCondittionFragment;
import sg.peltetia.soshiok_android.fragment.webcontrol.WebviewFragment;
import sg.peltetia.soshiok_android.fragment.wheretoeat.WhereToEatFragment;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	private ContentActivity activity;

	@Before
	public void start() {
		activity = AppRobot.launch();
	}

	/**
	 * Looked up anew on each call rather than cached, because tests come back to home after
	 * visiting other sections.
	 */
	private HomeFragment home() {
		return AppRobot.shown(activity, HomeFragment.class);
	}

	/** Lets a section opened from home take in its first answers before leaving it. */
	private static void settle() {
		// Runs for a fixed time instead of waiting on a condition, because there is no single
		// answer to wait for.
		AppRobot.runFor(1500);
	}

	private void back() {
		// Pops one back-stack entry and idles, so the previous fragment is shown before the next
		// lookup.
		activity.getSupportFragmentManager().popBackStack();
		AppRobot.idle();
	}

	/** Taps the top-story page with the given title once the stories are in. */
	private void tapStory(String title) {
		ViewPager pager = (ViewPager) home().getView().findViewById(R.id.pagerArticle);
		// Waits until the adapter holds 6 stories. Only the pager's attached child views are
		// searched, so a story whose page is not attached gives the AssertionError below.
		AppRobot.await(() -> pager.getAdapter().getCount() == 6);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (title.equals(((TextView) page.findViewById(R.id.tvTitlePlace)).getText().toString())) {
				page.performClick();
				AppRobot.idle();
				return;
			}
		}
		throw new AssertionError("no story " + title);
	}

	private String barTitle() {
		// Reads the title from the action bar's custom view, which replaces the default action bar
		// title.
		return ((TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.tvTitle)).getText()
				.toString();
	}

	private static String loadedUrl(Fragment f) {
		// Robolectric's shadow reports the last URL given to the fragment's wvContent WebView.
		return shadowOf((WebView) f.getView().findViewById(R.id.wvContent)).getLastLoadedUrl();
	}

	@Test
	public void topStoriesOpenTheirNewsOrReviewDetail() {
		Screens.enterHome(activity);
		tapStory("Chilli crab festival returns to the East Coast");
		NewsDetailFragment news = AppRobot.shown(activity, NewsDetailFragment.class);
		assertEquals("Chilli crab festival returns to the East Coast", text(news, R.id.tvTitlePlace));
		// Goes back to home so the second story is tapped on the same pager.
		back();
		// A story from the same pager opens a review detail instead of a news detail.
		tapStory("Crab worth the mess");
		AppRobot.shown(activity, ReviewDetailFragment.class);
	}

	@Test
	public void webPagesLoadTheirUrlUnderTheirTitle() {
		// the welcome screen's login button leads to the terms
		tap(AppRobot.shown(activity, HomeWelcomeFragment.class), R.id.ibLoginLogout);
		LoginPageFragment login = AppRobot.shown(activity, LoginPageFragment.class);
		tap(login, R.id.tvTermsConditions);
		TermsAndCondittionFragment terms = AppRobot.shown(activity, TermsAndCondittionFragment.class);
		assertEquals("http://www.publisher.example/terms-and-conditions/online-contests/", loadedUrl(terms));
		// The web page's name shows as the action bar title.
		assertEquals("Terms & Conditions", barTitle());
		back();

		// the banner story of the home data opens its own page
		tap(AppRobot.shown(activity, LoginPageFragment.class), R.id.btnSkip);
		tapStory("Michelin nod for a soya sauce chicken stall");
		WebviewFragment page = AppRobot.shown(activity, WebviewFragment.class);
		assertEquals("http://www.food-portal.example/news/michelin-nod-for-a-soya-sauce-chicken-stall", loadedUrl(page));
		// The story's web page keeps "News" as its action bar title.
		assertEquals("News", barTitle());
	}

	@Test
	public void homeButtonsOpenTheirSectionOrTheirAd() {
		HomeFragment home = Screens.enterHome(activity);
		ImageView adSlot = (ImageView) home.getView().findViewById(R.id.iv_home2);
		// the slot shows the ad's image instead of the News icon once the home data is in
		AppRobot.await(() -> shadowOf(adSlot.getDrawable()).getCreatedFromResId() != R.drawable.home_news_icon);
		// The check on the image's resource id above means the slot is tapped only after the ad
		// has replaced the News icon.
		tap(home, R.id.iv_home2);
		// The ad opens as an ACTION_VIEW intent for its URL, and the same home fragment instance
		// stays shown.
		Intent ad = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, ad.getAction());
		assertEquals("http://www.food-portal.example/promo/slot-1", ad.getDataString());
		assertEquals(home, AppRobot.shown(activity, HomeFragment.class));

		tap(home, R.id.iv_home6);
		AppRobot.shown(activity, ReservationFragment.class);
		settle();
		// Going back from reservations returns to home. After the cheat sheets and where-to-eat
		// sections, the test returns through the menu instead.
		back();
		tap(home(), R.id.iv_home4);
		AppRobot.shown(activity, CheatSheetsFragment.class);
		settle();
		AppRobot.openMenu(activity, "Home");
		tap(home(), R.id.iv_home3);
		AppRobot.shown(activity, WhereToEatFragment.class);
		settle();
		AppRobot.openMenu(activity, "Home");
		tap(home(), R.id.iv_home1);
		AppRobot.shown(activity, ReviewListArticlesFragment.class);
	}

	@Test
	public void homeSearchOpensTheGlobalSearchWithTheTypedText() {
		Screens.enterHome(activity);
		AppRobot.search(activity, "chilli");
		GlobalSearchFragment found = AppRobot.shown(activity, GlobalSearchFragment.class);
		// Both result counters fill asynchronously, so each one is awaited.
		AppRobot.await(() -> text(found, R.id.tvNewsCountResult).equals("News (1)"));
		AppRobot.await(() -> text(found, R.id.tvRecpCountResult).equals("Recipes (1)"));
		back();
		// Going back must show home again, and its search field must still be visible and still
		// hold the typed text.
		home();
		EditText field = (EditText) activity.getSupportActionBar().getCustomView().findViewById(R.id.etSearch);
		assertEquals(View.VISIBLE, field.getVisibility());
		assertEquals("chilli", field.getText().toString());
	}
}
