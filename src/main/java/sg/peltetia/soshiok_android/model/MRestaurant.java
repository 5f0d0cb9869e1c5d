/*
 * Models a restaurant article that Gson builds from JSON, then completes in a second step with a
 * separate array of counter rows. mergeVnvRestaurantInfo matches those rows to restaurants by id
 * and calls parseDataFromVnv on each match, and that method overwrites only the counters, flags,
 * rating and last-comment fields. getIdsFromRestaurants turns a list into one comma-joined id
 * string. The restaurants must exist before the merge, because the merge only updates objects
 * already in the list and never adds new ones.
 */
package sg.peltetia.soshiok_android.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.peltetia.soshiok_android.base.DataParsingController;
import sg.peltetia.soshiok_android.base.SoshiokException;

/**
 * Restaurant ("where to eat") article. Built by Gson from the restaurant list or from a review's
 * "restaurant" object; the counters and flags come from the presenter (mergeVnvRestaurantInfo).
 * geometryX/Y, imageMapUrl and bookingUrl are set by the detail screen once it has looked them up.
 */
public class MRestaurant implements Serializable {

    /**
     * A fixed version number keeps the serialized form of this class readable across compatible
     * changes to its fields.
     */
    private static final long serialVersionUID = 1L;

    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("address")
    private String address;
    @SerializedName("location")
    private String location;
    @SerializedName("distance")
    private String distance;
    /**
     * Coordinates are kept as the strings the JSON sends, and no parsing to numbers happens in
     * this class.
     */
    @SerializedName("latitude")
    private String latitude;
    @SerializedName("longitude")
    private String longitude;
    /**
     * Gson fills these two fields when the keys are present. The setters let another screen fill
     * them after a lookup.
     */
    @SerializedName("geometry_x")
    private String geometryX;
    @SerializedName("geometry_y")
    private String geometryY;
    @SerializedName("phone_number")
    private String phoneNumber;
    @SerializedName("website_url")
    private String websiteUrl;
    /**
     * The annotation value has to match the JSON key letter for letter, or this field stays null.
     */
    @SerializedName("openning_hours")
    private String openningHours;
    @SerializedName("price_range")
    private String priceRange;
    @SerializedName("cuisine_type_name")
    private String cuisineTypeName;
    /**
     * This field is null when the key is absent. getListCuisineType covers that case.
     */
    @SerializedName("cuisine_types")
    private List<CuisineType> listCuisineType;
    @SerializedName("image_gallery")
    private List<String> imageGallery;
    @SerializedName("featured_image")
    private String featuredImage;
    @SerializedName("article_url")
    private String articleUrl;
    @SerializedName("summary")
    private String summary;
    @SerializedName("created_date")
    private String createdDate;
    @SerializedName("rating")
    private float rating;
    @SerializedName("rate_count")
    private int rateCount;
    @SerializedName("views_count")
    private int viewsCount;
    @SerializedName("likes_count")
    private int likesCount;
    @SerializedName("comments_count")
    private int commentsCount;
    @SerializedName("liked")
    private boolean liked;
    @SerializedName("bookmarked")
    private boolean bookmarked;
    @SerializedName("commented")
    private boolean commented;
    @SerializedName("last_comment_content")
    private String lastCommentContent;
    @SerializedName("last_comment_user_avatar")
    private String lastCommentUserAvatar;

    /**
     * These two fields have no annotation, so Gson can only fill them from keys spelled exactly
     * like the field names. parseDataFromVnv never touches them.
     */
    private String imageMapUrl;
    private String bookingUrl;

    /**
     * One cuisine of the restaurant.
     */
    public static class CuisineType implements Serializable {

        /**
         * The nested class carries its own version number, because it is serialized as part of
         * each restaurant's cuisine list.
         */
        private static final long serialVersionUID = 1L;

        @SerializedName("cuisine_type_name")
        private String cuisineTypeName;

        public String getCuisineTypeName() {
            return cuisineTypeName;
        }
    }

    /**
     * Merges the presenter rows of jsonArr into the restaurants with the same id.
     */
    public static void mergeVnvRestaurantInfo(List<MRestaurant> restaurantsArr, JSONArray jsonArr)
            throws SoshiokException {
        try {
            // mapById builds an id-to-row map, and each restaurant looks up its row with getId().
            // If a JSONException occurs, it reaches the catch below.
            Map<String, JSONObject> map = DataParsingController.mapById(jsonArr);
            for (MRestaurant mRestaurant : restaurantsArr) {
                // A restaurant with no matching row keeps its current values. If two restaurants
                // share an id, both receive the same row.
                JSONObject json = map.get(mRestaurant.getId());
                if (json != null) {
                    mRestaurant.parseDataFromVnv(json);
                }
            }
        } catch (JSONException e) {
            // Only the message survives the wrap, so the original JSONException and its stack
            // trace are not attached.
            throw new SoshiokException(e.getMessage());
        }
    }

    /**
     * Parses the whole row through Gson into a throwaway object, then copies only ten fields from
     * it. Name, address and the other article fields are therefore left alone. Any key missing
     * from the row sets the copied value to 0, false or null. A value of the wrong type makes Gson
     * throw an unchecked exception, and neither this method nor mergeVnvRestaurantInfo catches it.
     */
    public void parseDataFromVnv(JSONObject json) {
        MRestaurant tmp = new Gson().fromJson(json.toString(), MRestaurant.class);
        this.viewsCount = tmp.viewsCount;
        this.likesCount = tmp.likesCount;
        this.commentsCount = tmp.commentsCount;
        this.liked = tmp.liked;
        this.bookmarked = tmp.bookmarked;
        this.commented = tmp.commented;
        this.rating = tmp.rating;
        this.rateCount = tmp.rateCount;
        this.lastCommentContent = tmp.lastCommentContent;
        this.lastCommentUserAvatar = tmp.lastCommentUserAvatar;
    }

    /**
     * Comma-joined ids, e.g. "12,7,30"; "" for an empty list.
     */
    public static String getIdsFromRestaurants(List<MRestaurant> restaurantsArr) {
        // Example: ids "12", null, "7" give "12,7". Null ids are skipped, and a comma is only
        // written before the second and later ids, so there is never a leading or trailing comma.
        // A list of only null ids also gives "". Duplicate ids are kept.
        StringBuilder ids = new StringBuilder();
        for (MRestaurant mRestaurant : restaurantsArr) {
            if (mRestaurant.getId() == null) {
                continue;
            }
            if (ids.length() > 0) {
                ids.append(",");
            }
            ids.append(mRestaurant.getId());
        }
        return ids.toString();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getLocation() {
        return location;
    }

    public String getDistance() {
        return distance;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getGeometryX() {
        return geometryX;
    }

    public void setGeometryX(String geometryX) {
        this.geometryX = geometryX;
    }

    public String getGeometryY() {
        return geometryY;
    }

    public void setGeometryY(String geometryY) {
        this.geometryY = geometryY;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }

    public String getOpenningHours() {
        return openningHours;
    }

    public String getPriceRange() {
        return priceRange;
    }

    public String getCuisineTypeName() {
        return cuisineTypeName;
    }

    /**
     * Never null; the list created here is stored.
     */
    public List<CuisineType> getListCuisineType() {
        // The new list is stored in the field, so items a caller adds to the returned list stay on
        // this restaurant.
        if (listCuisineType == null) {
            listCuisineType = new ArrayList<CuisineType>();
        }
        return listCuisineType;
    }

    public List<String> getImageGallery() {
        return imageGallery;
    }

    public String getFeaturedImage() {
        return featuredImage;
    }

    public String getArticleUrl() {
        return articleUrl;
    }

    public String getSummary() {
        return summary;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setImageMapUrl(String imageMapUrl) {
        this.imageMapUrl = imageMapUrl;
    }

    public void setBookingUrl(String bookingUrl) {
        this.bookingUrl = bookingUrl;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public int getRateCount() {
        return rateCount;
    }

    public void setRateCount(int rateCount) {
        this.rateCount = rateCount;
    }

    public int getViewsCount() {
        return viewsCount;
    }

    public void setViewsCount(int viewsCount) {
        this.viewsCount = viewsCount;
    }

    public int getLikesCount() {
        return likesCount;
    }

    public void setLikesCount(int likesCount) {
        this.likesCount = likesCount;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    public void setCommentsCount(int commentsCount) {
        this.commentsCount = commentsCount;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public boolean isBookmarked() {
        return bookmarked;
    }

    public void setBookmarked(boolean bookmarked) {
        this.bookmarked = bookmarked;
    }

    public boolean isCommented() {
        return commented;
    }

    public void setCommented(boolean commented) {
        this.commented = commented;
    }

    public void setLastCommentContent(String lastCommentContent) {
        this.lastCommentContent = lastCommentContent;
    }

    public void setLastCommentUserAvatar(String lastCommentUserAvatar) {
        this.lastCommentUserAvatar = lastCommentUserAvatar;
    }
}
