/*
 * Holds chat messages for a list view, keeping messages with a nonzero version sorted by that
 * version as they arrive, while version 0 messages are appended in arrival order. Each row shows a
 * label taken from getMediaUrl and a body taken from getReceiverName, rendered as HTML in black or
 * white depending on darkText. A parallel list of row types is kept in step with the messages, and
 * every entry in it is 0.
 */
package cn.velnonia.webrtc;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import bank.net.ChatMessage;

import cn.velnonia.workgroup.R;

import java.util.ArrayList;
import java.util.List;

public final class ChatAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List<ChatMessage> messages;
	private List<Integer> messageTypes;
	/**
	 * Smallest nonzero version among the rows getView has drawn so far; it stays 0 until such a
	 * row is rendered.
	 */
	private int minSeq = 0; 
	
	public ChatAdapter(Context context){
		this.context = context;
		inflater = LayoutInflater.from(context);
		messages = new ArrayList<ChatMessage>();
		messageTypes = new ArrayList<Integer>();
	}
	
	public final void addMessage(ChatMessage chatMessage) {
		int index = messages.size();
		if(index != 0 ){
			if(chatMessage.version != 0 ){
				// Scans from the tail and inserts after the last message whose version is not
				// larger, so equal versions keep arrival order; if every stored version is larger,
				// it goes first.
				for (int i = index-1; i >= -1; i--) {
					// For stored versions [3,5,8] and a new version 5, i=2 fails on 8 and i=1
					// matches, so the new message lands at index 2, after the existing 5; a new
					// version 1 runs i down to -1 and goes to index 0.
					if (i < 0 || chatMessage.version >= messages.get(i).version) {
						messages.add(i+1, chatMessage);
						messageTypes.add(i+1, 0);
						break;
					}
				}
			}else{
				// Version 0 messages skip ordering and always go to the end, even after versioned
				// ones.
				messages.add(chatMessage);
				messageTypes.add(0);
			}
		}else{
			messages.add(chatMessage);
			messageTypes.add(0);
		}
	}
	
	//为 true 时消息文字为黑色，否则为白色
	private boolean darkText = true;
	public final void setDarkText(boolean darkText){
		this.darkText = darkText;
		// notifyDataSetChanged redraws the visible rows, so the new text colour applies at once.
		notifyDataSetChanged();
	}
	@Override
	public final int getCount() {
		return messages.size();
	}

	@Override
	public final Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public final long getItemId(int position) {
		return 0;
	}
	
	@Override
	public final int getItemViewType(int position) {
		return messageTypes.get(position);
	}
	
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if(convertView == null){
			convertView = inflater.inflate(R.layout.gp_item_webrtc_chat_listview, null);
			viewHolder = new ViewHolder();
			viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_name_item_webrtc_chat_listview);
			viewHolder.textView = (TextView) convertView.findViewById(R.id.tv_text_item_webrtc_chat_listview);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		ChatMessage chatMessage = messages.get(position);
		// Every render of a versioned row can lower minSeq, so its value depends on which rows
		// have been scrolled into view.
		if(chatMessage.version != 0){
			minSeq = (minSeq == 0 || minSeq >= chatMessage.version )? chatMessage.version : minSeq;
		}
		
		if(chatMessage.getReceiverName() != null){
			// Newlines become <br> before Html.fromHtml, which would otherwise collapse them. The
			// stored text is rewritten in place, so later renders work on text that is already
			// converted.
			chatMessage.setReceiverName(chatMessage.getReceiverName().replaceAll("\n", "<br>"));
		}
		
		viewHolder.nameView.setText(chatMessage.getMediaUrl() + " : ");
		viewHolder.textView.setText(chatMessage.getReceiverName() != null ? Html.fromHtml(chatMessage.getReceiverName()) : "");
		if(darkText){
			viewHolder.textView.setTextColor(context.getResources().getColor(R.color.gp_black));
		}else{
			viewHolder.textView.setTextColor(context.getResources().getColor(R.color.gp_white));
		}
		return convertView;
	}

	
	public static final class ViewHolder {
		TextView nameView;
		TextView textView;
	};
}
