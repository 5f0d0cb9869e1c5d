/*
 * Holds one comment as Gson reads it from the keys content, created_at, user_name and user_avatar.
 * createdAt stays the server's string and is not parsed.
 */
package sg.peltetia.soshiok_android.model;

import com.google.gson.annotations.SerializedName;

/**
 * A user's comment on an article.
 */
public class MComment {
	@SerializedName("content")
	private String content;
	@SerializedName("created_at")
	private String createdAt;
	@SerializedName("user_name")
	private String userName;
	@SerializedName("user_avatar")
	private String userAvatar;
	
	/**
	 * Gson fills the fields by key after building the object with this constructor.
	 */
	public MComment() {}
	
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getCreatedAt() {
		return createdAt;
	}
	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}
	public String getUserName() {
		return userName;
	}
	public String getUserAvatar() {
		return userAvatar;
	}
	public void setUserAvatar(String userAvatar) {
		this.userAvatar = userAvatar;
	}
}
