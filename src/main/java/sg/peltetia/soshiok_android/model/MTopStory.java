package sg.peltetia.soshiok_android.model;

import com.google.gson.annotations.SerializedName;

/**
 * A story on the home page carousel. type is "news" or "review", and contentId is the id of that
 * news or review.
 */
public class MTopStory {
	@SerializedName("title")
	private String title;
	@SerializedName("image_url")
	private String imageUrl;
	@SerializedName("type")
	private String type;
	@SerializedName("external_url")
	private String externalUrl;
	@SerializedName("content_id")
	private String contentId;
	
	public MTopStory() {}
	
	public String getTitle() {
		return title;
	}
	public String getImageUrl() {
		return imageUrl;
	}
	public String getType() {
		return type;
	}
	public String getExternalUrl() {
		return externalUrl;
	}
	public String getContentId() {
		return contentId;
	}
}
