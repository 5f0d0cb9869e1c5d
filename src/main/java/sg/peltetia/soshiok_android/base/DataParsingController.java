package sg.peltetia.soshiok_android.base;

import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.peltetia.soshiok_android.model.MCheatSheet;
import sg.peltetia.soshiok_android.model.MComment;
import sg.peltetia.soshiok_android.model.MCuisine;
import sg.peltetia.soshiok_android.model.MDelivery;
import sg.peltetia.soshiok_android.model.MDish;
import sg.peltetia.soshiok_android.model.MMKInvite;
import sg.peltetia.soshiok_android.model.MMKInviteDetail;
import sg.peltetia.soshiok_android.model.MMKMessage;
import sg.peltetia.soshiok_android.model.MNews;
import sg.peltetia.soshiok_android.model.MNote;
import sg.peltetia.soshiok_android.model.MPlaceFB;
import sg.peltetia.soshiok_android.model.MPlaceFS;
import sg.peltetia.soshiok_android.model.MReadersChoice;
import sg.peltetia.soshiok_android.model.MRecentActivity;
import sg.peltetia.soshiok_android.model.MRecipe;
import sg.peltetia.soshiok_android.model.MRecipeGroup;
import sg.peltetia.soshiok_android.model.MReservation;
import sg.peltetia.soshiok_android.model.MRestaurant;
import sg.peltetia.soshiok_android.model.MReview;
import sg.peltetia.soshiok_android.model.MReviewAndPhoto;
import sg.peltetia.soshiok_android.model.MReviewer;
import sg.peltetia.soshiok_android.model.MRewardItem;
import sg.peltetia.soshiok_android.model.MTopStory;

/**
 * Turns the servers' JSON answers into models. Content lists come as {"data":[...]}, article
 * searches as {"article":[...]}, the social server's lists as bare arrays. An error answer is an
 * object with "error" or with "status" "failed": the methods that declare SoshiokException raise
 * it, the others give an empty list (or null for a single object). Elements that are not objects
 * are skipped.
 */
public class DataParsingController {

    public static final String TAG = "DataParsingController";

    private static final String KEY_DATA = "data";
    private static final String KEY_ARTICLE = "article";

    /**
     * The objects of jsonArr by their "id", for merging counters into the items with that id.
     */
    public static Map<String, JSONObject> mapById(JSONArray jsonArr) throws JSONException {
        Map<String, JSONObject> map = new HashMap<String, JSONObject>();
        for (int i = 0; i < jsonArr.length(); i++) {
            JSONObject json = jsonArr.getJSONObject(i);
            map.put(json.getString("id"), json);
        }
        return map;
    }

    private static final Gson gson = new Gson();

    /**
     * The message of an error answer, or null when json is not one.
     */
    private static String errorOf(JSONObject json) {
        if (json == null) {
            return "empty answer";
        }
        if (json.has("error")) {
            return json.optString("error");
        }
        String status = json.optString("status", null);
        if ("failed".equalsIgnoreCase(status) || "error".equalsIgnoreCase(status)) {
            return json.optString("message", status);
        }
        return null;
    }

    /**
     * The array under key, or null (logged) when json is an error answer or has no such array.
     */
    private static JSONArray listOf(JSONObject json, String key) {
        String error = errorOf(json);
        if (error != null) {
            Log.e(TAG, "error answer: " + error);
            return null;
        }
        JSONArray arr = json.optJSONArray(key);
        if (arr == null) {
            Log.e(TAG, "no \"" + key + "\" list in the answer");
        }
        return arr;
    }

    private static JSONArray listOrThrow(JSONObject json, String key) throws SoshiokException {
        String error = errorOf(json);
        if (error != null) {
            throw new SoshiokException(error);
        }
        try {
            return json.getJSONArray(key);
        } catch (JSONException e) {
            throw new SoshiokException(e.getMessage());
        }
    }

    /**
     * Each object element of arr read by Gson as cls; null arr gives an empty list.
     */
    private static <T> ArrayList<T> parseList(JSONArray arr, Class<T> cls) {
        ArrayList<T> list = new ArrayList<T>();
        if (arr == null) {
            return list;
        }
        for (int i = 0; i < arr.length(); i++) {
            JSONObject item = arr.optJSONObject(i);
            if (item != null) {
                list.add(gson.fromJson(item.toString(), cls));
            }
        }
        return list;
    }

    private static <T> T parseObject(JSONObject json, Class<T> cls) {
        String error = errorOf(json);
        if (error != null) {
            Log.e(TAG, "error answer: " + error);
            return null;
        }
        return gson.fromJson(json.toString(), cls);
    }

    // ---- news

    public static List<MNews> parseNewsArrayData(JSONObject json) throws SoshiokException {
        return parseList(listOrThrow(json, KEY_DATA), MNews.class);
    }

    /**
     * Ranking rows of the presenter: each gives a news id with its counters; the articles
     * themselves are fetched afterwards and merged with MNews.mergeSphNewsInfo.
     */
    public static ArrayList<MNews> parseNewsArrayData(JSONArray json) throws SoshiokException {
        if (json == null) {
            throw new SoshiokException("empty answer");
        }
        ArrayList<MNews> list = new ArrayList<MNews>();
        try {
            for (int i = 0; i < json.length(); i++) {
                JSONObject row = json.getJSONObject(i);
                if (!row.has("id")) {
                    throw new SoshiokException("ranking row without id");
                }
                list.add(gson.fromJson(row.toString(), MNews.class));
            }
        } catch (JSONException e) {
            throw new SoshiokException(e.getMessage());
        }
        return list;
    }

    public static List<MTopStory> parseTopStories(JSONObject json) {
        return parseList(listOf(json, KEY_DATA), MTopStory.class);
    }

    // ---- reviews

    /**
     * Full reviews (article fields, image gallery, reviewer and restaurant, and counters where the
     * answer has them).
     */
    public static ArrayList<MReview> parseReviewArrayData(JSONObject json) {
        return parseReviews(listOf(json, KEY_DATA));
    }

    private static ArrayList<MReview> parseReviews(JSONArray arr) {
        ArrayList<MReview> list = new ArrayList<MReview>();
        if (arr == null) {
            return list;
        }
        for (int i = 0; i < arr.length(); i++) {
            JSONObject item = arr.optJSONObject(i);
            if (item != null) {
                list.add(parseReview(item));
            }
        }
        return list;
    }

    /**
     * Gson reads the fields with plain keys; parseDataFromSph adds the reviewer and restaurant.
     */
    private static MReview parseReview(JSONObject item) {
        MReview review = gson.fromJson(item.toString(), MReview.class);
        review.parseDataFromSph(item);
        return review;
    }

    /**
     * Ranking rows of the presenter: review ids with their counters, merged later with the
     * reviews fetched by those ids (MReview.mergeSphReviewsInfo).
     */
    public static List<MReview> parseReviewArrayData(JSONArray json) {
        List<MReview> list = new ArrayList<MReview>();
        if (json == null) {
            return list;
        }
        for (int i = 0; i < json.length(); i++) {
            JSONObject row = json.optJSONObject(i);
            if (row != null && row.has("id")) {
                MReview review = new MReview();
                review.setId(row.optString("id"));
                review.parseDataFromVnv(row);
                list.add(review);
            }
        }
        return list;
    }

    public static List<MReview> parseReviewsByReviewerData(JSONObject json) {
        return parseReviewArrayData(json);
    }

    public static List<MReviewer> parseReviewerArrayData(JSONObject json) {
        List<MReviewer> list = new ArrayList<MReviewer>();
        JSONArray arr = listOf(json, KEY_DATA);
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject item = arr.optJSONObject(i);
            if (item != null) {
                list.add(new MReviewer(item));
            }
        }
        return list;
    }

    // ---- where to eat

    public static ArrayList<MRestaurant> parseRestaurantsArrayData(JSONObject json) {
        return parseList(listOf(json, KEY_DATA), MRestaurant.class);
    }

    public static List<MRestaurant> parseRestaurantsSearchData(JSONObject json) {
        return parseList(listOf(json, KEY_ARTICLE), MRestaurant.class);
    }

    public static List<MCuisine> parseCuisinesArrayData(JSONObject json) {
        return parseList(listOf(json, KEY_DATA), MCuisine.class);
    }

    public static List<MDish> parseDishesArrayData(JSONObject json) {
        return parseList(listOf(json, KEY_DATA), MDish.class);
    }

    // ---- recipes

    public static List<MRecipeGroup> parseRecipeCuisineData(JSONArray json) {
        return parseRecipeGroups(json, "cuisine");
    }

    public static List<MRecipeGroup> parseRecipeColumnsData(JSONArray json) {
        return parseRecipeGroups(json, "columns");
    }

    public static List<MRecipeGroup> parseRecipePublicationData(JSONArray json) {
        return parseRecipeGroups(json, "publication");
    }

    private static List<MRecipeGroup> parseRecipeGroups(JSONArray json, String type) {
        List<MRecipeGroup> groups = parseList(json, MRecipeGroup.class);
        for (MRecipeGroup group : groups) {
            group.setType(type);
        }
        return groups;
    }

    public static List<MRecipe> parseRecipesData(JSONObject json) {
        return parseList(listOf(json, KEY_DATA), MRecipe.class);
    }

    /**
     * Recipes found by the article search; a result names the recipe by its id, so objectId is
     * that id too.
     */
    public static List<MRecipe> parseRecipeSearchData(JSONObject json) {
        List<MRecipe> recipes = parseList(listOf(json, KEY_ARTICLE), MRecipe.class);
        for (MRecipe recipe : recipes) {
            if (recipe.getObjectId() == null) {
                recipe.setObjectId(recipe.getId());
            }
        }
        return recipes;
    }

    public static List<MNote> parseAllRecipeNotesData(JSONArray json) {
        return parseList(json, MNote.class);
    }

    // ---- reservations, deliveries, readers' choice

    public static List<MReservation> parseReservationsArrayData(JSONArray json) {
        return parseList(json, MReservation.class);
    }

    public static List<MReservation> parseReservationsArrayDataNewAPI(JSONObject json) {
        return parseList(listOf(json, KEY_DATA), MReservation.class);
    }

    public static MReservation parseReservationData(JSONObject json) {
        return parseObject(json, MReservation.class);
    }

    public static List<MDelivery> parseDeliveriesArrayData(JSONArray json) {
        return parseList(json, MDelivery.class);
    }

    public static MDelivery parseDeliveryData(JSONObject json) {
        return parseObject(json, MDelivery.class);
    }

    /**
     * Never null: an error answer gives an empty entry, which the detail screen shows blank.
     */
    public static MReadersChoice parseReadersChoice(JSONObject json) {
        MReadersChoice readersChoice = parseObject(json, MReadersChoice.class);
        return readersChoice != null ? readersChoice : new MReadersChoice();
    }

    public static List<MReviewAndPhoto> parseAllReviewsPhotosData(JSONArray json) {
        return parseList(json, MReviewAndPhoto.class);
    }

    // ---- comments, activities, guides, rewards

    public static ArrayList<MComment> parseCommentsArrayData(JSONArray json) throws SoshiokException {
        if (json == null) {
            throw new SoshiokException("empty answer");
        }
        ArrayList<MComment> comments = new ArrayList<MComment>();
        try {
            for (int i = 0; i < json.length(); i++) {
                comments.add(gson.fromJson(json.getJSONObject(i).toString(), MComment.class));
            }
        } catch (JSONException e) {
            throw new SoshiokException(e.getMessage());
        }
        return comments;
    }

    public static List<MRecentActivity> parseRecentActivitiesData(JSONArray json) {
        return parseList(json, MRecentActivity.class);
    }

    public static List<MCheatSheet> parseCheatSheetsData(JSONObject json) {
        return parseList(listOf(json, KEY_DATA), MCheatSheet.class);
    }

    public static List<MRewardItem> parseRewardItemsData(JSONObject json) {
        return parseList(listOf(json, "rewards"), MRewardItem.class);
    }

    // ---- Makan Kaki (lists: {"meta":{...}, "objects":[...]})

    public static List<MMKInvite> parseMMKInvitesData(JSONObject json) {
        return parseList(listOf(json, "objects"), MMKInvite.class);
    }

    public static MMKInviteDetail parseMMKInviteDetailData(JSONObject json) {
        return parseObject(json, MMKInviteDetail.class);
    }

    public static List<MMKMessage> parseMMKMessagesData(JSONObject json) {
        return parseList(listOf(json, "objects"), MMKMessage.class);
    }

    public static MMKMessage parseMMKMessageData(JSONObject json) {
        return parseObject(json, MMKMessage.class);
    }

    // ---- mixed lists

    /**
     * Bookmarks of every kind, each row typed by "object_type". News, restaurants, reviews and
     * recipes are stubs (id and counters) whose articles the screen fetches afterwards.
     */
    public static List<Object> parseBookmarkData(JSONArray json) {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; json != null && i < json.length(); i++) {
            JSONObject row = json.optJSONObject(i);
            if (row != null) {
                Object item = parseTypedItem(row, row.optString("object_type"), row.optString("object_id", null));
                if (item != null) {
                    list.add(item);
                }
            }
        }
        return list;
    }

    /**
     * Global search results of every kind, each typed by "type_name".
     */
    public static List<Object> parseResultGlobalSearch(JSONObject json) {
        List<Object> list = new ArrayList<Object>();
        JSONArray arr = listOf(json, KEY_ARTICLE);
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject item = arr.optJSONObject(i);
            if (item != null) {
                Object obj = parseTypedItem(item, item.optString("type_name"), item.optString("id", null));
                if (obj != null) {
                    list.add(obj);
                }
            }
        }
        return list;
    }

    /**
     * The model of the given type read from item, its id defaulting to objectId; null for an
     * unknown type.
     */
    private static Object parseTypedItem(JSONObject item, String type, String objectId) {
        if ("news".equalsIgnoreCase(type)) {
            MNews news = gson.fromJson(item.toString(), MNews.class);
            if (news.getId() == null) {
                news.setId(objectId);
            }
            return news;
        } else if ("review".equalsIgnoreCase(type)) {
            MReview review = parseReview(item);
            if (review.getId() == null) {
                review.setId(objectId);
            }
            return review;
        } else if ("where_to_eat".equalsIgnoreCase(type) || "restaurant".equalsIgnoreCase(type)) {
            MRestaurant restaurant = gson.fromJson(item.toString(), MRestaurant.class);
            if (restaurant.getId() == null) {
                restaurant.setId(objectId);
            }
            return restaurant;
        } else if ("recipe".equalsIgnoreCase(type)) {
            MRecipe recipe = gson.fromJson(item.toString(), MRecipe.class);
            if (recipe.getObjectId() == null) {
                recipe.setObjectId(objectId != null ? objectId : recipe.getId());
            }
            if (recipe.getId() == null) {
                recipe.setId(recipe.getObjectId());
            }
            return recipe;
        } else if ("reservation".equalsIgnoreCase(type)) {
            MReservation reservation = gson.fromJson(item.toString(), MReservation.class);
            if (reservation.getId() == null) {
                reservation.setId(objectId);
            }
            return reservation;
        } else if ("delivery".equalsIgnoreCase(type)) {
            MDelivery delivery = gson.fromJson(item.toString(), MDelivery.class);
            if (delivery.getId() == null) {
                delivery.setId(objectId);
            }
            return delivery;
        } else if ("readerschoice".equalsIgnoreCase(type)) {
            MReadersChoice readersChoice = gson.fromJson(item.toString(), MReadersChoice.class);
            if (readersChoice.getId() == null) {
                readersChoice.setId(objectId);
            }
            return readersChoice;
        } else if ("review_and_photo".equalsIgnoreCase(type)) {
            return gson.fromJson(item.toString(), MReviewAndPhoto.class);
        }
        Log.e(TAG, "unknown item type: " + type);
        return null;
    }

    // ---- place search

    /**
     * Places of the Facebook place search: {"data":[place...]}.
     */
    public static List<Object> parseSearchPlaceFB(JSONObject json) {
        return new ArrayList<Object>(parseList(listOf(json, KEY_DATA), MPlaceFB.class));
    }

    /**
     * Venues of the Foursquare search: {"response":{"venues":[venue...]}}.
     */
    public static List<Object> parseSearchPlaceFS(JSONObject json) {
        List<Object> list = new ArrayList<Object>();
        JSONObject response = json != null ? json.optJSONObject("response") : null;
        JSONArray venues = response != null ? response.optJSONArray("venues") : null;
        for (int i = 0; venues != null && i < venues.length(); i++) {
            JSONObject venue = venues.optJSONObject(i);
            if (venue == null) {
                continue;
            }
            MPlaceFS place = gson.fromJson(venue.toString(), MPlaceFS.class);
            JSONArray categories = venue.optJSONArray("categories");
            if (categories != null) {
                try {
                    place.updateListCategories(categories);
                } catch (JSONException e) {
                    Log.e(TAG, "bad categories of " + place.getName());
                }
            }
            list.add(place);
        }
        return list;
    }
}
