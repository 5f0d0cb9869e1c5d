/*
 * Builds one news item from two JSON sources that share an id. For each source, the static merge
 * method indexes the rows by id through DataParsingController.mapById, then hands each row to the
 * matching item's parse method. Each parse method reads the whole row into a throwaway MNews with
 * Gson and copies one group of fields. Because the two groups do not overlap, the merges can run
 * in either order, but both need every item's id to be set first. getIdsFromNews builds the comma
 * list of ids that can name the items in a request.
 */
package sg.peltetia.soshiok_android.model;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.peltetia.soshiok_android.base.DataParsingController;
import sg.peltetia.soshiok_android.base.SoshiokException;

/**
 * News article filled in two passes like MReview: the sph pass sets the article fields, the vnv
 * pass the counters and flags. Each pass copies only its own fields.
 */
public class MNews implements Serializable {

    /**
     * Log tag, used when an item has no row in the sph data.
     */
    public static final String TAG = "MNews";

    /**
     * The key that both merges match on. Neither parse method copies it, so it has to be set
     * beforehand, by setId or by an earlier Gson read.
     */
    @SerializedName("id")
    private String id;
    /**
     * Left null until the sph pass runs. The sph pass falls back to the row's id when the row has
     * no content_id.
     */
    @SerializedName("content_id")
    private String contentId;
    @SerializedName("title")
    private String title;
    @SerializedName("summary")
    private String summary;
    @SerializedName("content")
    private String content;
    @SerializedName("featured_image")
    private String featuredImage;
    @SerializedName("article_url")
    private String articleUrl;
    @SerializedName("external_url")
    private String externalUrl;
    @SerializedName("author_name")
    private String authorName;
    @SerializedName("custom_author")
    private String customAuthor;
    @SerializedName("publisher_name")
    private String publisherName;
    @SerializedName("custom_publisher")
    private String customPublisher;
    @SerializedName("created_at")
    private String created_at;
    /**
     * This and the fields down to lastCommentUserAvatar belong to the vnv pass. A key missing from
     * the vnv row resets its field to 0, false or null.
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
    @SerializedName("commented")
    private boolean commented;
    @SerializedName("last_comment_content")
    private String lastCommentContent;
    @SerializedName("last_comment_user_avatar")
    private String lastCommentUserAvatar;

    /**
     * Merges the sph article fields of jsonArr into the news of newsArr with the same id. News
     * without a match are left as they were.
     */
    public static void mergeSphNewsInfo(List<MNews> newsArr, JSONArray jsonArr) throws SoshiokException {
        // mapById can throw the checked JSONException. It is rethrown as SoshiokException carrying
        // only the message.
        try {
            Map<String, JSONObject> map = DataParsingController.mapById(jsonArr);
            for (MNews mNews : newsArr) {
                JSONObject json = map.get(mNews.getId());
                if (json != null) {
                    mNews.parseDataFromSph(json);
                } else {
                    // The miss is only logged. The item keeps its earlier article fields and the
                    // loop goes on, so the other items are still merged.
                    Log.e(TAG, "no sph info for news " + mNews.getId());
                }
            }
        } catch (JSONException e) {
            throw new SoshiokException(e.getMessage());
        }
    }

    /**
     * Merges the vnv counters of jsonArr into the news of newsArr with the same id.
     */
    public static void mergeVnvNewsInfo(List<MNews> newsArr, JSONArray jsonArr) throws SoshiokException {
        try {
            Map<String, JSONObject> map = DataParsingController.mapById(jsonArr);
            for (MNews mNews : newsArr) {
                JSONObject json = map.get(mNews.getId());
                if (json != null) {
                    // A vnv miss is not logged. The item keeps its counters, which are 0 and false
                    // on an item that was never merged.
                    mNews.parseDataFromVnv(json);
                }
            }
        } catch (JSONException e) {
            throw new SoshiokException(e.getMessage());
        }
    }

    public void parseDataFromSph(JSONObject json) {
        // The throwaway object lets the @SerializedName keys apply. Only the article fields below
        // are copied out of it, so any counters in the row are ignored.
        MNews tmp = new Gson().fromJson(json.toString(), MNews.class);
        // Example: the row {"id":"12"} with no content_id gives contentId "12".
        this.contentId = tmp.contentId != null ? tmp.contentId : tmp.id;
        // Each copy overwrites the field even when the row lacks the key. A matched row therefore
        // clears fields it leaves out, while an unmatched item keeps all of its fields.
        this.title = tmp.title;
        this.summary = tmp.summary;
        this.content = tmp.content;
        this.featuredImage = tmp.featuredImage;
        this.articleUrl = tmp.articleUrl;
        this.externalUrl = tmp.externalUrl;
        this.authorName = tmp.authorName;
        this.customAuthor = tmp.customAuthor;
        this.publisherName = tmp.publisherName;
        this.customPublisher = tmp.customPublisher;
        this.created_at = tmp.created_at;
    }

    public void parseDataFromVnv(JSONObject json) {
        MNews tmp = new Gson().fromJson(json.toString(), MNews.class);
        // Counters and flags that are absent from the row arrive as 0 or false and replace the
        // current values.
        this.viewsCount = tmp.viewsCount;
        this.likesCount = tmp.likesCount;
        this.commentsCount = tmp.commentsCount;
        this.liked = tmp.liked;
        this.bookmarked = tmp.bookmarked;
        this.commented = tmp.commented;
        this.lastCommentContent = tmp.lastCommentContent;
        this.lastCommentUserAvatar = tmp.lastCommentUserAvatar;
    }

    /**
     * Comma-joined ids, e.g. "12,7,30"; "" for an empty list.
     */
    public static String getIdsFromNews(List<MNews> newsArr) {
        StringBuilder ids = new StringBuilder();
        for (MNews mNews : newsArr) {
            // Items with a null id are skipped and leave no empty slot in the list.
            if (mNews.getId() == null) {
                continue;
            }
            // The comma is written only once an id is already in the builder, so there is no
            // leading or trailing comma. Example: ids "12", null and "7" give "12,7".
            if (ids.length() > 0) {
                ids.append(",");
            }
            ids.append(mNews.getId());
        }
        return ids.toString();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getContentId() {
        // Example: an item that never went through the sph pass has a null contentId, so this
        // returns its id.
        return contentId != null ? contentId : id;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public String getContent() {
        return content;
    }

    public String getFeaturedImage() {
        return featuredImage;
    }

    public String getArticleUrl() {
        return articleUrl;
    }

    public String getExternalUrl() {
        return externalUrl;
    }

    public String getAuthorName() {
        return authorName;
    }

    public String getCustomAuthor() {
        return customAuthor;
    }

    public String getPublisherName() {
        return publisherName;
    }

    public String getCustomPublisher() {
        return customPublisher;
    }

    public String getCreated_at() {
        return created_at;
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
