/*
 * Runs the app's own network clients against the back end started before each test, then feeds the
 * raw JSON answers through the same DataParsingController methods the screens use. Every call goes
 * through answer, which hands the client a listener that stores the response and waits until it is
 * set. The news test checks that the first two pages do not overlap and that search filters by
 * title. The comment test depends on order: it signs in, stores that user through UserUtility, and
 * only then posts and lists a comment.
 */
package sg.peltetia.soshiok_android.networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.android.volley.Response;

import sg.peltetia.soshiok_android.Backend;
import sg.peltetia.soshiok_android.base.DataParsingController;
import sg.peltetia.soshiok_android.model.MComment;
import sg.peltetia.soshiok_android.model.MNews;
import sg.peltetia.soshiok_android.utility.UserUtility;

/** The back-end replacement's rules, through the app's own calls: SoshiokVolley -> server -> parser. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {

	/**
	 * Robolectric's application context, passed to the client calls that take a context and to
	 * UserUtility.
	 */
	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// Runs before every test, so each client call below has a back end to answer it.
		Backend.start();
	}

	/**
	 * The only callback that fills the AtomicReference is the success listener, and each call site
	 * passes null as the error listener, so only a non-null successful response ends the wait.
	 */
	private static <T> T answer(java.util.function.Consumer<Response.Listener<T>> call) {
		AtomicReference<T> result = new AtomicReference<T>();
		call.accept(result::set);
		Backend.await(() -> result.get() != null);
		return result.get();
	}

	@Test
	public void newsPagesFollowEachOtherAndSearchFilters() throws Exception {
		List<MNews> first = DataParsingController.parseNewsArrayData(
				BackendTest.<JSONObject>answer(l -> SoshiokVolley.getSfClient().getAllNews(context, 1, l, null)));
		List<MNews> second = DataParsingController.parseNewsArrayData(
				BackendTest.<JSONObject>answer(l -> SoshiokVolley.getSfClient().getAllNews(context, 2, l, null)));
		// The first page must hold exactly 10 items. The second page only has to be non-empty.
		assertEquals(10, first.size());
		assertFalse(second.isEmpty());
		// Collects the first page's ids so that any id repeated on page 2 fails the test.
		List<String> ids = new ArrayList<String>();
		for (MNews n : first)
			ids.add(n.getId());
		for (MNews n : second)
			assertFalse(ids.contains(n.getId()));

		List<MNews> found = DataParsingController.parseNewsArrayData(
				BackendTest.<JSONObject>answer(l -> SoshiokVolley.getSfClient().searchNews("hawker", 1, l, null)));
		// An empty result would pass the loop below without checking anything, so the search must
		// find at least one match.
		assertFalse(found.isEmpty());
		for (MNews n : found)
			assertTrue(n.getTitle().toLowerCase().contains("hawker"));
	}

	@Test
	public void aPostedCommentIsListed() throws Exception {
		JSONObject user = BackendTest.<JSONObject>answer(
				l -> SoshiokVolley.getVnvClient().signinObject("demo@food-portal.example", "makan123", l, null));
		// The signed-in user is stored under the same context that commentObject receives next, so
		// the user has to be set before the post.
		UserUtility.setUser(context, user.toString());
		String text = "Queued forty minutes for this and it was worth every one of them.";
		JSONObject posted = BackendTest.<JSONObject>answer(
				l -> SoshiokVolley.getVnvClient().commentObject(context, "news", "405", "Five new cafes", text, l, null));
		assertEquals("success", posted.getString("status"));

		JSONArray listed = BackendTest.<JSONArray>answer(
				l -> SoshiokVolley.getVnvClient().getCommentsForObject("news", "405", 1, l, null));
		// The flag ORs across every listed comment, so the new comment can sit at any position in
		// the list.
		boolean seen = false;
		for (MComment c : DataParsingController.parseCommentsArrayData(listed))
			seen |= text.equals(c.getContent());
		assertTrue(seen);
	}
}
