package sg.peltetia.soshiok_android.model;

import com.google.gson.annotations.SerializedName;

/**
 * One line of the recent activities feed: a user's action ("like", "comment", ...) on an object
 * of objectType with objectId.
 */
public class MRecentActivity {
	@SerializedName("action")
	private String action;
	@SerializedName("object_id")
	private String objectId;
	@SerializedName("object_name")
	private String objectName;
	@SerializedName("object_type")
	private String objectType;
	@SerializedName("user_name")
	private String userName;
	@SerializedName("user_avatar")
	private String userAvatar;
	@SerializedName("created_at")
	private String createdAt;
	
	public String getAction() {
		return action;
	}
	public String getObjectId() {
		return objectId;
	}
	public String getObjectName() {
		return objectName;
	}
	public String getObjectType() {
		return objectType;
	}
	public String getUserName() {
		return userName;
	}
	public String getUserAvatar() {
		return userAvatar;
	}
	public String getCreatedAt() {
		return createdAt;
	}
}
