/*
 * Gson reads a recipe from the recipes list: the article fields, the ingredient and method lists,
 * and the counters. mergeVnvRecipesInfo then indexes presenter rows by id through
 * DataParsingController.mapById. For each recipe with a matching row, parseDataFromVnv copies only
 * the counters, flags, rating, noted and last-comment fields out of a throwaway parse of that row.
 * getIdsFromRecipes builds the comma list of ids. The two list getters fill in empty lists, so
 * callers can iterate without null checks.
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
 * Recipe article. The sph fields come from the recipes list, the counters and flags from the
 * presenter (mergeVnvRecipesInfo). objectId is the id a bookmark or search result names the
 * recipe by.
 */
public class MRecipe implements Serializable {

    @SerializedName("id")
    private String id;
    /**
     * Kept apart from id. The merge matches rows on id, never on objectId.
     */
    @SerializedName("object_id")
    private String objectId;
    /**
     * Has a setter but no getter in this class.
     */
    @SerializedName("type")
    private String type;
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
    @SerializedName("author_name")
    private String authorName;
    @SerializedName("custom_author")
    private String customAuthor;
    @SerializedName("publisher_name")
    private String publisherName;
    @SerializedName("custom_publisher")
    private String customPublisher;
    /**
     * Read from created_date, not created_at as in MNews.
     */
    @SerializedName("created_date")
    private String createdDate;
    /**
     * Each element takes only amount from the JSON. Its checked tick is transient, so it is
     * neither read from JSON nor kept through serialization.
     */
    @SerializedName("ingredients")
    private List<MIngredient> ingredients;
    @SerializedName("methods")
    private List<MMethod> methods;
    /**
     * Reads as 0.0 when absent. The presenter pass overwrites it together with noted.
     */
    @SerializedName("rating")
    private float rating;
    @SerializedName("noted")
    private boolean noted;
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
     * Merges the presenter rows of jsonArr into the recipes with the same id.
     */
    public static void mergeVnvRecipesInfo(List<MRecipe> recipesArr, JSONArray jsonArr) throws SoshiokException {
        // mapById can throw the checked JSONException, which is rethrown as SoshiokException with
        // its message.
        try {
            Map<String, JSONObject> map = DataParsingController.mapById(jsonArr);
            for (MRecipe mRecipe : recipesArr) {
                // A recipe with no matching row is skipped without a log and keeps its current
                // counters and flags.
                JSONObject json = map.get(mRecipe.getId());
                if (json != null) {
                    mRecipe.parseDataFromVnv(json);
                }
            }
        } catch (JSONException e) {
            throw new SoshiokException(e.getMessage());
        }
    }

    public void parseDataFromVnv(JSONObject json) {
        // Parsing the whole row with Gson applies the @SerializedName keys. Any article fields in
        // the row are ignored because only the presenter fields below are copied.
        MRecipe tmp = new Gson().fromJson(json.toString(), MRecipe.class);
        // Every copy overwrites its field. A key missing from the row sets it to 0, 0.0, false or
        // null, not to the earlier value.
        this.viewsCount = tmp.viewsCount;
        this.likesCount = tmp.likesCount;
        this.commentsCount = tmp.commentsCount;
        this.liked = tmp.liked;
        this.bookmarked = tmp.bookmarked;
        this.commented = tmp.commented;
        // Unlike the news vnv pass, this pass also carries the rating and noted values.
        this.rating = tmp.rating;
        this.noted = tmp.noted;
        this.lastCommentContent = tmp.lastCommentContent;
        this.lastCommentUserAvatar = tmp.lastCommentUserAvatar;
    }

    /**
     * Comma-joined ids, e.g. "12,7,30"; "" for an empty list.
     */
    public static String getIdsFromRecipes(List<MRecipe> recipesArr) {
        StringBuilder ids = new StringBuilder();
        for (MRecipe mRecipe : recipesArr) {
            // Recipes with a null id are skipped.
            if (mRecipe.getId() == null) {
                continue;
            }
            // The separator goes in only after an id is already written. Example: ids "5", "9" and
            // null give "5,9", and an all-null list gives "".
            if (ids.length() > 0) {
                ids.append(",");
            }
            ids.append(mRecipe.getId());
        }
        return ids.toString();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void setType(String type) {
        this.type = type;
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

    public String getCreatedDate() {
        return createdDate;
    }

    /**
     * Never null; the list created here is stored.
     */
    public List<MIngredient> getIngredients() {
        // The created list is stored, so ingredients added through it stay on the recipe and are
        // serialized with it.
        if (ingredients == null) {
            ingredients = new ArrayList<MIngredient>();
        }
        return ingredients;
    }

    public List<MMethod> getMethods() {
        // Same lazy fill as getIngredients, for the method steps.
        if (methods == null) {
            methods = new ArrayList<MMethod>();
        }
        return methods;
    }

    public float getRating() {
        return rating;
    }

    /**
     * Lets the app change the rating in place until the next presenter merge overwrites it.
     */
    public void setRating(float rating) {
        this.rating = rating;
    }

    public boolean isNoted() {
        return noted;
    }

    public void setNoted(boolean noted) {
        this.noted = noted;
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
