/*
 * Holds one cuisine as Gson reads it from JSON. Being Serializable, it can be written whole with
 * Java serialization.
 */
package sg.peltetia.soshiok_android.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A cuisine of the "where to eat" guide. type is the cuisine's display name.
 */
public class MCuisine implements Serializable {
	@SerializedName("id")
	private String id;
	@SerializedName("type")
	private String type;
	@SerializedName("description")
	private String description;
	@SerializedName("featured_image")
	private String featuredImage;
	/**
	 * Kept as the JSON string, not a number, so callers must parse it before counting or
	 * comparing.
	 */
	@SerializedName("total_restaurant_count")
	private String totalRestaurantCount;
	
	public String getId() {
		return id;
	}
	public String getType() {
		return type;
	}
	public String getDescription() {
		return description;
	}
	public String getFeaturedImage() {
		return featuredImage;
	}
	public String getTotalRestaurantCount() {
		return totalRestaurantCount;
	}
}
