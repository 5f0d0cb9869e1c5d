/*
 * Adapts an array of titles for a control that has a closed view and a drop-down list. The closed
 * view always shows one fixed type string, while each drop-down row shows its own title.
 */
package sg.peltetia.soshiok_android.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.utility.FontUtility;

public class NavListAdapter extends BaseAdapter {
	Context context;
	String[] mTitle;
	String typeView;
	LayoutInflater inflater;

	/**
	 * type is the text the closed view shows, whatever position is selected.
	 */
	public NavListAdapter(Context context, String[] title, String type) {
		this.context = context;
		this.mTitle = title;
		this.typeView = type;
	}

	@Override
	public int getCount() {
		// The item count and the items come from the title array, and each id equals its position.
		return mTitle.length;
	}

	@Override
	public Object getItem(int position) {
		return mTitle[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	// Custom Action:
	// - Setting font type
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates a fresh row on every call, without reusing convertView.
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View itemView = inflater.inflate(R.layout.nav_list_item, parent, false);

		TextView txtTitle = (TextView) itemView.findViewById(R.id.title);
		txtTitle.setTypeface(FontUtility.get(context, "Oswald-Bold.ttf"));
		// Shows typeView instead of mTitle[position], so the closed view looks the same for every
		// selection.
		txtTitle.setText(typeView);
		return itemView;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dropdownView = inflater.inflate(R.layout.nav_dropdown_item, parent, false);
		TextView txtTitle = (TextView) dropdownView.findViewById(R.id.title);
		txtTitle.setTypeface(FontUtility.get(context, "Oswald-Regular.ttf"));
		txtTitle.setText(mTitle[position]);
		return dropdownView;
	}
}
