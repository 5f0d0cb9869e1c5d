/*
 * Describes the reviewer attached to a review. It can be filled by Gson through the annotated
 * fields, as MReview.parseDataFromSph does, or by the JSONObject constructor, which reads each key
 * by hand. The constructor handles missing keys one field at a time: it logs each failure under
 * TAG and leaves that field at its default, so a partial JSON object still yields a usable
 * instance.
 */
package sg.peltetia.soshiok_android.model;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MReviewer implements Serializable {

    private static final long serialVersionUID = -2046157651029119894L;

    public static final String TAG = "avatar_url";

    /**
     * criticId and id, like criticName and name, are filled from separate keys; nothing here
     * derives one from the other or falls back between them.
     */
    @SerializedName("critic_id")
    private String criticId;

    @SerializedName("id")
    private String id;

    @SerializedName("critic_name")
    private String criticName;

    @SerializedName("name")
    private String name;

    @SerializedName("publisher_id")
    private String publisherId;

    @SerializedName("publisher_name")
    private String publisherName;

    @SerializedName("submitted_reviews")
    private int submittedReviews;

    @SerializedName("avatar_url")
    private String avatarUrl;

    /**
     * Each key is read in its own try block, so a missing or null key only leaves its field null,
     * or 0 for submittedReviews, and the remaining keys still load.
     */
    public MReviewer(JSONObject json) {
        try {
            this.criticId = json.getString("critic_id");
        } catch (JSONException e) {
            Log.e(TAG, "Parse criticId failed");
        }

        try {
            this.id = json.getString("id");
        } catch (JSONException e) {
            Log.e(TAG, "Parse id failed");
        }

        try {
            this.criticName = json.getString("critic_name");
        } catch (JSONException e) {
            Log.e(TAG, "Parse criticName failed");
        }

        try {
            this.name = json.getString("name");
        } catch (JSONException e) {
            Log.e(TAG, "Parse name failed");
        }

        try {
            this.publisherId = json.getString("publisher_id");
        } catch (JSONException e) {
            Log.e(TAG, "Parse publisher_id failed");
        }

        try {
            this.publisherName = json.getString("publisher_name");
        } catch (JSONException e) {
            Log.e(TAG, "Parse publisher_name failed");
        }

        try {
            // The value is read as a string and then parsed, so both 12 and "12" give 12; a
            // non-integer such as "3.5" throws NumberFormatException and the count stays 0.
            this.submittedReviews = Integer.parseInt(json.getString("submitted_reviews"));
        } catch (NumberFormatException e) {
            Log.e(TAG, "Convert submitted-reviews failed");
        } catch (JSONException e) {
            Log.e(TAG, "Parse submitted-reviews failed");
        }

        try {
            this.avatarUrl = json.getString("avatar_url");
        } catch (JSONException e) {
            Log.e(TAG, "Parse avatar-url failed");
        }
    }

    /**
     * Debug summary of identity and publisher data; criticId and criticName are not printed.
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("------------------------------").append("\n");
        b.append("id: ").append(id).append("\n");
        b.append("name:").append(name).append("\n");
        b.append("publisher_id:").append(publisherId).append("\n");
        b.append("publisher_name:").append(publisherName).append("\n");
        b.append("avatar-url: ").append(avatarUrl).append("\n");
        b.append("submitted-reviews: ").append(submittedReviews).append("\n");

        return b.toString();
    }

    public String getCriticId() {
        return criticId;
    }

    public void setCriticId(String criticId) {
        this.criticId = criticId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCriticName() {
        return criticName;
    }

    public void setCriticName(String criticName) {
        this.criticName = criticName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPublisherId() {
        return publisherId;
    }

    public void setPublisherId(String publisherId) {
        this.publisherId = publisherId;
    }

    public String getPublisherName() {
        return publisherName;
    }

    public void setPublisherName(String publisherName) {
        this.publisherName = publisherName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public int getSubmittedReviews() {
        return submittedReviews;
    }

    public void setSubmittedReviews(int submittedReviews) {
        this.submittedReviews = submittedReviews;
    }

}
