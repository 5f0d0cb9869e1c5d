package sg.peltetia.soshiok_android.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A dish of the "where to eat" guide; totalCount is the number of restaurants serving it.
 */
public class MDish implements Serializable {
	@SerializedName("id")
	private String id;
	@SerializedName("name")
	private String name;
	@SerializedName("featured_image")
	private String featuredImage;
	@SerializedName("total_count")
	private String totalCount;
	
	public String getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public String getFeaturedImage() {
		return featuredImage;
	}
	public String getTotalCount() {
		return totalCount;
	}
}
