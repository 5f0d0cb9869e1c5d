/*
 * Feeds hand-built JSON answers to the parsers of DataParsingController and to the models' merge
 * helpers: a paged news object, ranking rows filled from articles, review and restaurant pages,
 * mixed bookmark and search lists, and error answers. The news and counters helpers build the two
 * kinds of row that the merges join by id: article rows, and counter rows holding likes, comments,
 * views, rating and a last-liked list. Each test only builds objects and calls static methods, so
 * no state is shared between tests.
 */
package sg.peltetia.soshiok_android.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sg.peltetia.soshiok_android.model.MDelivery;
import sg.peltetia.soshiok_android.model.MNews;
import sg.peltetia.soshiok_android.model.MRecipe;
import sg.peltetia.soshiok_android.model.MReservation;
import sg.peltetia.soshiok_android.model.MRestaurant;
import sg.peltetia.soshiok_android.model.MReview;

@RunWith(RobolectricTestRunner.class)
public class DataParsingControllerTest {

    /**
     * Builds an article row whose id and content_id are both the given id. The id is also appended
     * to the created_at text, so only a single-digit id gives a two-digit day field.
     */
    private static JSONObject news(String id, String title) throws Exception {
        return new JSONObject().put("id", id).put("content_id", id).put("title", title)
                .put("created_at", "2026-01-0" + id + " 10:00:00");
    }

    /**
     * Builds a counter row for an id. Views are ten times likes (7 likes give 70 views),
     * bookmarked is the opposite of liked, rating and rate_count are fixed at 3.5 and 2, and
     * last_liked_by holds one entry.
     */
    private static JSONObject counters(String id, int likes, int comments, boolean liked) throws Exception {
        return new JSONObject().put("id", id).put("likes_count", likes).put("comments_count", comments)
                .put("views_count", likes * 10).put("rating", 3.5).put("rate_count", 2).put("liked", liked)
                .put("bookmarked", !liked).put("commented", false).put("last_liked_by", new JSONArray()
                        .put(new JSONObject().put("name", "Mei").put("avatar", "http://img/mei.png")));
    }

    @Test
    public void newsPageIsParsedAndMergedWithItsCountersById() throws Exception {
        JSONObject page = new JSONObject().put("page", 2).put("per_page", 2).put("total", 5)
                .put("data", new JSONArray().put(news("3", "Laksa week")).put(news("4", "Kaya toast")));

        List<MNews> newsArr = DataParsingController.parseNewsArrayData(page);
        assertEquals(2, newsArr.size());
        assertEquals("Kaya toast", newsArr.get(1).getTitle());
        // getIdsFromNews joins the ids in list order with commas; "3,4" is the form the counters
        // request is keyed by.
        assertEquals("3,4", MNews.getIdsFromNews(newsArr));

        // presenter rows come back in another order and with an id that is not on the page
        JSONArray presenter = new JSONArray().put(counters("4", 7, 2, true)).put(counters("9", 1, 1, false))
                .put(counters("3", 5, 0, false));
        // The counter rows arrive in a different order and include id 9, which matches no article.
        // The asserts show that each article takes the values of the row with its own id and that
        // the unmatched row changes nothing.
        MNews.mergeVnvNewsInfo(newsArr, presenter);
        assertEquals(5, newsArr.get(0).getLikesCount());
        assertFalse(newsArr.get(0).isLiked());
        assertEquals(7, newsArr.get(1).getLikesCount());
        assertEquals(70, newsArr.get(1).getViewsCount());
        assertTrue(newsArr.get(1).isLiked());
        // The merge leaves the article's own fields, such as the title, as they were.
        assertEquals("Laksa week", newsArr.get(0).getTitle());
    }

    @Test
    public void rankingRowsAreFilledFromTheArticlesFetchedByTheirIds() throws Exception {
        // most viewed news: ranking first, articles afterwards
        ArrayList<MNews> ranked = DataParsingController.parseNewsArrayData(
                new JSONArray().put(counters("8", 40, 3, true)).put(counters("2", 12, 1, false)));
        // Here the order is reversed: the list is parsed from counter rows, and article rows are
        // merged in by id afterwards. The ranking order (8 before 2) is kept, and each entry gains
        // its title and content id.
        MNews.mergeSphNewsInfo(ranked, new JSONArray().put(news("2", "Chilli crab")).put(news("8", "Bak chor mee")));
        assertEquals("Bak chor mee", ranked.get(0).getTitle());
        assertEquals(40, ranked.get(0).getLikesCount());
        assertEquals("8", ranked.get(0).getContentId());

        // most read reviews: the same through the first-commit MReview merge
        List<MReview> reviews = DataParsingController.parseReviewArrayData(
                new JSONArray().put(counters("21", 9, 4, true)));
        JSONObject review = new JSONObject().put("id", "21").put("title", "Hawker gem")
                .put("reviewer", new JSONObject().put("critic_id", "c1").put("name", "Ann"))
                .put("restaurant", new JSONObject().put("id", "r5").put("name", "Ah Seng").put("rating", 4.0));
        // The review merge copies the title, reviewer and restaurant from the article row, while
        // the likes and the last-liked list stay as the ranking row gave them.
        MReview.mergeSphReviewsInfo(reviews, new JSONArray().put(review));
        MReview r = reviews.get(0);
        assertEquals("Hawker gem", r.getTitle());
        assertEquals(9, r.getLikesCount());
        assertEquals(1, r.getLastLikedBy().size());
        assertEquals("Ann", r.getReviewer().getName());
        assertEquals("Ah Seng", r.getRestaurant().getName());

        // a full review page keeps its gallery, reviewer and restaurant
        ArrayList<MReview> page = DataParsingController.parseReviewArrayData(new JSONObject()
                .put("data", new JSONArray().put(review.put("image_gallery", new JSONArray().put("g1.png")))));
        // Given a JSONObject with a data array, the parser reads the page form. The image gallery
        // that review.put added parses along with the nested reviewer.
        assertEquals("g1.png", page.get(0).getImageGallery().get(0));
        assertEquals("c1", page.get(0).getReviewer().getCriticId());

        // restaurants: a page, then the presenter merged by id
        ArrayList<MRestaurant> restaurants = DataParsingController.parseRestaurantsArrayData(new JSONObject()
                .put("data", new JSONArray().put(new JSONObject().put("id", "r5").put("name", "Ah Seng")
                        .put("cuisine_types", new JSONArray().put(new JSONObject().put("cuisine_type_name", "Teochew"))))));
        // Merging the counter row by id sets the comments count and rating, while the cuisine list
        // parsed from the page stays in place.
        MRestaurant.mergeVnvRestaurantInfo(restaurants, new JSONArray().put(counters("r5", 3, 6, true)));
        assertEquals(6, restaurants.get(0).getCommentsCount());
        assertEquals(3.5f, restaurants.get(0).getRating(), 0.001f);
        assertEquals("Teochew", restaurants.get(0).getListCuisineType().get(0).getCuisineTypeName());
    }

    @Test
    public void mixedListsGiveOneModelPerTypedRow() throws Exception {
        JSONArray bookmarks = new JSONArray()
                .put(new JSONObject().put("object_type", "recipe").put("object_id", "55").put("likes_count", 2))
                .put(new JSONObject().put("object_type", "reservation").put("object_id", "7").put("name", "Jade Room"))
                .put(new JSONObject().put("object_type", "delivery").put("id", "3").put("name", "Nasi Box"))
                .put(new JSONObject().put("object_type", "unknown").put("object_id", "1"));
        // The row with an unknown object_type yields no model, so four rows give three items, each
        // typed by its object_type. The delivery row is keyed by id rather than object_id and
        // still parses.
        List<Object> items = DataParsingController.parseBookmarkData(bookmarks);
        assertEquals(3, items.size());
        assertEquals("55", ((MRecipe) items.get(0)).getObjectId());
        assertEquals(2, ((MRecipe) items.get(0)).getLikesCount());
        assertEquals("7", ((MReservation) items.get(1)).getId());
        assertEquals("Nasi Box", ((MDelivery) items.get(2)).getName());

        // Global search reads the article array, chooses the model class from type_name and keeps
        // the array order.
        List<Object> found = DataParsingController.parseResultGlobalSearch(new JSONObject().put("article",
                new JSONArray().put(new JSONObject().put("type_name", "news").put("id", "4"))
                        .put(new JSONObject().put("type_name", "recipe").put("id", "12"))));
        assertEquals("4", ((MNews) found.get(0)).getId());
        assertEquals("12", ((MRecipe) found.get(1)).getObjectId());
    }

    @Test
    public void errorAnswerRaisesSoshiokException() throws Exception {
        // An answer with an error key makes the parsers that declare SoshiokException throw it,
        // with the error text as the message.
        JSONObject error = new JSONObject().put("error", "Invalid token");
        try {
            DataParsingController.parseNewsArrayData(error);
            fail();
        } catch (SoshiokException e) {
            assertEquals("Invalid token", e.getMessage());
        }
        try {
            // A plain string where a comment object is expected also throws.
            DataParsingController.parseCommentsArrayData(new JSONArray().put("not a comment"));
            fail();
        } catch (SoshiokException expected) {
        }
        try {
            // A counter row without an id makes the merge throw even when the list to merge into
            // is empty.
            MNews.mergeVnvNewsInfo(new ArrayList<MNews>(), new JSONArray().put(new JSONObject().put("likes_count", 1)));
            fail();
        } catch (SoshiokException expected) {
        }
        // the parsers that declare no exception give nothing for an error answer
        assertTrue(DataParsingController.parseRestaurantsArrayData(error).isEmpty());
        // A reservation answer whose status is failed yields null rather than an exception.
        assertNull(DataParsingController.parseReservationData(new JSONObject().put("status", "failed")));
    }
}
