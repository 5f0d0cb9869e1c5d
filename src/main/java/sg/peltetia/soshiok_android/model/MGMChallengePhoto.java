/*
 * Holds one claim photo record that Gson binds from JSON, with counts and ids stored as ints,
 * together with the challenge it belongs to. The challenge is set by updateMChallenge from the
 * nested "challenge" object, or by setmChallenge. Getters return fields exactly as stored, so
 * absent strings read null and absent ints read 0.
 */
package sg.peltetia.soshiok_android.model;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class MGMChallengePhoto {
	public static final String TAG = "MGMChallengePhoto";
	/**
	 * updateMChallenge reads this from the JSON key "challenge", which differs from the field
	 * name.
	 */
	private MChallenge mChallenge;
	@SerializedName("claimPhotoLarge")
	private String claimPhotoLarge;
	@SerializedName("claimPhotoMedium")
	private String claimPhotoMedium;
	@SerializedName("claimPhotoSmall")
	private String claimPhotoSmall;
	@SerializedName("claimPhotoType")
	private String claimPhotoType;
	@SerializedName("claimType")
	private String claimType;
	/**
	 * The counts, id, points and userId are ints here, while MChallenge keeps its counts as
	 * strings.
	 */
	@SerializedName("commentNo")
	private int commentNo;
	@SerializedName("createdAtFormatted")
	private String createdAtFormatted;

	@SerializedName("id")
	private int id;
	@SerializedName("likeNo")
	private int likeNo;
	@SerializedName("message")
	private String message;
	@SerializedName("points")
	private int points;
	@SerializedName("userId")
	private int userId;
	@SerializedName("userName")
	private String userName;
	@SerializedName("userPhotoLarge")
	private String userPhotoLarge;
	@SerializedName("userPhotoSmall")
	private String userPhotoSmall;
	
	
	public MChallenge getmChallenge() {
		return mChallenge;
	}
	public void setmChallenge(MChallenge mChallenge) {
		this.mChallenge = mChallenge;
	}
	public String getClaimPhotoLarge() {
		return claimPhotoLarge;
	}
	public void setClaimPhotoLarge(String claimPhotoLarge) {
		this.claimPhotoLarge = claimPhotoLarge;
	}
	public String getClaimPhotoMedium() {
		return claimPhotoMedium;
	}
	public void setClaimPhotoMedium(String claimPhotoMedium) {
		this.claimPhotoMedium = claimPhotoMedium;
	}
	public String getClaimPhotoSmall() {
		return claimPhotoSmall;
	}
	public void setClaimPhotoSmall(String claimPhotoSmall) {
		this.claimPhotoSmall = claimPhotoSmall;
	}
	public String getClaimPhotoType() {
		return claimPhotoType;
	}
	public void setClaimPhotoType(String claimPhotoType) {
		this.claimPhotoType = claimPhotoType;
	}
	public String getClaimType() {
		return claimType;
	}
	public void setClaimType(String claimType) {
		this.claimType = claimType;
	}
	public int getCommentNo() {
		return commentNo;
	}
	public void setCommentNo(int commentNo) {
		this.commentNo = commentNo;
	}
	public String getCreatedAtFormatted() {
		return createdAtFormatted;
	}
	public void setCreatedAtFormatted(String createdAtFormatted) {
		this.createdAtFormatted = createdAtFormatted;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getLikeNo() {
		return likeNo;
	}
	public void setLikeNo(int likeNo) {
		this.likeNo = likeNo;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public int getPoints() {
		return points;
	}
	public void setPoints(int points) {
		this.points = points;
	}
	public int getUserId() {
		return userId;
	}
	public void setUserId(int userId) {
		this.userId = userId;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getUserPhotoLarge() {
		return userPhotoLarge;
	}
	public void setUserPhotoLarge(String userPhotoLarge) {
		this.userPhotoLarge = userPhotoLarge;
	}
	public String getUserPhotoSmall() {
		return userPhotoSmall;
	}
	public void setUserPhotoSmall(String userPhotoSmall) {
		this.userPhotoSmall = userPhotoSmall;
	}
	/**
	 * Calls mChallenge.getTitle(), so a challenge must be set before this is used; getTitle turns
	 * a missing title into "".
	 */
	@Override
	public String toString() {
		return "MGMChallengePhoto [mChallenge=" + mChallenge.getTitle()
				+ ", claimPhotoLarge=" + claimPhotoLarge
				+ ", claimPhotoMedium=" + claimPhotoMedium
				+ ", claimPhotoSmall=" + claimPhotoSmall
				+ ", claimPhotoType=" + claimPhotoType + ", claimType="
				+ claimType + ", commentNo=" + commentNo
				+ ", createdAtFormatted=" + createdAtFormatted + ", id=" + id
				+ ", likeNo=" + likeNo + ", message=" + message + ", points="
				+ points + ", userId=" + userId + ", userName=" + userName
				+ ", userPhotoLarge=" + userPhotoLarge + ", userPhotoSmall="
				+ userPhotoSmall + "]";
	}
	
	/**
	 * Binds the nested "challenge" object to MChallenge via its text. If the key is missing or is
	 * not an object, the error is logged and the previous mChallenge is kept.
	 */
	public void updateMChallenge(JSONObject json){
		Gson gson = new Gson();
		try {
			JSONObject jsChallenge = json.getJSONObject("challenge");
			MChallenge mChallenge = gson.fromJson(jsChallenge.toString(), MChallenge.class);
			// Reached only when the lookup succeeded, so a failed update never clears an existing
			// challenge.
			this.mChallenge = mChallenge;
		} catch (JSONException e) {
			Log.e(TAG, "Get challenge failed");
		}
	}
}
