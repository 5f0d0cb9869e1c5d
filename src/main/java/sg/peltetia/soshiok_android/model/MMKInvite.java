package sg.peltetia.soshiok_android.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A MakanKaki meal invite. recipients holds the resource URIs of the invited people,
 * lstRecipientsObj the same people as objects, and responses the URIs of those who have answered.
 * duration is the length of the meal in minutes. notice is the summary line the list builds.
 */
public class MMKInvite implements Serializable {
	@SerializedName("resource_uri")
	private String resourceUri;
	@SerializedName("subject")
	private String subject;
	@SerializedName("location")
	private String location;
	@SerializedName("extra_information")
	private String extraInformation;
	@SerializedName("sender")
	private String sender;
	@SerializedName("dates")
	private List<String> dates;
	@SerializedName("recipients")
	private List<String> recipients;
	@SerializedName("recipient_details")
	private List<MMKRecipient> lstRecipientsObj;
	@SerializedName("responses")
	private List<String> responses;
	@SerializedName("duration")
	private int duration;
	private String notice;
	
	public String getResourceUri() {
		return resourceUri;
	}
	public String getSubject() {
		return subject;
	}
	public String getLocation() {
		return location;
	}
	public String getExtraInformation() {
		return extraInformation;
	}
	public String getSender() {
		return sender;
	}
	public String getNotice() {
		return notice;
	}
	public void setNotice(String notice) {
		this.notice = notice;
	}
	/**
	 * Never null; the list created here is stored.
	 */
	public List<String> getDates() {
		if(dates==null) dates = new ArrayList<String>();
		return dates;
	}
	public List<String> getRecipients() {
		if(recipients==null) recipients = new ArrayList<String>();
		return recipients;
	}
	public List<MMKRecipient> getLstRecipientsObj() {
		if(lstRecipientsObj==null) lstRecipientsObj = new ArrayList<MMKRecipient>();
		return lstRecipientsObj;
	}
	/**
	 * URIs of the recipients who have answered.
	 */
	public List<String> getListResponsePPL() {
		if(responses==null) responses = new ArrayList<String>();
		return responses;
	}
	/**
	 * The recipients who have not answered yet, in invite order.
	 */
	public List<MMKRecipient> getListAwaitting() {
		List<MMKRecipient> awaitting = new ArrayList<MMKRecipient>();
		for (MMKRecipient recipient : getLstRecipientsObj()) {
			if (!getListResponsePPL().contains(recipient.getResourceUri())) {
				awaitting.add(recipient);
			}
		}
		return awaitting;
	}
	public int getCountTotalPPL() {
		return getRecipients().size();
	}
	public int getDuration() {
		return duration;
	}
}
