/*
 * Gson maps a place's name and its nested location object onto these two types. location is null
 * when the JSON has no location key, so read its city or coordinates only after checking it.
 */
package sg.peltetia.soshiok_android.model;

import com.google.gson.annotations.SerializedName;

/**
 * A place from the Facebook place search, with its location.
 */
public class MPlaceFB {
	@SerializedName("name")
	private String name;
	@SerializedName("location")
	private MLocationFB location;
	
	public String getName() {
		return name;
	}
	public MLocationFB getLocation() {
		return location;
	}
	
	/**
	 * A latitude or longitude missing from the JSON reads as 0.0, which is also a valid
	 * coordinate.
	 */
	public static class MLocationFB {
		@SerializedName("city")
		private String city;
		@SerializedName("latitude")
		private double latitude;
		@SerializedName("longitude")
		private double longitude;
		
		public String getCity() {
			return city;
		}
		public double getLatitude() {
			return latitude;
		}
		public double getLongitude() {
			return longitude;
		}
	}
}
