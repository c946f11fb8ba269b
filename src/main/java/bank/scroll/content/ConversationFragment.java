package bank.scroll.content;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import bank.app.AppContext;
import bank.custom.adapter.RecentListAdapter;
import bank.custom.ui.ContactsPopupWindow;
import bank.custom.ui.MyRecentListView;
import bank.data.model.GroupMember;
import bank.data.model.SessionInfo;

import cn.velnonia.workgroup.R;
import cn.velnonia.workgroup.RtxChatActivity;
import cn.velnonia.workgroup.RtxDeptChatActivity;
import cn.velnonia.workgroup.RtxGroupActivity;
import cn.velnonia.workgroup.RtxSysmsgActivity;
import cn.velnonia.workgroup.VideoMeettingRecordActivity;

import java.util.ArrayList;

/**
 * The recent-session list that RtxActivity shows. The connection posts codes to it from any
 * thread; they are handled on the main thread, and each reloads the list from the store.
 */
public class ConversationFragment extends Fragment implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

	private static ConversationFragment instance;
	/** True while the list is on screen; a message then counts as seen by the connection. */
	public static boolean visible = false;

	private static Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			if (instance != null) {
				instance.handleMessage(msg);
			}
		}
	};

	private MyRecentListView recentList;
	private RecentListAdapter recentAdapter;

	public static ConversationFragment getInstance() {
		if (instance == null) {
			instance = new ConversationFragment();
		}
		return instance;
	}

	public static void resetInstance() {
		instance = null;
	}

	public static void postMessage(Message msg) {
		handler.sendMessage(msg);
	}

	public static void postEmptyMessage(int what) {
		handler.sendEmptyMessage(what);
	}

	public static void sendEmptyMessage(int what) {
		postEmptyMessage(what);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.gp_fragment_conversation, container, false);
		recentList = (MyRecentListView) view.findViewById(R.id.recent_list);
		recentAdapter = new RecentListAdapter(getActivity(), inflater, new ArrayList<SessionInfo>(),
				getResources());
		recentList.setAdapter(recentAdapter);
		recentList.setOnItemClickListener(this);
		recentList.setOnItemLongClickListener(this);
		final View addButton = view.findViewById(R.id.add_button);
		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new ContactsPopupWindow(getActivity()).showAsDropDown(addButton);
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		visible = true;
		reload();
	}

	@Override
	public void onPause() {
		super.onPause();
		visible = false;
	}

	/**
	 * 306 group list answered, 403 message received, 1304 call record, 1317 meeting ended, 2000
	 * notice or group change, 3002 session changed or left.
	 */
	private void handleMessage(Message msg) {
		if (recentAdapter == null) {
			return;
		}
		switch (msg.what) {
		case 306:
		case 403:
		case 1304:
		case 1317:
		case 2000:
		case 3002:
			reload();
			break;
		}
	}

	private void reload() {
		recentAdapter.setItems(AppContext.chatDatabase.loadNearContacts(AppContext.CurrentUser.getId()));
	}

	/**
	 * Opens the session's screen. The five rows after the sessions handle their own taps.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		SessionInfo bean = (SessionInfo) recentAdapter.getItem(position);
		if (bean == null) {
			return;
		}
		Intent intent;
		if (bean.type == 10) {
			// Group sessions are kept as "G" + group id; the group screen takes the bare id.
			intent = new Intent(getActivity(), RtxGroupActivity.class);
			if (bean.getId().startsWith("G")) {
				bean.setId(bean.getId().substring(1));
			}
		} else if (bean.type == 16) {
			intent = new Intent(getActivity(), RtxDeptChatActivity.class);
		} else if (bean instanceof GroupMember) {
			intent = new Intent(getActivity(), RtxChatActivity.class);
		} else if (bean.type == 30) {
			startActivity(new Intent(getActivity(), VideoMeettingRecordActivity.class));
			return;
		} else {
			AppContext.chatDatabase.resetNearMsgNo(AppContext.CurrentUser.getId(), bean.getId());
			startActivity(new Intent(getActivity(), RtxSysmsgActivity.class));
			return;
		}
		AppContext.preferences.put("sessionName", bean.getSessionName());
		intent.putExtra("Bean", bean);
		intent.putExtra("needzhuan", "no");
		startActivity(intent);
	}

	/**
	 * Deletes the session from the list; its messages stay.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		SessionInfo bean = (SessionInfo) recentAdapter.getItem(position);
		if (bean == null) {
			return false;
		}
		AppContext.chatDatabase.deleteNearContact(bean, AppContext.CurrentUser.getId());
		recentAdapter.removeItemById(bean.getId());
		return true;
	}
}
