/*
 * Lists invites in pages of ten, fetched through MakanKakiAPI.getInvites and appended to a list
 * the adapter shares. Pull-to-refresh clears the list and restarts at offset 0. Reaching the last
 * visible item loads from the current list size unless a load is running, and a request sequence
 * number drops answers from superseded requests. switchLayout swaps between the empty panel and
 * the list after each load or delete. Tapping a row opens its detail screen or, in edit mode, a
 * dialog that opens the editor or deletes the invite both locally and on the server.
 */
package sg.peltetia.soshiok_android.fragment.makankaki;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.base.DataParsingController;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.model.MMKInvite;
import sg.peltetia.soshiok_android.model.MMKRecipient;
import sg.peltetia.soshiok_android.networking.MakanKakiAPI;
import sg.peltetia.soshiok_android.networking.NetRating;
import sg.peltetia.soshiok_android.networking.VolleyErrorHelper;
import sg.peltetia.soshiok_android.utility.DialogUtils;
import sg.peltetia.soshiok_android.utility.FontUtility;
import sg.peltetia.soshiok_android.utility.ToastUtility;

@SuppressLint("ValidFragment")
public class MakanKakiListInvitesFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	public final static String TAG = "MakanKakiListInvitesFragment"; 
	
	/**
	 * Used only for the greeting; restored from saved state when the constructor gave none.
	 */
	private String name;
	private List<MMKInvite> lstInvites, lstTemp;
	private PullToRefreshListView lvInvites;
	private ListInvitesAdapter adapter;
	/**
	 * Switched from the options menu and read by onItemClick and by the menu icon choice.
	 */
	private boolean editMode;
	/**
	 * Paging window: at each list end offset moves to the number of invites already loaded. After
	 * two full pages offset is 20; a refresh resets it to 0.
	 */
	private int limit = 10;
	private int offset = 0;
	/**
	 * Incremented for each request. An answer is applied only if its captured number still equals
	 * this value, so after a refresh (request 4) a late answer for an earlier page (request 3) is
	 * ignored.
	 */
	private int requestSeq = 0;
	/**
	 * True from the start of a request until the current request answers. It blocks only last-item
	 * loads, not refresh.
	 */
	private boolean loading;
	
	/**
	 * Menu item ids matched in onOptionsItemSelected.
	 */
	private static final int ID_MENU_SETTING = 1;
	private static final int ID_MENU_CREATE = 2;
	private static final int ID_MENU_EDIT = 3;
	
	private static final String MENU_SETTING = "Setting";
	private static final String MENU_CREATE = "Create";
	private static final String MENU_EDIT = "Edit";
	
	private TextView tvTitle, tvDes;
	private LinearLayout layoutEmptyView, layoutListInvites;
	private static final String TITLE = "Hi ";
	private static final String EMPTY_MESSAGE = "It seems like you have no invites yet." +
			"To send your first invite tap the top right icon.";
	
	/**
	 * Both constructors create lstInvites, and findViews and onActivityCreated both
	 * read it.
	 */
	public MakanKakiListInvitesFragment(){
		lstInvites = new ArrayList<MMKInvite>();
		
	}
	
	public MakanKakiListInvitesFragment(String name){
		this.name = name;
		if(lstInvites == null){
			lstInvites = new ArrayList<MMKInvite>();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only fills name when the constructor gave none, so a kept instance keeps its value.
		if (savedInstanceState != null && name == null) {
			name = savedInstanceState.getString("name");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("name", name);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		NetRating.trackingEvent("Enter Invite_List_Makankaki_View", mContext);
		setHasOptionsMenu(true);
		View view = inflater.inflate(R.layout.makan_kaki_list_invites_fragment, container, false);
		findViews(view);
		return view;
	}

	private void findViews(View v){
		tvTitle = (TextView)v.findViewById(R.id.tvTitle);
		tvDes = (TextView)v.findViewById(R.id.tvDescription);
		layoutEmptyView = (LinearLayout)v.findViewById(R.id.layoutEmptyView);
		layoutListInvites = (LinearLayout)v.findViewById(R.id.layoutListInvites);
		lvInvites = (PullToRefreshListView) v.findViewById(R.id.lvInvites);
		
		tvTitle.setTypeface(FontUtility.get(mContext, "Maven-Pro-Regular.otf"));
		tvDes.setTypeface(FontUtility.get(mContext, "Maven-Pro-Regular.otf"));
		
		
		if (name != null) {
			// Without a name, the title keeps the layout's own text.
			tvTitle.setText(TITLE + name + ",");
		}
		tvDes.setText(EMPTY_MESSAGE);
		
		// Runs before any load, so a recreated view that still holds invites shows the list at
		// once.
		switchLayout();
		
		adapter = new ListInvitesAdapter(mContext, R.layout.row_makan_kaki_list_invites, lstInvites);
		lvInvites.setAdapter(adapter);
		
		// Pauses image loading while the list scrolls and while it flings.
		lvInvites.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true));

		lvInvites.setOnItemClickListener(this);
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		showCustomActionBar("MakanKaki", null, null);
		settingSlingMenu(1);
		// Fetches only when empty, so a view rebuilt from the back stack reuses the loaded invites
		// and the current offset.
		if (lstInvites.isEmpty()) {
			getListInvites();
		}
		
		lvInvites.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// The list is cleared before the new request, and the new sequence number makes
				// any answer still in flight be ignored.
				offset = 0;
				lstInvites.clear();
				adapter.notifyDataSetChanged();
				getListInvites();
			}
		});
		lvInvites.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				if (loading) {
					return;
				}
				// Uses the real count, so if a short page left 14 invites, the next request starts
				// at offset 14.
				offset = lstInvites.size();
				getListInvites();
			}
		});
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		menu.add(Menu.NONE, ID_MENU_SETTING, Menu.NONE, MENU_SETTING).setIcon(R.drawable.icon_settings).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(Menu.NONE, ID_MENU_CREATE, Menu.NONE, MENU_CREATE).setIcon(R.drawable.icon_create).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// The icon follows editMode, so a rebuilt menu shows the current mode.
		menu.add(Menu.NONE, ID_MENU_EDIT, Menu.NONE, MENU_EDIT).setIcon(editMode ? R.drawable.btn_cancel_bookmark : R.drawable.btn_edit_bookmark).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == ID_MENU_CREATE) {
			// Nothing happens when the host activity is not a ContentActivity.
			if (getActivity() instanceof ContentActivity) {
				ContentActivity activity = (ContentActivity) getActivity();
				activity.switchContent(new MakanKakiNewInviteFragment(), true);
			}
		}else if(item.getItemId() == ID_MENU_SETTING){
			// The settings item only records an analytics event.
			NetRating.trackingEvent("Enter Settings_Makankaki_View", mContext);

		}
		else if(item.getItemId() == ID_MENU_EDIT){
			if(!editMode){
				editMode = true;
				item.setIcon(R.drawable.btn_cancel_bookmark);
				ToastUtility.showToastWithImage(mContext, -1, "Choose article to edit", 0);
			}
			else{
				editMode = false;
				item.setIcon(R.drawable.btn_edit_bookmark);
			}
		}
		return true;
	}
	private void getListInvites(){
		showProgressBar(true);
		loading = true;
		final int seq = ++requestSeq;
		// The shared error handling is built once and wrapped below, so errors from superseded
		// requests are dropped as well.
		final Response.ErrorListener errorListener = getErrorListener();
		MakanKakiAPI.getInvites(mContext, limit, offset, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				if (seq != requestSeq) {
					return;
				}
				loading = false;
				showProgressBar(false);
				// Appends the parsed page after what is already loaded, keeping the parser's
				// order.
				lstInvites.addAll(DataParsingController.parseMMKInvitesData(json));
				adapter.notifyDataSetChanged();
				switchLayout();
				// Ends the pull-to-refresh indicator whether this request came from a refresh or
				// from a last-item load.
				lvInvites.onRefreshComplete();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (seq != requestSeq) {
					return;
				}
				loading = false;
				// The delegate hides the progress bar, ends the refresh indicator and toasts the
				// error.
				errorListener.onErrorResponse(error);
			}
		});
	}
	
	private Response.ErrorListener getErrorListener(){
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				showProgressBar(false);
				lvInvites.onRefreshComplete();
				Toast.makeText(mContext, VolleyErrorHelper.getMessage(error, mContext), Toast.LENGTH_SHORT).show();
			}
		};
	}
	
	public static class InviteHolder{
		public TextView tvNotice, tvSubject, tvStatus;
	}
	
	public class ListInvitesAdapter extends ArrayAdapter<MMKInvite>{

		private List<MMKInvite> lstInvites;
		/**
		 * Holds only the holder of the row currently being drawn and is reassigned on each getView
		 * call.
		 */
		private InviteHolder holder;
		private Context context;
		
		public ListInvitesAdapter(Context context, int resource,
				List<MMKInvite> lstInvites) {
			super(context, resource, lstInvites);
			this.context = context;
			this.lstInvites = lstInvites;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			final MMKInvite mInvite = lstInvites.get(position);
			if(row == null){
				LayoutInflater mInf = LayoutInflater.from(context);
				row = mInf.inflate(R.layout.row_makan_kaki_list_invites, parent, false);
				
				holder = new InviteHolder();
				holder.tvNotice = (TextView) row.findViewById(R.id.tvNotice);
				holder.tvSubject = (TextView) row.findViewById(R.id.tvSubject);
				holder.tvStatus = (TextView) row.findViewById(R.id.tvStatus);
				
				holder.tvNotice.setTypeface(FontUtility.get(mContext, "Roboto-Regular.ttf"));
				holder.tvSubject.setTypeface(FontUtility.get(mContext, "Oswald-Bold.ttf"));
				holder.tvStatus.setTypeface(FontUtility.get(mContext, "Roboto-Regular.ttf"));
				
				row.setTag(holder);
			}
			else{
				holder = (InviteHolder) row.getTag();
			}
			
			holder.tvStatus.setTextColor(getResources().getColor(R.color.orange));
			holder.tvSubject.setTextColor(getResources().getColor(R.color.orange));
			// Shows the number of responses over the total, for example "3/5 Responded".
			holder.tvStatus.setText(mInvite.getListResponsePPL().size() + "/" + mInvite.getCountTotalPPL() + " Responded");
			holder.tvSubject.setText(mInvite.getSubject());
			
				// Needs at least one recipient. With more than two, it names the last one plus
				// size-1 others, so four recipients give "You invited <last> and 3 other".
				// Otherwise it names only the last recipient.
				if (mInvite.getLstRecipientsObj().size() > 2) {
					String notice = "You invited " + mInvite.getLstRecipientsObj().get(mInvite.getLstRecipientsObj().size()-1).getUsualName() + " and " + (mInvite.getLstRecipientsObj().size() - 1) + " other";
					holder.tvNotice.setText(notice);
					// Stored on the invite so the detail screen can show it as its notice.
					mInvite.setNotice(notice);
				}else{
					String notice = "You invited " + mInvite.getLstRecipientsObj().get(mInvite.getLstRecipientsObj().size()-1).getUsualName();
					holder.tvNotice.setText(notice);
					mInvite.setNotice(notice);
				}
			
			return row;
		}
		
	}

	private void setListRecipientsObj(MMKInvite mInv){
		List<String> lstRecipientUri = mInv.getRecipients();
		List<MMKRecipient> lstRecipient = new ArrayList<MMKRecipient>();
		for (String string : lstRecipientUri) {
		}
	}
	
	/**
	 * Shows the empty panel when no invites are loaded, and the list otherwise.
	 */
	private void switchLayout(){
		if(lstInvites.isEmpty()){
			layoutEmptyView.setVisibility(View.VISIBLE);
			layoutListInvites.setVisibility(View.GONE);
		}
		else{
			layoutEmptyView.setVisibility(View.GONE);
			layoutListInvites.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, final int pos,
			long arg3) {
		if(!editMode){
			// Positions are shifted by one because the pull-to-refresh list puts its own header at
			// position 0, so pos-1 is the invite index.
			switchContent(new MakanKakiInviteDetailFragment(lstInvites.get(pos-1)), true);
		}
		else{
			final MMKInvite mmkInvite = lstInvites.get(pos - 1);
			DialogUtils.showEditModeMakanKaki(mmkInvite, getActivity(), new DialogUtils.DialogUtilInterface() {
				
				@Override
				public void onPositiveButtonClicked() {
					// Looks the invite up again by position when the button is clicked, rather
					// than using mmkInvite.
					gotoEditInvite(lstInvites.get(pos - 1));
				}
				
				@Override
				public void onNegativeButtonClicked() {
					// The row is removed locally right away, without waiting for the server's
					// answer.
					deleteInvite(lstInvites.get(pos-1));
					lstInvites.remove(pos-1);
					adapter.notifyDataSetChanged();
				}
				
				@Override
				public void onNatrualButtonClicked() {
					
				}
			});
		}
	}
	
	private void deleteInvite(MMKInvite mmkInvite){
		MakanKakiAPI.deleteInvite(mContext, mmkInvite.getResourceUri(), new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				// The invite is off the list by now; the empty panel returns after the last one.
				switchLayout();
			}
		}, getErrorListener());
	}
	
	private void gotoEditInvite(MMKInvite mmkInvite){
		switchContent(new MakanKakiEditInviteFragment(mmkInvite), true, false);
	}
}
