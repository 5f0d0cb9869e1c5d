package sg.peltetia.soshiok_android.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a list adapter and puts a header row (sectionHeaderLayoutId, title in
 * sectionTitleTextViewId) before each run of items the Sectionizer gives the same title. The
 * items keep their order. getItemId is an item's index in the wrapped adapter; a header answers
 * for the first item below it in getItem, getItemId and getIndexForPosition.
 */
public class SectionAdapter<T> extends BaseAdapter {
	private final Context context;
	private final BaseAdapter listAdapter;
	private final int sectionHeaderLayoutId;
	private final int sectionTitleTextViewId;
	private final Sectionizer<T> sectionizer;
	/** Positions (in this adapter) of the header rows, ascending, and their titles. */
	private final List<Integer> headerPositions = new ArrayList<Integer>();
	private final List<String> headerTitles = new ArrayList<String>();

	public SectionAdapter(Context context, BaseAdapter listAdapter, int sectionHeaderLayoutId,
			int sectionTitleTextViewId, Sectionizer<T> sectionizer) {
		this.context = context;
		this.listAdapter = listAdapter;
		this.sectionHeaderLayoutId = sectionHeaderLayoutId;
		this.sectionTitleTextViewId = sectionTitleTextViewId;
		this.sectionizer = sectionizer;
		findSections();
		listAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		});
	}

	/** The headers are worked out again from the wrapped adapter's items before the list redraws. */
	@Override
	public void notifyDataSetChanged() {
		findSections();
		super.notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetInvalidated() {
		findSections();
		super.notifyDataSetInvalidated();
	}

	@SuppressWarnings("unchecked")
	private void findSections() {
		headerPositions.clear();
		headerTitles.clear();
		String previous = null;
		int count = listAdapter.getCount();
		for (int i = 0; i < count; i++) {
			String title = sectionizer.getSectionTitleForItem((T) listAdapter.getItem(i));
			if (title == null) {
				title = "";
			}
			if (i == 0 || !TextUtils.equals(title, previous)) {
				headerPositions.add(i + headerPositions.size());
				headerTitles.add(title);
				previous = title;
			}
		}
	}

	private int headerIndexAt(int position) {
		return headerPositions.indexOf(position);
	}

	private boolean isHeader(int position) {
		return headerIndexAt(position) >= 0;
	}

	/**
	 * The index in the wrapped adapter of the item at position; for a header, of the item right
	 * below it.
	 */
	public int getIndexForPosition(int position) {
		int headersBefore = 0;
		for (int headerPosition : headerPositions) {
			if (headerPosition < position) {
				headersBefore++;
			} else {
				break;
			}
		}
		return position - headersBefore;
	}

	@Override
	public int getCount() {
		return listAdapter.getCount() + headerPositions.size();
	}

	@Override
	public Object getItem(int position) {
		return listAdapter.getItem(getIndexForPosition(position));
	}

	@Override
	public long getItemId(int position) {
		return getIndexForPosition(position);
	}

	@Override
	public int getViewTypeCount() {
		return listAdapter.getViewTypeCount() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		if (isHeader(position)) {
			return listAdapter.getViewTypeCount();
		}
		return listAdapter.getItemViewType(getIndexForPosition(position));
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return !isHeader(position) && listAdapter.isEnabled(getIndexForPosition(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int header = headerIndexAt(position);
		if (header < 0) {
			return listAdapter.getView(getIndexForPosition(position), convertView, parent);
		}
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(context).inflate(sectionHeaderLayoutId, parent, false);
		}
		TextView title = (TextView) row.findViewById(sectionTitleTextViewId);
		title.setText(headerTitles.get(header));
		return row;
	}
}
