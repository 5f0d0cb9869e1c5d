/*
 * Keeps per-article notes on the device as one JSON array string, stored under the "saved_note"
 * key of the app's shared preferences. Each note is an MNote serialized by Gson, so its
 * @SerializedName keys fix the stored field names. writeNote reads the whole array, adds, updates
 * or removes one entry by article id, and writes the whole array back; readNote and readAllNotes
 * parse the same string to return one note's text or every note. Article ids are compared ignoring
 * case throughout.
 */
package sg.peltetia.soshiok_android.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoteUtility {

	public static final String TAG = "NoteUtility";
	private static Gson gson = new Gson();

	public static void writeNote(Context mContext, String articleId,
			String note, String createdAt, String imageUrl) throws IOException {
		boolean isUpdate = false;
		int posUpdate = -1;
		List<MNote> lstNote = new ArrayList<MNote>();
		MNote newNote = new MNote(articleId, note, createdAt, imageUrl);
		StringBuilder builder = new StringBuilder();
		SharedPreferences prefs = AppSharedPreferences
				.getAppSharedPrerences(mContext);
		SharedPreferences.Editor editor = prefs.edit();
		// A missing key yields "", which the branch below treats as no notes stored yet.
		builder.append(prefs.getString("saved_note", ""));
		// If the stored string can't be parsed, the failure is caught below and printed, and the
		// stored value stays as it was.
		try {
			if (!TextUtils.isEmpty(builder.toString())) {
				// check if article is exist
				JSONArray jsonArrNote = new JSONArray(builder.toString());
				for (int i = 0; i < jsonArrNote.length(); i++) {
					MNote mNote = gson.fromJson(jsonArrNote.getJSONObject(i)
							.toString(), MNote.class);
					lstNote.add(mNote);
				}
				// Only the first entry whose article id matches, ignoring case, is updated or
				// removed.
				for (int i = 0; i < lstNote.size(); i++) {
					if (lstNote.get(i).getArticleid()
							.equalsIgnoreCase(articleId)) {
						isUpdate = true;
						posUpdate = i;
						break;
					}
				}
				// An empty note deletes an existing entry, but with no existing entry the new note
				// is appended even when empty. Example: stored [a1, a2] and writeNote(a2, "")
				// leave [a1]; writeNote(a3, "x") gives [a1, a2, a3].
				if (isUpdate) {
					if (TextUtils.isEmpty(note)) {
						lstNote.remove(posUpdate);
					} else {
						lstNote.get(posUpdate).setNote(note);
						lstNote.get(posUpdate).setCreatedAt(createdAt);
						lstNote.get(posUpdate).setImageUrl(imageUrl);
					}
				} else {
					lstNote.add(newNote);
				}
			} else {
				new JSONArray();
				lstNote.add(newNote);
			}

			Log.e(TAG, "Saved data: " + gson.toJson(lstNote));
			// The full list replaces the stored string, and commit writes it synchronously before
			// returning.
			editor.putString("saved_note", gson.toJson(lstNote));
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the note text of the first entry matching articleId, or "" when nothing matches,
	 * nothing is stored, or the stored string can't be parsed.
	 */
	public static String readNote(Context mContext, String articleId) {
		StringBuilder builder = new StringBuilder();
		List<MNote> lstNote = new ArrayList<MNote>();
		builder.append(AppSharedPreferences.getAppSharedPrerences(mContext)
				.getString("saved_note", ""));
		Log.e(TAG, "Read: " + builder.toString());
		try {
			if (!TextUtils.isEmpty(builder.toString())) {
				// get all content
				JSONArray jsonArrNote = new JSONArray(builder.toString());
				for (int i = 0; i < jsonArrNote.length(); i++) {
					JSONObject jsonNote = jsonArrNote.getJSONObject(i);
					MNote mNote = gson.fromJson(jsonNote.toString(), MNote.class);
					lstNote.add(mNote);
				}
				for (MNote mNote : lstNote) {
					if (mNote.getArticleid().equalsIgnoreCase(articleId)) {
						return mNote.getNote();
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		return "";
	}

	/**
	 * Returns every stored note in stored order. It returns null when nothing is stored or parsing
	 * fails, but an empty list when the stored array is "[]", so callers must check for both.
	 */
	public static List<MNote> readAllNotes(Context mContext) {
		StringBuilder builder = new StringBuilder();
		List<MNote> lstNote = new ArrayList<MNote>();
		builder.append(AppSharedPreferences.getAppSharedPrerences(mContext)
				.getString("saved_note", ""));
		Log.e(TAG, "Read: " + builder.toString());
		try {
			if (!TextUtils.isEmpty(builder.toString())) {
				// get all content
				JSONArray jsonArrNote = new JSONArray(builder.toString());
				for (int i = 0; i < jsonArrNote.length(); i++) {
					JSONObject jsonNote = jsonArrNote.getJSONObject(i);
					MNote mNote = gson.fromJson(jsonNote.toString(), MNote.class);
					lstNote.add(mNote);
				}
			} else {
				lstNote = null;
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			lstNote = null;
		}
		return lstNote;
	}

	/**
	 * Check if note exists Return position if exist, -1 if not exist
	 *
	 * @throws JSONException
	 */
	public static int getPositionIfExist(JSONArray jsonArr, String articleId)
			throws JSONException {
		// Reads the raw "articleid" key, the same name MNote serializes to, and throws
		// JSONException if an element is not an object or lacks that key.
		int position = -1;

		for (int i = 0; i < jsonArr.length(); i++) {
			if (jsonArr.getJSONObject(i).get("articleid")
					.toString()
					.equalsIgnoreCase(articleId)) {
				return i;
			}
		}

		return position;
	}

    public static class MNote  {
        @SerializedName("articleid")
        private String articleid;
        @SerializedName("note")
        private String note;
        @SerializedName("created_at")
        private String createdAt;
        @SerializedName("image_url")
        private String imageUrl;

        public MNote(String articleid, String note, String createdAt, String imageUrl) {
            this.articleid = articleid;
            this.note = note;
            this.createdAt = createdAt;
            this.imageUrl = imageUrl;
        }

        public String getArticleid() {
            return articleid;
        }

        public void setArticleid(String articleid) {
            this.articleid = articleid;
        }

        public String getNote() {
            return note;
        }

        public void setNote(String note) {
            this.note = note;
        }

        public String getCreatedAt() {
            return createdAt;
        }

        public void setCreatedAt(String createdAt) {
            this.createdAt = createdAt;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }

}
