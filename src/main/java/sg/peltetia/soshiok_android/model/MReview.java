/*
 * Holds one review assembled from two JSON sources. mergeSphReviewsInfo fills the article fields
 * (title, content, reviewer, restaurant), and mergeVnvReviewsInfo fills the engagement fields
 * (counts, like, bookmark, rating, comment state). Each merge matches JSON entries to existing
 * reviews by id. Each one deserializes the entry with Gson into a temporary MReview and copies
 * only its own subset, so running one merge does not overwrite fields set by the other.
 * getIdsFromReviews builds the comma-separated id list for a batch, and clear drops the two list
 * fields.
 */
package sg.peltetia.soshiok_android.model;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.peltetia.soshiok_android.base.SoshiokException;

public class MReview implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String TAG = "MReview";

    @SerializedName("id")
    private String id;
    @SerializedName("title")
    private String title;
    @SerializedName("created_date")
    private String createdDate;
    @SerializedName("content")
    private String content;
    @SerializedName("summary")
    private String summary;
    @SerializedName("related_restaurant_id")
    private String relatedRestaurantId;
    @SerializedName("agency_name")
    private String agencyName;
    /**
     * Gson fills this field only from a key of exactly this name, not from the "reviewer" object
     * in the review JSON, so parseDataFromSph reads that object itself; the same holds for
     * restaurant below.
     */
    @SerializedName("reviewer_must_parse_manual")
    private MReviewer reviewer;
    @SerializedName("restaurant_must_parse_manual")
    private MRestaurant restaurant;
    @SerializedName("featured_image")
    private String featuredImage;
    @SerializedName("image_gallery")
    private List<String> imageGallery;
    @SerializedName("article_url")
    private String articleUrl;
    @SerializedName("views_count")
    private int viewsCount;
    @SerializedName("likes_count")
    private int likesCount;
    @SerializedName("comments_count")
    private int commentsCount;
    @SerializedName("last_comment_content")
    private String lastCommentContent;
    @SerializedName("last_comment_user_avatar")
    private String lastCommentUserAvatar;
    @SerializedName("last_comment_username")
    private String lastCommentUsername;
    @SerializedName("last_liked_by")
    private List<MUser> lastLikedBy;
    @SerializedName("bookmarked")
    private boolean bookmarked;
    @SerializedName("liked")
    private boolean liked;
    @SerializedName("rating")
    private float rating;
    @SerializedName("rate_count")
    private int rateCount;
    @SerializedName("custom_author")
    private String customAuthor;
    @SerializedName("custom_publisher")
    private String customPublisher;

    @SerializedName("commented")
    private boolean commented;

    public boolean isCommented() {
        return commented;
    }

    public void setCommented(boolean commented) {
        this.commented = commented;
    }

    @SerializedName("type")
    private String type;

    /**
     * With no annotation Gson would match a key named "bookingUrl", but neither parse method
     * copies it, so it changes only through setBookingUrl.
     */
    private String bookingUrl;

    public String getBookingUrl() {
        return bookingUrl;
    }

    public void setBookingUrl(String bookingUrl) {
        this.bookingUrl = bookingUrl;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Multi-line debug summary; a null reviewer or restaurant prints "---" and a null last-liked
     * list prints 0.
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("------------------------------").append("\n");
        b.append("id: ").append(id).append("\n");
        b.append("name:").append(title).append("\n");
        b.append("agency: ").append(agencyName).append("\n");
        b.append("views: ").append(viewsCount).append("\n");
        b.append("likes: ").append(likesCount).append("\n");
        b.append("comments:").append(commentsCount).append("\n");
        b.append("bookmarked: ").append(bookmarked).append("\n");
        b.append("liked: ").append(liked).append("\n");
        b.append("rating: ").append(rating).append("\n");
        b.append("reviewer: ").append(reviewer != null ? reviewer.getName() : "---").append("\n");
        b.append("restaurant: ").append(restaurant != null ? restaurant.getName() : "---").append("\n");
        b.append("last_liked_by: ").append(lastLikedBy != null ? lastLikedBy.size() : 0);
        return b.toString();
    }

    /**
     * Merge data from sph api to sphReviews
     * 
     * @param reviewsArr
     *            sphReviews
     * @param jsonArr
     *            api sph json array
     * @throws SoshiokException
     */
    public static void mergeSphReviewsInfo(List<MReview> reviewsArr, JSONArray jsonArr) throws SoshiokException {
        try {
            // Indexes the JSON entries by "id" so each review is matched with one lookup; a
            // repeated id keeps only the later entry, e.g. two entries with id "7" leave just the
            // second.
            Map<String, JSONObject> map = new HashMap<String, JSONObject>();
            // The whole map is built before any review is touched, so an element that is not an
            // object or lacks "id" throws here and the method fails with SoshiokException with
            // every review unchanged.
            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject jobjReview = jsonArr.getJSONObject(i);
                map.put(jobjReview.getString("id"), jobjReview);
            }
            for (MReview mReview : reviewsArr) {

                // A review with no matching entry keeps its current fields and is only logged;
                // JSON entries that match no review are ignored.
                JSONObject jobjReview = map.get(mReview.getId());
                if (jobjReview != null) {
                    mReview.parseDataFromSph(jobjReview);
                } else {
                    Log.e("review", "there is a review with content cannot be found, so don't add it to the tmp arr");
                }
            }

        } catch (JSONException e) {
            throw new SoshiokException(e.getMessage());
        }
    }

    /**
     * Parse all info of MReview instance from sph json
     * 
     * @param json
     *            detail contain detail review info from sph api
     */
    public void parseDataFromSph(JSONObject json) {
        Gson gson = new Gson();

        // Only the article fields are copied from the temporary instance; counts, like, bookmark
        // and comment state stay as they were, keeping what parseDataFromVnv set. A key absent
        // from json sets its field to null here.
        MReview tmp = gson.fromJson(json.toString(), MReview.class);
        this.title = tmp.title;
        this.createdDate = tmp.createdDate;
        this.content = tmp.content;
        this.summary = tmp.summary;
        this.relatedRestaurantId = tmp.relatedRestaurantId;
        this.agencyName = tmp.agencyName;
        this.featuredImage = tmp.featuredImage;
        this.articleUrl = tmp.articleUrl;

        // Reviewer and restaurant are parsed in separate blocks, so a missing one is logged and
        // keeps the current value without stopping the other; the reviewer block catches every
        // Exception, the restaurant block only JSONException.
        try {
            MReviewer reviewer = gson.fromJson(json.getJSONObject("reviewer").toString(), MReviewer.class);
            this.setReviewer(reviewer);
        } catch (Exception e) {
            Log.e(TAG, "error: " + e.getMessage());
        }

        try {
            MRestaurant restaurant = gson.fromJson(json.getJSONObject("restaurant").toString(), MRestaurant.class);
            this.setRestaurant(restaurant);
        } catch (JSONException e) {
            Log.e(TAG, "error: " + e.getMessage());
        }
    }

    // Does nothing.
    public void parserDataFromSearchGlobal(JSONObject json) {
    }

    /**
     * Merge data from vnv api to VnvReviews
     * 
     * @param reviewsArr
     *            VnvReviews
     * @param jsonArr
     *            api vnv json array
     * @throws SoshiokException
     */
    public static void mergeVnvReviewsInfo(List<MReview> reviewsArr, JSONArray jsonArr) throws SoshiokException {
        try {
            // Same indexing as mergeSphReviewsInfo: the later entry wins for a repeated id, and a
            // missing id aborts before any review changes.
            Map<String, JSONObject> map = new HashMap<String, JSONObject>();
            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject jsReview = jsonArr.getJSONObject(i);
                map.put(jsReview.getString("id"), jsReview);
            }
            for (MReview mReview : reviewsArr) {
                JSONObject jsReview = map.get(mReview.getId());
                // Reviews without a matching entry are skipped without logging.
                if (jsReview != null) {
                    mReview.parseDataFromVnv(jsReview);
                }
            }
        } catch (JSONException e) {
            throw new SoshiokException(e.getMessage());
        }
    }

    public void parseDataFromVnv(JSONObject json) {

        Gson gson = new Gson();
        // Copies only the engagement fields; since the temporary starts from defaults, a key
        // absent from json resets its field to 0, false or null, e.g. no "likes_count" gives
        // likesCount 0.
        MReview objTmp = gson.fromJson(json.toString(), MReview.class);
        this.viewsCount = objTmp.viewsCount;
        this.likesCount = objTmp.likesCount;
        this.commentsCount = objTmp.commentsCount;
        this.lastCommentContent = objTmp.lastCommentContent;
        this.lastCommentUserAvatar = objTmp.lastCommentUserAvatar;
        this.lastCommentUsername = objTmp.lastCommentUsername;
        this.bookmarked = objTmp.bookmarked;
        this.liked = objTmp.liked;
        this.rating = objTmp.rating;
        this.rateCount = objTmp.rateCount;
        this.commented = objTmp.commented;

        // If "last_liked_by" is missing or not an array, the stack trace is printed and the
        // existing list stays as it was.
        try {
            JSONArray jsLastLikedBy = json.getJSONArray("last_liked_by");
            this.updateLastLikedBy(jsLastLikedBy);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new list with Gson and assigns it only after the loop, so an element that is not an
     * object throws JSONException and leaves the previous list in place; an empty array yields an
     * empty list.
     */
    public void updateLastLikedBy(JSONArray jsLastLikedBy) throws JSONException {
        Gson gson = new Gson();
        List<MUser> lastLikedByList = new ArrayList<MUser>();
        for (int i = 0; i < jsLastLikedBy.length(); i++) {
            JSONObject jsUser = jsLastLikedBy.getJSONObject(i);
            MUser user = gson.fromJson(jsUser.toString(), MUser.class);
            lastLikedByList.add(user);
        }
        this.lastLikedBy = lastLikedByList;
    }

    /**
     * Joins ids with commas in list order, e.g. "3", "8", "5" give "3,8,5". The loop stops at the
     * first null id, so "3", null, "5" gives "3", and an empty list or a null first id gives an
     * empty string.
     */
    public static String getIdsFromReviews(List<MReview> reviewsArr) {
        String ids = "";
        for (MReview mReview : reviewsArr) {
            if (mReview.getId() == null) {
                break;
            }

            if (ids.length() == 0) {
                ids = mReview.getId();
            } else {
                ids = ids + "," + mReview.getId();
            }
        }
        return ids;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getRelatedRestaurantId() {
        return relatedRestaurantId;
    }

    public void setRelatedRestaurantId(String relatedRestaurantId) {
        this.relatedRestaurantId = relatedRestaurantId;
    }

    public String getAgencyName() {
        return agencyName;
    }

    public void setAgencyName(String agencyName) {
        this.agencyName = agencyName;
    }

    public MReviewer getReviewer() {
        return reviewer;
    }

    public void setReviewer(MReviewer reviewer) {
        this.reviewer = reviewer;
    }

    public MRestaurant getRestaurant() {
        return restaurant;
    }

    public void setRestaurant(MRestaurant restaurant) {
        this.restaurant = restaurant;
    }

    public String getFeaturedImage() {
        return featuredImage;
    }

    public void setFeaturedImage(String featuredImage) {
        this.featuredImage = featuredImage;
    }

    public List<String> getImageGallery() {
        return imageGallery;
    }

    public void setImageGallery(List<String> imageGallery) {
        this.imageGallery = imageGallery;
    }

    public String getArticleUrl() {
        return articleUrl;
    }

    public void setArticleUrl(String articleUrl) {
        this.articleUrl = articleUrl;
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

    public String getLastCommentContent() {
        return lastCommentContent;
    }

    public void setLastCommentContent(String lastCommentContent) {
        this.lastCommentContent = lastCommentContent;
    }

    public String getLastCommentUsername() {
        return lastCommentUsername;
    }

    public void setLastCommentUsername(String lastCommentUsername) {
        this.lastCommentUsername = lastCommentUsername;
    }

    public String getLastCommentUserAvatar() {
        return lastCommentUserAvatar;
    }

    public void setLastCommentUserAvatar(String lastCommentUserAvatar) {
        this.lastCommentUserAvatar = lastCommentUserAvatar;
    }

    /**
     * Creates and stores an empty list on first access when none is set, so callers never receive
     * null; the returned list is the stored one, so changes made through it change this review.
     */
    public List<MUser> getLastLikedBy() {
        if (lastLikedBy == null) {
            lastLikedBy = new ArrayList<MUser>();
        }
        return lastLikedBy;
    }

    public void setLastLikedBy(List<MUser> lastLikedBy) {
        this.lastLikedBy = lastLikedBy;
    }

    public boolean isBookmarked() {
        return bookmarked;
    }

    public void setBookmarked(boolean bookmarked) {
        this.bookmarked = bookmarked;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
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

    public String getCustomAuthor() {
        return customAuthor;
    }

    public void setCustomAuthor(String customAuthor) {
        this.customAuthor = customAuthor;
    }

    public String getCustomPublisher() {
        return customPublisher;
    }

    public void setCustomPublisher(String customPublisher) {
        this.customPublisher = customPublisher;
    }

    /**
     * Empties both lists before dropping them, so any other holder of the same list objects, such
     * as one passed to setImageGallery, sees them empty too. Other fields are untouched, and
     * getLastLikedBy afterward returns a fresh empty list.
     */
    public void clear() {
        if (imageGallery != null) {
            imageGallery.clear();
            imageGallery = null;
        }

        if (lastLikedBy != null) {
            lastLikedBy.clear();
            lastLikedBy = null;
        }
    }
}
