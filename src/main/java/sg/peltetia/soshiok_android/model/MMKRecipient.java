package sg.peltetia.soshiok_android.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A person invited to a MakanKaki meal. user is the resource URI of the MakanKaki user, or null
 * when the person has no account.
 */
public class MMKRecipient implements Serializable {
	@SerializedName("resource_uri")
	private String resourceUri;
	@SerializedName("user")
	private String user;
	@SerializedName("email")
	private String email;
	@SerializedName("usual_name")
	private String usualName;
	
	public String getResourceUri() {
		return resourceUri;
	}
	public String getUser() {
		return user;
	}
	public String getEmail() {
		return email;
	}
	public String getUsualName() {
		return usualName;
	}
}
