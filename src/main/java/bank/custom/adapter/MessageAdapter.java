package bank.custom.adapter;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import bank.data.model.GroupInfo;
import bank.data.model.GroupMember;
import bank.net.ChatMessage;
import bank.tools.EmojiParser;

import cn.velnonia.videolive.VideoLiveDb;
import cn.velnonia.videoliveplayer.VideoPlayerActivity;
import cn.velnonia.workgroup.ImagePagerActivity;
import cn.velnonia.workgroup.ImageShowerActivity;
import cn.velnonia.workgroup.ShowLocationActivity;
import cn.velnonia.workgroup.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat list: the other side's messages on the left, mine on the right with their send state
 * (sending, or failed: a long press offers the resend). It also tracks the seqs shown: firstSeq,
 * the lowest, where pulling for older messages starts, and nextIndex, the highest, after which a
 * new outgoing message is filed.
 */
public class MessageAdapter extends BaseAdapter {

	public enum Mode {
		PERSON, GROUP
	}

	public List<ChatMessage> messages = new ArrayList<ChatMessage>();
	public Mode mode;
	public ListView listView;
	public SwipeRefreshLayout refreshLayout;
	/** The other side's user id. */
	public String peerId;
	public GroupMember chatBean;
	/** The group of a group chat: a live message opens its player. */
	public GroupInfo groupInfo;
	public int nextIndex;
	public int firstSeq;
	/** How many messages a page of history loads. */
	public int pageSize = 20;
	/** Set when a recall of mine went through; the screen reports a failure otherwise. */
	public boolean recallHandled;

	private Context context;
	private LayoutInflater inflater;
	private MediaPlayer player;

	/**
	 * @param code the other side's code; the bubbles show no avatar, so it is not read here
	 */
	public MessageAdapter(Context context, String code) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	public List<ChatMessage> getMessages() {
		return messages;
	}

	public ChatMessage getMessage(int position) {
		return messages.get(position);
	}

	public void setMessages(List<ChatMessage> messages) {
		this.messages = messages;
		updateSeqs();
		notifyDataSetChanged();
	}

	public void clearMessages() {
		messages.clear();
		updateSeqs();
	}

	/** Adds without redrawing, for loading many at once. */
	public void appendMessage(ChatMessage message) {
		messages.add(message);
		updateSeqs();
	}

	/** Adds, redraws and scrolls to the end. */
	public void addMessage(ChatMessage message) {
		messages.add(message);
		updateSeqs();
		notifyDataSetChanged();
		if (listView != null) {
			listView.setSelection(getCount() - 1);
		}
	}

	/** Puts the message in place of the one with the same random number, or adds it. */
	public void insertMessage(ChatMessage message) {
		for (int i = 0; i < messages.size(); i++) {
			if (messages.get(i).getPriority() == message.getPriority()) {
				messages.set(i, message);
				updateSeqs();
				notifyDataSetChanged();
				return;
			}
		}
		addMessage(message);
	}

	/** Removes the messages with this random number. */
	public void removeMessage(int priority) {
		for (int i = messages.size() - 1; i >= 0; i--) {
			if (messages.get(i).getPriority() == priority) {
				messages.remove(i);
			}
		}
		updateSeqs();
		notifyDataSetChanged();
	}

	/**
	 * The server's answer to a message of mine (UI 623): on success it gets its seq.
	 */
	public void updateSendState(int randomNum, boolean isSucc, int seq) {
		for (ChatMessage message : messages) {
			if (message.isSelf() && message.getPriority() == randomNum) {
				if (isSucc) {
					message.status = ChatMessage.SendState.SUCC;
					message.version = seq;
				} else {
					message.status = ChatMessage.SendState.FAILED;
				}
				message.setRead(isSucc);
			}
		}
		updateSeqs();
		notifyDataSetChanged();
	}

	/** No answer came in time: the message shows as failed and can be sent again. */
	public void markSendFailed(ChatMessage message) {
		message.status = ChatMessage.SendState.FAILED;
		message.setRead(false);
		notifyDataSetChanged();
	}

	/** Shows text (such as a recall notice) in place of the message with this seq. */
	public void replaceContent(String text, int seq) {
		for (ChatMessage message : messages) {
			if (message.version == seq) {
				message.setReceiverName(text);
				message.format = 0;
			}
		}
		notifyDataSetChanged();
	}

	/** Upload progress of the file at path; the bubbles of files do not show it yet. */
	public void updateProgress(String path, int progress) {
		notifyDataSetChanged();
	}

	/** Stops the voice note playing, if any. */
	public void stopPlayback() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/** Plays a voice note from its file or its address; one already playing stops first. */
	void playVoice(String source) {
		stopPlayback();
		player = new MediaPlayer();
		try {
			player.setDataSource(source);
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
				}
			});
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					stopPlayback();
				}
			});
			player.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
			stopPlayback();
		}
	}

	/**
	 * A voice note ("duration|file") plays; a picture ("thumb|w|h|file") and a short video
	 * ("picture|video") open in ImagePagerActivity, a picture not sent yet (its local path) in
	 * ImageShowerActivity, a place ("name|longitude|latitude") in ShowLocationActivity.
	 */
	void open(ChatMessage message) {
		String body = message.getReceiverName() == null ? "" : message.getReceiverName();
		String[] parts = body.split("\\|");
		if (message.format == 1 && parts.length > 1) {
			playVoice(parts[1]);
		} else if (message.format == 2 && parts.length < 4) {
			context.startActivity(new Intent(context, ImageShowerActivity.class).putExtra("imgName", body));
		} else if (message.format == 2 || message.format == 3 && parts.length > 1) {
			context.startActivity(new Intent(context, ImagePagerActivity.class)
					.putExtra("image_urls", new String[] { message.format + "|" + body }).putExtra("image_index", 0));
		} else if (message.format == 4 && parts.length > 2) {
			context.startActivity(new Intent(context, ShowLocationActivity.class).putExtra("loc_msg", body));
		} else if (message.format == 6 && parts.length > 1 && VideoLiveDb.getInstance().getUrls().contains(parts[0])) {
			context.startActivity(new Intent(context, VideoPlayerActivity.class).putExtra("videoPath", parts[0])
					.putExtra("discussionId", parts[1]).putExtra("group", groupInfo));
		}
	}

	public void resetVoiceState() {
		stopPlayback();
	}

	/** The emoji panel itself is closed by the panel switch when the keyboard shows. */
	public void hideEmotion() {
	}

	private void updateSeqs() {
		firstSeq = 0;
		nextIndex = 0;
		for (ChatMessage message : messages) {
			if (message.version > 0) {
				if (firstSeq == 0 || message.version < firstSeq) {
					firstSeq = message.version;
				}
				if (message.version > nextIndex) {
					nextIndex = message.version;
				}
			}
		}
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.gp_chat_content_item, parent, false);
			holder = new ViewHolder();
			holder.time = (TextView) convertView.findViewById(R.id.chat_time);
			holder.left = convertView.findViewById(R.id.chat_left);
			holder.leftName = (TextView) convertView.findViewById(R.id.chat_left_name);
			holder.leftText = (TextView) convertView.findViewById(R.id.chat_left_text);
			holder.right = convertView.findViewById(R.id.chat_right);
			holder.rightText = (TextView) convertView.findViewById(R.id.chat_right_text);
			holder.sending = (ProgressBar) convertView.findViewById(R.id.chat_right_sending);
			holder.failed = (ImageView) convertView.findViewById(R.id.chat_right_failed);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ChatMessage message = messages.get(position);
		String time = message.getSendTime();
		if (time != null && (position == 0 || !time.equals(messages.get(position - 1).getSendTime()))) {
			holder.time.setText(time);
			holder.time.setVisibility(View.VISIBLE);
		} else {
			holder.time.setVisibility(View.GONE);
		}
		if (message.isSelf()) {
			holder.left.setVisibility(View.GONE);
			holder.right.setVisibility(View.VISIBLE);
			showText(holder.rightText, message);
			holder.sending.setVisibility(message.status == ChatMessage.SendState.SENDING ? View.VISIBLE : View.GONE);
			holder.failed.setVisibility(message.status == ChatMessage.SendState.FAILED ? View.VISIBLE : View.GONE);
		} else {
			holder.right.setVisibility(View.GONE);
			holder.left.setVisibility(View.VISIBLE);
			holder.leftName.setVisibility(mode == Mode.PERSON ? View.GONE : View.VISIBLE);
			holder.leftName.setText(message.getMediaUrl());
			showText(holder.leftText, message);
		}
		TextView bubble = message.isSelf() ? holder.rightText : holder.leftText;
		if (message.format >= 1 && message.format <= 4 || message.format == 6) {
			BubbleListener listener = new BubbleListener(message, position);
			bubble.setOnClickListener(listener);
			bubble.setOnLongClickListener(listener);
		} else {
			bubble.setOnClickListener(null);
			bubble.setOnLongClickListener(null);
			bubble.setClickable(false);
			bubble.setLongClickable(false);
		}
		return convertView;
	}

	/** A tap on a voice, picture, short video or place opens it; a long press stays the row's. */
	private final class BubbleListener implements View.OnClickListener, View.OnLongClickListener {
		private final ChatMessage message;
		private final int position;

		BubbleListener(ChatMessage message, int position) {
			this.message = message;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			open(message);
		}

		@Override
		public boolean onLongClick(View v) {
			return listView != null && listView.getOnItemLongClickListener() != null
					&& listView.getOnItemLongClickListener().onItemLongClick(listView, v, position, position);
		}
	}

	/**
	 * Text with its emoji; the other kinds ("duration|file", "thumb|w|h|file", "name|x|y") as a
	 * label.
	 */
	private void showText(TextView view, ChatMessage message) {
		String body = message.getReceiverName() == null ? "" : message.getReceiverName();
		switch (message.format) {
		case 1:
			view.setText("[语音] " + body.split("\\|")[0]);
			break;
		case 2:
			view.setText("[图片]");
			break;
		case 3:
			view.setText("[小视频]");
			break;
		case 4:
			view.setText("[位置] " + body.split("\\|")[0]);
			break;
		case 6:
			// "url|discussionId": the live is open while the server has not told of its end (1324)
			view.setText(VideoLiveDb.getInstance().getUrls().contains(body.split("\\|")[0]) ? "[直播] 点击观看" : "[直播] 已结束");
			break;
		default:
			view.setText(EmojiParser.getInstance().getExpressionString(context,
					body.replaceAll("<br>", "\n"), "<img src='[0-9]{1,}'>", view));
			break;
		}
	}

	static final class ViewHolder {
		TextView time;
		View left;
		TextView leftName;
		TextView leftText;
		View right;
		TextView rightText;
		ProgressBar sending;
		ImageView failed;
	}

	/** A row of the history list (ChatHistoryAdapter). */
	public static final class ChatHistoryHolder {
		public TextView senderView;
		public TextView sendTimeView;
		public TextView contentView;
		public ImageView hornView;
	}
}
