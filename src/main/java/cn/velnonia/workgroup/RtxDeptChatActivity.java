/*
 * Runs a chat screen for the session passed in the "Bean" extra: it loads stored history, shows
 * incoming messages delivered through handleMessage2, and sends text, emotion, image, voice,
 * short-video and location messages. Each send path builds a ChatMessage for the list, queues a
 * Packet carrying the same random priority on the connection manager's dispatcher, hands the
 * message to the reporter and adds it to pendingMessages. A timer checks pendingMessages every
 * three seconds and, through PendingSendHandler, marks entries older than three seconds as failed
 * unless onRecall removed them first by matching priority and ids. Media go up first in
 * AsyncTasks, and only the returned file ids are sent; image and file placeholders share their
 * priority with the later real message through the "MesRandom" preference.
 */
package cn.velnonia.workgroup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import bank.app.AppContext;
import bank.database.SessionDatabase;
import bank.userdb.SqliteUserStore;
import bank.data.model.GroupInfo;
import bank.data.model.GroupMember;
import bank.data.model.GroupMessage;
import bank.data.model.SessionInfo;
import bank.net.ChatMessage;
import bank.net.EmojiTable;
import bank.net.MessageDispatcher;
import bank.net.Packet;
import bank.net.PacketWrapper;
import bank.net.RecallNotice;
import bank.net.SyncTask;
import bank.custom.adapter.EmojiGridAdapter;
import bank.custom.adapter.EmotionPagerAdapter;
import bank.custom.adapter.MessageAdapter;
import bank.custom.adapter.ViewPagerAdapter;
import bank.custom.listener.ChatListener;
import bank.custom.ui.VolumeViewer;
import bank.service.NetService;
import bank.tools.ChatDatabase;
import bank.tools.ClipboardUtil;
import bank.tools.FileUtils;
import bank.tools.HttpUploader;
import bank.tools.ImageOptions;
import bank.tools.Md5;
import bank.voice.VoiceRecorder;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for clicks, list item clicks and long clicks, swipe refresh and chat
 * network events; the network registration is taken in onCreate and onRestart and dropped in
 * onStop and finish.
 */
public class RtxDeptChatActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ChatListener {
	protected MessageAdapter chatAdapter;
	protected String receiverId;
	/**
	 * Starts at 0 and becomes 16 in onCreate when a chat target is supplied; it is stamped on
	 * every message built here and passed to the history queries.
	 */
	private int chatType=0;
	protected EditText inputEdit;
	protected ListView chatList;
	/**
	 * When checked at send time the text message gets format -128, the same value handleMessage2
	 * watches for to set hasMustRead.
	 */
	protected CheckBox mustReadBox;	
	GroupMember currentUser;
	private boolean hasHistory=false;
	private boolean hasMustRead=false;
	/**
	 * Set by onItemLongClick before the context menu opens; onCreateContextMenu and
	 * onContextItemSelected both read it.
	 */
	protected ChatMessage selectedMessage;
	/**
	 * Name of the last JPEG written or requested; the camera branch sets it before launching so
	 * request 1 in onActivityResult can find the file under cacheDir.
	 */
	String pictureFileName;
	Md5 nameGenerator;
	/**
	 * Relative directory under FileUtils.externalRoot; empty until the gallery or camera grid item
	 * sets it to workgroup/<user id>.
	 */
	String cacheDir="";
	SessionInfo chatTarget;
	private TextView titleText;
	private TextView rightText;
	private SqliteUserStore chatDb;	
	private SessionDatabase messageCounter;
	/**
	 * Sent messages still waiting for a recall notice; the timer thread removes stale entries
	 * while UI callbacks add and remove others, so multi-step passes also lock pendingTask.
	 */
	Vector<ChatMessage> pendingMessages;	
	private PendingMessageTask pendingTask;
	private Timer pendingTimer;
	private Handler pendingHandler;
	/**
	 * Cleared in finish; the next timer tick then sees false and cancels pendingTimer instead of
	 * scanning.
	 */
	private boolean chatActive=true;
	private SwipeRefreshLayout refreshLayout;
	@Override
	public void onRefresh() {
		int pagesize=chatAdapter.pageSize;
		int lastend=messageCounter.queryMinSeq(currentUser.getId(), chatTarget.getSessionName(), pagesize);
		// With pagesize 1 the spinner is stopped and nothing is loaded.
		if(pagesize==1){				
			showLongToast("没有更多聊天记录");
			refreshLayout.setRefreshing(false);
			return;
		}
		// handleMessage2 case 3001 takes a "begin,end" string and runs the same reloadMessages
		// merge for server pages.
		if(lastend==0||pagesize==lastend){//本地无数据,从服务器获取上一页的数据
			String[] params={chatTarget.getSessionName(),String.valueOf(pagesize),"0"};
			SyncTask task=new SyncTask();
			task.execute(params);
			
		}else{
			// Local rows exist, so they are merged directly: for example pagesize 40 and lastend
			// 21 calls reloadMessages(21, 39).
			pagesize--;
			reloadMessages(lastend, pagesize);
		}		
	}
	/**
	 * Replaces the list with stored messages in the given sequence range, then adds a marker row
	 * holding only the tip text, and zeroes the unread and at counters on the shared chatTarget
	 * object.
	 */
	private void loadHistory(int minseq,int maxseq) {		
		chatAdapter.clearMessages();
		
		List<ChatMessage> messageInfos = ChatDatabase.getInstance(this).loadMessagesBySeqRange(currentUser.getId(), chatTarget.getSessionName(), chatType,minseq, maxseq);
		
		for (ChatMessage info : messageInfos) {
			chatAdapter.appendMessage(info);
		}
		ChatMessage tips =new ChatMessage();
		tips.setReceiverName("以上消息为历史消息");			
		chatAdapter.addMessage(tips);
		chatTarget.unreadCount=0;
		chatTarget.atCount=0;		
	}
	private static boolean initialized=false;
	
	/**
	 * 保存发送图片消息到sd卡和服务器
	 * @param mBitmap
	 */
	private void saveAndUploadBitmap(Bitmap mBitmap) {
		// Compresses the bitmap to JPEG at quality 100 in memory, writes it under
		// externalRoot/cacheDir, and starts ChatPicUploadTask only when FileUtils reports the file
		// exists. The name combines the current milliseconds with an id generated for the target,
		// so each call writes a new file, and pictureFileName keeps that name afterwards. Any
		// failure is printed and both streams are closed in finally.
		ByteArrayOutputStream baos = null;
		OutputStream os = null;
		try {
			  baos = new ByteArrayOutputStream();
			  mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			  byte[] photoBytes = baos.toByteArray();
	
			  pictureFileName="msg_p2g_"+System.currentTimeMillis()+"_"+nameGenerator.newUniqueId(chatTarget.getId())+".jpeg";
			  os=new FileOutputStream(new File(FileUtils.externalRoot+ cacheDir + File.separator + pictureFileName));
			  os.write(photoBytes);
			  os.flush();			  
			  if(FileUtils.externalFileExists(pictureFileName, cacheDir)){
				  ChatPicUploadTask task=new ChatPicUploadTask(FileUtils.externalRoot + cacheDir+File.separator+pictureFileName);
				  task.execute();
			  }else{
				  Toast.makeText(this, "上传图片到服务器失败", Toast.LENGTH_SHORT).show();
			  }
			  
		} catch (Exception ex) {  
			ex.printStackTrace();
		} finally{			
			try {
				if(baos!=null)
				baos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if(os!=null)
				os.close();
		    } catch (IOException e) {
				e.printStackTrace();
			}
		    		
		}
	}	
	/**
	 * 从输入流中读取数据并上传到服务器
	 * @param fis
	 */
	private void decodeAndUploadImage(InputStream fis){
		// Picks a power-of-two inSampleSize from the stream's available() byte count before
		// decoding: under 50 KB keeps full size, under 2.5 MB halves, under 4 MB quarters, under 8
		// MB divides by 8, otherwise by 16. A 3 MB stream therefore decodes at one quarter of each
		// dimension.
		try {		    					
			BitmapFactory.Options opts = new BitmapFactory.Options();			
			int size=fis.available();
			if(size<50*1024){
				opts.inSampleSize=1;
			}else if(size<2.5*1024*1024){
				opts.inSampleSize=2;
			}				
			else if(size<4*1024*1024){
				opts.inSampleSize=4;
			}else if(size<8*1024*1024){
				opts.inSampleSize=8;
			}else{
				opts.inSampleSize=16;
			}			
			BufferedInputStream bis = new BufferedInputStream(fis, 16384);			
			// decodeStream returns null for data it cannot read; the resulting exception on
			// getWidth falls into the generic catch below and the image is dropped without a
			// message.
			Bitmap bitmap = BitmapFactory.decodeStream(bis, null, opts);	
			int bitmapWidth = bitmap.getWidth();
			// Images wider than 480 px are scaled to 480 wide keeping the aspect ratio, with the
			// new height truncated to an int first: 1000x751 gives 751*480/1000 = 360.48, so the
			// result is 480x360.
			if(bitmapWidth>480){
				Matrix matrix = new Matrix();				
				float scaleWidth_new = 480;
				float scaleHeight_new = ((float) (bitmap.getHeight() * 480) /bitmap.getWidth());
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				float scaleWidth = ((float) scaleWidth_new) / width;
				float scaleHeight = ((float) (int) scaleHeight_new) / height;
				matrix.postScale(scaleWidth, scaleHeight);
				bitmap= Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);							
			}
			// The stream is closed in finally whatever happens, so callers must not reuse it;
			// OutOfMemoryError is caught on its own because an Error is not an Exception.
			saveAndUploadBitmap(bitmap);
		}catch(OutOfMemoryError ooe){
			ooe.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * 加载历史消息
	 */
	private void reloadMessages(int beginSeq, int endSeq) {
		// Merges stored messages in the given range with those already shown, drops repeats
		// through List.contains so ChatMessage.equals decides what counts as one, orders the rest
		// by version and refills the adapter.
		int pageSize=chatAdapter.pageSize;
		List<ChatMessage> messageInfos = ChatDatabase.getInstance(this).loadMessagesBySeqRange(currentUser.getId(), chatTarget.getSessionName(), chatType,beginSeq, endSeq);
		
		List<ChatMessage> tempentity = new ArrayList<ChatMessage>();
		List<ChatMessage> messages = new ArrayList<ChatMessage>();	
		tempentity.addAll(messageInfos);
		tempentity.addAll(chatAdapter.getMessages());
		chatAdapter.clearMessages();
		for (ChatMessage m : tempentity) {		
			 if (!messages.contains(m)) {
				 messages.add(m);
			 }
		}		
		try{
			// Lower version values come first; any exception from sorting is printed and the
			// merged list is shown in its merged order instead.
			Collections.sort(messages,  new Comparator<ChatMessage>(){
				@Override
				public int compare(ChatMessage m1,ChatMessage m2){
					return m1.version-m2.version;
				}
			});
		}catch (Exception e){
			e.printStackTrace();
		}		
		for (ChatMessage info : messages) {
			chatAdapter.appendMessage(info);
		}		
		chatTarget.unreadCount=0;
		chatTarget.atCount=0;
		
		chatAdapter.notifyDataSetChanged();
		// The swipe spinner is stopped here both for local pages and for server pages that arrive
		// through case 3001.
		refreshLayout.setRefreshing(false);		
		// When the adapter's pageSize exceeds endSeq, message 0 is sent, and handleMessage2
		// answers it by selecting the first row of the list.
		if(pageSize>endSeq){
			sendMessage(0);
		}
	}
	/**
	 * Posts one file as a multipart/form-data part named "file" and returns the response body with
	 * its lines joined without separators. Any exception is printed and whatever was read so far
	 * is returned, usually an empty string, which FileUploadTask treats as a failed upload. It
	 * blocks on network I/O, so it is called from FileUploadTask.doInBackground.
	 */
	public static String uploadFile(String urlPath, String filePaths) {
		StringBuffer responseMessage=new StringBuffer();
	    String end = "\r\n";
	    String boud = "---------7d4a6d158c9";
		String prefix = "--";
		BufferedReader outStream=null;
		HttpURLConnection connection=null;
		DataOutputStream ds=null;
		DataInputStream fStream=null;
		try {
			URL url = new URL(urlPath);
			connection = (HttpURLConnection) url.openConnection();
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("connection", "Keep-Alive");
			connection.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)");
			connection.setRequestProperty("Charsert", "UTF-8");
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boud);
			// endData is the closing delimiter: CRLF, then "--", the boundary, "--" and CRLF.
			byte[] endData = (end + prefix + boud + prefix + end).getBytes();
			
			File file = new File(filePaths);
			String head = "Content-Disposition: form-data;name=\"file\";filename=\""+ file.getName() + "\"" + end;
			// The part header starts with the dash-prefixed boundary and ends with a blank line,
			// two CRLFs, before the raw file bytes.
			byte[] headData = ("-----------7d4a6d158c9" + end + head+ "Content-Type:application/octet-stream" + end + end).getBytes();
			// The body is streamed with its length stated, not buffered whole in memory.
			connection.setFixedLengthStreamingMode(headData.length + file.length() + end.length() + endData.length);
			// The stated length must equal the bytes written below in order: headData, the whole
			// file, one CRLF and endData.
			ds = new DataOutputStream(connection.getOutputStream());
			ds.write(headData);
			fStream = new DataInputStream(new FileInputStream(file));
			int length = -1;
			byte[] buffer = new byte[1024];
			while ((length = fStream.read(buffer)) != -1) {
				ds.write(buffer, 0, length);
			}
			ds.write(end.getBytes());
			fStream.close();
			ds.write(endData);
			ds.flush();
			ds.close();
			// Reading the response waits for the server's reply; readLine drops line breaks, so a
			// multi-line JSON body is concatenated into one string.
			outStream = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String line = null;
			while ((line = outStream.readLine()) != null) {
				 responseMessage.append(line);
			}
			outStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if(fStream!=null)
				fStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if(ds!=null)
				ds.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if(outStream!=null)
				outStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(connection!=null)
				connection.disconnect();
		}
		return responseMessage.toString();
	}	
	@Override
	public final void handleMessage2(Message msg) {
		switch (msg.what) {		
		// An incoming message is shown only when its content field equals the stored "sessionName"
		// preference, the same field every send path here fills with chatTarget.getSessionName();
		// the preference defaults to "NO" and the back icon resets it to "NO", and then nothing
		// matches.
		case 402: {		
			String sessionId = AppContext.preferences.get("sessionName", "NO");
			ChatMessage info = (ChatMessage) msg.obj;
			if (sessionId.equals(info.content)) {
				chatAdapter.addMessage(info);
				messageCount++;
				// Format -128 is what a send uses when the must-read box is checked; receiving one
				// sets hasMustRead.
				if(info.format==-128){
					hasMustRead=true;
				}
			}
			break;
		}
		case 3001://从服务器得到的历史数据
		{
			String val=(String) msg.obj;
			String[] r=val.split(",");
			// The payload must be a "begin,end" string, for example "21,39", which becomes
			// reloadMessages(21, 39); a payload without a comma throws
			// ArrayIndexOutOfBoundsException here.
			reloadMessages(Integer.parseInt(r[0]),Integer.parseInt(r[1]));
			break;
		}
		case 500:{
			// arg1 1 and 0 call playSound(true) and playSound(false); any other value does
			// nothing.
			if(msg.arg1==1){
				playSound(true);
			}else if(msg.arg1==0){
				playSound(false);
			}
			break;
		}		
		case 330:{		
			vibrate();
			break;
		}
		case 0:{
			chatList.setSelection(0);
			break;
		}
		case 328:{
			// Only the list type is checked; elements are cast to GroupMember as they are read.
			// The list replaces the members of the room found by the target's id, if one exists,
			// and each member is dispatched as a type-406 GroupMessage; chatTarget must be a
			// GroupInfo here or the cast throws.
			if(msg.obj instanceof ArrayList<?>){
				ArrayList<GroupMember> list=(ArrayList<GroupMember>)msg.obj;
				
				GroupInfo dsi=NetService.connectionManager.manager.getRoom(this.chatTarget.getId());
				if(dsi!=null){
					dsi.members = list;
				}					
				MessageDispatcher ms=NetService.connectionManager.manager.dispatcher;
				for(GroupMember user:list){
					GroupMessage mg= new GroupMessage();
					mg.group=(GroupInfo)this.chatTarget;
					mg.member=user;
					mg.userId=this.currentUser.getId();
					mg.type=406;
					ms.dispatch(mg);
				}
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	public final boolean onRecall(RecallNotice info) {
		// Removes every pending message whose priority equals the notice's priority, whose message
		// id equals senderId and whose near id equals receiverId, so the timer will not flag it.
		// The lock is pendingTask, the same object PendingMessageTask.run locks as this; the index
		// steps back after each removal so the element shifted into that slot is still checked. It
		// returns false whether or not anything matched.
		synchronized (pendingTask) {
			for (int i = 0; i < pendingMessages.size(); i++) {
				ChatMessage m = pendingMessages.get(i);
				if(m.getPriority()==info.priority&&m.getMessageId().equals(info.senderId)&&m.getNearId().equals(info.receiverId)){
					pendingMessages.remove(i);
					i--;
				}
			}
		}
		return false;
	}
	@Override
	public final boolean onChatMessage(ChatMessage message) {
		
		// Takes no action on these callbacks and reports them as not handled; incoming messages
		// reach this screen through handleMessage2 case 402.
		return false;
	}
	
	/**
	 * Runs on the Timer's own thread every 3000 ms from onCreate. Each pass compares the current
	 * time with each pending message's send time, both parsed by ImageOptions.parseTime, and hands
	 * entries more than 3000 ms old to pendingHandler before removing them. Once finish clears
	 * chatActive, the next run cancels the timer instead.
	 */
	private final class PendingMessageTask extends TimerTask {
		@Override
		public void run() {
			if (chatActive) {
				synchronized (this) {
					for (int i = 0; i < pendingMessages.size(); i++) {
						// The current time is parsed inside the loop, so each entry is measured
						// against a fresh reading.
						long snow = ImageOptions.parseTime(getCurrentTimeString());
						long stime = ImageOptions.parseTime(pendingMessages.get(i).getSendTime());
						if (snow - stime > 3000) {
							Message m = pendingHandler.obtainMessage();
							m.obj = pendingMessages.get(i);
							// The message object itself is passed to the main thread; removal
							// follows, and i-- keeps the element that shifts into slot i from
							// being skipped.
							pendingHandler.sendMessage(m);
							pendingMessages.remove(i);
							i--;
						}
					}
				}
			} else {
				pendingTimer.cancel();
			}
		}
	}
	/**
	 * Static, so it holds the adapter but not the activity; it is created in onCreate on the main
	 * thread, so its messages run there and may update the list. Each timed-out message is shown
	 * as failed and its stored send status is reset through ChatDatabase using the shared
	 * appContext.
	 */
	private static final class PendingSendHandler extends Handler {
		private MessageAdapter adapter;
		public PendingSendHandler(MessageAdapter adapter) {
			this.adapter = adapter;
		}
		@Override
		public void handleMessage(Message msg) {
			ChatMessage info = (ChatMessage) msg.obj;
			adapter.markSendFailed(info);
			ChatDatabase db = ChatDatabase.getInstance(appContext);
			db.resetSendStatus(info);						
		}
	}
	
	private int messageOffset=0;
	private int pageSize=20;
	int messageCount=0;
	private final int initialValue=0;
	@Override
	public void finish(){
		// Besides closing, this clears the list, resets the stored near-message number for this
		// user and receiver, and unregisters from the connection manager. Clearing chatActive
		// makes the timer cancel itself on its next tick, and clearing pendingMessages leaves it
		// nothing to flag; message 3002 is then handed to enqueueMessage.
		super.finish();
		this.chatAdapter.clearMessages();
		RtxDeptChatActivity.this.setResult(RESULT_OK);
		ChatDatabase db = ChatDatabase.getInstance(this);		
		db.resetNearMsgNo(currentUser.getId(), this.receiverId);
		if(NetService.connectionManager!=null)
			NetService.connectionManager.unregisterListener(this);
		this.chatActive=false;
		this.pendingMessages.clear();
		Message m=new Message();
		m.what=3002;
		enqueueMessage(m);
	}	
	ViewPager appPager;
	LinearLayout bottomPicPanel;
	LinearLayout bottomEmotionPanel;	
	private LinearLayout chatRoot;
	private RelativeLayout bottomBar;
	private RelativeLayout inputGroup;
	Button emotionButton; 
	Button emotionActiveButton;	
	InputMethodManager inputManager;
	protected Button sendButton;
	private View inputBar;	
	private Dialog voiceDialog;
	private RelativeLayout volumeLayout;
	private RelativeLayout cancelLayout;	
	
	private VolumeViewer volumeViewer;
	private int touchLimitY=0;

	protected Button popButton;//附加文件
	protected Button voiceButton;//语音
	protected Button keyboardButton;//键盘
	protected Button holdToTalkButton;//按住说话
	protected ImageView backIcon;	
	private VoiceRecorder recorder;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes match the launches in the attachment grid: 0 gallery, 1 camera, 3 video
		// recorder, 4 location, plus 2; a cancelled result of any kind stops here.
		if(resultCode==RESULT_CANCELED){
			return ;
		}
		switch(requestCode) {
		case 2:
			// Request 2 passes the returned data up with result code 1 and closes this chat.
			setResult(1, data);
			finish();
			break;
		case 0://相册图片
			try{
				// A placeholder image message is listed before decoding; its priority is saved
				// under "MesRandom" so the message sent after upload carries the same number.
				addPictureMessage();
				if(data!=null){
					String tmpURL = data.getStringExtra("path");
					// A plain content Uri without a "path" extra is decoded straight from the
					// content resolver, and the case ends there.
					if(tmpURL==null&&data.getData()!=null){
						decodeAndUploadImage(getContentResolver().openInputStream(data.getData()));
						break;
					}
					 // The "path" extra may hold several file paths joined with "###"; each is
					 // decoded and uploaded in turn, so "a.jpg###b.jpg" uploads both files.
					 String[] pathes = tmpURL.split("###");
					  if(pathes != null){
						  for(String path_one : pathes){
							  if(path_one!=null){
								  try {
									    InputStream fis = new FileInputStream(path_one);
									    decodeAndUploadImage(fis);
									} catch (FileNotFoundException e) {												
										e.printStackTrace();
									}
							  }
							  
						  }
						  // A bitmap in the "data" extra is also inserted into MediaStore and its
						  // file path looked up so the stored file is decoded; when no path comes
						  // back the bitmap itself is compressed and uploaded, and missing extras
						  // only show a toast.
						  if(data.getExtras()!=null){
							  Bitmap mBitmap=(Bitmap)data.getExtras().get("data");
							  Uri imageUri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), mBitmap, null,null));						
							  Cursor cursor = managedQuery(imageUri,new String[] { MediaStore.Images.Media.DATA }, null, null, null);
							  int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
							   cursor.moveToFirst();
							  String img_path = cursor.getString(column_index);
							  if(img_path!=null){
								  try {
									    InputStream fis = new FileInputStream(img_path);
									    decodeAndUploadImage(fis);
									} catch (FileNotFoundException e) {												
										e.printStackTrace();
									}
							  }else{
								  saveAndUploadBitmap(mBitmap);
							  }
						  }else{
							  showLongToast("图片获取失败");
						  }
					  }
				}						
			}catch(Exception e){
				e.printStackTrace();
			}
			break;
		case 1:			
			try{
				addPictureMessage();
				// The camera was told to write to pictureFileName in cacheDir, so that file is
				// read back, resampled and uploaded; if it is absent, missing storage is reported.
				if(FileUtils.externalFileExists(pictureFileName, cacheDir)){					
						try {
						    InputStream fis = new FileInputStream(FileUtils.externalRoot + cacheDir+File.separator+pictureFileName);
						    decodeAndUploadImage(fis);
						} catch (FileNotFoundException e) {												
							e.printStackTrace();
						}
				}else{
					Toast.makeText(this, "未找到存储卡，无法存储照片！",Toast.LENGTH_LONG).show();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			break;
		case 3:			
			// Both "pictureName" and "videoName" extras are needed; AudioUploadTask uploads the
			// picture first and then the video.
			String picPath=data.getStringExtra("pictureName");
			String videoPath=data.getStringExtra("videoName");
			if(picPath!=null&&videoPath!=null){
				AudioUploadTask task=new AudioUploadTask(picPath,videoPath);
				task.execute();
			}	
			break;
		case 4:{
			// Content is built as "label|loc[0]|loc[1]" from the first comma-separated part of
			// "loc_msg": loc_msg "Park,Street" with location {31.2, 121.5} gives
			// "Park|31.2|121.5". The same text goes in the packet with subtype 4, and the message
			// follows the usual queue, report and pending steps.
			double[] loc=data.getDoubleArrayExtra("location");
			String[] locMsg=data.getStringExtra("loc_msg").split(",");			
			String content=locMsg[0]+"|"+Double.toString(loc[0])+"|"+Double.toString(loc[1]);			
			Toast.makeText(appContext, loc[0]+"|"+loc[1], Toast.LENGTH_LONG).show();
			GroupMember user=AppContext.CurrentUser;
			ChatMessage message=new ChatMessage(user.getId(),user.getName(),receiverId,chatTarget.getName(), content,getCurrentTimeString(), user.getId(), (byte) 4);
			message.setMsgType(this.chatType);
			message.setSelf(true);
			message.setSessionId(this.receiverId);
			message.setPeerId(currentUser.getPeerId());
			message.setPriority(ImageOptions.randomNum());
			Packet p=new Packet((byte) 44,(byte) 100,user.getId(), receiverId);
			p.num=message.getPriority();
			p.name=user.getName();							
			p.setSubField(locMsg[0]+"|"+loc[0]+"|"+loc[1]);
			p.subtype = 4;
			PacketWrapper wr = new PacketWrapper(p);
			NetService.connectionManager.dispatcher.enqueue(wr);
			chatAdapter.addMessage(message);
			messageCount++;
			NetService.connectionManager.reporter.enqueue(message);
			pendingMessages.add(message);
			chatAdapter.notifyDataSetChanged();
		break;}
		default:
			break;
		}		
	}	
	/**
	 * Lists an image-typed (format 2) placeholder built with the text "null" without sending
	 * anything, then writes the session name over message.content as every send path here does.
	 * Its random priority is stored under "MesRandom", which sendImageMessage reads when the
	 * upload finishes.
	 */
	private void addPictureMessage(){
		GroupMember user=AppContext.CurrentUser;
		ChatMessage message=new ChatMessage(user.getId(),user.getName(),this.receiverId,chatTarget.getName(), "null",this.getCurrentTimeString(),  user.getId(), (byte) 2);
		message.setMsgType(this.chatType);
		message.setSelf(true);
		message.setSessionId(this.receiverId);
		message.content=chatTarget.getSessionName();
		message.setPeerId(currentUser.getPeerId());
		message.setPriority(ImageOptions.randomNum());
		AppContext.preferences.put("MesRandom", message.getPriority());
		chatAdapter.addMessage(message);
		messageCount++;
	}
	private String voiceFileName="";
	
	private String voiceDuration="";
	@Override
	public void onClick(View v) {
		this.inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		switch (v.getId()) {	
		case R.id.chat_input:{
			inputBar.setBackgroundResource(R.drawable.gp_below_line_fucosed);			
			inputEdit.requestFocus();
			break;
		}
		case R.id.chat_send: {// 发送按钮		
			// With no connection manager nothing is sent; only a toast is shown and the typed text
			// stays in the box.
			if(NetService.connectionManager==null){
				Toast.makeText(getApplicationContext(), "网络异常，请稍后再试", Toast.LENGTH_LONG).show();
			}else{
				String content;
				content = inputEdit.getText().toString().trim();				
				if(!inputEdit.getText().toString().trim().equals(content)){
					 content="!!!!!!!";
				}else if(inputEdit.getText().toString().trim().equals(content)){
					// The editable text, with any inline emotion images, is turned into HTML and
					// then into message text by EmojiTable, so inserted emotions are sent along
					// with the words.
					content = EmojiTable.toMessageText(Html.toHtml(inputEdit.getText()));
				}
				if (!"".equals(content)) {					
					ChatMessage message;
					int format;
					// A checked must-read box makes the format -128, otherwise 0; the value is
					// used both as the message format and as the packet subtype.
					if(mustReadBox.isChecked()){
						format=-128;						
					}else{
						format=0;
					}
					message=new ChatMessage(currentUser.getId(),currentUser.getName(),this.receiverId,chatTarget.getName(), content,this.getCurrentTimeString(), currentUser.getId(), (byte) format);
					
					message.setMsgType(this.chatType);
					message.setSelf(true);
					message.setSessionId(this.receiverId);
					message.content=chatTarget.getSessionName();
					message.setPeerId(currentUser.getPeerId());
					// The random priority ties together the list entry, the packet's num and the
					// pendingMessages entry that onRecall matches.
					message.setPriority(ImageOptions.randomNum());
										
					
					Packet p=new Packet((byte) 44,(byte) 100, currentUser.getId(), receiverId);
					p.num=message.getPriority();
					p.name=currentUser.getName();								
					// The packet body is message.getReceiverName() with <br> turned into newlines,
					// the same field the copy menu reads.
					p.setSubField(message.getReceiverName().replaceAll("<br>", "\n"));
					p.subtype = (byte) format;
					PacketWrapper wr = new PacketWrapper(p);
					
					NetService.connectionManager.dispatcher.enqueue(wr);
					chatAdapter.addMessage(message);
					messageCount++;
					NetService.connectionManager.reporter.enqueue(message);
					// Tracking in pendingMessages makes the timer flag this message as failed once
					// it is more than 3 s old, unless a recall notice removes it first; the
					// manager's pendingQueue is reset on every text send.
					pendingMessages.add(message);	
					NetService.connectionManager.manager.pendingQueue.reset();
					GroupInfo session=new GroupInfo();
					session.setId(receiverId);
					session.setName(chatTarget.getName());
					session.type = this.chatType;
					session.content=content;
					session.time =message.getSendTime();
					session.top = 0;
					session.unreadCount = 0;
					session.msgSubType=(byte)format;					
				

				} else {
					showShortToast("内容不能为空");
				}

				// The box is cleared on every send attempt here, including after the empty-content
				// toast.
				inputEdit.setText("");
				chatAdapter.notifyDataSetChanged();
			}
			
			break;
		}
		case R.id.backIcon:{
			// Resetting "sessionName" to "NO" stops case 402 of handleMessage2 from matching this
			// session's messages; a target of type 0 also returns result code 1.
			AppContext.preferences.put("sessionName", "NO");			
			
			if(chatTarget.type==0){
				RtxDeptChatActivity.this.setResult(1,new Intent());
			}
			RtxDeptChatActivity.this.finish();
			break;
		}
		case R.id.chat_voice: {//语音录制
			// Voice mode hides the keyboard, the text box, the send button and both bottom panels,
			// and shows the hold-to-talk and keyboard buttons.
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			inputEdit.clearFocus();	
			inputGroup.setVisibility(View.GONE);	
			voiceButton.setVisibility(View.GONE);
			inputEdit.setVisibility(View.GONE);
			bottomEmotionPanel.setVisibility(View.GONE);				
			emotionButton.setBackgroundResource(R.drawable.gp_pop_emotion);						
			bottomPicPanel.setVisibility(View.GONE);
			emotionActiveButton.setVisibility(View.GONE);
			sendButton.setVisibility(View.GONE);
			popButton.setVisibility(View.VISIBLE);
			emotionButton.setVisibility(View.VISIBLE);
			keyboardButton.setVisibility(View.VISIBLE);
			holdToTalkButton.setVisibility(View.VISIBLE);
			break;
		}
		case R.id.chat_keyboard:{//文本输入
			inputBar.setBackgroundResource(R.drawable.gp_below_line_fucosed);

			// Back in text mode, the send button replaces the pop button only when text is already
			// typed.
			if(inputEdit.getText().length()!=0){
				popButton.setVisibility(View.GONE);
				sendButton.setVisibility(View.VISIBLE);				
			}			
			voiceButton.setVisibility(View.VISIBLE);
			keyboardButton.setVisibility(View.GONE);
			holdToTalkButton.setVisibility(View.GONE);
			inputGroup.setVisibility(View.VISIBLE);
			inputEdit.setVisibility(View.VISIBLE);
			inputEdit.requestFocus();			
			break;
		}
		case R.id.pop_btn: {
			// The panel is built and shown in a runnable posted 8 ms after the keyboard hide
			// request; the four-item grid and its pager adapter are rebuilt every time it opens.
			if(bottomPicPanel.getVisibility()==View.GONE){
				   inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				   inputGroup.setVisibility(View.VISIBLE);
				    if(inputEdit.getVisibility()==View.GONE){
				    	inputEdit.setVisibility(View.VISIBLE);					    	
				    }					   
					inputEdit.clearFocus();					
					inputBar.setBackgroundResource(R.drawable.gp_below_line_fucosed);
					new Handler().postDelayed(new Runnable(){									
						@Override
						public void run() {							
							emotionActiveButton.setVisibility(View.GONE);
							keyboardButton.setVisibility(View.GONE);
							holdToTalkButton.setVisibility(View.GONE);
							emotionButton.setVisibility(View.VISIBLE);
							bottomEmotionPanel.setVisibility(View.GONE);	
							emotionButton.setBackgroundResource(R.drawable.gp_pop_emotion);
							voiceButton.setVisibility(View.VISIBLE);								
							appGridViews = new ArrayList<GridView>();
							appItems=new ArrayList<Map<String,Object>>();
							for(int i=0;i<4;i++){
								Map<String, Object> item = new HashMap<String, Object>();
								if(i==0){
									item.put("image", R.drawable.gp_app_panel_pic_icon);
									item.put("text", "照片");	
								}
								if(i==1){
									item.put("image", R.drawable.gp_app_panel_video_icon);
									item.put("text", "拍照");
								}
								if(i==2){
									item.put("image", R.drawable.gp_app_panel_video_icon);
									item.put("text", "小视频");
								}if(i==3){
									item.put("image", R.drawable.gp_app_panel_video_icon);
									item.put("text", "位置");
								}							
								appItems.add(item);
							}
							String[] from = { "image", "text" };
							int[] to = {R.id.ivAppIcon,R.id.tvAppName };
							appAdapter = new SimpleAdapter(RtxDeptChatActivity.this, appItems,R.layout.gp_item, from, to);
							GridView firstPageView = new GridView(RtxDeptChatActivity.this);
							firstPageView.setAdapter(appAdapter);
							firstPageView.setNumColumns(4);
							firstPageView.setSelector(new ColorDrawable(Color.WHITE));
							firstPageView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent,View v,int position, long id){
										// Grid positions map to request codes: 0 gallery (request
										// 0), 1 camera (request 1), 2 video recorder (request 3),
										// 3 location (request 4); onActivityResult switches on
										// these.
										switch (position) {
										case 0:{
											if(FileUtils.isExternalStorageAvailable()){
												// cacheDir is set and created before the picker
												// starts, because the upload path later writes its
												// JPEG there.
												cacheDir = "workgroup" + File.separator + currentUser.getId();
												if (!FileUtils.externalDirExists(cacheDir)) {														
													FileUtils.createExternalDirs(cacheDir);
												}
												Intent intent = new Intent();													
												intent.setType("image/*");
												intent.setAction(Intent.ACTION_GET_CONTENT);											
												startActivityForResult(intent,0 );
											}else{
												Toast.makeText(RtxDeptChatActivity.this, "未找到存储卡，无法找到相册！",Toast.LENGTH_SHORT).show();
											}
											break;
										}
										case 1:{
											  if(FileUtils.isExternalStorageAvailable()){
												 Intent intent_pic=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
												 cacheDir = "workgroup" + File.separator + currentUser.getId();
												  if (!FileUtils.externalDirExists(cacheDir)) {																													
														FileUtils.createExternalDirs(cacheDir);
												  }
												  // The capture file name is fixed here and kept in
												  // pictureFileName; the id generator gets "T" plus
												  // the target id, while the upload path passes the id
												  // alone.
												  pictureFileName="msg_p2g_"+System.currentTimeMillis()+"_"+nameGenerator.newUniqueId("T"+chatTarget.getId())+".jpeg";
												  intent_pic.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(FileUtils.externalRoot+ cacheDir + File.separator + pictureFileName)));											  
												  startActivityForResult(intent_pic, 1);
											  }else{
												  Toast.makeText(RtxDeptChatActivity.this, "未找到存储卡，无法存储照片！",Toast.LENGTH_SHORT).show();
											  }
											break;
										}
										case 2:{
											Intent recordVideoIntent=new Intent(RtxDeptChatActivity.this, RecordVideoActivity.class);
											recordVideoIntent.putExtra("userId", chatTarget.getId());
											startActivityForResult(recordVideoIntent, 3);
											break;
										}
										case 3:{
											Intent locIntent=new Intent(RtxDeptChatActivity.this,LocationDemo.class);
											locIntent.putExtra("userId", chatTarget.getId());
											startActivityForResult(locIntent, 4);
											break;
										}
										}
								}
							});
							appGridViews.add(firstPageView);
							appPagerAdapter= new ViewPagerAdapter(appGridViews);
							appPager.setAdapter(appPagerAdapter);									
							bottomPicPanel.setVisibility(View.VISIBLE);
						}
						
					}, 8);
			}else{
				// A second tap closes the panel and returns focus to the text box.
				inputEdit.requestFocus();				
				bottomPicPanel.setVisibility(View.GONE);
				inputBar.setBackgroundResource(R.drawable.gp_below_line_fucosed);				
			}
			break;
		}
		case R.id.pop_emotion: {
			// The emotion panel opens the same way: four pages from EmojiTable with nine columns
			// each, and each grid's click listener reads the same array as its adapter, so a
			// clicked position indexes the matching code.
			if(bottomEmotionPanel.getVisibility()==View.GONE){				
				inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				if(inputEdit.getVisibility()==View.GONE){
			    	inputEdit.setVisibility(View.VISIBLE);				
			    }
				inputEdit.clearFocus();
				inputBar.setBackgroundResource(R.drawable.gp_below_line_fucosed);
				new Handler().postDelayed(new Runnable(){									
					@Override
					public void run() {					
						bottomPicPanel.setVisibility(View.GONE);
						emotionActiveButton.setVisibility(View.GONE);
						keyboardButton.setVisibility(View.GONE);
						voiceButton.setVisibility(View.VISIBLE);
						holdToTalkButton.setVisibility(View.GONE);
						emotionContainer = (ViewGroup) RtxDeptChatActivity.this.findViewById(R.id.viewGroup);
						GridView layoutOfEmotionItem1 = new GridView(RtxDeptChatActivity.this);
						layoutOfEmotionItem1.setOnItemClickListener(new EmotionItemClickListener(EmojiTable.page1));
						GridView layoutOfEmotionItem2 = new GridView(RtxDeptChatActivity.this);
						layoutOfEmotionItem2.setOnItemClickListener(new EmotionItemClickListener(EmojiTable.page2));	
						GridView layoutOfEmotionItem3 = new GridView(RtxDeptChatActivity.this);
						layoutOfEmotionItem3.setOnItemClickListener(new EmotionItemClickListener(EmojiTable.page3));
						GridView layoutOfEmotionItem4 = new GridView(RtxDeptChatActivity.this);
						layoutOfEmotionItem4.setOnItemClickListener(new EmotionItemClickListener(EmojiTable.page4));
						EmojiGridAdapter txtAdapter1 = new EmojiGridAdapter(RtxDeptChatActivity.this, EmojiTable.page1);
						EmojiGridAdapter txtAdapter2 = new EmojiGridAdapter(RtxDeptChatActivity.this, EmojiTable.page2);
						EmojiGridAdapter txtAdapter3 = new EmojiGridAdapter(RtxDeptChatActivity.this, EmojiTable.page3);
						EmojiGridAdapter txtAdapter4 = new EmojiGridAdapter(RtxDeptChatActivity.this, EmojiTable.page4);
						emotionViews = new ArrayList<View>();
						layoutOfEmotionItem1.setAdapter(txtAdapter1);
						layoutOfEmotionItem1.setNumColumns(9);
						layoutOfEmotionItem1.setSelector(new ColorDrawable(Color.TRANSPARENT));
						layoutOfEmotionItem2.setAdapter(txtAdapter2);
						layoutOfEmotionItem2.setNumColumns(9);
						layoutOfEmotionItem2.setSelector(new ColorDrawable(Color.TRANSPARENT));
						layoutOfEmotionItem3.setAdapter(txtAdapter3);
						layoutOfEmotionItem3.setNumColumns(9);
						layoutOfEmotionItem3.setSelector(new ColorDrawable(Color.TRANSPARENT));
						layoutOfEmotionItem4.setAdapter(txtAdapter4);
						layoutOfEmotionItem4.setNumColumns(9);
						layoutOfEmotionItem4.setSelector(new ColorDrawable(Color.TRANSPARENT));								
						emotionViews.add(layoutOfEmotionItem1);
						emotionViews.add(layoutOfEmotionItem2);
						emotionViews.add(layoutOfEmotionItem3);
						emotionViews.add(layoutOfEmotionItem4);
						dotImages = new ImageView[emotionViews.size()];
						// 设置当前viewPager				
						emotionPager = (ViewPager) RtxDeptChatActivity.this.findViewById(R.id.emotionviewpager);
						EmotionPagerAdapter emotionPagerAdapter = new EmotionPagerAdapter(emotionViews);
						emotionPager.setAdapter(emotionPagerAdapter);
						dotViews = new ArrayList<View>();
						dotViews.add(findViewById(R.id.dot_1));
						dotViews.add(findViewById(R.id.dot_2));
						dotViews.add(findViewById(R.id.dot_3));
						dotViews.add(findViewById(R.id.dot_4));
						// The first dot starts focused to match page 0; EmotionPageListener moves
						// the focus as pages change.
						dotViews.get(0).setBackgroundResource(R.drawable.gp_dot_focused);
						dotViews.get(1).setBackgroundResource(R.drawable.gp_dot_normal);
						dotViews.get(2).setBackgroundResource(R.drawable.gp_dot_normal);
						dotViews.get(3).setBackgroundResource(R.drawable.gp_dot_normal);
						emotionPager.setOnPageChangeListener(new EmotionPageListener());
						emotionButton.setBackgroundResource(R.drawable.gp_pop_emotion_pressed);						
						bottomEmotionPanel.setVisibility(View.VISIBLE);						
					}										
				}, 8);										
			}else{
				inputEdit.requestFocus();
				bottomEmotionPanel.setVisibility(View.GONE);				
				emotionButton.setBackgroundResource(R.drawable.gp_pop_emotion);														
			}
			break;
		}
		case R.id.pop_emotioniscliked: {
			// The active emotion button closes the panel, restores the normal emotion button and
			// gives focus back to the text box.
			inputEdit.requestFocus();
			emotionActiveButton.setVisibility(View.GONE);
			emotionButton.setVisibility(View.VISIBLE);
			bottomEmotionPanel.setVisibility(View.GONE);					
			emotionButton.setBackgroundResource(R.drawable.gp_pop_emotion);

			break;
		}
		default:
			break;
		}
	}
	ViewPagerAdapter appPagerAdapter;
	ArrayList<GridView> appGridViews;
	SimpleAdapter appAdapter;
	List<Map<String, Object>> appItems;
	
	ViewPager emotionPager; // 表情页
	ArrayList<View> emotionViews; // 用于放置表情图片界面的集合
	ImageView[] dotImages; // 用于指引点
	ViewGroup emotionContainer; // 游标显示布局
	ArrayList<View>dotViews;
	/**
	 * Drives hold-to-talk recording from touch events on one button: a press starts recording and
	 * the level meter, dragging above touchLimitY arms cancellation, and release either sends,
	 * discards a too-short clip or cancels. The dialog is created on the first press and reused;
	 * any dismissal stops the meter.
	 */
	public final class VoiceRecordListener implements View.OnTouchListener{
		private long startTime;
		private long endTime;
		private VoiceRecorder recorder;
		public VoiceRecordListener(VoiceRecorder recorder) {
			this.recorder = recorder;
		}		
		/**
		 * Created with the listener in onCreate on the main thread, so levels posted from
		 * VolumeMonitorThread are drawn there; the amplitude arrives as msg.what.
		 */
		private Handler volumeHandler=new VolumeHandler();
		final class VolumeHandler extends Handler{
			@Override
			public final void handleMessage(Message msg) {		
				volumeViewer.setVolumeValue(msg.what);
			}		
		}	
		/**
		 * Signals the monitor thread through its volatile flag rather than interrupting it, so it
		 * exits after its current 200 ms sleep; recording is turned off as well.
		 */
		private void stopVolumeMonitor(){
			if(this.volumeThread!=null){
				this.volumeThread.running=false;
				this.volumeThread=null;
			}
			if(this.recorder!=null){
				this.recorder.setRecording(false);
			}
		}
		private boolean cancelled=false;
		/**
		 * Stops monitoring, dismisses the dialog and deletes any file the recorder produced, so a
		 * cancelled clip leaves no file behind.
		 */
		private void cancelRecording(){
			stopVolumeMonitor();
			voiceDialog.dismiss();
			if(recorder.filePath!=null&&!"".equals(recorder.filePath)){
				FileUtils.deleteFile(recorder.filePath);
			}
		}		
		@Override
		public final boolean onTouch(View v, MotionEvent event) {	
			Button btn=(Button)v;
			switch(event.getAction()){			
			case MotionEvent.ACTION_DOWN:
				try{
					// The dialog and its views are inflated only on the first press; later presses
					// reuse them.
					if(voiceDialog==null){
						voiceDialog=new Dialog(RtxDeptChatActivity.this, R.style.gp_dialog);
						LayoutInflater layoutInflater=LayoutInflater.from(RtxDeptChatActivity.this);
						View content=layoutInflater.inflate(R.layout.gp_record_voice_dialog, null);
						volumeLayout=(RelativeLayout)content.findViewById(R.id.volume_lay);
						cancelLayout=(RelativeLayout)content.findViewById(R.id.exit_lay);
						volumeViewer=(VolumeViewer)content.findViewById(R.id.volume);
						voiceDialog.setContentView(content);
						voiceDialog.setOnDismissListener(this.dismissListener);						
					}					
				    voiceDialog.show();
					btn.setText(R.string.gp_voice_send);
					// Each press gets a new .amr file name built from the time and the target's
					// generated id.
					voiceFileName="msg_p2g_"+System.currentTimeMillis()+"_"+nameGenerator.newUniqueId(chatTarget.getId())+".amr";
					this.recorder.setFileName(voiceFileName);
					this.recorder.setRecording(true);			
					this.startTime=System.currentTimeMillis();
					volumeLayout.setVisibility(View.VISIBLE);
					cancelLayout.setVisibility(View.GONE);
					this.volumeThread = new VolumeMonitorThread();
					this.volumeThread.start();
				}catch(Exception e){
					e.printStackTrace();
				}
				break;
			case MotionEvent.ACTION_UP:
				btn.setText(R.string.gp_voice_speak);		
				// On an uncancelled release a clip under 900 ms is deleted with a toast; otherwise
				// the duration is whole seconds truncated, so 2750 ms gives "2''", and
				// VoiceSendTask uploads the file.
				if(this.cancelled!=true){
					this.stopVolumeMonitor();				
					voiceDialog.dismiss();
					if((System.currentTimeMillis()-this.startTime)<900){
						Toast.makeText(RtxDeptChatActivity.this, "时间太短！", Toast.LENGTH_SHORT).show();
						if(recorder.filePath!=null&&!"".equals(recorder.filePath)){
							FileUtils.deleteFile(recorder.filePath);
						}
					}else{						
						this.recorder.setRecording(false);	
						endTime=System.currentTimeMillis();
						voiceDuration=((int)((endTime-this.startTime)/1000))+"''";
						VoiceSendTask task=new VoiceSendTask("http://" + AppContext.serverHost("203.0.113.10") + ":8080/audio",voiceDuration,recorder.filePath);		
						task.execute();					
					}
				}else{
					cancelRecording();
				}
				// cancelled is reset after every release so the next press starts unarmed.
				this.cancelled=false;
				break;
			case MotionEvent.ACTION_MOVE:
				// getY is relative to the button and touchLimitY stays 0, so dragging above the
				// button's top edge arms cancellation and swaps the dialog to its cancel view;
				// dragging back down disarms it.
				if(event.getY()<touchLimitY){
					this.cancelled=true;
					cancelLayout.setVisibility(View.VISIBLE);
					volumeLayout.setVisibility(View.GONE);
					btn.setText(R.string.gp_cancel_voice2);
				}else{
					this.cancelled=false;
					cancelLayout.setVisibility(View.GONE);
					volumeLayout.setVisibility(View.VISIBLE);
					btn.setText(R.string.gp_voice_send);
				}
				break;
			// A cancelled gesture discards the clip just as a cancel-armed release does.
			case MotionEvent.ACTION_CANCEL:
				btn.setText(R.string.gp_voice_speak);				
				cancelRecording();
				break;
			default:
		   }
			// Returning false leaves the event to the button's own handling as well.
			return false;
	}		
	private VolumeMonitorThread volumeThread;
		/**
		 * Polls the recorder's amplitude every 200 ms while running and posts non-zero values to
		 * the meter; it stops when running is cleared or the recorder reference is null.
		 */
		private final class VolumeMonitorThread extends Thread{
			volatile boolean running=true;
			@Override
			public final void run(){
				while(running){		
					try{
						Thread.sleep(200);
					}catch(InterruptedException ie){
						ie.printStackTrace();
					}			
					if(recorder!=null&&this.running){
						int i=recorder.getAmplitude();
						if(i!=0){
							VoiceRecordListener.this.volumeHandler.sendEmptyMessage(i);
						}					
					}else{
						break;
					}
				}
			}		
		}	
		/**
		 * Any dismissal of the dialog, including one not started by this listener, stops the meter
		 * and the recording.
		 */
		private DialogInterface.OnDismissListener dismissListener=new DialogInterface.OnDismissListener(){
			@Override
			public final void onDismiss(DialogInterface dialog) {				
				VoiceRecordListener.this.stopVolumeMonitor();
			}
		};
	}
	  /** 
	   * 发送语音消息	 
	   */  
	  public final class VoiceSendTask extends AsyncTask{		
		private String url;
		private String duration;
		private String filePath;
		public VoiceSendTask(String url,String duration,String filePath){
			this.url=url;
			this.duration=duration;
			this.filePath=filePath;
		}
		/**
		 * Runs HttpUploader.postVoice off the main thread and returns its raw response text.
		 */
		@Override
		  protected Object doInBackground(Object[] params) {
			String resultMessage=HttpUploader.postVoice(url, duration, filePath);
			return resultMessage;
		}
		@Override
		  protected void onPostExecute(Object result) {				
            String resultMessage=(String)result;
			super.onPostExecute(resultMessage);	
			 try {
				// The reply must be JSON with an uploadFile_response object whose result is
				// "success"; a non-empty file_id then becomes a voice message, and message 109
				// carries the id afterwards. Other replies post 110 with a reason, while a reply
				// that is not JSON only prints the exception and posts nothing.
				if(resultMessage!=null&&!"".equals(resultMessage)){
					JSONObject jsonObject = new JSONObject(resultMessage);					
		            JSONObject uploadFile_response = jsonObject.getJSONObject("uploadFile_response");		    		 
		            if(uploadFile_response.getString("result").equals("success")) {
		                String fileid = uploadFile_response.optString("file_id");		                
		                if(!"".equals(fileid)){            				    
		    				 if(NetService.connectionManager==null){
		    					 Toast.makeText(getApplicationContext(), "网络异常，请稍后再试", Toast.LENGTH_LONG).show();
		    				 }else{
		    					 sendVoiceMessage(duration,fileid);
		    				 }
		    			}		     	                
		                Message message=Message.obtain();
		                message.what= 109;
		            	message.obj=fileid;
		            	enqueueMessage(message);
		            }else{		            
		            	String reason = uploadFile_response.optString("reason");
		            	Message message=Message.obtain();
		            	message.what= 110;
		            	message.obj="失败原因："+reason;
		            	enqueueMessage(message);
		            }	            		           
				}else{
					Message message=Message.obtain();
	            	message.what=110;
	            	message.obj="返回数据失败";
	            	enqueueMessage(message);				
				}				 
			 } catch (JSONException e) {		 	
				e.printStackTrace();
			}		    
		}
	  }
	  /**
	   * 发送图片消息	 
	   */
	  public final class ChatPicUploadTask extends AsyncTask{
		    /**
		     * Uploads one JPEG and, on success, sends it as an image message built from the
		     * returned thumbnail id, width, height and file id.
		     */
		    private String picturePath;		    
		    public ChatPicUploadTask(String picturePath){
		    	this.picturePath=picturePath;
		    }
		    /**
		     * Progress is forwarded as message 103 with the percentage in arg2.
		     */
		    @Override
			  protected void onProgressUpdate(Object[] values) {			 
				   Integer[] progress=(Integer[])values;
				   Message msg=Message.obtain();
				   msg.arg2=progress[0];
				   msg.what=103;				
				   enqueueMessage(msg);				
			}
			@Override
		  protected Object doInBackground(Object[] params) {
			String resultMessage="";
			File file=new File(this.picturePath);
			if(file.exists()){
			 HttpUploader uploader=new HttpUploader(new HttpUploader.ProgressListener() {
				 @Override
				 public void onProgress(long current, long total) {
					 // The percentage is computed in float and truncated: 512 of 2048 bytes gives
					 // 25, and a total of 0 gives NaN, which casts to 0.
					 publishProgress(new Integer[]{(int) ((float) current / total * 100.0F)});
				 }
			 });
			 String file_url="http://" + AppContext.serverHost("203.0.113.10") + ":8080/chatPic";
			 resultMessage=uploader.upload(file_url,this.picturePath);				
			}else{
			    // A missing file posts 102 and returns the empty string, which onPostExecute then
			    // reports as failure 106.
			    Message msg=Message.obtain();
				msg.what=102;				
				msg.obj="文件不存在";				
				enqueueMessage(msg);
			}	
			return resultMessage;
		}
		 @Override
		  protected void onPostExecute(Object result) {				
            String resultMessage=(String)result;
			super.onPostExecute(resultMessage);				
			 try {
				if(resultMessage!=null&&!"".equals(resultMessage)){					
					JSONObject jsonObject = new JSONObject(resultMessage);					
		            JSONObject uploadFile_response = jsonObject.getJSONObject("uploadFile_response");		    		 
		            // Success posts 105 with the local path in the "UploadPic" bundle entry and
		            // sends the image message; sendImageMessage refuses it if any of the four
		            // returned values is empty.
		            if(uploadFile_response.getString("result").equals("success")) {
		                String fileid = uploadFile_response.optString("file_id");
		                Message message=Message.obtain();
		                message.what=105;
		            	message.obj=fileid;
		            	Bundle bundle=new Bundle();
		            	bundle.putString("UploadPic", picturePath);
		            	message.setData(bundle);
         	            
            		    String thumbnailId = uploadFile_response.optString("thumbnail_id");
            		    String thumbnailWidth= uploadFile_response.optString("thumbnail_width");
            		    String  thumbnailHeight= uploadFile_response.optString("thumbnail_height");
            		    sendImageMessage(thumbnailId,thumbnailWidth,thumbnailHeight,fileid);
            		    enqueueMessage(message);
		            }else{		            
		                  String reason = uploadFile_response.optString("reason");
		                  Message message=Message.obtain();
		            	  message.what=106;
		            	  message.obj="失败原因："+reason;
		            	  enqueueMessage(message);
		            }	            		           
				}else{
				Message msg=Message.obtain();
				msg.what=106;
				msg.obj=picturePath+"上传失败";
				enqueueMessage(msg);
				}				 
			 } catch (JSONException e) {		 	
				e.printStackTrace();
			}
			 // Message 104 is posted after every outcome, including a JSON error.
			 Message message=Message.obtain();
			 message.what=104;
			 enqueueMessage(message);
		}
	  }
	  /**
	   * 上传录制的小视频
	   */
	public final class AudioUploadTask extends AsyncTask{
		    /**
		     * Two-stage upload for a recorded clip: the first path, the picture, goes to the audio
		     * upload address, a file placeholder "<id>|null" is listed, and on success
		     * FileUploadTask uploads the second path, the video.
		     */
		    private String audioPath;
		    private String savePath;
		    public AudioUploadTask(String audioPath,String savePath){
		    	this.audioPath=audioPath;
		    	this.savePath=savePath;
		    }
			@Override
		  protected Object doInBackground(Object[] params) {
			String resultMessage="";
			File file=new File(this.audioPath);
			if(file.exists()){
			 HttpUploader uploader=new HttpUploader(new HttpUploader.ProgressListener() {
				 @Override
				 public void onProgress(long current, long total) {
					 publishProgress(new Integer[]{(int) ((float) current / total * 100.0F)});
				 }
			 });
			 String file_url="http://" + AppContext.serverHost("203.0.113.10") + ":8080/audio";
			 resultMessage=uploader.upload(file_url,this.audioPath);				
			}else{
			    Message msg=Message.obtain();
				msg.what=102;				
				msg.obj="文件不存在";				
				enqueueMessage(msg);
			}	
			return resultMessage;
		}
		 @Override
		  protected void onPostExecute(Object result) {				
             String resultMessage=(String)result;
			 try {
				if(resultMessage!=null&&!"".equals(resultMessage)){
					JSONObject jsonObject = new JSONObject(resultMessage);					
		            JSONObject uploadFile_response = jsonObject.getJSONObject("uploadFile_response");		    		 
		            if(uploadFile_response.getString("result").equals("success")) {
		                String fileid = uploadFile_response.optString("file_id");											    			               
				        addFileMessage(fileid,"null");				             
			            FileUploadTask task=new FileUploadTask("http://" + AppContext.serverHost("203.0.113.10") + ":8080/audio", fileid, this.savePath);
			            task.execute();
		            }else{		            
		                  String reason = uploadFile_response.optString("reason");
		                  Message message=Message.obtain();
		            	  message.what=106;
		            	  message.obj="失败原因："+reason;
		            	  enqueueMessage(message);
		            }	            		           
				}else{
				Message msg=Message.obtain();
				msg.what=106;
				msg.obj=this.audioPath+"上传失败";
				enqueueMessage(msg);
				}				 
			 } catch (JSONException e) {		 	
				e.printStackTrace();
			}
			 // Message 104 is posted after every outcome, including a JSON error.
			 Message message=Message.obtain();
			 message.what=104;
			 enqueueMessage(message);
		}
	  }
   /**
    * 上传文件
    */
	public final class FileUploadTask extends AsyncTask{
		  /**
		   * Uploads a file through this class's uploadFile and, on success, sends a file message
		   * from fileName and the returned id; failures post 110.
		   */
		  private String url;
		  private String fileName;
		  private String filePath;
		    public FileUploadTask(String url,String fileName, String filePath){
		    	this.url=url;
		    	this.fileName=fileName;
		    	this.filePath=filePath;
		    }
			@Override
			protected Object doInBackground(Object[] params) {			
				String resultMsg=uploadFile(url, filePath);
				return resultMsg;
			}
			
			@Override
			protected void onPostExecute(Object result) {
				String resultMessage=(String)result;		
				try {
					if(resultMessage!=null&&!"".equals(resultMessage)){
						JSONObject jsonObject = new JSONObject(resultMessage);					
			            JSONObject uploadFile_response = jsonObject.getJSONObject("uploadFile_response");		    		 
			            if(uploadFile_response.getString("result").equals("success")) {					            
			                String fileid = uploadFile_response.optString("file_id");
			                // From AudioUploadTask fileName holds the picture's id, so the sent
			                // content becomes "<picture id>|<video id>", while the placeholder
			                // listed earlier reads "<picture id>|null".
			                sendFileMessage(fileName,fileid);
			               
			            }else{
			            	String reason = uploadFile_response.optString("reason");
			            	Message message=Message.obtain();
			            	message.what=110;
			            	message.obj="失败原因："+reason;
			            	enqueueMessage(message);
			            	
			            }
					}else{
						Message message=Message.obtain();
		            	message.what=110;
		            	message.obj= "返回数据失败";
		            	enqueueMessage(message);
					}
				} catch (JSONException e) {
				
					e.printStackTrace();
				}
			}
	  }
	/**
	 * Lists a file-typed (format 3) message for the current user without sending it and stores its
	 * priority under "MesRandom"; sendFileMessage reuses that priority for the real send.
	 */
	public final void addFileMessage(String fileid, String fileName) {
		String content=fileid+"|"+fileName;
		if(content!=null){
				GroupMember user=AppContext.CurrentUser;
				ChatMessage message = new ChatMessage(user.getId(), user.getName(),this.receiverId, this.chatTarget.getName(), content, this.getCurrentTimeString(),  user.getId(), (byte) 3);
				message.setMsgType(this.chatType);
				message.setSelf(true);
				message.setSessionId(this.receiverId);
				message.content=chatTarget.getSessionName();
				message.setPeerId(currentUser.getPeerId());
				message.setPriority(ImageOptions.randomNum());					
				AppContext.preferences.put("MesRandom", message.getPriority());
				chatAdapter.addMessage(message);
				messageCount++;
		}
	}
	/**
	 * Sends a format-3 message whose content and packet body are "fileid|filename"; its priority
	 * comes from "MesRandom", 0 if never stored, matching the placeholder from addFileMessage. The
	 * message is queued, reported, tracked in pendingMessages and listed.
	 */
	public final void sendFileMessage(String fileid,String filename){
		String fileNo=fileid+"|"+filename;
		if (fileNo != null) {						
				GroupMember user=AppContext.CurrentUser;	
				ChatMessage message = new ChatMessage(user.getId(), user.getName(), this.receiverId,this.chatTarget.getName(),fileNo, this.getCurrentTimeString(),  user.getId(), (byte) 3);
				message.setMsgType(this.chatType);
				message.setSelf(true);
				message.setSessionId(this.receiverId);
				message.content=chatTarget.getSessionName();
				message.setPeerId(currentUser.getPeerId());
				message.setPriority(AppContext.preferences.get("MesRandom", 0));
				Packet p=new Packet((byte) 44,(byte) 100, user.getId(), receiverId);
				p.num=message.getPriority();
				p.name=user.getName();					
				p.setSubField(fileid+"|"+filename);
				p.subtype = 3;
				PacketWrapper wr = new PacketWrapper(p);
				NetService.connectionManager.dispatcher.enqueue(wr);				
				NetService.connectionManager.reporter.enqueue(message);
				pendingMessages.add(message);							
				chatAdapter.addMessage(message);
				chatAdapter.notifyDataSetChanged();
		}
	}
	
	/** 
	 * 发送语音消息	 
	 */  
	public final void sendVoiceMessage(String duration,String fileId){
		// Content is "duration|fileId", for example "3''|f1"; it gets a fresh random priority and
		// follows the usual send path with format and subtype 1.
		String attachment=duration+"|"+fileId;
		if(!"".equals(attachment)){
				GroupMember user=AppContext.CurrentUser;
				ChatMessage message=new ChatMessage(user.getId(),user.getName(),this.receiverId, this.chatTarget.getName(),attachment,this.getCurrentTimeString(), user.getId(),(byte) 1);
				message.setMsgType(this.chatType);
				message.setSelf(true);
				message.setSessionId(this.receiverId);
				message.content=chatTarget.getSessionName();
				message.setPeerId(currentUser.getPeerId());
				message.setPriority(ImageOptions.randomNum());
				Packet p=new Packet((byte) 44,(byte) 100, user.getId(), receiverId);
				p.num=message.getPriority();
				p.name=user.getName();	
				p.setSubField(attachment);
				p.subtype = 1;
				PacketWrapper wr = new PacketWrapper(p);
				NetService.connectionManager.dispatcher.enqueue(wr);
				chatAdapter.addMessage(message);
				messageCount++;
				NetService.connectionManager.reporter.enqueue(message);
				pendingMessages.add(message);
		}else{
			showShortToast("内容不能为空");
		}		
		chatAdapter.notifyDataSetChanged();	
	}
	/**
	 * Sends only when all four parts are non-empty; content is "thumbnailId|width|height|fileId",
	 * and the priority comes from "MesRandom" so it matches the placeholder from
	 * addPictureMessage.
	 */
	public final void sendImageMessage(String thumbnailId,String thumbnailWidth,String thumbnailHeight,String fileid){
		if(!"".equals(thumbnailId)&&!"".equals(thumbnailWidth)&&!"".equals(thumbnailHeight)&&!"".equals(fileid)){
			String imageNo=thumbnailId+"|"+thumbnailWidth+"|"+thumbnailHeight+"|"+fileid;
			GroupMember user=AppContext.CurrentUser;
			ChatMessage message=new ChatMessage(user.getId(),user.getName(),this.receiverId, this.chatTarget.getName(),imageNo,this.getCurrentTimeString(), user.getId(), (byte) 2);
			message.setMsgType(this.chatType);
			message.setSelf(true);
			message.setSessionId(this.receiverId);
			message.content=chatTarget.getSessionName();
			message.setPeerId(currentUser.getPeerId());
			message.setPriority(AppContext.preferences.get("MesRandom", 0));
			Packet p=new Packet((byte) 44,(byte) 100, user.getId(), receiverId);
			p.num=message.getPriority();
			p.name=user.getName();	
			p.setSubField(imageNo);
			p.subtype = 2;
			PacketWrapper wr = new PacketWrapper(p);
			NetService.connectionManager.dispatcher.enqueue(wr);
			chatAdapter.addMessage(message);
			chatAdapter.notifyDataSetChanged();
			NetService.connectionManager.reporter.enqueue(message);
			pendingMessages.add(message);
		}else{
			showShortToast("不能发送空内容");
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Wires views and listeners, then, only when a "Bean" target is present, sets the title,
		// receiverId and chatType 16, loads stored history and starts the 3-second pending timer.
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.gp_chat);
		this.chatRoot = (LinearLayout) findViewById(R.id.chat);
		this.backIcon = (ImageView) findViewById(R.id.backIcon);
		this.titleText = (TextView) findViewById(R.id.titleName);
		this.rightText = (TextView) findViewById(R.id.rightTv);
		this.sendButton = (Button) findViewById(R.id.chat_send);
		this.chatList = (ListView) findViewById(R.id.chat_list);
		this.inputEdit = (EditText) findViewById(R.id.chat_input);
		this.inputBar = this.findViewById(R.id.id_text_fucosed);
		this.bottomBar= (RelativeLayout) findViewById(R.id.bottom);
		this.mustReadBox = (CheckBox) findViewById(R.id.must_read);
		this.popButton = (Button) findViewById(R.id.pop_btn);
		this.appPager = (ViewPager) findViewById(R.id.myviewpager);
		this.bottomPicPanel = (LinearLayout) findViewById(R.id.bottom_vp);
		this.bottomEmotionPanel = (LinearLayout) findViewById(R.id.bottom_emotion);
		this.emotionButton = (Button) findViewById(R.id.pop_emotion);
		this.emotionActiveButton = (Button) findViewById(R.id.pop_emotioniscliked);
		this.inputGroup=(RelativeLayout)findViewById(R.id.id_new_input_group);	
		this.voiceButton=(Button)findViewById(R.id.chat_voice);
		this.keyboardButton=(Button)findViewById(R.id.chat_keyboard);
		this.holdToTalkButton=(Button)findViewById(R.id.chat_sendvoice);	
		this.refreshLayout= (SwipeRefreshLayout)findViewById(R.id.chat_swipe_layout);		
		this.refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
		        android.R.color.holo_orange_light, android.R.color.holo_red_light);
		this.chatDb=SqliteUserStore.getInstance(appContext);
		this.messageCounter=SessionDatabase.getInstance(appContext);
		this.currentUser=AppContext.CurrentUser;
		this.backIcon.setOnClickListener(this);
		this.voiceButton.setOnClickListener(this);
		this.keyboardButton.setOnClickListener(this);
		this.popButton.setOnClickListener(this);
		this.sendButton.setOnClickListener(this);		
		this.chatList.setOnItemClickListener(this);
		this.chatList.setOnItemLongClickListener(this);
		this.chatList.setOnCreateContextMenuListener(this);		
		this.recorder=new VoiceRecorder();
		// One VoiceRecorder instance is shared by the hold-to-talk listener and onPause, which
		// releases it.
		this.holdToTalkButton.setOnTouchListener(new VoiceRecordListener(this.recorder));
		this.inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		refreshLayout.setOnRefreshListener(this);	
		// Gaining focus closes both bottom panels and resets the emotion button before asking for
		// the soft keyboard.
		this.inputEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {				
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					bottomEmotionPanel.setVisibility(View.GONE);
					bottomPicPanel.setVisibility(View.GONE);
					emotionActiveButton.setVisibility(View.GONE);
					emotionButton.setVisibility(View.VISIBLE);
					emotionButton
							.setBackgroundResource(R.drawable.gp_pop_emotion);
					inputManager.toggleSoftInput(0,
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});	
		this.inputEdit.setOnClickListener(this);
		this.inputEdit.addTextChangedListener(new InputTextWatcher());
		this.emotionButton.setOnClickListener(this);
		this.emotionActiveButton.setOnClickListener(this);		
		// Without this extra, pendingMessages, pendingTimer and pendingTask stay null and no
		// history is loaded.
		this.chatTarget = (SessionInfo) getIntent().getSerializableExtra("Bean");
		this.chatAdapter = new MessageAdapter(this, null);
		// Created here on the main thread, sharing the adapter that timed-out messages are marked
		// in.
		this.pendingHandler=new PendingSendHandler(this.chatAdapter);		
		if(NetService.connectionManager!=null)
			NetService.connectionManager.registerListener(this);
		this.chatList.setAdapter(this.chatAdapter);
		nameGenerator=new Md5();
		if (chatTarget != null) {		
			this.titleText.setText(chatTarget.getName());
			this.receiverId = chatTarget.getId();
			this.chatType = 16;
			System.out.println();		
			// The last stored sequence is the top of the first page and queryMinSeq gives its
			// lower end; a last sequence of 0 means nothing is stored, so no history is loaded.
			int pageSize=messageCounter.getLastSeq(this.currentUser.getId(), chatTarget.getSessionName());
			int pageOffset=messageCounter.queryMinSeq(this.currentUser.getId(), chatTarget.getSessionName(),pageSize);		
			if(pageSize!=0){				  
				 this.loadHistory(pageOffset,pageSize);
			  }	
			 pendingMessages=new Vector<ChatMessage>(); 
			 pendingTimer=new Timer();
			 pendingTask=new PendingMessageTask();
			 pendingTimer.schedule(pendingTask, 0, 3000);			 			
		}
	}
	
	@Override
	protected void onPause() {
		// Leaving the screen releases the recorder and stops any voice playback in the list.
		super.onPause();
		this.recorder.release();
		this.chatAdapter.stopPlayback();
	}
	@Override
	protected void onStop() {
		// Network callbacks are taken only while visible: onStop unregisters and onRestart
		// registers again.
		if(NetService.connectionManager!=null)
			NetService.connectionManager.unregisterListener(this);
		super.onStop();
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		if(NetService.connectionManager!=null)
			NetService.connectionManager.registerListener(this);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sets the same result as the back icon but leaves "sessionName" unchanged; the
		// method returns false for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {			
			if(chatTarget.type==0){
				RtxDeptChatActivity.this.setResult(1,new Intent());
			}
			RtxDeptChatActivity.this.finish();			
		}
		return false;
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.clearHeader();
		// Items depend on the long-pressed message: formats 0 and -128 offer copy, plus resend
		// when isRead() is false, and format 2 offers save-as.
		if(this.selectedMessage.format==0||this.selectedMessage.format== -128){
			menu.add(0,R.string.gp_menu_copy,0, R.string.gp_menu_copy);
			if(!this.selectedMessage.isRead()){
				menu.add(0,R.string.gp_menu_resend, 0,R.string.gp_menu_resend);
			}
		}else{
			if(this.selectedMessage.format==2){
				menu.add(0, R.string.gp_menu_saveas, 0, R.string.gp_menu_saveas);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index=item.getItemId();
		switch(index){
		case R.string.gp_menu_copy:{
			if(this.selectedMessage!=null){				
				ClipboardUtil.copy(this.selectedMessage.getReceiverName().replaceAll("<br>", "\n"), appContext);
			}			
			break;
		}
		case R.string.gp_menu_resend:{
			// Resend sends a copy of the selected message with a new random priority and send
			// time, marked read, so it is listed and tracked as a new entry while the original
			// stays in the list.
			AlertDialog.Builder b = new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.gp_MyDialog2));
			b.setTitle("重新发送");
			b.setMessage("消息发送失败, 重新发送该条消息?");
			b.setPositiveButton("确定", new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {								
					Packet p=new Packet((byte) 44,(byte) 100, currentUser.getId(), receiverId);
					try {							
						ChatMessage message = selectedMessage.copy();
						message.setPriority(ImageOptions.randomNum());	
						p.num=message.getPriority();
						p.name=currentUser.getName();
						p.setSubField(message.getReceiverName());
						p.subtype = message.format;
						message.setRead(true);
						message.setSendTime(getCurrentTimeString());							
						PacketWrapper wr = new PacketWrapper(p);
						NetService.connectionManager.dispatcher.enqueue(wr); 										
						chatAdapter.addMessage(message);
						messageCount++;
						NetService.connectionManager.reporter.enqueue(message);
						pendingMessages.add(message);
					} catch (CloneNotSupportedException e) {
						e.printStackTrace();
					}					
				}
			});
			b.setNegativeButton("取消", null);
			b.show();
			break;
		}
		case R.string.gp_menu_saveas:{
			try{				 
				 showShortToast("图片已保存至sd卡/zssq/"+currentUser.getId());
			 }catch(Exception e){
				 e.printStackTrace();
			 }
			break;
		}
		}
		
		return super.onContextItemSelected(item);
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try{
			// A null current focus throws here before the panels close, and the catch only prints
			// it.
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			bottomEmotionPanel.setVisibility(View.GONE);				
			emotionButton.setBackgroundResource(R.drawable.gp_pop_emotion);
			bottomPicPanel.setVisibility(View.GONE);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// selectedMessage is set before showContextMenu because onCreateContextMenu reads it to
		// choose the items.
		this.selectedMessage=chatAdapter.getMessage(position);		
		this.chatList.showContextMenu();
		return true;
	}	
	private final class InputTextWatcher implements TextWatcher {	
		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) {			
			// Any inserted text shows the send button and hides the pop button, after writing the
			// input group's current width into its layout params; a deletion that empties the box
			// swaps the buttons back.
			if (count != 0) {	
				inputGroup.getLayoutParams().width=inputGroup.getWidth();							
				sendButton.setVisibility(View.VISIBLE);
				popButton.setVisibility(View.GONE);
			} else if(inputEdit.length()==0){
				popButton.setVisibility(View.VISIBLE);
				sendButton.setVisibility(View.GONE);	
			}
		}	
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		}	
		@Override
		public void afterTextChanged(Editable s) {			
		}		
	}
	final class EmotionItemClickListener implements AdapterView.OnItemClickListener {	
		String[] resIds;	
		public EmotionItemClickListener(String[] resources) {
			this.resIds = resources;
		}		
		@Override
		public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
			// The clicked string is the emotion code at this position of the page's array.
			String text = this.resIds[position];
			Html.ImageGetter imageGetter = new Html.ImageGetter() {
				@Override
				public Drawable getDrawable(String source) {
					// The img src is a number added to the resource id of gp_emotion_big_1, so src
					// "5" loads the resource five ids later; the drawable is shown at half its
					// intrinsic size.
					int rId = Integer.parseInt(source);
					Drawable drawable = getResources().getDrawable(rId+ R.drawable.gp_emotion_big_1);
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth()/ 2, drawable.getIntrinsicHeight() / 2);
					return drawable;
				}
			};
			if (!text.contains("142")) {
				// Other codes are appended as an inline image span at the end of the text, not at
				// the cursor.
				CharSequence cs = Html.fromHtml("<img " + "src='" + text + "'/>", imageGetter, null);		
				inputEdit.getText().append(cs);
			} else {// 删除键
				int start = inputEdit.getSelectionStart();
				int end = inputEdit.getSelectionEnd();
				// With a caret and no selection one character before it is removed, a selection is
				// removed whole, and a caret or selection starting at position 0 leaves the text
				// untouched.
				if (start > 0) {
					if (start == end) {
						inputEdit.getText().delete(start - 1, start);
					} else {
						inputEdit.getText().delete(start, end);
					}
				}
			}
		}
	}	
	private final class EmotionPageListener implements ViewPager.OnPageChangeListener{
		/**
		 * Remembers the focused dot so only it needs resetting when a new page is selected; it
		 * starts at 0 like the dots.
		 */
		private int selected=0;
		@Override
		public void onPageScrollStateChanged(int item) {	
			
		}
		@Override
		public void onPageScrolled(int item, float arg1, int arg2) {
			
			
		}
		@Override
		public void onPageSelected(int position) {		
			dotViews.get(selected).setBackgroundResource(R.drawable.gp_dot_normal);
			dotViews.get(position).setBackgroundResource(R.drawable.gp_dot_focused);
			selected=position;
		}
	}
}
