package sg.peltetia.soshiok_android.model;

import com.google.gson.annotations.SerializedName;

/**
 * The user signed in to MakanKaki (meal invites). resourceUri identifies the user in invites.
 */
public class MMKUser {
	@SerializedName("resource_uri")
	private String resourceUri;
	
	public String getResourceUri() {
		return resourceUri;
	}
}
