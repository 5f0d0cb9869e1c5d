/*
 * Holds a venue's address and coordinates as Gson reads them from the address, lat and lng keys; a
 * missing lat or lng reads as 0.0.
 */
package sg.peltetia.soshiok_android.model;

import com.google.gson.annotations.SerializedName;

/**
 * Location of a Foursquare venue.
 */
public class MLocationFS {
	@SerializedName("address")
	private String address;
	@SerializedName("lat")
	private double lat;
	@SerializedName("lng")
	private double lng;
	
	public String getAddress() {
		return address;
	}
	public double getLat() {
		return lat;
	}
	public double getLng() {
		return lng;
	}
}
