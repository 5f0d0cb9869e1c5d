package sg.peltetia.soshiok_android.model;

import com.google.gson.annotations.SerializedName;

/**
 * A category of a Foursquare venue.
 */
public class MCategoriesFS {
	@SerializedName("name")
	private String name;
	
	public String getName() {
		return name;
	}
}
