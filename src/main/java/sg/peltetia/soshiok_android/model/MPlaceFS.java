/*
 * Holds a place whose name and nested location and stats objects Gson binds. Its categories list
 * is rebuilt by updateListCategories from an org.json array, binding each element to
 * MCategoriesFS. The getters return fields as stored, so they may be null.
 */
package sg.peltetia.soshiok_android.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MPlaceFS {
	@SerializedName("name")
	private String name;
	@SerializedName("location")
	private MLocationFS location;
	@SerializedName("stats")
	private MStatsFS stats;
	/**
	 * Has no annotation, so Gson matches it by the field name "categories".
	 */
	private List<MCategoriesFS> categories;
	
	public MStatsFS getStats() {
		return stats;
	}
	public void setStats(MStatsFS stats) {
		this.stats = stats;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public MLocationFS getLocation() {
		return location;
	}
	public void setLocation(MLocationFS location) {
		this.location = location;
	}
	public List<MCategoriesFS> getCategories() {
		return categories;
	}
	public void setCategories(List<MCategoriesFS> categories) {
		this.categories = categories;
	}
	
	/**
	 * Builds a new list and assigns it only after the whole array parses. A JSONException on any
	 * element propagates and leaves categories unchanged, and an empty array yields an empty list.
	 */
	public void updateListCategories(JSONArray jsonArr) throws JSONException{
		Gson gson = new Gson();
		List<MCategoriesFS> listCategories = new ArrayList<MCategoriesFS>();
		for(int i=0; i<jsonArr.length(); i++){
			JSONObject jsCategories = jsonArr.getJSONObject(i);
			MCategoriesFS categories = gson.fromJson(jsCategories.toString(), MCategoriesFS.class);
			listCategories.add(categories);
		}
		this.categories = listCategories;
	}
	
}
