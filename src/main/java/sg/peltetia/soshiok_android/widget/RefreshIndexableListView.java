package sg.peltetia.soshiok_android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.handmark.pulltorefresh.library.internal.EmptyViewMethodAccessor;

/**
 * Pull-to-refresh wrapper (Chris Banes' library) around an IndexableListView, so a sectioned list
 * with an index bar can also be pulled to reload and report its last item.
 */
public class RefreshIndexableListView extends PullToRefreshAdapterViewBase<IndexableListView> {

	public RefreshIndexableListView(Context context) {
		super(context);
	}

	public RefreshIndexableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RefreshIndexableListView(Context context, Mode mode) {
		super(context, mode);
	}

	@Override
	public final Orientation getPullToRefreshScrollDirection() {
		return Orientation.VERTICAL;
	}

	@Override
	protected IndexableListView createRefreshableView(Context context, AttributeSet attrs) {
		IndexableListView listView = new InternalIndexableListView(context, attrs);
		listView.setId(android.R.id.list);
		return listView;
	}

	/** Lets the wrapper place the empty view, as the library's own list wrappers do. */
	class InternalIndexableListView extends IndexableListView implements EmptyViewMethodAccessor {

		public InternalIndexableListView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		public void setEmptyView(View emptyView) {
			RefreshIndexableListView.this.setEmptyView(emptyView);
		}

		@Override
		public void setEmptyViewInternal(View emptyView) {
			super.setEmptyView(emptyView);
		}
	}
}
