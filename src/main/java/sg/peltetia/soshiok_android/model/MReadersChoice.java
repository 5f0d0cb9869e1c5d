/*
 * Gson fills this from one readers' choice JSON object: the review text, the restaurant's place,
 * the view, like and comment counters, the viewer's like and bookmark flags, and the recent
 * likers. Only the loaded flag is local state and not part of the JSON. Because the class is
 * Serializable, a whole entry can be passed along, with loaded dropped.
 */
package sg.peltetia.soshiok_android.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A reader's recommendation of a restaurant. A list item may hold only its id; loaded tells the
 * detail screen whether the full entry has been fetched already.
 */
public class MReadersChoice implements Serializable {

    /**
     * The only field a bare list item needs. The setter lets an entry be built from it alone.
     */
    @SerializedName("id")
    private String id;
    @SerializedName("headline")
    private String headline;
    @SerializedName("restaurant_name")
    private String restaurantName;
    @SerializedName("review_content")
    private String reviewContent;
    @SerializedName("image_url")
    private String imageUrl;
    @SerializedName("address")
    private String address;
    @SerializedName("author_name")
    private String authorName;
    @SerializedName("created_at")
    private String createAt;
    /**
     * Both coordinates read as 0.0 when the keys are absent.
     */
    @SerializedName("location_x")
    private double locationX;
    @SerializedName("location_y")
    private double locationY;
    @SerializedName("static_map_url")
    private String staticMapUrl;
    /**
     * Counters read as 0 when absent. Their setters let the app change them in place without
     * fetching the entry again.
     */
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
    @SerializedName("last_comment_content")
    private String lastCommentContent;
    @SerializedName("last_comment_user_avatar")
    private String lastCommentUserAvatar;
    /**
     * Null after Gson reads an object without this key, until getLastLikedBy replaces it with an
     * empty list.
     */
    @SerializedName("last_liked_by")
    private List<MUser> lastLikedBy;

    /**
     * transient keeps it out of both Gson and Java serialization. A parsed or deserialized entry
     * therefore always starts with loaded false.
     */
    private transient boolean loaded;

    /**
     * Public no-argument constructor. Every field starts as null, 0 or false until Gson or the
     * setters fill it.
     */
    public MReadersChoice() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getHeadline() {
        return headline;
    }

    public String getRestaurantName() {
        return restaurantName;
    }

    public String getReviewContent() {
        return reviewContent;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getAddress() {
        return address;
    }

    public String getAuthorName() {
        return authorName;
    }

    public String getCreateAt() {
        return createAt;
    }

    public double getLocationX() {
        return locationX;
    }

    public double getLocationY() {
        return locationY;
    }

    public String getStaticMapUrl() {
        return staticMapUrl;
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

    public String getLastCommentContent() {
        return lastCommentContent;
    }

    public void setLastCommentContent(String lastCommentContent) {
        this.lastCommentContent = lastCommentContent;
    }

    public String getLastCommentUserAvatar() {
        return lastCommentUserAvatar;
    }

    public void setLastCommentUserAvatar(String lastCommentUserAvatar) {
        this.lastCommentUserAvatar = lastCommentUserAvatar;
    }

    /**
     * Never null; the list created here is stored.
     */
    public List<MUser> getLastLikedBy() {
        // The empty list is stored rather than returned fresh, so items a caller adds to it stay
        // on the entry.
        if (lastLikedBy == null) {
            lastLikedBy = new ArrayList<MUser>();
        }
        return lastLikedBy;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }
}
