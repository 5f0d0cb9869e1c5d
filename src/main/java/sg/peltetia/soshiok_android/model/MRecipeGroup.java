package sg.peltetia.soshiok_android.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A group of recipes: a cuisine, a column or a publication. type says which of the three it is
 * ("cuisine", "columns" or "publication") and is set by the parser, since each kind comes from
 * its own list.
 */
public class MRecipeGroup implements Serializable {
	@SerializedName("id")
	private String id;
	@SerializedName("type_name")
	private String typeName;
	@SerializedName("image_url")
	private String imageUrl;
	@SerializedName("total_recipe_count")
	private String totalRecipeCount;
	private String type;
	
	public String getId() {
		return id;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getTypeName() {
		return typeName;
	}
	public String getImageUrl() {
		return imageUrl;
	}
	public String getTotalRecipeCount() {
		return totalRecipeCount;
	}
}
