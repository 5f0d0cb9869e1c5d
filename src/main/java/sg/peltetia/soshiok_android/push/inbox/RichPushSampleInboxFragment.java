package sg.peltetia.soshiok_android.push.inbox;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.urbanairship.Logger;
import com.urbanairship.richpush.RichPushInbox;
import com.urbanairship.richpush.RichPushManager;
import com.urbanairship.richpush.RichPushMessage;
import com.urbanairship.util.UAStringUtil;

import java.util.Date;
import java.util.HashSet;
import java.util.List;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.interfaces.SearchMenuListener;
import sg.peltetia.soshiok_android.networking.ATTagging;
import sg.peltetia.soshiok_android.push.RichNotificationBuilder;
import sg.peltetia.soshiok_android.utility.FontUtility;

/**
 * RichPushSampleInboxFragment is a subclass of InboxFragment that demonstrates how to enable multi-selection and deletion of messages from the inbox.
 */

@SuppressLint("ValidFragment")
public class RichPushSampleInboxFragment extends InboxFragment implements RichPushManager.Listener, 
    RichPushInbox.Listener, InboxFragment.OnMessageListener, ActionMode.Callback, SearchMenuListener {
    
    private Context mContext;
    private ActionMode actionMode;
    private Button actionSelectionButton;
    private ActionBar actionBar;
    
    private SlidingMenu mSlidingMenu;
    
    private RichPushInbox richPushInbox;
    private static final long ONE_DAY_MS = 86400000;
    
    private String pendingMessageId;
    
    /** Default constructor needed for fragment initialization. */
    public RichPushSampleInboxFragment() {}

    /**
     * Creates a new instance of RichPushSampleInboxFragment.
     * 
     * @param messageId The Message ID, in case we want to see a specific message right away.
     */
    public RichPushSampleInboxFragment(String messageId) {
        this.pendingMessageId = messageId;
    }

    @Override
    public int getRowLayoutId() {
        return R.layout.inbox_message;
    }

    @Override
    public int getEmptyListStringId() {
        return R.string.no_messages;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        richPushInbox = RichPushManager.shared().getRichPushUser().getInbox();
        
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContext = getActivity();
        ATTagging.tagCustomVariable(mContext, "Inbox_Page", "11", " ", " ", "1", false, true);
        
        setHasOptionsMenu(true);
        setMessageListener(this);
        
        if (getActivity() instanceof ContentActivity) {
            ContentActivity activity = (ContentActivity)getActivity();
            actionBar = activity.getSupportActionBar();
            activity.hideSoftKeyboard();
            activity.changeTouchModeSlidingMenu(SlidingMenu.TOUCHMODE_FULLSCREEN);

            actionBar.setDisplayHomeAsUpEnabled(false);
            
            mContext = activity;
            
            refreshTitleBar();
        }
        
    }
    
    private void refreshTitleBar(){
        // Show unread count on title
        unreadCount = RichPushManager.shared().getRichPushUser().getInbox().getUnreadCount();
        showCustomActionBar(true, null, "Inbox (" + unreadCount + ")", true, this);
    }
    
    public void showCustomActionBar(boolean isRootView, String titleBack, String title, boolean hasSearch, SearchMenuListener listener) {
        actionBar.show();
        View customNav = LayoutInflater.from(mContext).inflate(R.layout.my_custom_actionbar, null); // layout which contains your button.
        TextView tvTitle = (TextView) customNav.findViewById(R.id.tvTitle);
        TextView tvTitleBack = (TextView) customNav.findViewById(R.id.tvTitleBack);
        RelativeLayout layoutback = (RelativeLayout) customNav.findViewById(R.id.layoutBtnBack);
        ImageButton ibSearch = (ImageButton) customNav.findViewById(R.id.ibIconSearch);
        ImageButton ivMenu = (ImageButton) customNav.findViewById(R.id.ivMenuIcon);
        EditText etSearch = (EditText) customNav.findViewById(R.id.etSearch);
        
        tvTitle.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
        tvTitleBack.setTypeface(FontUtility.get(mContext, "Oswald-Regular.ttf"));
        etSearch.setTypeface(FontUtility.get(mContext, "Roboto-Regular.ttf"));
        
        ImageButton ibEdit = (ImageButton) customNav.findViewById(R.id.ibt_edit);
        LinearLayout lloEdit = (LinearLayout) customNav.findViewById(R.id.llo_edit);
        lloEdit.setVisibility(View.VISIBLE);
        if(RichPushManager.shared().getRichPushUser().getInbox().getCount() <= 0){
            ibEdit.setEnabled(false);
        }else{
            ibEdit.setEnabled(true);
        }
        
        lloTvTitle = (LinearLayout) customNav.findViewById(R.id.llo_tv_title);
        
        if(lloTvTitleWidth > 0 && firstChildWidth > 0 && lastChildWidth > 0 ){
            LinearLayout.LayoutParams p;
            if(lloTvTitleWidth > (lastChildWidth*2)+ firstChildWidth){
                p = new LinearLayout.LayoutParams(lastChildWidth, 10);
            }else{
                p = new LinearLayout.LayoutParams(lloTvTitleWidth - firstChildWidth - lastChildWidth -7, 10);
            }
            lloTvTitle.getChildAt(0).setLayoutParams(p);
            lloTvTitle.getChildAt(0).setVisibility(View.INVISIBLE);
        }else {
            ViewTreeObserver vto1 = lloTvTitle.getViewTreeObserver();
            vto1.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    LinearLayout.LayoutParams p;
                    lloTvTitleWidth = lloTvTitle.getWidth();
                    firstChildWidth = ((LinearLayout)lloTvTitle.getChildAt(1)).getChildAt(0).getWidth();
                    lastChildWidth = lloTvTitle.getChildAt(2).getWidth();
                    if(lloTvTitleWidth > (lastChildWidth*2)+ firstChildWidth){
                        p = new LinearLayout.LayoutParams(lastChildWidth, 10);
                    }else{
                        p = new LinearLayout.LayoutParams(lloTvTitleWidth - firstChildWidth - lastChildWidth -7, 10);
                    }
                    lloTvTitle.getChildAt(0).setLayoutParams(p);
                    lloTvTitle.getChildAt(0).setVisibility(View.INVISIBLE);

                    lloTvTitle.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                }
            });
        }
        
        ibEdit.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                isEdit = true;
                startActionModeIfNecessary(false);
            }
        });
        ibSearch.setImageResource(R.drawable.refresh);
        ibSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (listener != null) {
                    listener.onSearchOpen();
                }
            }
        });
        tvTitleBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        ivMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                getSlidingMenu().showMenu(true);
            }
        });
        if (isRootView) {
            ivMenu.setVisibility(View.VISIBLE);
            layoutback.setVisibility(View.GONE);
        } else {
            ivMenu.setVisibility(View.GONE);
            if (TextUtils.isEmpty(titleBack)) {
                layoutback.setVisibility(View.VISIBLE);
                tvTitleBack.setCompoundDrawablePadding(0);
            } else {
                layoutback.setVisibility(View.VISIBLE);
                tvTitleBack.setCompoundDrawablePadding(10);
                tvTitleBack.setText(titleBack);
            }
        }
        if (TextUtils.isEmpty(title)) {
            tvTitle.setVisibility(View.GONE);
        } else {
            tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_back_with_text, 0, 0, 0);
            tvTitle.setCompoundDrawablePadding(5);
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(title);
        }
        if (hasSearch) {
            ibSearch.setVisibility(View.VISIBLE);
        } else {
            ibSearch.setVisibility(View.GONE);
        }
        
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setCustomView(customNav);

        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);        // show custom view
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setIcon(android.R.color.transparent);
    }
    
    public SlidingMenu getSlidingMenu() {
        if (mSlidingMenu == null) {
            if (getActivity() instanceof ContentActivity) {
                ContentActivity activity = (ContentActivity)getActivity();
                setSlidingMenu(activity.getSlidingMenu());
            }
        }
        return mSlidingMenu;
    }

    public void setSlidingMenu(SlidingMenu mSlidingMenu) {
        this.mSlidingMenu = mSlidingMenu;
    }
    
    @Override
    public void onResume() {
        super.onResume();

        RichPushManager.shared().addListener(this);
        RichPushManager.shared().getRichPushUser().getInbox().addListener(this);

        updateRichPushMessages();

        showPendingMessageId();

        startActionModeIfNecessary(true);

        //Dismiss inbox notification
        RichNotificationBuilder.dismissInboxNotification();
    }

    /**
     * Helper method to display the pending Message ID if one
     * was passed to the constructor.
     */
    private void showPendingMessageId() {
        if (!UAStringUtil.isEmpty(pendingMessageId)) {
            showMessage(pendingMessageId);
            pendingMessageId = null;
        }
    }

    /**
     * Shows the given Rich Push Message in the MessageFragment, if available
     *
     * @param messageId The Message ID
     */
    private void showMessage(String messageId) {
        RichPushMessage message = richPushInbox.getMessage(messageId);
        if (message != null) {
            switchContent(MessageFragment.newInstance(message.getMessageId(), richPushInbox.getMessages().indexOf(message)), true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        RichPushManager.shared().removeListener(this);
        richPushInbox.removeListener(this);
    }

    /**
     * Helper function to format the message's send date string.
     * <p/>
     * If the date is greater than 24 hours ago, the date of the sent message is displayed.
     * Otherwise, the time of day of the send date is displayed.
     * @param date The date the message was sent
     * @return messageDate The message date, formatted as a String
     */
    private String getMessageDate(Date date) {
        String messageDate;
        if (System.currentTimeMillis() - date.getTime() > ONE_DAY_MS) {
            messageDate = DateFormat.getDateFormat(getActivity()).format(date);
        } else {
            messageDate = DateFormat.getTimeFormat(getActivity()).format(date);
        }
        return messageDate;
    }
    
    @Override
    // View Binder delegate
    protected RichPushMessageAdapter.ViewBinder createMessageBinder() {
        return new RichPushMessageAdapter.ViewBinder() {
            /**
             * Binds the given Rich Push Message to the given view.
             *
             * @param view The reused View object.
             * @param message The message object.
             */
            @Override
            public void bindView(View view, RichPushMessage message) {
                View unreadIndicator = view.findViewById(R.id.unread_indicator);
                TextView titleView = (TextView) view.findViewById(R.id.title);
                TextView timeStampView = (TextView) view.findViewById(R.id.date_sent);
                final CheckBox checkBox = (CheckBox) view.findViewById(R.id.message_checkbox);

                if (message.isRead()) {
                    unreadIndicator.setBackgroundColor(0x00000000);
                    unreadIndicator.setContentDescription("Message is read");
                } else {
                    unreadIndicator.setBackgroundColor(Color.parseColor("#cb6d02"));
                    unreadIndicator.setContentDescription("Message is unread");
                }

                titleView.setText(message.getTitle());
                timeStampView.setText(getMessageDate(message.getSentDate()));
                checkBox.setChecked(isMessageSelected(message.getMessageId()));
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onMessageSelected(message.getMessageId(), checkBox.isChecked());
                    }
                });

                // we aren't focusable so we let our parent ListView handle clicks.
                view.setFocusable(false);
                view.setFocusableInTouchMode(false);
            }
        };
    }
    
    @Override
    public void onRetrieveMessage(boolean arg0, String arg1) {
    }

    @Override
    public void onUpdateMessages(boolean success) {
        setListShownNoAnimation(true);

        if (!success) {
            DialogFragment fragment = new InboxRefreshFailedDialog();
            fragment.show(getActivity().getSupportFragmentManager(), "dialog");
        }
    }

    @Override
    public void onUpdateUser(boolean arg0) {
    }

    @Override
    public void onUpdateInbox() {
        updateRichPushMessages();
    }

    /**
     * Fills the message list's adapter from the current contents of the Rich Push inbox.
     * <p/>
     * This is generally called to refresh the message list when there is new data to show.
     */
    private void updateRichPushMessages() {
        List<RichPushMessage> messageList = RichPushManager.shared().getRichPushUser().getInbox().getMessages();
        setMessages(messageList);
        refreshTitleBar();
    }

    @Override
    // Message clicked delegate
    public void onMessageOpen(RichPushMessage message, int position) {
        if (isEdit) {
            boolean checked = true;
            if (isMessageSelected(message.getMessageId())) {
                checked = false;
            }
            onMessageSelected(message.getMessageId(), checked);
            adapter.notifyDataSetChanged();
        } else {
            // Mark the message read
            message.markRead();
            // Load message contents in a new view fragment
            switchContent(MessageFragment.newInstance(message.getMessageId(), position), true);
        }
    }

    @Override
    // Selection changed delegate
    public void onSelectionChanged() {
        startActionModeIfNecessary(true);

        if (actionMode != null) {
            actionMode.invalidate();
        }
    }

    private void startActionModeIfNecessary(boolean selectedMessagesChanged) {
        // If calling from the edit button (selectedMessagesChanged == false)
        // just start the Contextual Action Bar if it isn't running yet
        if (!selectedMessagesChanged) {
            if (actionMode == null) {
                ContentActivity activity = (ContentActivity) getActivity();
                actionMode = activity.startActionMode(this);
            }
            return;
        }

        // messages have changed, start or finish mode if warranted
        List<String> checkedIds = getSelectedMessages();
        if (actionMode != null && checkedIds.isEmpty()) {

            // finish if we have actionmode but nothing is selected
            actionMode.finish();

        } else if (actionMode == null && !checkedIds.isEmpty()) {

            // start if we don't have actionmode, but have selected messages
            isEdit = true;
            
            ContentActivity activity = (ContentActivity) getActivity();
            actionMode = activity.startActionMode(this);
            
            
        }
    }

    public void switchContent(Fragment fragment, boolean addToBackstack) {
        setHasOptionsMenu(false);
        if(getActivity()!= null && getActivity() instanceof ContentActivity){
            ContentActivity act = (ContentActivity)getActivity();
            act.switchContent(fragment, addToBackstack);
        }
    }
    
    @SuppressLint("NewApi")
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Inflate the menu
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.inbox_actions_menu, menu);

        // The selection dropdown uses PopupMenu, which is only available on API level 11+.
        if (Build.VERSION.SDK_INT >= 11) {
            View customView = LayoutInflater.from(mContext).inflate(R.layout.cab_selection_dropdown, null);
            actionSelectionButton = (Button)customView.findViewById(R.id.selection_button);

            final PopupMenu popupMenu = new PopupMenu(mContext, customView);
            popupMenu.getMenuInflater().inflate(R.menu.selection, popupMenu.getMenu());
            
            
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == R.id.menu_deselect_all) {
                        clearSelection();
                    } else {
                        selectAll();
                    }
                    return true;
                }
            });

            actionSelectionButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    android.view.Menu menu = popupMenu.getMenu();
                    menu.findItem(R.id.menu_deselect_all).setVisible(true);
                    menu.findItem(R.id.menu_select_all).setVisible(getSelectedMessages().size() != messages.size());
                    popupMenu.show();
                }
            });

            mode.setCustomView(customView);
        }

        return true;
    }
    
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        Logger.debug("onPrepareActionMode");

        /*
         * When multiple messages are selected, we show 'unread' if at least one
         * of the messages is read. When multiple messages are selected, we show
         * 'read' if at least one of the messages is unread. If all the messages
         * selected are the same read or unread status, the action presented
         * reverses to the opposite action.
         */
        boolean selectionContainsRead = false;
        boolean selectionContainsUnread = false;

        for (String id : getSelectedMessages()) {
            RichPushMessage message = richPushInbox.getMessage(id);
            if (message.isRead()) {
                selectionContainsRead = true;
            } else {
                selectionContainsUnread = true;
            }

            if (selectionContainsRead && selectionContainsUnread) {
                break;
            }
        }

        menu.findItem(R.id.mark_read).setVisible(selectionContainsUnread);
        menu.findItem(R.id.mark_unread).setVisible(selectionContainsRead);

        if (actionSelectionButton != null) {
            String selectionText = getString(R.string.cab_selection, getSelectedMessages().size());
            actionSelectionButton.setText(selectionText);
        }

        return true;
    }
    
    @Override
    public boolean onActionItemClicked(ActionMode mode, com.actionbarsherlock.view.MenuItem item) {
        Logger.debug("onActionItemClicked");

        switch (item.getItemId()) {
            case R.id.abs__action_mode_close_button:
                break;

            case R.id.mark_read:
                richPushInbox.markMessagesRead(new HashSet<String>(getSelectedMessages()));
                break;

            case R.id.mark_unread:
                richPushInbox.markMessagesUnread(new HashSet<String>(getSelectedMessages()));
                break;

            case R.id.delete:
                richPushInbox.deleteMessages(new HashSet<String>(getSelectedMessages()));
                break;

            default:
                return false;
        }

        actionMode.finish();

        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        Logger.debug("onDestroyActionMode");

        actionMode = null;
        isEdit = false;
        clearSelection();
    }

    @Override
    public boolean onQuerySubmit(String query) {
        return false;
    }

    @Override
    public boolean onSearchCancel() {
        return false;
    }

    @Override
    public boolean onSearchOpen() {
        setListShownNoAnimation(false);
        
        // Refresh the Inbox and reload the messages.
        RichPushManager.shared().refreshMessages();
        
        // Show title
        unreadCount = RichPushManager.shared().getRichPushUser().getInbox().getUnreadCount();
        showCustomActionBar(true, null, "Inbox (" + unreadCount + ")", true, this);
        return true;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (actionMode != null) {
            actionMode.finish();
        }
    }
    
    /**
     * Dialog to display on a failed refresh notification to the user
     */
    public static class InboxRefreshFailedDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setIcon(R.drawable.ic_launcher)
                    .setTitle(R.string.inbox_refresh_failed_dialog_title)
                    .setMessage(R.string.inbox_refresh_failed_dialog_message)
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    })
                    .create();
        }
    }

    private boolean isEdit = false;
    private int unreadCount;
    LinearLayout lloTvTitle;
    private int lloTvTitleWidth = 0;
    private int firstChildWidth = 0;
    private int lastChildWidth = 0;
}
