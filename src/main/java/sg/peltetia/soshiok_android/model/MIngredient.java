package sg.peltetia.soshiok_android.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One ingredient line of a recipe. A line starting with "**" is the name of a group of
 * ingredients. checked is the tick the user sets on the list and is not read from JSON.
 */
public class MIngredient implements Serializable {
	@SerializedName("amount")
	private String amount;
	private transient boolean checked;
	
	public String getAmount() {
		return amount;
	}
	public boolean isChecked() {
		return checked;
	}
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
