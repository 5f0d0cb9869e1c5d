/*
 * Describes one redeemable reward as Gson reads it from JSON. It has no setters, so the values
 * stay as parsed.
 */
package sg.peltetia.soshiok_android.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A reward that can be redeemed for price points.
 */
public class MRewardItem implements Serializable {
	@SerializedName("id")
	private String id;
	@SerializedName("name")
	private String name;
	@SerializedName("description")
	private String description;
	/**
	 * Unlike the snake_case keys of other models, these keys are camelCase, and the annotations
	 * must match them exactly.
	 */
	@SerializedName("imageSmall")
	private String imageSmall;
	@SerializedName("imageLarge")
	private String imageLarge;
	/**
	 * A missing price key leaves the price at 0.
	 */
	@SerializedName("price")
	private int price;
	
	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
	public String getDescription() {
		return description;
	}
	public String getImageSmall() {
		return imageSmall;
	}
	public String getImageLarge() {
		return imageLarge;
	}
	public int getPrice() {
		return price;
	}
}
