/*
 * Holds one game record that Gson binds from JSON. Counts and ids are ints that default to 0, and
 * the flags are booleans that default to false when their keys are absent.
 */
package sg.peltetia.soshiok_android.model;

import com.google.gson.annotations.SerializedName;

public class MGame {
	@SerializedName("challengeNo")
	private int challengeNo;
	@SerializedName("claimNo")
	private int claimNo;
	@SerializedName("commentNo")
	private int commentNo;
	@SerializedName("createdAtFormatted")
	private String createdAtFormatted;
	@SerializedName("iconImage")
	private String iconImage;
	/**
	 * id and userId are ints here, while MChallenge stores its ids as strings.
	 */
	@SerializedName("id")
	private int id;
	/**
	 * The JSON key "private" is a Java keyword, so the field is named isPrivate and the annotation
	 * maps it; its accessors are isPrivate and setPrivate.
	 */
	@SerializedName("private")
	private boolean isPrivate;
	@SerializedName("playerNo")
	private int playerNo;
	@SerializedName("title")
	private String title;
	/**
	 * A boolean here, while MChallenge keeps unlockable as a String.
	 */
	@SerializedName("unlockable")
	private boolean unlockable;
	@SerializedName("userId")
	private int userId;
	
	
	public int getChallengeNo() {
		return challengeNo;
	}
	public void setChallengeNo(int challengeNo) {
		this.challengeNo = challengeNo;
	}
	public int getClaimNo() {
		return claimNo;
	}
	public void setClaimNo(int claimNo) {
		this.claimNo = claimNo;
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
	public String getIconImage() {
		return iconImage;
	}
	public void setIconImage(String iconImage) {
		this.iconImage = iconImage;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getPlayerNo() {
		return playerNo;
	}
	public void setPlayerNo(int playerNo) {
		this.playerNo = playerNo;
	}
	public boolean isPrivate() {
		return isPrivate;
	}
	public void setPrivate(boolean isPrivate) {
		this.isPrivate = isPrivate;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public boolean isUnlockable() {
		return unlockable;
	}
	public void setUnlockable(boolean unlockable) {
		this.unlockable = unlockable;
	}
	public int getUserId() {
		return userId;
	}
	public void setUserId(int userId) {
		this.userId = userId;
	}
	
	
}
