/*
 * Renders chat history rows from ChatMessage objects into recycled rows whose holder type belongs
 * to MessageAdapter. It sets the sender, its colour and the time, then builds the content text in
 * layers, and later layers overwrite earlier ones: first emoji parsing, then the format-1 icon
 * variant, then the local-picture variant. The horn icon shows only for format -128. Two
 * Html.ImageGetter implementations feed Html.fromHtml: one maps numeric sources to bundled
 * drawables, the other loads a local file scaled by its size.
 */
package bank.custom.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import bank.net.ChatMessage;

import bank.tools.EmojiParser;

import cn.velnonia.workgroup.R;

import java.io.File;
import java.util.List;

/** 聊天历史记录列表适配器 */
public final class ChatHistoryAdapter extends BaseAdapter {
	protected LayoutInflater inflater;
	protected List<ChatMessage> items;    	// 历史记录列表
	private Context context;				// 上下文
	protected Resources resources;			// Resources 对象

	// 按序号取资源图片，序号为相对于资源起始 id 的偏移
	private Html.ImageGetter imageGetter = new Html.ImageGetter() {
		@Override
		public Drawable getDrawable(final String source) {
			Drawable drawable = null;
			final int index = Integer.parseInt(source);
			drawable = ChatHistoryAdapter.this.resources.getDrawable(index + 2130837730);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			return drawable;
		}
	};

	public ChatHistoryAdapter(final Context context,final List<ChatMessage> messageList) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.items = messageList;
		this.resources = context.getResources();
	}

	/** 取得指定索引的聊天实体数据
	 * @param position 指定索引
	 * @return 返回聊天实体数据
	 */
	public ChatMessage getMessage(final int position) {
		return this.items.get(position);
	}

	/**
	 * 设定聊天历史记录
	 * @param items 聊天历史记录数据
	 */
	public void setItems(final List<ChatMessage> items) {
		// Only the reference is replaced. Rows show the new list only after notifyDataSetChanged
		// is called.
		this.items = items;
	}


	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(final int position) {
		return getMessage(position);
	}

	@Override
	public long getItemId(final int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(final int position, final View view, final ViewGroup parent) {
		MessageAdapter.ChatHistoryHolder holder = null;
		View v = view;
		if (v == null) {
			holder = new MessageAdapter.ChatHistoryHolder();
			v = this.inflater.inflate(R.layout.gp_chat_content_item_history, null);
			holder.senderView = (TextView) v.findViewById(R.id.sender);
			holder.sendTimeView = (TextView) v.findViewById(R.id.sendTime);
			holder.contentView = (TextView) v.findViewById(R.id.txtMsgInfo);
			holder.hornView = (ImageView) v.findViewById(R.id.horn);
			v.setTag(holder);
		} else {
			holder = (MessageAdapter.ChatHistoryHolder) v.getTag();
		}

		final ChatMessage message = this.items.get(position);

		// 发送人员设定
		holder.senderView.setText(message.getMediaUrl());
		if (message.isSelf()) {		// 自己
			holder.senderView.setTextColor(this.resources.getColor(R.color.gp_chat_myself));
		} else {                   // 对方
			holder.senderView.setTextColor(this.resources.getColor(R.color.gp_chat_other));
		}

		// 发送时间
		holder.sendTimeView.setText(message.getSendTime());

		// 是否是短信
		if ("1".equals(message.getFilePath())) {
			SpannableString spannableString = EmojiParser.getInstance().getExpressionString(this.context, "[短信]"+message.getReceiverName(), "<img src='[0-9]{1,}'>",holder.contentView);
			holder.contentView.setText(spannableString);
		} else {
			// 消息内容
			SpannableString spannableString = EmojiParser.getInstance().getExpressionString(this.context, message.getReceiverName(), "<img src='[0-9]{1,}'>",holder.contentView);
			holder.contentView.setText(spannableString);
		}

		// format 为 1 时，内容取第一段并附加图标
		if(message.format == 1){
			String str="";
			try{
				str=message.getReceiverName().trim().split("\\|")[0];
			}catch(Exception e){
				e.printStackTrace();
			}
			if (message.isSelf()) {	// 自己
				holder.contentView.setText(Html.fromHtml(str + "<img src='086'>", this.imageGetter, null));
			} else {					    // 对方
				holder.contentView.setText(Html.fromHtml("<img src='085'>" + str ,this.imageGetter,null));
			}
		}

		// 本地图片显示
		final String messageInfo = message.getReceiverName();
		// The match needs the exact prefix, including the space after "src=". The path is the text
		// between "id='" and the first "'/>". For example, "<img src= '083' id='/a.png'/>" yields
		// "/a.png". If rendering the file throws, icon 084 is shown instead.
		if (messageInfo.startsWith("<img src= '083'")) {
			holder.hornView.setVisibility(View.GONE);
			final String path = messageInfo.substring(messageInfo.indexOf("id='") + 4, messageInfo.indexOf("'/>"));
			try{
				holder.contentView.setText(Html.fromHtml("<img src='" + path + "'>", new LocalImageGetter(path), null));
			}catch(Exception e){
				e.printStackTrace();
				holder.contentView.setText(Html.fromHtml("<img src='084'>", this.imageGetter, null));
			}

		}

		// 喇叭显示
		if (message.format == -128) {
			holder.hornView.setVisibility(View.VISIBLE);
		} else {
			holder.hornView.setVisibility(View.GONE);
		}

		return v;
	}

	/** 本地图片获取对象 */
	private final class LocalImageGetter implements Html.ImageGetter {
		// 本地文件路径
		private String path;

		public LocalImageGetter(final String path) {
			this.path = path;
		}

		@Override
		public Drawable getDrawable(final String s) {
			Drawable d = null;
			try {
				final File myFile = new File(this.path);
				if (myFile.exists()) {
					final BitmapFactory.Options opts = new BitmapFactory.Options();
					final long length = myFile.length();
					// Files under 100 KB load at full size. Larger files are decoded with an
					// inSampleSize chosen by length. For example, a 3 MB file (3,145,728 bytes) is
					// past 2560 KB but under 4 MB, so it gets 4 and decodes at a quarter of its
					// width and height.
					if (length < 1024 * 100) {
						d = Drawable.createFromPath(this.path);
					} else {
						if (length < 1024 * 50) {
							opts.inSampleSize = 1;
						} else if (length < 1024 * 2560) {
							opts.inSampleSize = 2;
						} else if (length < 1024 * 1024 * 4) {
							opts.inSampleSize = 4;
						} else if (length < 1024 * 1024 * 8) {
							opts.inSampleSize = 8;
						} else {
							opts.inSampleSize = 16;
						}
						final Bitmap b = BitmapFactory.decodeFile(this.path, opts);
						d = new BitmapDrawable(b);
					}
				}
			} catch (final OutOfMemoryError e) {
				e.printStackTrace();
				d = null;
			}

			// Bounds scale the intrinsic size by the screen density. A drawable 200 pixels wide on
			// a density-2.0 screen is laid out 400 pixels wide.
			final DisplayMetrics dm = ChatHistoryAdapter.this.context.getResources().getDisplayMetrics();
			final int width = (int) (d.getIntrinsicWidth() * dm.density);
			final int heigth = (int) (d.getIntrinsicHeight() * dm.density);

			d.setBounds(0, 0, width, heigth);
			return d;
		}
	}
}
