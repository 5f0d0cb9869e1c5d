/*
 * Holds one delivery article read by Gson, with its like, bookmark and comment counters and flags.
 * An instance from a list answer is refreshed in place by updateDeliveryData with the fetched
 * detail. The setters then let callers change counters and flags locally after an action. Being
 * Serializable, an instance can be written whole with Java serialization.
 */
package sg.peltetia.soshiok_android.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Food delivery article: a caterer or restaurant that delivers, with its order URL. The list and
 * detail answers carry the counters and flags with the article.
 */
public class MDelivery implements Serializable {

    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("image_url")
    private String imageUrl;
    @SerializedName("address")
    private String address;
    @SerializedName("information")
    private String information;
    @SerializedName("booking")
    private String booking;
    @SerializedName("created_at")
    private String createdAt;
    /**
     * When the key is absent, Gson leaves the coordinate at 0.0.
     */
    @SerializedName("location_x")
    private double locationX;
    @SerializedName("location_y")
    private double locationY;
    @SerializedName("static_map_url")
    private String staticMapUrl;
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
    /**
     * The three flags are false when the JSON omits them.
     */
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
     * Gson builds instances through this constructor, then sets fields by key.
     */
    public MDelivery() {
    }

    /**
     * Copies the fetched detail r into this delivery. A static map URL this one already has is
     * kept when r has none.
     */
    public void updateDeliveryData(MDelivery r) {
        // A null detail leaves this delivery unchanged.
        if (r == null) {
            return;
        }
        // A detail without an id keeps this delivery's id.
        if (r.id != null) {
            this.id = r.id;
        }
        // Unlike id and staticMapUrl, these strings are overwritten even with null. A detail with
        // no address turns this address into null.
        this.name = r.name;
        this.imageUrl = r.imageUrl;
        this.address = r.address;
        this.information = r.information;
        this.booking = r.booking;
        this.createdAt = r.createdAt;
        // Primitives are copied as they are, so a detail lacking coordinates sets both to 0.0.
        this.locationX = r.locationX;
        this.locationY = r.locationY;
        if (r.staticMapUrl != null) {
            this.staticMapUrl = r.staticMapUrl;
        }
        // Counters and flags replace any local change made through the setters. A like set with
        // setLiked(true) becomes whatever r.liked holds.
        this.rating = r.rating;
        this.rateCount = r.rateCount;
        this.viewsCount = r.viewsCount;
        this.likesCount = r.likesCount;
        this.commentsCount = r.commentsCount;
        this.liked = r.liked;
        this.bookmarked = r.bookmarked;
        this.commented = r.commented;
        // The last comment fields have setters but no getters in this class.
        this.lastCommentContent = r.lastCommentContent;
        this.lastCommentUserAvatar = r.lastCommentUserAvatar;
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

    public String getImageUrl() {
        return imageUrl;
    }

    public String getAddress() {
        return address;
    }

    public String getInformation() {
        return information;
    }

    public String getBooking() {
        return booking;
    }

    public String getCreatedAt() {
        return createdAt;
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

    /**
     * Nothing here keeps likesCount in step with liked, so a caller toggling a like must set both.
     */
    public void setLikesCount(int likesCount) {
        this.likesCount = likesCount;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    /**
     * commentsCount, commented and the last comment fields are likewise set separately by callers.
     */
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
