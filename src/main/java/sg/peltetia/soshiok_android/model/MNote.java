/*
 * Holds one note tied to a recipe, bound by Gson from JSON. Snake_case keys such as "recipe_id"
 * map to camelCase fields, and every field is a String that stays null when its key is absent.
 */
package sg.peltetia.soshiok_android.model;

import com.google.gson.annotations.SerializedName;

public class MNote {
	@SerializedName("id")
	private String id;
	@SerializedName("content")
	private String content;
	@SerializedName("featured_image")
	private String featuredImage;
	/**
	 * Kept as the raw string from the JSON; nothing here parses it as a date.
	 */
	@SerializedName("updated_at")
	private String updatedAt;
	@SerializedName("recipe_name")
	private String recipeName;
	@SerializedName("recipe_id")
	private String recipeId;
	
	public void setId(String id) {
		this.id = id;
	}
	public String getId() {
		return id;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getContent() {
		return content;
	}
	public void setFeaturedImage(String featuredImage) {
		this.featuredImage = featuredImage;
	}
	public String getFeaturedImage() {
		return featuredImage;
	}
	public void setUpdatedAt(String updatedAt) {
		this.updatedAt = updatedAt;
	}
	public String getUpdatedAt() {
		return updatedAt;
	}
	public void setRecipeName(String recipeName) {
		this.recipeName = recipeName;
	}
	public String getRecipeName() {
		return recipeName;
	}
	public void setRecipeId(String recipeId) {
		this.recipeId = recipeId;
	}
	public String getRecipeId() {
		return recipeId;
	}
	
	
	
}
