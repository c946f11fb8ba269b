/*
 * Shows and edits one group's card: header image, name, notice, own nickname, member grid, pin and
 * do-not-disturb switches, and leave or dissolve. onCreate reads the full group from ChatManager
 * by the id passed in the intent, then initViews, bindListeners and loadMembers fill the screen.
 * GroupMemberAdapter draws the grid from the shared members list, which refreshMemberView and
 * message 328 reassign. Network calls run in small AsyncTask subclasses, and server replies arrive
 * as message codes in handleMessage2, which updates local databases, dispatches GroupMessage
 * objects and may finish with a result code. Removal requests are matched to replies through the
 * pendingRemoveIds queue, and a new header photo goes through picker or camera, then crop, then
 * PhotoUploadTask.
 */
package cn.velnonia.workgroup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import bank.app.AppContext;
import bank.userdb.ChatManager;
import bank.database.SessionDatabase;
import bank.data.model.GroupInfo;
import bank.data.model.GroupMember;
import bank.data.model.GroupMessage;
import bank.data.model.SessionInfo;
import bank.net.ChatConnection;
import bank.net.GroupSettingTask;
import bank.net.MessageDispatcher;
import bank.custom.switchbutton.GiftSwitch;
import bank.custom.ui.TimeoutProgressDialog;
import bank.service.NetService;
import bank.tools.BitmapUtils;
import bank.tools.ChatDatabase;
import bank.tools.DensityUtils;
import bank.tools.FileUtils;
import bank.tools.HttpUploader;
import bank.tools.ImageOptions;
import bank.tools.SessionEncoder;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RtxGroupCardActivity extends BaseActivity implements
		View.OnClickListener{
	private ImageView backIcon;
	private RelativeLayout groupNameLayout;
	private RelativeLayout nickNameLayout;
	private RelativeLayout allMemberLayout;
	private RelativeLayout clearChatLayout;
	private RelativeLayout manageGroupLayout;
	private RelativeLayout noticeLayout;
	private RelativeLayout notice2Layout;
	private RelativeLayout inviteLayout;
	private RelativeLayout historyLayout;
	private RelativeLayout chatPicVidLayout;
	private RelativeLayout liveVideoLayout;
	/**
	 * Session store whose rows for this group's session name are deleted when the chat is cleared
	 * or when the user leaves the group.
	 */
	SessionDatabase groupManager;
	private ImageView groupHeadImage;
	private TextView groupNameText;
	private TextView nickNameText;
	private TextView noticeText; 
	private TextView inviteNumberText;
	private TextView allMemberText; 
	private TextView titleText;
	private GiftSwitch topSwitch;
	private GiftSwitch disturbSwitch;
	private Button exitButton;
	private TextView noHeadImageText;

	/**
	 * The group being shown; replaced from the database in onCreate and from the ModGroupActivity
	 * result on request 3, and its head url is rewritten after a successful upload.
	 */
	GroupInfo group;
	/**
	 * The signed-in user from AppContext.CurrentUser; its id is the owner key passed to every
	 * database query in this screen.
	 */
	GroupMember selfMember;
	ChatManager chatDatabase;
	private  GroupMemberAdapter memberAdapter;
	private GridView  memberGrid;
	/**
	 * List that the adapter indexes by position; refreshMemberView and message 328 replace the
	 * whole list, so the adapter's click handlers read it at tap time instead of holding an
	 * element.
	 */
	private ArrayList<GroupMember> members;
	/**
	 * Taken from the connection manager when one exists; handleMessage2 repeats the lookup before
	 * each dispatch while it is still null.
	 */
	private MessageDispatcher messageDispatcher = null;
	/**
	 * Set after the chat history is cleared; decides whether leaving by Back or the back icon
	 * returns result 10 rather than 9.
	 */
	boolean groupModified = false;
	private DisplayMetrics displayMetrics;
	private TableRow.LayoutParams memberLayoutParams;
	TimeoutProgressDialog progressDialog;
	
	/**
	 * Last requested switch states; they reach the database and the switch views only when message
	 * 2008 confirms the setting.
	 */
	private boolean topFlag;
	private boolean disturbFlag;
	
	// Ids of members whose removal was requested, taken in order when the server confirms
	LinkedList<String> pendingRemoveIds = new LinkedList<String>();
	/**
	 * Member id string read from ChatManager by loadMembers.
	 */
	private String groupSessionId;
	private SessionEncoder sessionEncoder;
	/**
	 * File path and Uri of the shared upload.jpeg target, set by showHeadDialog before the picker
	 * or camera starts and read later by the crop and upload steps.
	 */
	private String photoPath;
	private Uri photoUri;

	/**
	 * Finds views and fills the header image. group and selfMember must be set first, because the
	 * header branch reads group and the GroupMemberAdapter constructor queries own role. A "C"
	 * group shows a fixed head and hides the invite row; other groups load an http head url
	 * directly, and any other value falls back to an image merged from member heads, looked up in
	 * the memory cache, then the disk cache, then built by loadHeadImages.
	 */
	private void initViews() {
		groupManager = SessionDatabase.getInstance(appContext);

		backIcon = (ImageView) findViewById(R.id.backIcon);
		groupHeadImage = (ImageView) findViewById(R.id.gp_head_image);
		noHeadImageText = (TextView) findViewById(R.id.gp_no_head_image);
		inviteLayout = (RelativeLayout) findViewById(R.id.groupinvite);
		String headUrl = group.getHeadUrl();
		if(group.groupType.equals("C")){
			ImageLoader.getInstance().displayImage(headUrl, groupHeadImage, ImageOptions.fixedGroupHeadOptions);
			inviteLayout.setVisibility(View.GONE);
		}else{
			inviteLayout.setVisibility(View.VISIBLE);
			String groupId = group.getId();
			// Any head url without "http" in it takes the merged-image path below instead of a
			// direct load.
			if (headUrl.contains("http")) {
				ImageLoader.getInstance().displayImage(headUrl, groupHeadImage, ImageOptions.groupHeadOptions);
				groupHeadImage.setVisibility(View.VISIBLE);
				noHeadImageText.setVisibility(View.GONE);
			}else {
				groupHeadImage.setVisibility(View.GONE);
				noHeadImageText.setVisibility(View.VISIBLE);
				groupHeadImage.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.gp_groups));
				// The cache key is derived from the group id, so one merged image per group is
				// shared with refreshGroupInfo and with the save at the end of loadHeadImages.
				String key = BitmapUtils.getCacheKey(groupId);
				Bitmap bitmap = ImageLoader.getInstance().getMemoryCache().get(key);
				if (bitmap != null) {
					groupHeadImage.setImageBitmap(bitmap);
				}else {
					File file = ImageLoader.getInstance().getDiskCache().get(key);
					if (file != null && file.exists() && file.length() > 0) {
						new StringBuilder("测试=====file:").append(file.getPath());
						Bitmap bit = BitmapFactory.decodeFile(file.getPath());
						groupHeadImage.setImageBitmap(bit);
					}else {
						ArrayList<String> strings = BitmapUtils.listImages(groupId);
						// With no member images listed the default drawable stays; loadHeadImages
						// needs at least one url because it starts at index 0.
						if (strings.size() == 0) {
							groupHeadImage.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.gp_groups));
						}else {
							ArrayList<Bitmap> arrayList = new ArrayList<Bitmap>();
							loadHeadImages(strings, groupHeadImage, 0, arrayList,key);
						}
					}
				}
			}
		}
		inviteNumberText = (TextView) findViewById(R.id.groupinvitenumber);
		inviteNumberText.setText(group.inviteNumber);
		noticeLayout = (RelativeLayout) findViewById(R.id.gp_notice);
		notice2Layout = (RelativeLayout) findViewById(R.id.gp_notice2);
		noticeText = (TextView) findViewById(R.id.notic_group);
		titleText = (TextView) findViewById(R.id.titleName);
		allMemberLayout = (RelativeLayout) findViewById(R.id.allmember);
		allMemberText = (TextView) findViewById(R.id.gp_allmember);
		groupNameLayout = (RelativeLayout) findViewById(R.id.groupNameLayout);
		nickNameLayout = (RelativeLayout) findViewById(R.id.nickNameLayout);
		clearChatLayout = (RelativeLayout) findViewById(R.id.clearChatLayout);
		manageGroupLayout=(RelativeLayout)findViewById(R.id.gp_managegroup);
		historyLayout=(RelativeLayout)findViewById(R.id.gp_foudhistroy);
		chatPicVidLayout=(RelativeLayout)findViewById(R.id.chatpicvid);
		View datanews = findViewById(R.id.gp_datanews);
		datanews.setOnClickListener(this);
		liveVideoLayout=(RelativeLayout)findViewById(R.id.livevideo);
		liveVideoLayout.setOnClickListener(this);
		groupNameText = (TextView) findViewById(R.id.groupName);
		nickNameText = (TextView) findViewById(R.id.nickName);		
		topSwitch = (GiftSwitch) findViewById(R.id.gp_firstChatSwitch);
		disturbSwitch = (GiftSwitch) findViewById(R.id.gp_noDisturbe);
		exitButton = (Button) findViewById(R.id.exitBtn);
		titleText.setText(getResources().getString(R.string.gp_chatInfo));
		// Without a connection manager the dispatcher stays null here and is looked up again in
		// handleMessage2 before each dispatch.
		if (NetService.connectionManager != null) {
			messageDispatcher = NetService.connectionManager.manager.dispatcher;
		}
		progressDialog=new TimeoutProgressDialog(this);
		displayMetrics=new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// Margins of 1 dp on each side converted with the screen density, e.g. 3 px each on a
		// density of 3.0.
		memberLayoutParams=new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		memberLayoutParams.setMargins(
				(int)(1*displayMetrics.density ), (int)(1*displayMetrics.density ),
				(int)(1*displayMetrics.density ), (int)(1*displayMetrics.density ));
		memberLayoutParams.gravity=Gravity.CENTER_HORIZONTAL;
		memberGrid = (GridView) findViewById(R.id.gv_group_card);
		// The adapter constructor reads own role once, so the add and delete tiles stay as decided
		// here for the adapter's whole life.
		memberAdapter = new GroupMemberAdapter();
	}
	/**
	 * Starts the system crop activity on uri with a 1:1 aspect and 200 by 200 output, writing JPEG
	 * to outputUri rather than returning the bitmap, so the handler for request 7 uploads the file
	 * at photoPath instead of reading the intent.
	 */
	private void cropImage(Uri uri,Uri outputUri){
		Intent intent=new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra("output", outputUri);
		intent.putExtra("return-data", false);
		intent.putExtra("scale", true);
		intent.putExtra("scaleUpIfNeeded", true);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		startActivityForResult(intent, 7);
	}
	/**
	 * Wires the shared onClick to each row and the two switches to GroupSettingTask with "1" for
	 * on and "0" for off. Each flag is stored before the request so that message 2008 can write
	 * the confirmed state to the database; the switch view is redrawn only there.
	 */
	private void bindListeners() {
		new StringBuilder("group.getId()").append(group.getId()).append("self.getId()").append(selfMember.getId());
		chatDatabase.getMember(group.getId(),
				selfMember.getId(),selfMember.getId());
		manageGroupLayout.setOnClickListener(this);
		groupHeadImage.setOnClickListener(this);
		backIcon.setOnClickListener(this);
		noticeLayout.setOnClickListener(this);
		groupNameLayout.setOnClickListener(this);
		nickNameLayout.setOnClickListener(this);
		clearChatLayout.setOnClickListener(this);
		exitButton.setOnClickListener(this);
		allMemberLayout.setOnClickListener(this);
		historyLayout.setOnClickListener(this);
		chatPicVidLayout.setOnClickListener(this);
		noHeadImageText.setOnClickListener(this);
		topSwitch.setOnCheckedChangeListener(new GiftSwitch.OnSwitchChangeListener() {
			
			@Override
			public void onChanged(boolean checkState) {
				topFlag=checkState;
				if(checkState){
					new GroupSettingTask("TOP", group.sessionName,"1").execute(new String[0]);
				}else{
					new GroupSettingTask("TOP", group.sessionName,"0").execute(new String[0]);
				}
				
			}
		});
		disturbSwitch.setOnCheckedChangeListener(new GiftSwitch.OnSwitchChangeListener() {
			
			@Override
			public void onChanged(boolean checkState) {
				disturbFlag=checkState;
				if(checkState){
					new GroupSettingTask("DISTURB", group.sessionName,"1").execute(new String[0]);
				}else{
					new GroupSettingTask("DISTURB", group.sessionName,"0").execute(new String[0]);
				}				
			}
		});
	}

	
	/**
	 * Reads the member id string and the local member list, then asks the server for members with
	 * the group id and "0" through LoadGroupMembersTask. The task runs after this returns, so
	 * members holds only local rows at that point.
	 */
	private void loadMembers() {
		groupSessionId = chatDatabase.getGroupMemberIds(group.getId(),
				selfMember.getId());
		new StringBuilder("getGroupMember===").append(groupSessionId);
		members = (ArrayList<GroupMember>) chatDatabase.getMembers(group
				.getId(), selfMember.getId(), "1");
		new StringBuilder("此群的id是多少：").append(group.getId());
		String[] parameters = { group.getId(), "0" };
		new LoadGroupMembersTask().execute(parameters);
	}
	
	
	/**
	 * Returns false when there is no connection manager, else the boolean from loadGroupMembers;
	 * without an onPostExecute the result is not read.
	 */
	final class LoadGroupMembersTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object... params) {
			String[] args = (String[]) params;
			if (NetService.connectionManager == null) {
				return Boolean.valueOf(false);
			}
			return Boolean.valueOf(NetService.connectionManager.loadGroupMembers(
					args[0], args[1]));
		}
	}
	/**
	 * ChatConnection.currentGroupId is set before the connection check, so it changes even when
	 * the call is skipped.
	 */
	final class SelectGroupTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object... params) {
			String[] args = (String[]) params;
			ChatConnection.currentGroupId = group.getId();
			if (NetService.connectionManager == null) {
				return Boolean.valueOf(false);
			}
			return Boolean.valueOf(NetService.connectionManager.notifyGroup(
					args[0]));
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute((Boolean) result);
		}
	}
	
	
	/**
	 * Arguments are the group id and the member id to remove. A true result only marks this group
	 * as current; the member list and local data change in handleMessage2.
	 */
	final class RemoveMemberTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object... params) {
			String[] args = (String[]) params;
			if (NetService.connectionManager == null) {
				return Boolean.valueOf(false);
			}
			return Boolean.valueOf(NetService.connectionManager.removeMember(args[0],args[1]));
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean flag=(Boolean)result;
			if(flag){
				ChatConnection.currentGroupId=group.getId();
			}
			super.onPostExecute(flag);
		}
	}
	/**
	 * Sends the whole GroupInfo through sendMessage; PhotoUploadTask uses it to publish the new
	 * head url.
	 */
	final class GroupUpdateTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object... params) {
			GroupInfo[] args = (GroupInfo[]) params;
			if (NetService.connectionManager == null) {
				return Boolean.valueOf(false);
			}
			return Boolean.valueOf(NetService.connectionManager.sendMessage(args[0]));
		}
	}
	
	
	
	/**
	 * Offers the items of gp_head_card: index 0 opens ImagePickerActivity on request 5, index 1
	 * opens the camera on request 6 writing straight to photoUri. Both first make the upload
	 * folder and upload.jpeg on external storage, so every upload reuses one file; a missing card
	 * or a file error shows a toast and starts nothing.
	 */
	private void showHeadDialog() {
		final AlertDialog.Builder builder= new AlertDialog.Builder(this);
		builder.setItems(R.array.gp_head_card, new DialogInterface.OnClickListener() {
		
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					if (FileUtils.isExternalStorageAvailable()) {
						try {
							File folder = new File(Environment
									.getExternalStorageDirectory(),
									"/upload");
							if (!folder.exists()) {
								folder.mkdirs();
							}
							File photoFile = new File(folder, "upload.jpeg");
							photoPath = photoFile.getPath();
							if (!photoFile.exists()) {
								photoFile.createNewFile();
							}
							// photoUri has to be set before the picker starts, because result case
							// 5 checks it and crops into it.
							photoUri = Uri.fromFile(photoFile);
							new StringBuilder("photoUri").append(photoUri);

							Intent intent = new Intent(RtxGroupCardActivity.this,
									ImagePickerActivity.class);
							intent.putExtra("from", "head");
							startActivityForResult(intent, 5);
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(RtxGroupCardActivity.this, "创建文件失败，无法打开相册！", Toast.LENGTH_SHORT)
								.show();
						}
					}else {
						Toast.makeText(RtxGroupCardActivity.this, "未找到存储卡，无法找到相册！", Toast.LENGTH_SHORT)
							.show();
					}
					break;
				case 1:
					if (FileUtils.isExternalStorageAvailable()) {
					try {
						File folder = new File(Environment.getExternalStorageDirectory(),"/upload");
						if (!folder.exists()) {
							folder.mkdirs();
						}
						File photoFile = new File(folder, "upload.jpeg");
						photoPath = photoFile.getPath();
						if (!photoFile.exists()) {
							photoFile.createNewFile();
						}
						photoUri = Uri.fromFile(photoFile);
						new StringBuilder("photoUri").append(photoUri);

						Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT,photoUri);
						startActivityForResult(imageCaptureIntent, 6);
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(RtxGroupCardActivity.this, "创建文件失败，无法存储照片！", Toast.LENGTH_SHORT).show();
					}
					}else {
						Toast.makeText(RtxGroupCardActivity.this, "未找到存储卡，无法存储照片！", Toast.LENGTH_SHORT).show();
					}
					break;
				default:
					break;
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	/**
	 * Re-reads the group row for the name and notice and re-renders the header, but takes the head
	 * url and type from the in-memory group, which PhotoUploadTask updates. It runs on every
	 * onResume and on message 2013, so edits made in child screens show on return, and it shows
	 * the manage row only for role "2". Any exception is printed and the rest of the refresh is
	 * skipped.
	 */
	private void refreshGroupInfo(){
		try {
			GroupInfo tempInfo = chatDatabase.getGroup(selfMember.getId(), group.getId());
			groupNameText.setText(tempInfo.getName());
			
			String headUrl = group.getHeadUrl();
			if(group.groupType.equals("C")){
				ImageLoader.getInstance().displayImage(null, groupHeadImage, ImageOptions.fixedGroupHeadOptions);
			}else{
				String groupId = group.getId();
				if (headUrl.contains("http")) {
					ImageLoader.getInstance().displayImage(headUrl, groupHeadImage, ImageOptions.groupHeadOptions);
					groupHeadImage.setVisibility(View.VISIBLE);
					noHeadImageText.setVisibility(View.GONE);
				}else {
					groupHeadImage.setVisibility(View.GONE);
					noHeadImageText.setVisibility(View.VISIBLE);
					groupHeadImage.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.gp_groups));
					String key = BitmapUtils.getCacheKey(groupId);
					Bitmap bitmap = ImageLoader.getInstance().getMemoryCache().get(key);
					if (bitmap != null) {
						groupHeadImage.setImageBitmap(bitmap);
					}else {
						File file = ImageLoader.getInstance().getDiskCache().get(key);
						if (file != null && file.exists() && file.length() > 0) {
							new StringBuilder("测试=====file:").append(file.getPath());
							Bitmap bit = BitmapFactory.decodeFile(file.getPath());
							groupHeadImage.setImageBitmap(bit);
						}else {
							ArrayList<String> strings = BitmapUtils.listImages(groupId);
							if (strings.size() == 0) {
								groupHeadImage.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.gp_groups));
							}else {
								ArrayList<Bitmap> arrayList = new ArrayList<Bitmap>();
								loadHeadImages(strings, groupHeadImage, 0, arrayList,key);
							}
						}
					}
				}
			}
			if(tempInfo.notice.trim()!=null
					&&!tempInfo.notice.trim().equals("")){
				notice2Layout.setVisibility(View.VISIBLE);
				noticeText.setText(tempInfo.notice);
			}else{
				notice2Layout.setVisibility(View.GONE);
				
			}
			GroupMember member = chatDatabase.getMember(
					group.getId(), selfMember.getId(),selfMember.getId());
			if(member!=null){
				if ("2".equals(member.role)) {
					manageGroupLayout.setVisibility(View.VISIBLE);
				} else {
					manageGroupLayout.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Loads the image at index deep, adds it to arrayList, and from the completion callback starts
	 * the next index; after the last one the list is merged, put in the memory and disk caches
	 * under key, and shown. With three urls, indexes 0, 1 and 2 load in turn and the merge runs in
	 * the third callback. A null bitmap ends the chain with nothing merged, and only
	 * onLoadingComplete is overridden, so a failed load ends it too.
	 */
	public void loadHeadImages(final List<String> array, final ImageView img,
			final int deep,final ArrayList<Bitmap> arrayList,final String key) {
		new StringBuilder("getArrayImage deep:").append(deep).append(",urlArray:").append(array.size());
		ImageLoader.getInstance().loadImage(array.get(deep),ImageOptions.mergeItemOptions,
				new SimpleImageLoadingListener(){
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);
						if(loadedImage !=null){
							arrayList.add(loadedImage);
							if(deep==array.size()-1){
								Bitmap bitmap=	BitmapUtils.mergeBitmap(img, arrayList);
								try {
									ImageLoader.getInstance().getMemoryCache().put(key, bitmap);
									ImageLoader.getInstance().getDiskCache().save(key, bitmap);
								} catch (IOException  e) {
									e.printStackTrace();
								}
								img.setImageBitmap(bitmap);
							}
							else
								loadHeadImages(array, img, deep + 1, arrayList,key);
						}
					}
		});
	}
	/**
	 * Reloads members with the "1" filter plus the full member list and shows both counts, e.g. 12
	 * of 15 as (12/15). Name, own nickname and notice come from the in-memory group; a name
	 * containing a comma shows the gp_noset string instead.
	 */
	private void refreshMemberView() {
		members = (ArrayList<GroupMember>) chatDatabase
				.getMembers(group.getId(), selfMember.getId(), "1");
		ArrayList<GroupMember>	mebers = (ArrayList<GroupMember>) chatDatabase.getAllMembers(group.getId(), selfMember.getId()); 
		for(int i=0;i<members.size();i++){
			new StringBuilder().append(members.get(i).getName()).append(" ").append(members.get(i).getHeadUrl());
		}
		allMemberText.setText("全部群成员("+members.size()+"/"+mebers.size()+")");
		if(group.getName().contains(","))
			groupNameText.setText(R.string.gp_noset);
		else
			groupNameText.setText(group.getName());
		// Own nickname is the name of the entry whose id equals own id; with no such entry the
		// text keeps its previous value.
		for(GroupMember member :members){
			if(selfMember.getId().equals(member.getId())){
				nickNameText.setText(member.getName());
			}
		}
		
		if(group.notice.trim()!=null
				&&!group.notice.trim().equals("")){
			notice2Layout.setVisibility(View.VISIBLE);
			noticeText.setText(group.notice);
		}else{
			notice2Layout.setVisibility(View.GONE);
			
		}
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		int screenWidth =  dm.widthPixels;
		// Four items per row, each row about screenWidth / 3.5 high
		ViewGroup.LayoutParams layoutParams = memberGrid.getLayoutParams();
		// Example on a 1080 px screen, row height 1080 / 3.5 ≈ 308.6: 8 items give 308.6 × 2 − 45
		// ≈ 572, and 6 items give 308.6 × 2 − 45 ≈ 572 as well. When the grid has an adapter,
		// notifyDataSetChanged below replaces this height with a measured one.
		if (memberAdapter.getCount()%4 == 0) {
			layoutParams.height = (int) (((screenWidth/3.5)*(memberAdapter.getCount())/4) -(45*((memberAdapter.getCount()/4)-1)));
		}else {
			layoutParams.height =  (int) (((screenWidth/3.5)*((memberAdapter.getCount()/4)+1))-(45*(memberAdapter.getCount()/4)));
		}
		
		memberGrid.setLayoutParams(layoutParams);
		memberAdapter.notifyDataSetChanged();
	}



	/**
	 * A first Back press, repeat count 0, finishes with result 10 when the chat was cleared and 9
	 * otherwise; repeated presses fall through to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			if (groupModified) {
				setResult(10);
			}else{
				setResult(9);
			}
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Dispatches by view id. Rows that change shared group data first read own role from the
	 * database: the notice needs role "2", while the name and the head image accept "1" or "2".
	 */
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.backIcon){
			if (groupModified) {
				setResult(10);
			}else{
				setResult(9);
			}
			finish();
		}else if(v.getId() == R.id.allmember){
			// Request 4; if the member list returns result 1, case 4 finishes this screen with
			// result 1 as well.
			Intent intent = new Intent(
					RtxGroupCardActivity.this,
					Gp_memberlistActivity.class);
			intent.putExtra("GroupInfo",group);
			startActivityForResult(intent, 4);
		}
		else if(v.getId() == R.id.gp_notice){
			GroupMember member = chatDatabase.getMember(
					group.getId(), selfMember.getId(),selfMember.getId());
			if ("2".equals(member.role)) {
				Intent intent = new Intent(
						RtxGroupCardActivity.this,
						ModGroupActivity.class);
				intent.putExtra("GroupInfo",group);
				intent.putExtra("ModG", "GroupNotic");
				intent.putExtra("GroupNotic", noticeText.getText().toString());
				// Request 3 returns the updated group in the "Group" extra, which case 3 takes in
				// place of the current one.
				startActivityForResult(intent, 3);
			} else {
				showShortToast("只有群主和管理员才能修改");
			}
		}else if(v.getId() == R.id.groupNameLayout){
			GroupMember member = chatDatabase.getMember(
					group.getId(), selfMember.getId(),selfMember.getId());
			if ("2".equals(member.role) ||"1".equals(member.role)) {
				Intent intent = new Intent(
						RtxGroupCardActivity.this,
						ModGroupActivity.class);
				intent.putExtra("GroupInfo",group);
				intent.putExtra("ModG", "groupName");
				startActivityForResult(intent, 3);
			} else {
				showShortToast("只有群主和管理员才能修改");
			}
		}else if(v.getId() == R.id.nickNameLayout){
			// Own nickname is editable by any role; request 2 only refreshes the grid on return.
			Intent intent = new Intent(
					RtxGroupCardActivity.this,
					ModGroupActivity.class);
			intent.putExtra("GroupInfo",group);
			intent.putExtra("ModG", "nickName");
			intent.putExtra("NickName", nickNameText.getText().toString());
			startActivityForResult(intent, 2);
		}else if(v.getId() == R.id.clearChatLayout){
			// On confirm the history, near-contact messages and session rows are cleared locally
			// before CLEAR is sent, and groupModified makes the later exit return 10. An exception
			// in any step is printed and the steps after it are skipped.
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.gp_MyDialog2));
			builder.setTitle("清空聊天记录?");
			builder.setPositiveButton("是", new DialogInterface.OnClickListener(){
				
				@Override
				public void onClick(DialogInterface dialog, int id) {
					try{
						AppContext.chatDatabase.deleteHistoryByUin(selfMember.getId(), group.sessionName);
						AppContext.chatDatabase.clearNearGpMsg(selfMember.getId(), group.sessionName);
						groupManager.deleteBySession(selfMember.getId(), group.sessionName);
						new GroupSettingTask("CLEAR",group.sessionName, "").execute(new String[0]);
						groupModified = true;
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});
			builder.setNegativeButton("否", null);
			builder.show();
		}
else if (v.getId() == R.id.exitBtn) {
			// A "C" group always gets the leave title; other groups get the dissolve prompt for
			// role "2" and the delete-and-leave prompt for anyone else.
			AlertDialog.Builder builder = new AlertDialog.Builder(
					new ContextThemeWrapper(this,
							R.style.gp_MyDialog2));
			if (group.groupType.equals("C")) {
				builder.setTitle("退出该群?");
			} else {
				GroupMember member = chatDatabase.getMember(
						group.getId(), selfMember.getId(),selfMember.getId());
				if ("2".equals(member.role)) {
					builder.setTitle("是否解散该群?");
				} else {
					builder.setTitle("删除并退出该群?");
				}
			}
			builder.setPositiveButton("是",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Checked before the request so no id is queued when there is no
							// connection.
							if (NetService.connectionManager == null) {
								Toast.makeText(getApplicationContext(),
										"网络异常，请稍后再试", Toast.LENGTH_LONG).show();
								return;
							}
							// The server's reply is handled in handleMessage, which takes the id from pendingRemoveIds
							new RemoveMemberTask().execute(new String[]{
									group.getId(), selfMember.getId()});
							// Own id in the queue is what makes the 322 handler treat the reply as
							// this user leaving.
							pendingRemoveIds.add(selfMember.getId());
						}
					});
			builder.setNegativeButton("否", null);
			builder.show();
		}
		else if(v.getId() == R.id.gp_no_head_image){
			GroupMember member = chatDatabase.getMember(
					group.getId(), selfMember.getId(),selfMember.getId());
			if ("2".equals(member.role) ||"1".equals(member.role)) {
				showHeadDialog();
			} else {
				showShortToast("只有群主和管理员才能修改");
			}
		}
		else if(v.getId() == R.id.gp_head_image){
			GroupMember member = chatDatabase.getMember(
					group.getId(), selfMember.getId(),selfMember.getId());
			if ("2".equals(member.role) ||"1".equals(member.role)) {
				showHeadDialog();
			} else {
				showShortToast("只有群主和管理员才能修改");
			}
		}
		else if (v.getId()==R.id.gp_managegroup){
			// Opens the management screen only as a plain start; nothing is read back from it
			// here.
			Intent intent = new Intent(appContext,Gp_MenageGroupActivity.class);
			intent.putExtra("GroupInfo", group);
			startActivity(intent);
		}
		else if(v.getId() ==R.id.gp_foudhistroy){
			Intent intent =new Intent(appContext,Gp_SearchHisActivity.class);
			intent.putExtra("GroupInfo", group);
			group.type=10;
			startActivity(intent);
		}
		else if(v.getId() == R.id.chatpicvid){
			Intent intent=new Intent(appContext,ChatFileActivity.class);
			intent.putExtra("GroupInfo", group);
			startActivity(intent);
		}
		else if(v.getId() ==R.id.livevideo){
			Intent intent=new Intent(RtxGroupCardActivity.this,VideoLiveFileActivity.class);
			intent.putExtra("group", group);
			startActivity(intent);
		}else if (v.getId()==R.id.gp_datanews){
			Intent intent=new Intent(RtxGroupCardActivity.this,UrlWebViewActivity.class);
			// The user id in the query is "php" followed by sessionEncoder's encoding of own id,
			// next to the group id.
			String url="http://" + AppContext.serverHost("203.0.113.10") + ":8080/sjzb/index.php/home/index/index?group_id="+group.getId()+"&userId=php"+sessionEncoder.encode(selfMember.getId());
			intent.putExtra("webview",url);
			new StringBuilder("http://" + AppContext.serverHost("203.0.113.10") + ":8080/sjzb/index.php/home/index/index?group_id=").append(group.getId()).append("&userId=php").append(sessionEncoder.encode(selfMember.getId()));
			intent.putExtra("title", "图文推送");
			startActivity(intent);
			}
	}

	/**
	 * The GROUP_CARD object from the intent only supplies the id; the full group is read from
	 * chatDatabase, and sessionName becomes "G" plus the id, e.g. id 42 gives "G42", the key used
	 * for the near-contact, pin and do-not-disturb rows.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gp_group_card);
		sessionEncoder = new SessionEncoder();
		selfMember = AppContext.CurrentUser;
		chatDatabase = ChatManager.getInstance();
		group = (GroupInfo) getIntent().getSerializableExtra(
				"GROUP_CARD");
		new StringBuilder().append(selfMember.getId()).append(" ").append(group.getId());
		group = chatDatabase.getGroup(selfMember.getId(),
				group.getId());
		group.sessionName="G"+group.getId();
		
		initViews();
		bindListeners();
		// The near-contact record decides the initial switch states: a nonzero top means pinned.
		SessionInfo newinfo = AppContext.chatDatabase.loadNearContact(selfMember.getId(), "G"+group.getId());
		new StringBuilder("newinfo的 置顶").append(newinfo.top);
		new StringBuilder("newinfo的 免打扰").append(newinfo.noDisturb);
		topSwitch.setSwitchStatues(newinfo.top!=0);
		topSwitch.updateView();
		
		selfMember = AppContext.CurrentUser;
		chatDatabase = ChatManager.getInstance();
		group = (GroupInfo) getIntent().getSerializableExtra(
				"GROUP_CARD");
		group = chatDatabase.getGroup(selfMember.getId(),
				group.getId());
		group.sessionName="G"+group.getId();

		initViews();
		bindListeners();
		SessionInfo info = AppContext.chatDatabase.loadNearContact(
				selfMember.getId(), "G"+group.getId());
		new StringBuilder("newinfo的 置顶").append(info.top);
		new StringBuilder("newinfo的 免打扰").append(info.noDisturb);
		// Nonzero top and noDisturb turn the switches on; the listeners are already bound, so
		// whether these calls trigger a request depends on GiftSwitch.
		topSwitch.setSwitchStatues(info.top!=0);
		topSwitch.updateView();
		disturbSwitch.setSwitchStatues(info.noDisturb!=0);
		disturbSwitch.updateView();
		// loadMembers fills members and the list is then emptied, so the adapter is attached with
		// no tiles; refreshMemberView reloads it right after, now that notifyDataSetChanged can
		// measure rows through the attached adapter.
		loadMembers();
		members.clear();
		memberGrid.setAdapter(memberAdapter);
		refreshMemberView();
		// Only "C" groups change the exit button text here.
		if(group.groupType.equals("C")){
			exitButton.setText("退出");
		}
	}

	@Override
	protected void onResume() {
		// Runs before the superclass call so the header reflects changes made while another screen
		// was on top.
		refreshGroupInfo();
		super.onResume();
	}

	/**
	 * Skips every result with code 0, the cancelled code. Request codes: 1 add members, 2
	 * nickname, 3 name or notice, 4 member list, 5 picker, 6 camera, 7 crop.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != 0) {
	    switch (requestCode) {
	        case 1:
	        	// New members were added, so the list is fetched again as in onCreate and rebuilt
	        	// by refreshMemberView.
	        	loadMembers();
	        	members.clear();
	        	refreshMemberView();
	        	break;
	        case 2:
	        	refreshMemberView();
	        	break;
	        case 3:
	        	// data must carry a "Group" extra here; the returned object replaces group before
	        	// the grid refresh.
	        	group=(GroupInfo)data.getSerializableExtra("Group");
	        	refreshMemberView();
	        	break;
	        case 4:
	        	if (resultCode == 1) {
					setResult(1);
					finish();
	        	}
	        	break;
	        case 5:
				try {
					if(photoUri!=null){
						// Finds the MediaStore row whose DATA path equals the picked file's path
						// and builds a content uri from its _ID for the crop activity. With no
						// matching row the uri stays null and crop is started with it; photoUri is
						// the crop output.
						String sourcePath = data.getData().getPath();
						Uri baseUri = Uri.parse("content://media/external/images/media");
						Cursor cursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								null, null, null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
						cursor.moveToFirst();
						Uri uri = null;
						while (! cursor.isAfterLast()) {
							String path = cursor.getString(cursor
									.getColumnIndex(MediaStore.Images.Media.DATA));
			
							if (sourcePath.equals(path)) {
								int imageId = cursor.getInt(cursor
										.getColumnIndex(MediaStore.Images.Media._ID));
								uri = Uri.withAppendedPath(baseUri, String.valueOf(imageId));
								break;
							}
							cursor.moveToNext();
						}
						new StringBuilder("yzu++++uri::").append(uri);
						cropImage(uri, photoUri);
					}else {
						showLongToast("图片获取失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
	        	break;
	        case 6:
	        	try {
	        		// The camera already wrote to photoUri, so the same file is cropped in place.
	        		if(resultCode==RESULT_OK)
		        		cropImage(photoUri, photoUri);
				} catch (Exception e) {
	        		e.printStackTrace();
				}
	        	break;
	        case 7:
	        	// The crop wrote to photoPath; the dialog stays up until
	        	// PhotoUploadTask.onPostExecute dismisses it.
	        	progressDialog.setMessage("正在上传");
				progressDialog.show();
				new PhotoUploadTask(photoPath).execute(new String[0]);
	        	break;
	        case -1:
	        	showShortToast("获取图片失败");
	        	break;
	        }
		}
		}
	/**
	 * Grid adapter showing up to 40 members, then, for role "1" or "2", an add tile and a delete
	 * tile. deleteMode switches member taps from opening a person card to requesting removal.
	 */
	private final class GroupMemberAdapter extends BaseAdapter {
		private int visitsize;
		private boolean isAdmin=false;
		private boolean deleteMode=false;
		public GroupMemberAdapter() {
			// Role defaults to "0" when own member row is missing, which leaves isAdmin false.
			GroupMember member =chatDatabase.getMember(group.getId(), selfMember.getId(),selfMember.getId());
			String memberRole="0";
			if(member!=null){
				memberRole=member.role;
			}
			if("2".equals(memberRole)||"1".equals(memberRole)){					
						isAdmin=true;
						}
		}
		@Override
		public int getCount() {
			if(members.size()<=40){
			visitsize=members.size();
			}else{
			visitsize=40;
			}
			if(isAdmin){
			return visitsize+2;
			}else{
			return visitsize;	
			}
		}

		@Override
		public Object getItem(int position) {
			return position<visitsize?position:null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			 ItemHolder holder = null;
			if (convertView == null) {
				holder = new ItemHolder();
				convertView = LayoutInflater.from(RtxGroupCardActivity.this).inflate(
						R.layout.gp_item_gv_rtcgroupcard, null);
				holder.headImage = ((ImageView) convertView.findViewById(R.id.iv_head));
				holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);	
				holder.removeIcon = ((ImageView) convertView.findViewById(R.id.iv_delete));
				holder.rootLayout = (LinearLayout) convertView.findViewById(R.id.ll_root);
				holder.addIcon = (ImageView) convertView.findViewById(R.id.iv_add);
				holder.removeIcon1 = (ImageView) convertView.findViewById(R.id.iv_delete1);
				
				DisplayMetrics outMetrics=new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
				int width=outMetrics.widthPixels;
				ViewGroup.LayoutParams params =  holder.headImage.getLayoutParams();
				// Head, add and delete icons share one square of screen width / 6, e.g. 180 px on
				// a 1080 px screen, and the name is as wide.
				params.width = width/6;
				params.height=width/6;
				holder.headImage.setLayoutParams(params);
				holder.addIcon.setLayoutParams(params);
				holder.removeIcon1.setLayoutParams(params);
				ViewGroup.LayoutParams nameparams=holder.nameText.getLayoutParams();
				nameparams.width  = width/6;
				holder.nameText.setLayoutParams(nameparams);
				convertView.setTag(holder);
				
			}else {
				holder = (ItemHolder) convertView.getTag();
			}

			if (position < visitsize) {
				holder.removeIcon1.setVisibility(View.GONE);
				holder.addIcon.setVisibility(View.GONE);
				holder.headImage.setVisibility(View.VISIBLE);
				holder.headImage.setTag(members.get(position).getHeadUrl());
				ImageLoader.getInstance().displayImage(
						members.get(position).getHeadUrl(),
						holder.headImage,
						ImageOptions.memberHeadOptions);

				holder.nameText.setText(members.get(position).getName());

				holder.nameText.setVisibility(View.VISIBLE);
				if(deleteMode){
				// Own tile and members with role "1" or "2" cannot be removed: the remove icon is
				// hidden and the head tap is cleared.
				if (members.get(position).getId().equals(selfMember.getId())
						|| members.get(position).role.equals("1")
						|| members.get(position).role.equals("2")) {
					holder.removeIcon.setVisibility(View.INVISIBLE);
					holder.headImage.setOnClickListener(null);
				} else {
					holder.removeIcon.setVisibility(View.VISIBLE);

					holder.headImage.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (NetService.connectionManager == null) {
										Toast.makeText(getApplicationContext(),
												"网络异常，请稍后再试", Toast.LENGTH_LONG).show();
										return;
									}

									
									
									// Rechecked at tap time because members may have been replaced
									// since the tile was bound.
									if (members.get(position).getId()
											.equals(selfMember.getId())
											|| members.get(position).role
													.equals("1")
											|| members.get(position).role
													.equals("2")) {

										return;

									}

									// The id is queued after the request so the 322 handler can
									// match the reply to this member.
									new RemoveMemberTask()
											.execute(new String[]{
													group.getId(),
													members.get(position)
															.getId()});

									pendingRemoveIds.add(members.get(position)
											.getId());

									new StringBuilder().append(group.getId()).append(" ").append(members.get(position).getId());

								}
							});
				}}
				else{
					holder.removeIcon.setVisibility(View.INVISIBLE);
					holder.rootLayout.setOnClickListener(null);
					// Outside delete mode a head tap opens the person card with the member object
					// and the from-group flag.
					holder.headImage.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							Intent activity=new Intent(appContext,RtxPersonCardsActivity.class);
							activity.putExtra("info", (Serializable) members.get(position));
							activity.putExtra("isFromGroup", true);
							startActivity(activity);
						}
						
					});
				}
			} else if (position==visitsize) {
				holder.removeIcon1.setVisibility(View.GONE);
				holder.headImage.setVisibility(View.GONE);
				holder.addIcon.setVisibility(View.VISIBLE);
				holder.nameText.setText("添加");
				holder.nameText.setVisibility(View.INVISIBLE);
				holder.removeIcon.setVisibility(View.INVISIBLE);
				holder.rootLayout.setOnClickListener(null);
				holder.addIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Passes every current member id to CreatChatRoomActivity on request 1;
						// result case 1 then reloads the list.
						ArrayList<GroupMember> mebers = (ArrayList<GroupMember>) chatDatabase.getAllMembers(group.getId(), selfMember.getId());
						ArrayList<String> nameArray = new ArrayList<String>();
						for(GroupMember member :mebers){
							nameArray.add(member.getId());
						}
						Intent intent=new Intent(RtxGroupCardActivity.this, CreatChatRoomActivity.class);
						intent.putStringArrayListExtra("Member", nameArray);
						intent.putExtra("Group", group);
						startActivityForResult(intent, 1);
					}
				});
			}else if (position==visitsize+1) {
				holder.headImage.setVisibility(View.GONE);
				holder.addIcon.setVisibility(View.GONE);
				holder.removeIcon1.setVisibility(View.VISIBLE);
				holder.nameText.setText("删除");
				holder.nameText.setVisibility(View.INVISIBLE);
				holder.removeIcon.setVisibility(View.INVISIBLE);
				holder.rootLayout.setOnClickListener(null);
				holder.removeIcon1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Toggling deleteMode rebinds every tile, which shows or hides the remove
						// icons and swaps the head tap handlers.
						if (deleteMode) {
							deleteMode=false;
							notifyDataSetChanged();
						} else {
							deleteMode=true;
							notifyDataSetChanged();
						}
					}
				});
			}
			return convertView;
		}
		@Override
		public void notifyDataSetChanged() {
			int count=0;
			for(int i=0;i<members.size();i++){			
				// Counts members other than self whose role is neither "1" nor "2", the same test
				// getView uses to show the remove icon.
				if (members.get(i).getId().equals(selfMember.getId())
						|| members.get(i).role.equals("1")
						|| members.get(i).role.equals("2")) {
				}else{
				count++;
				}
			}
			if(count==0){
				deleteMode=false;
			}
			// Grid height: one measured item per row of four, plus a 15dp margin
			GridView gridView=memberGrid;
			ListAdapter listAdapter = gridView.getAdapter();      
			if (listAdapter != null){        
				int totalHeight = 0; 
				for (int i = 0, len = listAdapter.getCount(); i < len; i+=4) { 
					View listItem =listAdapter.getView(i, null, gridView);
					listItem.measure(0, 0); 
					totalHeight += listItem.getMeasuredHeight();        
				} 
				ViewGroup.LayoutParams params = gridView.getLayoutParams(); 
				params.height = DensityUtils.dip2px(RtxGroupCardActivity.this, 15.0F) + totalHeight;
				gridView.setLayoutParams(params);    
			}  
			 super.notifyDataSetChanged();
		}
		
		
	}
	/**
	 * Per-tile view cache stored as the convertView tag; removeIcon marks a member for removal
	 * while removeIcon1 is the delete tile's own icon.
	 */
	private static final class ItemHolder {
		ImageView headImage;
		ImageView removeIcon;
		TextView nameText;
		LinearLayout rootLayout;
		ImageView addIcon;
		ImageView removeIcon1;
	}
	/**
	 * Uploads the cropped file, then on success stores thumbnail_id as the group head in memory,
	 * on the server through GroupUpdateTask, and in the rtx_near and rtx_group tables, and shows
	 * it.
	 */
	public   final  class  PhotoUploadTask extends AsyncTask {
		private String filePath;
		public PhotoUploadTask(String filePath) {
			this.filePath = filePath;
		}
		
		@Override
		protected Object doInBackground(Object... arg0) {
			String result="";
			File file=new File(filePath);
			if (file.exists()) {
				HttpUploader httpUploader = new HttpUploader(new HttpUploader.ProgressListener() 
				{
					@Override
					public void onProgress(long uploadedSize , long totalSize)
					{	
						// Percent of bytes sent, e.g. 512 of 2048 gives 25; the float division
						// avoids integer truncation to 0.
						publishProgress(new Integer[]{(int) ((float) uploadedSize / totalSize * 100.0F)});
					}
				});
				result=httpUploader.upload("http://" + AppContext.serverHost("203.0.113.10") + ":8080/chatPic",filePath);
			} else {
				// A missing file posts message 102 and returns an empty result, so onPostExecute
				// also posts 106.
				Message message = Message.obtain();
				message.what = 102;
				message.obj = "文件不存在";		
				BaseActivity.enqueueMessage(message);
			}
			return result;
		}

		/**
		 * Progress values are received but not shown; the dialog only displays its message.
		 */
		protected void onProgressUpdate(Object[] values) {

		};

		protected void onPostExecute(Object result_) {
			String result = (String) result_;
			super.onPostExecute(result);
			progressDialog.dismiss();
			try {
				// An empty or null body counts as a failed upload and reports the file path with
				// message 106.
				if (result == null || "".equals(result)) {
					Message message = Message.obtain();
					message.what = 106;
					message.obj = filePath + "上传失败";
					BaseActivity.enqueueMessage(message);
				} else {
					JSONObject uploadJson = new JSONObject(result);
					// The body is expected to hold an uploadFile_response object with result, and
					// on success thumbnail_id, or on failure reason.
					JSONObject uploaResponseJson=uploadJson.getJSONObject("uploadFile_response");
					String result_p = uploaResponseJson.getString("result");
					if (result_p.equals("success")) {
						uploaResponseJson.optString("file_id");
						String thumbnail_id = uploaResponseJson.optString("thumbnail_id");
						group.setHeadUrl(thumbnail_id);
						GroupUpdateTask task = new GroupUpdateTask();
						task.execute(new GroupInfo[]{group});
						ChatDatabase nearDatabase = AppContext.chatDatabase;
						String selfId = selfMember.getId();
						String sessionName = group.sessionName;
						// Writes under ChatDatabase.lock in a transaction so the near-contact head
						// matches the new thumbnail id.
						synchronized (ChatDatabase.lock) {
							SQLiteDatabase database = null;
							try {
								database = nearDatabase.getWritableDatabase();
								database.beginTransaction();
								database.execSQL("update rtx_near set headid = ?  where selfId =? and sessionName =?",
										new Object[]{thumbnail_id, selfId, sessionName});
								database.setTransactionSuccessful();
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								database.endTransaction();
								if (database != null) {
									database.close();
								}
							}
						}
						ChatManager groupDatabase = chatDatabase;
						String groupSelfId = selfMember.getId();
						String groupId = group.getId();
						// openDatabase fills groupDatabase.db, which is used under
						// ChatManager.LOCK to point the group row at the new thumbnail.
						synchronized (ChatManager.LOCK) {
							groupDatabase.openDatabase();
							SQLiteDatabase database = groupDatabase.db;
							try {
								database.beginTransaction();
								database.execSQL("update rtx_group set _headID = ?  where selfuin =? and  _id=?",
										new Object[]{thumbnail_id, groupSelfId, groupId});
								database.setTransactionSuccessful();
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								database.endTransaction();
								if (database != null) {
									database.close();
								}
							}
						}
						// Showing the head view and hiding the placeholder text switches the
						// header from the merged-image mode to the uploaded head.
						ImageLoader.getInstance().displayImage(thumbnail_id, groupHeadImage, ImageOptions.groupHeadOptions);
						noHeadImageText.setVisibility(View.GONE);
						groupHeadImage.setVisibility(View.VISIBLE);
						
					} else {
						// The server's reason text is passed on with message 106.
						String reason = uploaResponseJson.optString("reason");
						Message message = Message.obtain();
						message.what = 106;
						message.obj = "失败原因："+reason;
						BaseActivity.enqueueMessage(message);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Message 104 is posted after the try block, so it also follows a failed upload or a
			// JSON error.
			Message message = Message.obtain();
			message.what = 104;
			BaseActivity.enqueueMessage(message);
		};
	};
	
	/**
	 * Handles codes posted for this screen: finish on 319, and on 2017 for this group's session;
	 * vibrate on 330; sound on 500 by arg1; toasts on 320, 323 and 2009; removal replies on 322;
	 * member lists on 328; header refresh on 2013; setting confirmations on 2008.
	 */
	@Override
	public void handleMessage2(Message msg) {
		switch (msg.what) {
			case 319:{
				setResult(1);
				finish();
				break;
			}
			case 330:{
				vibrate();
				break;
			}
			case 500:{
				if (msg.arg1==1) {
					playSound(true);
				}else if (msg.arg1==0) {
					playSound(false);
				}
				break;
			}
			case 323:
				Toast.makeText(this, "无权限或删除失败", Toast.LENGTH_SHORT).show();
				break;
			case 322:
				// For "C" groups a reply with no queued id, or with our own id first in the queue,
				// is treated as the user leaving, and pendingRemoveIds is not consumed; any id
				// queued for this group stays in the list.
				if(group.groupType.equals("C") && (pendingRemoveIds.isEmpty()
						|| selfMember.getId().equals(pendingRemoveIds.getFirst()))){
					// Leaving: the near contact, history, session rows and cached room for "G"
					// plus the id are removed, then type 306 is dispatched with quit set and the
					// screen finishes with result 1.
					try {
						AppContext.chatDatabase.deleteNearContact(new SessionInfo(
								"G" + group.getId(), group.getName()), selfMember.getId());
						AppContext.chatDatabase.deleteHistoryByUin(
								selfMember.getId(), "G"
										+ group.getId());
						groupManager.deleteBySession(selfMember.getId(),"G" + group.getId());
						if (NetService.connectionManager != null) {
							NetService.connectionManager.manager
									.getRooms().remove(group.getId());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					GroupMessage messageRemoveSelf = new GroupMessage();
					group.quit = true;
					messageRemoveSelf.group = group;
					messageRemoveSelf.userId = selfMember.getId();
					messageRemoveSelf.type = 306;
					if (messageDispatcher == null) {
						if (NetService.connectionManager != null) {
							messageDispatcher = NetService.connectionManager.manager.dispatcher;
						}
					}
					if (messageDispatcher != null) {
						messageDispatcher.dispatch(messageRemoveSelf);
					}
					setResult(1, new Intent());
					finish();
				}else{
				// Other replies consume the oldest queued id, so the queue relies on replies
				// arriving in request order; at least one id must be queued, since getFirst throws
				// NoSuchElementException on an empty list.
				GroupMessage messageRemoveMember = new GroupMessage();
				messageRemoveMember.group = group;
				messageRemoveMember.userId = selfMember.getId();
				GroupMember removeMember = new GroupMember();
				String removeId = pendingRemoveIds.getFirst();
				pendingRemoveIds.removeFirst();
				removeMember.setId(removeId);
				messageRemoveMember.member = removeMember;
				new StringBuilder().append(selfMember.getId()).append(" ").append(removeId);
				// The removed id is own id: the same local cleanup as leaving, then type 324 is
				// dispatched and the screen finishes with result 1.
				if (selfMember.getId().equals(removeId)) {
					try {
						AppContext.chatDatabase.deleteNearContact(new SessionInfo(
								"G" + group.getId(), group.getName()), selfMember.getId());
						AppContext.chatDatabase.deleteHistoryByUin(
								selfMember.getId(), "G"
										+ group.getId());
					} catch (Exception e) {
						e.printStackTrace();
					}
					groupManager.deleteBySession(selfMember.getId(),"G" + group.getId());
					if (NetService.connectionManager != null) {
						NetService.connectionManager.manager
								.getRooms().remove(group.getId());
					}


					messageRemoveMember.type = 324;
					if (messageDispatcher == null) {
						if (NetService.connectionManager != null) {
							messageDispatcher = NetService.connectionManager.manager.dispatcher;
						}
					}
					if (messageDispatcher != null) {
						messageDispatcher.dispatch(messageRemoveMember);
					}

					setResult(1);
					finish();
				} else {
					// Another member was removed: type 332 is dispatched, the member row is
					// deleted from ChatManager, and the grid is rebuilt from the database.
					GroupMessage messageInfo = new GroupMessage();
					messageInfo.group = group;
					messageInfo.userId = selfMember.getId();
					messageInfo.type = 332;
					if (messageDispatcher == null) {
						if (NetService.connectionManager != null) {
							messageDispatcher = NetService.connectionManager.manager.dispatcher;
						}
					}
					if (messageDispatcher != null) {
						messageDispatcher.dispatch(messageInfo);
					}

					chatDatabase.removeMember(messageRemoveMember.group.getId(),
							messageRemoveMember.userId, removeMember.getId());
					refreshMemberView();
				}}
				break;
			case 320:
				// msg.obj has to be non-null here; its text is shown as it is.
				showLongToast(msg.obj.toString());
				break;
			case 328:{
				// group.members takes the received members, and each one is dispatched as type
				// 406. The grid is then rebuilt from the database, which reassigns members.
				ArrayList<GroupMember> roomMembers = (ArrayList<GroupMember>) msg.obj;
				members = (ArrayList<GroupMember>) chatDatabase.getAllMembers(group.getId(), selfMember.getId()); 
				for(GroupMember groupMember :members){
					new StringBuilder("groupMember").append(groupMember.getId()).append(":").append(groupMember.getName());
				}
				group.members = roomMembers;
				for (GroupMember groupMember : roomMembers) {
					GroupMessage  messageInfo = new GroupMessage();
					messageInfo.group = group;
					messageInfo.member = groupMember;
					messageInfo.userId = selfMember.getId();
					messageInfo.type = 406;
					if (messageDispatcher == null) {
						if (NetService.connectionManager != null) {
							messageDispatcher = NetService.connectionManager.manager.dispatcher;
						}
					}
					if (messageDispatcher != null) {
						messageDispatcher.dispatch(messageInfo);
					}
				}
				refreshMemberView();
				break;
			}
			case 2013:
				// Re-renders name, notice, header and the manage row from the database.
				refreshGroupInfo();
				break;
			case 2017:
				new StringBuilder().append(msg.obj).append(" ").append(group.getId());
				// Finishes only when msg.obj equals this group's session name, "G" plus the id;
				// other sessions are ignored.
				if (msg.obj.equals("G"+group.getId())) {
					setResult(1);
					finish();
				}
				break;
				case 2009:
					showShortToast("操作失败");
					break;
				case 2008:{
					// msg.obj names the confirmed setting, compared with the same "DISTURB" and
					// "TOP" strings the switch listeners send; the stored flag is written as 1 or
					// 0 and the switch view is redrawn to match.
					String action=(String) msg.obj;
					if (action.equals("DISTURB")) {
						if (disturbFlag) {
							AppContext.chatDatabase.updateNoDisturbe(selfMember.getId(), group.sessionName,1);
						}else {
							AppContext.chatDatabase.updateNoDisturbe(selfMember.getId(), group.sessionName,0);
						}
						disturbSwitch.setSwitchStatues(disturbFlag);
						disturbSwitch.updateView();
					}else if (action.equals("TOP")) {
						if (topFlag) {
							AppContext.chatDatabase.updateTop(selfMember.getId(), group.sessionName,1);
						}else {
							AppContext.chatDatabase.updateTop(selfMember.getId(), group.sessionName,0);
						}
						topSwitch.setSwitchStatues(topFlag);
						topSwitch.updateView();
					}
					break;
				}
				default:
					break;
		}
	}
}
