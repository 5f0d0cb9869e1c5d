package sg.peltetia.soshiok_android.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One step of a recipe's method, with an optional picture.
 */
public class MMethod implements Serializable {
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
