/*
 * Holds one challenge record that Gson binds from JSON through the @SerializedName keys. The quiz
 * option and claim photo lists can also be rebuilt afterwards from a JSONObject: updateQuizOptions
 * and updateClaimPhotos walk the org.json array and bind each element with Gson. Every String
 * getter replaces a null field with "" and stores it. Both list getters create and store an empty
 * ArrayList. So no getter of a String or list returns null. The three boolean flags are
 * primitives, so they read false when their keys are absent.
 */
package sg.peltetia.soshiok_android.model;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MChallenge {
	/**
	 * Log tag for the messages written when a list key is missing in updateClaimPhotos or
	 * updateQuizOptions.
	 */
	public static final String TAG = "MChallenge";
	@SerializedName("challengeType")
	private String challengeType;
	@SerializedName("challengeTypeId")
	private String challengeTypeId;
	@SerializedName("challengeTypeImage")
	private String challengeTypeImage;
	/**
	 * claimNo, commentNo and likeNo are kept as strings, so an absent count reads as "" through
	 * its getter, not "0".
	 */
	@SerializedName("claimNo")
	private String claimNo;
	@SerializedName("commentNo")
	private String commentNo;
	@SerializedName("createdAtFormatted")
	private String createdAtFormatted;
	@SerializedName("id")
	private String id;
	@SerializedName("imageLarge")
	private String imageLarge;
	@SerializedName("imageMedium")
	private String imageMedium;
	@SerializedName("imageSmall")
	private String imageSmall;
	@SerializedName("imageType")
	private String imageType;
	@SerializedName("likeNo")
	private String likeNo;
	/**
	 * locationOnly, photoOnly and repeat are primitives, so a key absent from the JSON leaves them
	 * false.
	 */
	@SerializedName("locationOnly")
	private boolean locationOnly;
	@SerializedName("photoOnly")
	private boolean photoOnly;
	/**
	 * Has no annotation, so Gson matches it by the field name "quizOptions"; updateQuizOptions
	 * replaces it wholesale.
	 */
	private List<MQuizOption> quizOptions;
	@SerializedName("ratings")
	private String ratings;
	@SerializedName("repeat")
	private boolean repeat;
	@SerializedName("title")
	private String title;
	@SerializedName("unlockable")
	private String unlockable;
	@SerializedName("userId")
	private String userId;
	@SerializedName("userName")
	private String userName;
	@SerializedName("userPhotoLarge")
	private String userPhotoLarge;
	@SerializedName("userPhotoSmall")
	private String userPhotoSmall;
	
	/**
	 * Has no annotation, so Gson matches it by the field name; updateClaimPhotos replaces it
	 * wholesale.
	 */
	private List<MClaimPhoto> claimPhotos;
	
	public String getChallengeType() {
		// The "" is written back into the field, so a getter call changes state and later reads
		// and serialization see "" instead of null.
		if(challengeType==null) challengeType = "";
		return challengeType;
	}
	public void setChallengeType(String challengeType) {
		this.challengeType = challengeType;
	}
	public String getChallengeTypeId() {
		if(challengeTypeId==null) challengeTypeId = "";
		return challengeTypeId;
	}
	public void setChallengeTypeId(String challengeTypeId) {
		this.challengeTypeId = challengeTypeId;
	}
	public String getChallengeTypeImage() {
		if(challengeTypeImage==null) challengeTypeImage = "";
		return challengeTypeImage;
	}
	public void setChallengeTypeImage(String challengeTypeImage) {
		this.challengeTypeImage = challengeTypeImage;
	}
	public String getClaimNo() {
		if(claimNo==null) claimNo = "";
		return claimNo;
	}
	public void setClaimNo(String claimNo) {
		this.claimNo = claimNo;
	}
	public String getCommentNo() {
		if(commentNo==null) commentNo = "";
		return commentNo;
	}
	public void setCommentNo(String commentNo) {
		this.commentNo = commentNo;
	}
	public String getCreatedAtFormatted() {
		if(createdAtFormatted==null) createdAtFormatted = "";
		return createdAtFormatted;
	}
	public void setCreatedAtFormatted(String createdAtFormatted) {
		this.createdAtFormatted = createdAtFormatted;
	}
	public String getId() {
		if(id==null) id = "";
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getImageLarge() {
		if(imageLarge==null) imageLarge = "";
		return imageLarge;
	}
	public void setImageLarge(String imageLarge) {
		this.imageLarge = imageLarge;
	}
	public String getImageMedium() {
		if(imageMedium==null) imageMedium = "";
		return imageMedium;
	}
	public void setImageMedium(String imageMedium) {
		this.imageMedium = imageMedium;
	}
	public String getImageSmall() {
		if(imageSmall==null) imageSmall = "";
		return imageSmall;
	}
	public void setImageSmall(String imageSmall) {
		this.imageSmall = imageSmall;
	}
	public String getImageType() {
		if(imageType==null) imageType = "";
		return imageType;
	}
	public void setImageType(String imageType) {
		this.imageType = imageType;
	}
	public String getLikeNo() {
		if(likeNo==null) likeNo = "";
		return likeNo;
	}
	public void setLikeNo(String likeNo) {
		this.likeNo = likeNo;
	}
	public boolean isLocationOnly() {
		return locationOnly;
	}
	public void setLocationOnly(boolean locationOnly) {
		this.locationOnly = locationOnly;
	}
	public boolean isPhotoOnly() {
		return photoOnly;
	}
	public void setPhotoOnly(boolean photoOnly) {
		this.photoOnly = photoOnly;
	}
	public List<MQuizOption> getQuizOptions() {
		// The lazily created list is stored in the field, so items a caller adds to the returned
		// list are kept on this object.
		if(quizOptions==null) quizOptions = new ArrayList<MQuizOption>();
		return quizOptions;
	}
	public void setQuizOptions(List<MQuizOption> quizOptions) {
		this.quizOptions = quizOptions;
	}
	public String getRatings() {
		if(ratings==null) ratings = "";
		return ratings;
	}
	public void setRatings(String ratings) {
		this.ratings = ratings;
	}
	public boolean isRepeat() {
		return repeat;
	}
	public void setRepeat(boolean repeat) {
		this.repeat = repeat;
	}
	public String getTitle() {
		if(title==null) title = "";
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getUnlockable() {
		if(unlockable==null) unlockable = "";
		return unlockable;
	}
	public void setUnlockable(String unlockable) {
		this.unlockable = unlockable;
	}
	public String getUserId() {
		if(userId==null) userId = "";
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getUserName() {
		if(userName==null) userName = "";
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getUserPhotoLarge() {
		if(userPhotoLarge==null) userPhotoLarge = "";
		return userPhotoLarge;
	}
	public void setUserPhotoLarge(String userPhotoLarge) {
		this.userPhotoLarge = userPhotoLarge;
	}
	public String getUserPhotoSmall() {
		if(userPhotoSmall==null) userPhotoSmall = "";
		return userPhotoSmall;
	}
	public void setUserPhotoSmall(String userPhotoSmall) {
		this.userPhotoSmall = userPhotoSmall;
	}
	public List<MClaimPhoto> getClaimPhotos() {
		if(claimPhotos==null) claimPhotos = new ArrayList<MClaimPhoto>();
		return claimPhotos;
	}
	public void setClaimPhotos(List<MClaimPhoto> claimPhotos) {
		this.claimPhotos = claimPhotos;
	}
	
	/**
	 * Rebuilds claimPhotos from the "claimPhotos" array. If the key is missing, is not an array,
	 * or an element is not an object, the JSONException is only logged. Elements parsed before the
	 * failure are kept: for a 3-element array whose second element is a string, the result holds 1
	 * photo, and a missing key gives an empty list.
	 */
	public void updateClaimPhotos(JSONObject json){
		Gson gson = new Gson();
		// Local list shadows the field; the field changes only at the end, once the loop has
		// stopped.
		List<MClaimPhoto> claimPhotos = new ArrayList<MClaimPhoto>();
		try {
			JSONArray jsonArray = json.getJSONArray("claimPhotos");
			for(int i=0; i<jsonArray.length(); i++){
				JSONObject jsClaimPhoto = jsonArray.getJSONObject(i);
				// Each element is turned back into text so that Gson can bind it to MClaimPhoto.
				MClaimPhoto mClaimPhoto = gson.fromJson(jsClaimPhoto.toString(), MClaimPhoto.class);
				claimPhotos.add(mClaimPhoto);
			}
		} catch (JSONException e) {
			Log.e(TAG, "The challenge hasn't got CLAIM PHOTO field");
		}
		// Runs even after a caught exception, so the previous claimPhotos are always replaced.
		this.claimPhotos = claimPhotos;
	}
	
	/**
	 * Same flow as updateClaimPhotos, for the "quizOptions" array.
	 */
	public void updateQuizOptions(JSONObject json){
		Gson gson = new Gson();
		List<MQuizOption> quizOptions = new ArrayList<MQuizOption>();
		try {
			JSONArray jsonArray = json.getJSONArray("quizOptions");
			for(int i=0; i<jsonArray.length(); i++){
				JSONObject jsQuizOption = jsonArray.getJSONObject(i);
				MQuizOption mQuizOption = gson.fromJson(jsQuizOption.toString(), MQuizOption.class);
				quizOptions.add(mQuizOption);
			}
		} catch (JSONException e) {
			Log.e(TAG, "The challenge hasn't got QUIZ OPTIONS field");
		}
		this.quizOptions = quizOptions;
	}
	
	/**
	 * Empties quizOptions in place before dropping it, so a caller still holding the list from
	 * getQuizOptions sees it empty; the next getQuizOptions call creates a fresh list. claimPhotos
	 * is not touched.
	 */
	public void clear(){
		if(quizOptions!=null){
			quizOptions.clear();
			quizOptions = null;
		}
	}

}
