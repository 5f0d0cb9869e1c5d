/*
 * Stand-in for SlideExpandableListAdapter (com.tjerkw.slideexpandable.library), which no registry serves.
 * It wraps a list adapter; in each row, a click on the toggle view opens or closes that row's
 * expandable view. The open rows are remembered by position, so recycled rows show the right state.
 */
package com.tjerkw.slideexpandable.library;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.BitSet;

public class SlideExpandableListAdapter implements WrapperListAdapter {

	private final ListAdapter wrapped;
	private final int toggleButtonId;
	private final int expandableViewId;
	private final BitSet openItems = new BitSet();

	public SlideExpandableListAdapter(ListAdapter wrapped, int toggleButtonId, int expandableViewId) {
		this.wrapped = wrapped;
		this.toggleButtonId = toggleButtonId;
		this.expandableViewId = expandableViewId;
	}

	@Override
	public ListAdapter getWrappedAdapter() {
		return wrapped;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = wrapped.getView(position, convertView, parent);
		View toggle = row.findViewById(toggleButtonId);
		final View expandable = row.findViewById(expandableViewId);
		if (toggle != null && expandable != null) {
			final int pos = position;
			expandable.setVisibility(openItems.get(pos) ? View.VISIBLE : View.GONE);
			toggle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Unlike the library, which slides the view open with an animation and
					// collapses the row opened before, this flips only this position's bit and
					// shows or hides the view at once, so several rows can stay open together.
					openItems.flip(pos);
					expandable.setVisibility(openItems.get(pos) ? View.VISIBLE : View.GONE);
				}
			});
		}
		return row;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return wrapped.areAllItemsEnabled();
	}

	@Override
	public boolean isEnabled(int position) {
		return wrapped.isEnabled(position);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		wrapped.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		wrapped.unregisterDataSetObserver(observer);
	}

	@Override
	public int getCount() {
		return wrapped.getCount();
	}

	@Override
	public Object getItem(int position) {
		return wrapped.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return wrapped.getItemId(position);
	}

	@Override
	public boolean hasStableIds() {
		return wrapped.hasStableIds();
	}

	@Override
	public int getItemViewType(int position) {
		return wrapped.getItemViewType(position);
	}

	@Override
	public int getViewTypeCount() {
		return wrapped.getViewTypeCount();
	}

	@Override
	public boolean isEmpty() {
		return wrapped.isEmpty();
	}
}
