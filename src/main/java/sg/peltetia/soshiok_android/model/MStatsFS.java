/*
 * Exposes a venue's check-in count, read from the checkinsCount key and 0 when that key is absent.
 */
package sg.peltetia.soshiok_android.model;

import com.google.gson.annotations.SerializedName;

/**
 * Statistics of a Foursquare venue.
 */
public class MStatsFS {
	@SerializedName("checkinsCount")
	private int checkinCount;
	
	public int getCheckinCount() {
		return checkinCount;
	}
}
