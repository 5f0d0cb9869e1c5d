package sg.peltetia.soshiok_android.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The user's game profile (points and rewards). It is kept in the preferences as JSON, so Gson
 * writes and reads it with these keys.
 */
public class MGMUser implements Serializable {
	@SerializedName("userId")
	private String userId;
	@SerializedName("name")
	private String name;
	@SerializedName("email")
	private String email;
	@SerializedName("photoSmall")
	private String photoSmall;
	@SerializedName("photoLarge")
	private String photoLarge;
	@SerializedName("points")
	private String points;
	@SerializedName("pointsAvailableInBundle")
	private String pointsAvailableInBundle;
	
	public MGMUser() {}
	
	public String getUserId() {
		return userId;
	}
	public String getName() {
		return name;
	}
	public String getEmail() {
		return email;
	}
	public String getPhotoSmall() {
		return photoSmall;
	}
	public String getPhotoLarge() {
		return photoLarge;
	}
	public String getPoints() {
		return points;
	}
	public String getPointsAvailableInBundle() {
		return pointsAvailableInBundle;
	}
	public void setPointsAvailableInBundle(String pointsAvailableInBundle) {
		this.pointsAvailableInBundle = pointsAvailableInBundle;
	}
}
