/*
 * Holds a cheat sheet and its gallery items, which Gson fills from JSON and which Android passes
 * between components as Parcelables. The nested MCheatSheetGallery has a fixed write and read
 * order of its own. The outer class stores the gallery through writeTypedList and rebuilds it with
 * createTypedArrayList and the nested CREATOR. updateGallery can instead rebuild the gallery from
 * an org.json array, one element at a time.
 */
package sg.peltetia.soshiok_android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * id, name, content, image and gallery are written to and read from a Parcel. Unlike MChallenge,
 * the getters here return null for fields absent from the JSON.
 */
public class MCheatSheet implements Parcelable {
	/**
	 * The JSON keys differ from the field names, e.g. "main_content" fills content and
	 * "featured_image" fills image.
	 */
	@SerializedName("cheatsheet_id")
	private String id;
	@SerializedName("cheatsheet_name")
	private String name;
	@SerializedName("main_content")
	private String content;
	@SerializedName("featured_image")
	private String image;
	@SerializedName("gallery")
	private List<MCheatSheetGallery> gallery;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getImage() {
		return image;
	}
	public void setImage(String image) {
		this.image = image;
	}
	public List<MCheatSheetGallery> getGallery() {
		return gallery;
	}
	public void setGallery(List<MCheatSheetGallery> gallery) {
		this.gallery = gallery;
	}
	
	/**
	 * Shows content as its length rather than its text, e.g. content=1200 for a 1,200-character
	 * body, and leaves out gallery.
	 */
	@Override
	public String toString() {
		return "MCheatSheet [id=" + id + ", name=" + name + ", content="
				+ content.length() + ", image=" + image + "]";
	}

	/**
	 * No-argument constructor for building an instance without a Parcel, such as when binding from
	 * JSON.
	 */
	public MCheatSheet() {}
	
	/**
	 * The read order must match the write order in writeToParcel (id, name, content, image,
	 * gallery). Reordering either side swaps field values.
	 */
	public MCheatSheet(Parcel in){
		id = in.readString();
		name = in.readString();
		content = in.readString();
		image = in.readString();
		// A gallery that was null when written comes back as null, not as an empty list.
		gallery = in.createTypedArrayList(MCheatSheetGallery.CREATOR);
	}

	@Override
	public int describeContents() {
		// 0 means no file descriptors are among the written contents.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel desc, int flags) {
		desc.writeString(id);
		desc.writeString(name);
		desc.writeString(content);
		desc.writeString(image);
		desc.writeTypedList(gallery);
	}
	
	/**
	 * Android finds this field by the public static name CREATOR when rebuilding an instance from
	 * a Parcel.
	 */
	public static final Parcelable.Creator<MCheatSheet> CREATOR = new Parcelable.Creator<MCheatSheet>() {
		public MCheatSheet createFromParcel(Parcel in) {
			return new MCheatSheet(in);
		}

		@Override
		public MCheatSheet[] newArray(int size) {
			return new MCheatSheet[size];
		}
	};
	
	/**
	 * Static nested, so Gson and its CREATOR can create items without an enclosing MCheatSheet.
	 */
	public static class MCheatSheetGallery implements Parcelable{
		@SerializedName("cheatsheet_id")
		private String id;
		@SerializedName("cheatsheet_name")
		private String name;
		@SerializedName("sub_image_url")
		private String image;
		/**
		 * The key "Caption" starts with a capital, and Gson matches keys case-sensitively.
		 */
		@SerializedName("Caption")
		private String caption;
		
		public String getCheatSheetId() {
			return id;
		}
		public void setCheatSheetId(String id) {
			this.id = id;
		}
		public String getCheatSheetName() {
			return name;
		}
		public void setCheatSheetName(String name) {
			this.name = name;
		}
		public String getImage() {
			return image;
		}
		public void setImage(String image) {
			this.image = image;
		}
		public String getCaption() {
			return caption;
		}
		public void setCaption(String caption) {
			this.caption = caption;
		}
		
		public MCheatSheetGallery() {}
		
		/**
		 * Reads in the same order writeToParcel writes: id, name, image, caption.
		 */
		public MCheatSheetGallery(Parcel in){
			id = in.readString();
			name = in.readString();
			image = in.readString();
			caption = in.readString();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel desc, int flags) {
			desc.writeString(id);
			desc.writeString(name);
			desc.writeString(image);
			desc.writeString(caption);
		}
		
		public static final Parcelable.Creator<MCheatSheetGallery> CREATOR = new Parcelable.Creator<MCheatSheetGallery>() {
			public MCheatSheetGallery createFromParcel(Parcel in) {
				return new MCheatSheetGallery(in);
			}

			@Override
			public MCheatSheetGallery[] newArray(int size) {
				return new MCheatSheetGallery[size];
			}
		};
	}
	
	/**
	 * Unlike MChallenge's update methods, this lets a JSONException propagate. gallery is assigned
	 * only after the loop, so a failure on any element leaves the previous gallery in place.
	 */
	public void updateGallery(JSONArray jsonGallery) throws JSONException{
		Gson gson = new Gson();
		List<MCheatSheetGallery> lstItem=new ArrayList<MCheatSheetGallery>();
		for(int i=0; i < jsonGallery.length(); i++){
			JSONObject jsonItemGallery = jsonGallery.getJSONObject(i);
			MCheatSheetGallery item = gson.fromJson(jsonItemGallery.toString(),MCheatSheetGallery.class);
			lstItem.add(item);
		}
		gallery = lstItem;
	}
	
	/**
	 * Clears the list in place, then nulls it, so getGallery returns null afterwards.
	 */
	public void clear(){
		if(gallery!=null){
			gallery.clear();
			gallery = null;
		}
	}
}
