/*
 * Holds one user-submitted review with its photo, read by Gson from the JSON keys named in the
 * annotations. Apart from the three interaction flags and the loaded marker, every field is
 * read-only after parsing. The liked, bookmarked and commented setters let the app update those
 * flags locally after a user action without fetching the review again.
 */
package sg.peltetia.soshiok_android.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A review with a photo sent in by a user. ownerToken is the token of its author, so the app can
 * tell the user's own entries; status is "pending" until the entry is approved.
 */
public class MReviewAndPhoto implements Serializable {

    @SerializedName("id")
    private String id;
    @SerializedName("title")
    private String title;
    @SerializedName("review_content")
    private String reviewContent;
    @SerializedName("image_url")
    private String imageUrl;
    @SerializedName("address")
    private String address;
    @SerializedName("author_name")
    private String authorName;
    @SerializedName("owner_token")
    private String ownerToken;
    @SerializedName("status")
    private String status;
    /**
     * created_at and created_date arrive as two separate keys and are both kept as raw strings,
     * with no date parsing here.
     */
    @SerializedName("created_at")
    private String createdAt;
    @SerializedName("created_date")
    private String createdDate;
    /**
     * A missing flag key leaves the flag false.
     */
    @SerializedName("liked")
    private boolean liked;
    @SerializedName("bookmarked")
    private boolean bookmarked;
    @SerializedName("commented")
    private boolean commented;

    /**
     * Because the field is transient, both Java serialization and Gson skip it by default, so it
     * is false on every parsed or deserialized copy until setLoaded is called. No getter for it
     * appears in this class.
     */
    private transient boolean loaded;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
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

    public String getOwnerToken() {
        return ownerToken;
    }

    public String getStatus() {
        return status;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getCreatedDate() {
        return createdDate;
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

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }
}
