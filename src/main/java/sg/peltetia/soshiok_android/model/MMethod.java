package sg.peltetia.soshiok_android.model;

import com.google.gson.annotations.SerializedName;

/**
 * One step of a recipe's method, with an optional picture.
 */
public class MMethod {
	@SerializedName("content")
	private String content;
	@SerializedName("image_url")
	private String imageUrl;
	
	public String getContent() {
		return content;
	}
	public String getImageUrl() {
		return imageUrl;
	}
}
