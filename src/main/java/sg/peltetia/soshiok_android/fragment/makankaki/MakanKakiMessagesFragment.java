/*
 * Shows the message thread of one invite in a list and lets the user post new messages to it. The
 * invite arrives through the constructor or, after the fragment is re-created, from the saved
 * bundle under "mInvite". The invite's resource URI keys both the fetch and the post. Messages
 * live in lstMessages, which the adapter holds by reference. Each server reply is appended to that
 * list and followed by notifyDataSetChanged. The full thread is fetched in onActivityCreated, and
 * only while the list is empty.
 */
package sg.peltetia.soshiok_android.fragment.makankaki;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.base.DataParsingController;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.model.MMKInvite;
import sg.peltetia.soshiok_android.model.MMKMessage;
import sg.peltetia.soshiok_android.networking.MakanKakiAPI;
import sg.peltetia.soshiok_android.networking.NetRating;
import sg.peltetia.soshiok_android.networking.VolleyErrorHelper;

public class MakanKakiMessagesFragment extends BaseFragment implements
		View.OnClickListener {

	/**
	 * The adapter reads from the very list object the fragment appends to, so notifyDataSetChanged
	 * is all it needs to show new messages.
	 */
	public class ListMessagesAdapter extends ArrayAdapter<MMKMessage> {

		private List<MMKMessage> lMess;

		private MessageHolder holder;

		public ListMessagesAdapter(Context context, int textViewResourceId,
				List<MMKMessage> lstMessages) {
			super(context, textViewResourceId, lstMessages);
			this.lMess = lstMessages;
		}

		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			View row = convertView;
			// A recycled row keeps its view references in its tag; a new row is inflated and
			// tagged only when convertView is null.
			final MMKMessage mess = lMess.get(position);
			if (row == null) {
				row = LayoutInflater.from(mContext).inflate(
						R.layout.row_makan_kaki_list_messages, parent, false);
				holder = new MessageHolder();
				holder.tvName = (TextView) row.findViewById(R.id.tvName);
				holder.tvTime = (TextView) row.findViewById(R.id.tvTime);
				holder.tvBody = (TextView) row.findViewById(R.id.tvBody);
				row.setTag(holder);
			} else {
				holder = (MessageHolder) row.getTag();
			}
			// The name shown is the message recipient's usual name followed by a colon, e.g.
			// "Alex:".
			holder.tvName.setText(mess.getRecipient().getUsualName() + ":");
			holder.tvBody.setText(mess.getBody());
			holder.tvTime.setText(mess.getCreatedAt());
			return row;
		}
	}

	/**
	 * Holds the text views of one row so that a recycled row skips findViewById.
	 */
	public static class MessageHolder {
		public TextView tvName;
		public TextView tvBody;
		public TextView tvTime;
	}

	private MMKInvite mInvite;

	public static final String TAG = MakanKakiMessagesFragment.class
			.getSimpleName();

	public MakanKakiMessagesFragment() {
		this(null);
	}

	public MakanKakiMessagesFragment(MMKInvite iInvite) {
		this.mInvite = iInvite;
		// The list is created here, before any view exists, so findView can always hand the
		// adapter a non-null list.
		if (lstMessages == null) {
			lstMessages = new ArrayList<MMKMessage>();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A restored invite is used only when none was passed in. The no-argument constructor
		// passes null, which is the case a restore fills.
		if (savedInstanceState != null && mInvite == null) {
			mInvite = (MMKInvite) savedInstanceState.getSerializable("mInvite");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved under the same key that onCreate reads back, which requires MMKInvite to be
		// Serializable.
		outState.putSerializable("mInvite", mInvite);
	}

	private ListView lvMessages;

	private EditText etMessage;

	private ImageButton ibSend;

	private ListMessagesAdapter adapter;

	private List<MMKMessage> lstMessages;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		NetRating
				.trackingEvent("Enter Comment_List_Makankaki_View", mContext);
		View view = inflater.inflate(R.layout.makan_kaki_messages_fragment,
				container, false);
		findView(view);
		return view;
	}

	private void findView(View view) {
		lvMessages = (ListView) view.findViewById(R.id.lvMessages);
		etMessage = (EditText) view.findViewById(R.id.etMessage);
		ibSend = (ImageButton) view.findViewById(R.id.ibSend);
		ibSend.setOnClickListener(this);
		adapter = new ListMessagesAdapter(mContext,
				R.layout.row_makan_kaki_list_messages, lstMessages);
		lvMessages.setAdapter(adapter);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		// When the view is rebuilt but the fragment object is kept, the list still holds the
		// earlier messages, so they are not fetched or added a second time.
		if (lstMessages.isEmpty()) {
			getAllMessages();
		}
	}

	@Override
	public boolean onOptionsItemSelected(
			com.actionbarsherlock.view.MenuItem item) {
		// The Up button pops the back stack; every item is reported as handled by returning true.
		if (item.getItemId() == android.R.id.home) {
			getActivity().getSupportFragmentManager().popBackStack();
		}
		return true;
	}

	private void getAllMessages() {
		MakanKakiAPI.getMessages(mInvite.getResourceUri(), new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				// Parsed messages are appended without clearing the list first.
				lstMessages.addAll(DataParsingController.parseMMKMessagesData(json));
				adapter.notifyDataSetChanged();
			}
		}, getErrorListener());
	}

	private void postComment(String iBody) {
		MakanKakiAPI.postMessage(mContext, mInvite.getResourceUri(), iBody, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				lstMessages.add(DataParsingController.parseMMKMessageData(json));
				adapter.notifyDataSetChanged();
				// The input box is cleared only after the server returns the new message, so a
				// failed post keeps the typed text.
				etMessage.setText("");
			}
		}, getErrorListener());
	}

	/**
	 * Each failure is shown as a short toast with VolleyErrorHelper's text; nothing is retried.
	 */
	private Response.ErrorListener getErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(mContext, VolleyErrorHelper.getMessage(error, mContext), Toast.LENGTH_SHORT).show();
			}
		};
	}

	@Override
	public void onClick(View v) {
		if (v == ibSend) {
			// The text is posted exactly as typed, with no trimming.
			String messBody = etMessage.getText().toString();
			postComment(messBody);
		}
	}
}
