/*
 * Adapts a list of rich push messages to list rows. getView reuses a recycled row when one is
 * offered, otherwise inflates the given layout, and in both cases hands the row to the ViewBinder
 * to fill.
 */
package sg.peltetia.soshiok_android.push.inbox;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.urbanairship.richpush.RichPushMessage;

import java.util.List;

/**
 * One row per inbox message, inflated from the given row layout and filled by the ViewBinder.
 */
public class RichPushMessageAdapter extends ArrayAdapter<RichPushMessage> {

	public interface ViewBinder {
		void bindView(View view, RichPushMessage message);
	}

	private int layout;
	private ViewBinder binder;

	public RichPushMessageAdapter(Context context, int layout, List<RichPushMessage> messages, ViewBinder binder) {
		// ArrayAdapter keeps the given list itself, so changes the fragment makes to it show up
		// after notifyDataSetChanged.
		super(context, layout, messages);
		this.layout = layout;
		this.binder = binder;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// The parent is passed so the layout's parameters apply, and attachToRoot is false
			// because the list adds the row itself.
			view = LayoutInflater.from(getContext()).inflate(layout, parent, false);
		}
		// The binder runs for new and recycled rows alike, so it has to set every part of the row,
		// or values from an earlier message stay visible.
		binder.bindView(view, getItem(position));
		return view;
	}
}
