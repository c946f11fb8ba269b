/*
 * Shows one page at a time of the chat history between the current user and a single target, and
 * plays voice messages when they are tapped. initFunction reads the target and chat type from the
 * intent, fills the first page and binds the adapter. The page buttons and the delete dialog
 * change the pager index or the database, then re-query into historyItems and post 902 to
 * UiHandler. UiHandler pushes that list into the adapter and redraws the page labels. Tapping a
 * voice item shows a popup and plays the file through one shared MediaPlayer, which onPause
 * releases. A record received in a 401 message is forwarded on finish.
 */
package cn.velnonia.workgroup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import bank.app.AppContext;
import bank.custom.adapter.ChatHistoryAdapter;
import bank.model.Page;
import bank.net.ChatMessage;
import bank.tools.FileUtils;
import bank.voice.VoiceRecorder;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

/**
 * 聊天记录
 */
public class RtxHistoryActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private ImageView backButton;
	private TextView titleView;
	private ListView historyList;
	private ImageButton prevPageButton;
	private ImageButton nextPageButton;
	private ImageButton deleteButton;

	protected List<ChatMessage> historyItems;
	private ChatHistoryAdapter historyAdapter;
	protected Page<ChatMessage> pager;

	private String targetId;
	/**
	 * Only a starting value; initFunction replaces it with the CHAT_TYPE extra before any query
	 * runs.
	 */
	private int chatType = 0;
	private String myId;
	private TextView pageTotalView;
	private TextView pageNumView;
	private int resultCode;

	private Handler uiHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gp_chat_history);
		findViews();
		initViews();
		initFunction();
	}

	private void findViews() {
		backButton = (ImageView) findViewById(R.id.backIcon);
		titleView = (TextView) findViewById(R.id.titleName);
		historyList = (ListView) findViewById(R.id.chat_history_list);
		prevPageButton = (ImageButton) findViewById(R.id.prev_page_btn);
		nextPageButton = (ImageButton) findViewById(R.id.next_page_btn);
		deleteButton = (ImageButton) findViewById(R.id.delete_history_btn);
		pageTotalView = (TextView) findViewById(R.id.prev_next);
		pageNumView = (TextView) findViewById(R.id.pnum);
		// Inflated once without a parent and reused as the content of the lazily created listening
		// popup.
		listeningPopupView = getLayoutInflater().inflate(R.layout.gp_pop_listening_view, null);
	}

	private void initViews() {
		titleView.setText("聊天记录");
		backButton.setOnClickListener(this);
		prevPageButton.setOnClickListener(this);
		nextPageButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);

		historyList.setOnItemClickListener(this);
	}

	private void initFunction() {
		targetId = (String) getIntent().getSerializableExtra("TARGET_ID");
		// Defaults to 16 when the extra is absent; queryHistory passes it to the database as a
		// string.
		chatType = getIntent().getIntExtra("CHAT_TYPE", 16);
		myId = AppContext.CurrentUser.getId();

		uiHandler = new UiHandler(this);

		pager = new Page<ChatMessage>();
		// pager is reassigned to whatever fillHistoryPage returns, so later paging moves through
		// that object.
		pager = queryHistory(pager);
		historyItems = pager.getItems();
		updatePageLabels();

		historyAdapter = new ChatHistoryAdapter(this, historyItems);
		historyList.setAdapter(historyAdapter);
	}

	/**
	 * An empty list shows "0" and "/0". Otherwise the zero-based index is shifted by one, so index
	 * 2 of 5 pages shows "3" and "/5".
	 */
	private void updatePageLabels() {
		if (historyItems.size() == 0) {
			pageNumView.setText("0");
			pageTotalView.setText("/" + 0);
		} else {
			pageNumView.setText("" + (1 + pager.getPageIndex()));
			pageTotalView.setText("/" + pager.getPageCount());
		}
	}

	/**
	 * Depends on myId, targetId and chatType, so it must not run before initFunction has set them.
	 */
	public final Page<ChatMessage> queryHistory(
			Page<ChatMessage> p) {
		return AppContext.chatDatabase.fillHistoryPage(p, myId, targetId,
				String.valueOf(chatType));
	}

	@Override
	public final void handleMessage2(Message msg) {
		switch (msg.what) {
		case 330:
			vibrate();
			break;
		case 401:
			// Only the latest 401 record is kept, and finish forwards it.
			resultRecord = (ChatMessage) msg.obj;
			break;
		case 500:
			// Any arg1 other than 0 or 1 plays nothing.
			if (msg.arg1 == 1) {
				playSound(true);
			} else if (msg.arg1 == 0) {
				playSound(false);
			}
			break;
		default:
			break;
		}
	}

	ChatMessage resultRecord;// 返回给主聊天界面的数据

	@Override
	public void finish() {
		super.finish();
		setResult(resultCode);
		// Forwarding happens only if a 401 message arrived while this screen was open.
		if (null != resultRecord) {
			Message msg = Message.obtain();
			msg.what = 401;
			msg.obj = resultRecord;
			enqueueMessage(msg);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == prevPageButton) {

			// At the first page the click does nothing.
			if (pager.hasPrevious()) {
				pager.setPageIndex(pager.getPageIndex() - 1);
				// The index is changed before re-querying; the UI is then updated through the
				// handler instead of directly.
				historyItems = queryHistory(pager).getItems();
				Message msg = Message.obtain();
				// 902 is the only code UiHandler acts on.
				msg.what = 902;
				uiHandler.sendMessage(msg);
			}

		} else if (v == nextPageButton) {
			if (pager.hasNext()) {

				pager.setPageIndex(pager.getPageIndex() + 1);
				historyItems = queryHistory(pager).getItems();
				Message msg = Message.obtain();
				msg.what = 902;
				uiHandler.sendMessage(msg);
			}

		} else if (v == deleteButton) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(
					new ContextThemeWrapper(this, R.style.gp_MyDialog2));
			alertDialog.setTitle("删除聊天历史记录?");
			alertDialog.setPositiveButton("是",
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {

							showShortToast("删除记录...");
							try {
								// Deletes by user and target only, not by chat type, then
								// re-queries the current page index. On an exception the stack
								// trace is printed and no refresh is posted.
								AppContext.chatDatabase.deleteHistoryByUin(myId,
										targetId);// 清空聊天记录

								historyItems = queryHistory(pager).getItems();
								Message msg = Message.obtain();
								msg.what = 902;
								uiHandler.sendMessage(msg);
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					});
			alertDialog.setNegativeButton("否", null);
			alertDialog.show();

		} else if (v == backButton) {
			finish();
		}

	}

	/**
	 * Created in onCreate with no Looper argument, so it handles messages on the main thread that
	 * created it.
	 */
	static final class UiHandler extends Handler {
		private RtxHistoryActivity activity;

		public UiHandler(RtxHistoryActivity activity) {
			this.activity = activity;
		}

		@Override
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			case 902:
				// The adapter is given the newly queried list, because historyItems is replaced on
				// every re-query.
				activity.historyAdapter.setItems(activity.historyItems);
				activity.historyAdapter.notifyDataSetChanged();
				activity.updatePageLabels();
				break;
			default:
				break;
			}
		}
	}

	//录音点击事件监听
	ChatMessage selectedRecord;
	MediaPlayer mediaPlayer;
	PopupWindow listeningPopup;
	private View listeningPopupView;
	private static boolean sPlaybackActive = false;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// For voice records the receiver name holds the file name after the first '|'. For
		// example, "x|a.amr" gives "a.amr", resolved under the recorder directory on external
		// storage.
		selectedRecord = historyAdapter.getMessage(position);
		String recordName = selectedRecord.getReceiverName();
		if (null != recordName) {
			recordName = recordName.trim();
		}

		// Only format 1 reacts to a tap; taps on any other item do nothing.
		if (selectedRecord.format == 1) {
			String voiceFormatName = recordName.split("\\|")[1];
			String fileName = FileUtils.externalRoot + VoiceRecorder.directory
					+ File.separator + voiceFormatName;
			File file = new File(fileName);
			if (file.exists()) {
				// The 150x150 popup is created on the first voice tap and reused afterwards, shown
				// again only if it is hidden.
				if (listeningPopup == null) {
					listeningPopup = new PopupWindow(listeningPopupView, 150, 150);
					listeningPopup.showAtLocation(historyList, Gravity.CENTER, 0, 0);
				} else if (!listeningPopup.isShowing()) {
					listeningPopup.showAtLocation(historyList, Gravity.CENTER, 0, 0);
				}
				// Each tap starts a new task; playFile resets a player that is already in use
				// before loading the new file.
				new PlayRecordTask().execute(fileName);
			} else {
				showShortToast("录音文件不存在");
			}
		}
	}

	private final class PlayRecordTask extends AsyncTask<String, Object, String> {

		@Override
		protected final String doInBackground(String... paths) {
			playFile(paths[0]);
			return "0";
		}

		@Override
		protected final void onProgressUpdate(Object... progress) {
		}

		@Override
		protected final void onPostExecute(String result) {
		}
	}

	/**
	 * One player is shared: the first call creates it and attaches the completion listener, and
	 * later calls reset it so a new data source can be set. Any failure is printed and not
	 * reported to the user.
	 */
	private void playFile(String filePath) {
		try {
			if (mediaPlayer == null) {
				mediaPlayer = new MediaPlayer();
				mediaPlayer
						.setOnCompletionListener(new PlaybackCompletionListener());
			} else {
				mediaPlayer.reset();
			}

			File file = new File(filePath);
			FileInputStream fis = new FileInputStream(file);
			mediaPlayer.setDataSource(fis.getFD());
			mediaPlayer.prepare();
			mediaPlayer.start();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//录音播放完成事件监听
	private final class PlaybackCompletionListener implements
			MediaPlayer.OnCompletionListener {
		@Override
		public final void onCompletion(MediaPlayer mp) {
			// reset returns the player to idle so it can be loaded again.
			mp.reset();

			if (null != listeningPopup && listeningPopup.isShowing()) {
				listeningPopup.dismiss();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Release and set to null, so the next playFile builds a fresh player with its completion
		// listener.
		if (null != mediaPlayer) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
}
