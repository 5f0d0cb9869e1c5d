package sg.peltetia.soshiok_android.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * An entry for one home-page button, in button order. Only entries of type "ads" replace their
 * button with the ad's image and link; any other type leaves the button to its own section.
 */
public class MAds {
	public static final String TYPE_ADS = "ads";
	
	@SerializedName("type")
	private String type;
	@SerializedName("image_url")
	private String imageUrl;
	@SerializedName("url")
	private String url;
	
	public MAds() {}
	
	/**
	 * The ad for the button at position, or null when that button shows no ad (no entry, or an
	 * entry of another type).
	 */
	public static MAds getAds(List<MAds> lstAds, int position) {
		if (lstAds == null || position < 0 || position >= lstAds.size()) {
			return null;
		}
		MAds mAds = lstAds.get(position);
		if (mAds != null && TYPE_ADS.equalsIgnoreCase(mAds.getType())) {
			return mAds;
		}
		return null;
	}
	
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getImageUrl() {
		return imageUrl;
	}
	public String getUrl() {
		return url;
	}
}
