package sg.peltetia.soshiok_android.model;

import com.google.gson.annotations.SerializedName;

/**
 * A message posted on a MakanKaki invite by one of its recipients.
 */
public class MMKMessage {
	@SerializedName("body")
	private String body;
	@SerializedName("created_at")
	private String createdAt;
	@SerializedName("recipient")
	private MMKRecipient recipient;
	
	public String getBody() {
		return body;
	}
	public String getCreatedAt() {
		return createdAt;
	}
	public MMKRecipient getRecipient() {
		return recipient;
	}
}
