package sg.peltetia.soshiok_android.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of an invite's detail: a proposed date (startsAt, with the recipients who confirmed it)
 * or the "can't make it" row. confirm is the signed-in user's own answer for the row.
 */
public class MMKInviteDetail {
	@SerializedName("resource_uri")
	private String resourceUri;
	@SerializedName("starts_at")
	private String startsAt;
	@SerializedName("confirmations")
	private List<String> confirmations;
	private boolean cantMake;
	private boolean confirm;
	private String textCantMake;
	
	public MMKInviteDetail() {}
	
	public String getResourceUri() {
		return resourceUri;
	}
	public String getStartsAt() {
		return startsAt;
	}
	/**
	 * Never null; the list created here is stored.
	 */
	public List<String> getConfirmations() {
		if(confirmations==null) confirmations = new ArrayList<String>();
		return confirmations;
	}
	public boolean isCantMake() {
		return cantMake;
	}
	public void setCantMake(boolean cantMake) {
		this.cantMake = cantMake;
	}
	public boolean isConfirm() {
		return confirm;
	}
	public void setConfirm(boolean confirm) {
		this.confirm = confirm;
	}
	public String getTextCantMake() {
		return textCantMake;
	}
	public void setTextCantMake(String textCantMake) {
		this.textCantMake = textCantMake;
	}
}
