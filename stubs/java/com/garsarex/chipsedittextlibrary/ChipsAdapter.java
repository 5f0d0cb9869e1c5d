/*
 * Stand-in for the chips edit-text library's ChipsAdapter (com.garsarex.chipsedittextlibrary), which no
 * registry serves: the drop-down suggestions of ChipsMultiAutoCompleteTextview, filtered by the
 * typed text anywhere in an item's title.
 */
package com.garsarex.chipsedittextlibrary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ChipsAdapter extends BaseAdapter implements Filterable {

	private final Context context;
	private final List<ChipsItem> items;
	private List<ChipsItem> shown;
	private Filter filter;

	public ChipsAdapter(Context context, ArrayList<ChipsItem> items) {
		this.context = context;
		this.items = items;
		this.shown = items;
	}

	@Override
	public int getCount() {
		return shown.size();
	}

	@Override
	public ChipsItem getItem(int position) {
		return shown.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) convertView;
		if (row == null) {
			row = (TextView) LayoutInflater.from(context).inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
		}
		row.setText(getItem(position).getTitle());
		return row;
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					List<ChipsItem> found = new ArrayList<ChipsItem>();
					String typed = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.US);
					for (ChipsItem item : items) {
						if (item.getTitle() != null && item.getTitle().toLowerCase(Locale.US).contains(typed)) {
							found.add(item);
						}
					}
					FilterResults results = new FilterResults();
					results.values = found;
					results.count = found.size();
					return results;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					shown = (List<ChipsItem>) results.values;
					if (results.count > 0) {
						notifyDataSetChanged();
					} else {
						notifyDataSetInvalidated();
					}
				}

				@Override
				public CharSequence convertResultToString(Object resultValue) {
					return ((ChipsItem) resultValue).getTitle();
				}
			};
		}
		return filter;
	}
}
