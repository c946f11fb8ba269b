/*
 * Shows one friend or group notice passed in by the starting intent, lets the user agree or refuse
 * while it is still pending, and records the outcome. onCreate reads the JoinNotice and picks
 * texts, head image style and button visibility from its joinType. onClick opens a person card or
 * group page, or shows the progress dialog and starts a network task. handleMessage2 receives the
 * task's reply, dismisses the dialog, rewrites the stored notice type through MessageDao and
 * replaces the buttons with a response text. The static agreeFlag carries the user's choice from
 * onClick to handleMessage2.
 */
package cn.velnonia.workgroup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bank.app.AppContext;
import bank.userdb.ChatManager;
import bank.userdb.MessageDao;
import bank.userdb.SqliteUserStore;
import bank.data.model.GroupMember;
import bank.data.model.GroupInfo;
import bank.data.model.JoinNotice;
import bank.net.AgreeFriendTask;
import bank.net.GroupInviteTask;
import bank.net.GroupJoinTask;
import bank.custom.ui.TimeoutProgressDialog;
import bank.tools.ImageOptions;

import com.nostra13.universalimageloader.core.ImageLoader;

public class Gp_AgreeApplysActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Static, so it is shared by every instance; each agree or refuse click sets it before a task
	 * starts, and handleMessage2 reads it to choose between the agreed and refused type codes.
	 */
	public static boolean agreeFlag=true;
	private TextView titleText;
	private ImageView backIcon;
	private ImageView groupHeadImage;
	private Button agreeButton;
	private Button refuseButton;
	private TextView hasResponseText;
	private RelativeLayout infosLayout;
	private TextView inviterText;
	private LinearLayout responseLayout;
	private TextView groupNameText;
	private SqliteUserStore chatDataHelper;
	protected ChatManager groupService;
	private GroupMember selfUser;
	private MessageDao noticeDataManager;
	private TextView selectedText;
	private TextView selectedText2;
	private String noticeType="";
	/**
	 * Read from the intent in onCreate and used by every branch of onCreate and onClick.
	 */
	private JoinNotice joinNotice;
	private TimeoutProgressDialog progressDialog;
	/**
	 * 当被添加好友时出现的同意与拒绝的界面 
	 * 群模块 的Activity
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gp_agree_applys);
		 // Singletons: the local store, the chat service used for loadGroupInfo, and the notice
		 // store that handleMessage2 updates.
		 this.chatDataHelper = SqliteUserStore.getInstance(this);	
		 this.groupService = ChatManager.getInstance();			
	     selfUser = AppContext.CurrentUser;
	     noticeDataManager = MessageDao.getInstance(appContext);
	     backIcon=(ImageView) findViewById(R.id.backIcon);
		 titleText=(TextView) findViewById(R.id.titleName);
		 groupHeadImage=(ImageView) findViewById(R.id.gp_group_head);
		 titleText.setText("简介");
		 infosLayout=(RelativeLayout) findViewById(R.id.gp_group_infos);
		agreeButton=(Button) findViewById(R.id.gp_agree);
		refuseButton=(Button) findViewById(R.id.gp_refuse);
		inviterText=(TextView) findViewById(R.id.gp_inviter);
		responseLayout=(LinearLayout) findViewById(R.id.gp_response_invitation);
		hasResponseText=(TextView) findViewById(R.id.gp_has_response_invitation);
		groupNameText=(TextView) findViewById(R.id.gp_group_name);
		selectedText=(TextView) findViewById(R.id.gp_selected);	
		selectedText2=(TextView) findViewById(R.id.gp_selected2);	
		backIcon.setOnClickListener(this);
		infosLayout.setOnClickListener(this);
		agreeButton.setOnClickListener(this);
		refuseButton.setOnClickListener(this);	
		inviterText.setOnClickListener(this);
		// onCreate dereferences this at once, so the starting intent must carry a JoinNotice under
		// exactly this key spelling.
		joinNotice=(JoinNotice) getIntent().getSerializableExtra("joinNotic");		
		noticeType=joinNotice.joinType;//提示信息类型
		groupNameText.setText(joinNotice.name);
		// Only AF (friend application), IN (group invitation) and J (join application) leave the
		// agree and refuse buttons visible. SF, FFF, N, IJ, IRR and RJ hide them and show a fixed
		// response text, and any other type only loads the head image.
		if("AF".equals(joinNotice.joinType)){//好友申请
			 ImageLoader.getInstance().displayImage(joinNotice.headUrl, groupHeadImage, ImageOptions.headOptions, null);
			// Only null gets the empty placeholder; an empty string shows the bare prefix.
			if(joinNotice.content==null){//申请理由为空
				selectedText.setText("申请理由："+"空");
			}else{
				selectedText.setText("申请理由："+joinNotice.content);	
			}
			selectedText2.setText("申请人:");
			inviterText.setText(joinNotice.name);
			
			
		}else if("N".equals(joinNotice.joinType)){//已同意的群邀请
			 // Notices about a group invitation (N, IN, IRR) use the group head image options;
			 // notices about a person use the user head options.
			 ImageLoader.getInstance().displayImage(joinNotice.headUrl, groupHeadImage, ImageOptions.groupHeadOptions, null);
			selectedText.setText("邀请您加群");
			selectedText2.setText("邀请人:");
			inviterText.setText(joinNotice.userName);
			agreeButton.setVisibility(View.GONE);
			refuseButton.setVisibility(View.GONE);
			hasResponseText.setText("已同意该申请");
			hasResponseText.setVisibility(View.VISIBLE);
			
			
		}else if("SF".equals(joinNotice.joinType)){//已同意的好友申请
			ImageLoader.getInstance().displayImage(joinNotice.headUrl, groupHeadImage, ImageOptions.headOptions, null);			
			if(joinNotice.content==null){
				selectedText.setText("申请理由："+"空");
			}else{
				selectedText.setText("申请理由："+joinNotice.content);
			}						
			selectedText2.setText("申请人:");
			inviterText.setText(joinNotice.name);
			agreeButton.setVisibility(View.GONE);
			refuseButton.setVisibility(View.GONE);
			hasResponseText.setText("已同意该申请");
			hasResponseText.setVisibility(View.VISIBLE);
		}else if("FFF".equals(joinNotice.joinType)){//已拒绝的好友申请
			ImageLoader.getInstance().displayImage(joinNotice.headUrl, groupHeadImage, ImageOptions.headOptions, null);			
			if(joinNotice.content==null){
				selectedText.setText("申请理由："+"空");
			}else{
				selectedText.setText("申请理由："+joinNotice.content);
			}						
			selectedText2.setText("申请人:");
			inviterText.setText(joinNotice.name);
			agreeButton.setVisibility(View.GONE);
			refuseButton.setVisibility(View.GONE);
			hasResponseText.setText("已拒绝该申请");
			hasResponseText.setVisibility(View.VISIBLE);
		}else if("IN".equals(joinNotice.joinType)){//群邀请
			ImageLoader.getInstance().displayImage(joinNotice.headUrl, groupHeadImage, ImageOptions.groupHeadOptions, null);
			selectedText.setText("邀请您加群");
			selectedText2.setText("邀请人:");
			inviterText.setText(joinNotice.userName);
		}else if("IJ".equals(joinNotice.joinType)){//已同意的加群申请
			ImageLoader.getInstance().displayImage(joinNotice.headUrl, groupHeadImage, ImageOptions.headOptions, null);
			// Called for IJ, IRR and RJ with the current user and the notice's group; this class
			// does not read any result from it.
			groupService.loadGroupInfo(selfUser.getId(), joinNotice.groupId);
			if(joinNotice.content==null){
				selectedText.setText("申请理由："+"空");
			}else{
				selectedText.setText("申请理由："+joinNotice.content);	
			}
			selectedText2.setText("申请人");
			inviterText.setText(joinNotice.name);
			agreeButton.setVisibility(View.GONE);
			refuseButton.setVisibility(View.GONE);
			hasResponseText.setText("已同意该申请");
			hasResponseText.setVisibility(View.VISIBLE);
		}else if("IRR".equals(joinNotice.joinType)){//已拒绝的群邀请
			ImageLoader.getInstance().displayImage(joinNotice.headUrl, groupHeadImage, ImageOptions.groupHeadOptions, null);
			groupService.loadGroupInfo(selfUser.getId(), joinNotice.groupId);
			selectedText.setText("邀请您加群");
			selectedText2.setText("邀请人:");
			inviterText.setText(joinNotice.userName);
			agreeButton.setVisibility(View.GONE);
			refuseButton.setVisibility(View.GONE);
			hasResponseText.setText("已拒绝该申请");
			hasResponseText.setVisibility(View.VISIBLE);
		}else if("RJ".equals(joinNotice.joinType)){//已拒绝的加群申请
			ImageLoader.getInstance().displayImage(joinNotice.headUrl, groupHeadImage, ImageOptions.headOptions, null);
			groupService.loadGroupInfo(selfUser.getId(), joinNotice.groupId);
			if(joinNotice.content==null){
				selectedText.setText("申请理由："+"空");
			}else{
				selectedText.setText("申请理由："+joinNotice.content);
			}
			
			selectedText2.setText("申请人");
			inviterText.setText(joinNotice.name);
			agreeButton.setVisibility(View.GONE);
			refuseButton.setVisibility(View.GONE);
			hasResponseText.setText("已拒绝该申请");
			hasResponseText.setVisibility(View.VISIBLE);			
		}else if("J".equals(joinNotice.joinType)){//加群申请（显示申请理由和申请人）
			ImageLoader.getInstance().displayImage(joinNotice.headUrl, groupHeadImage, ImageOptions.headOptions, null);
			if(joinNotice.content==null){
				selectedText.setText("申请理由："+"空");
			}else{
				selectedText.setText("申请理由："+joinNotice.content);
			}			
			selectedText2.setText("申请人:");
			inviterText.setText(joinNotice.name);
			
		}else{
			ImageLoader.getInstance().displayImage(joinNotice.headUrl, groupHeadImage, ImageOptions.headOptions, null);
		}	
		

		 // Shown by onClick before each task starts and dismissed by handleMessage2 when the
		 // matching reply arrives.
		 progressDialog=new TimeoutProgressDialog(this);
		 progressDialog.setMessage("正在发送请求，请稍后...");		
	
	}

	@Override
	public void onClick(View v) {
		Intent intent1;
		switch (v.getId()) {//判断对应的按钮
		case R.id.backIcon:
			finish();
			break;
		case R.id.gp_group_infos:
			// Join applications identify the person by applicantId, so the card shows the
			// applicant rather than the group.
			if("J".equals(joinNotice.joinType)||"IJ".equals(joinNotice.joinType)||"RJ".equals(joinNotice.joinType)){
				intent1=new Intent(Gp_AgreeApplysActivity.this,RtxPersonCardsActivity.class);
				GroupMember info=new GroupMember();
				info.setId(joinNotice.applicantId);
				info.setName(joinNotice.name);
				info.setHeadId(joinNotice.headUrl);
				intent1.putExtra("info", info);
				startActivity(intent1);		

			}else{
				// For friend notices the person's id is taken from the groupId field, the same
				// value passed to AgreeFriendTask.
				if("AF".equals(joinNotice.joinType)||"SF".equals(joinNotice.joinType)||
						"FF".equals(joinNotice.joinType)||"FFF".equals(joinNotice.joinType)){
					//群通知查看好友用户的信息
					intent1=new Intent(Gp_AgreeApplysActivity.this,RtxPersonCardsActivity.class);
					GroupMember info=new GroupMember();
					info.setId(joinNotice.groupId);
					info.setName(joinNotice.name);
					info.setHeadId(joinNotice.headUrl);
					intent1.putExtra("info", info);
					startActivity(intent1);	
				}else{
					// This class only ever sets the flag to true; while it stays true, taps here
					// do nothing, which prevents a second group page from opening.
					if(AppContext.groupPageOpen){
						return;
					}
					AppContext.groupPageOpen=true;
					intent1=new Intent(Gp_AgreeApplysActivity.this,Gp_GroupInfometionsActivity.class);
					GroupInfo info=new GroupInfo();
					info.setId(joinNotice.groupId);
					info.setName(joinNotice.name);
					info.description=joinNotice.description;
					info.setHeadId(joinNotice.headUrl);
					
					
					intent1.putExtra("group", info);
					intent1.putExtra("GP_HEADID", joinNotice.headUrl);
					startActivityForResult(intent1, 0);
				}		
				
			}
			break;
		case R.id.gp_agree://同意
			agreeFlag=true;
			if("AF".equals(joinNotice.joinType)){	//同意好友申请
				// Tab-separated reply: "S" for agree (refuse sends "F"), then the current user's
				// name and head id. For example, a user named Li with head id 7 sends S, Li and 7
				// joined by tabs.
				String info="S"+"\t"+selfUser.getName()+"\t"+selfUser.getHeadId();
				AgreeFriendTask agreeTask=new AgreeFriendTask(joinNotice.groupId,info);
				progressDialog.show();
				agreeTask.execute();
			}else if("J".equals(joinNotice.joinType)){//点击申请得通知消息的同意）
				// Agreeing a join application adds the applicant through GroupJoinTask, and
				// refusing it goes through GroupInviteTask with "R".
				GroupJoinTask joinTask=new GroupJoinTask(joinNotice.groupId,joinNotice.applicantId);
				progressDialog.show();		
				joinTask.execute();		
			}
			//群邀请回复
			else if("IN".equals(joinNotice.joinType)){
				// Accepting an invitation joins the current user to the group. currentGroupId and
				// the "sysmsgtype" preference are set before the task runs.
				AppContext.currentGroupId=joinNotice.groupId;
				AppContext.preferences.putString("sysmsgtype", "IN");
				GroupJoinTask mgr = new GroupJoinTask(joinNotice.groupId, selfUser.getId());
				progressDialog.show();		
				mgr.execute();
			}
			break;
		case R.id.gp_refuse://拒绝
			// Set even for types with no branch below; those types hide the buttons in onCreate,
			// so this case is only reached for AF, J or IN.
			agreeFlag=false;
			if("AF".equals(joinNotice.joinType)){	//拒绝好友申请
				String info="F"+"\t"+selfUser.getName()+"\t"+selfUser.getHeadId();
				AgreeFriendTask agreeTask=new AgreeFriendTask(joinNotice.groupId,info);
				progressDialog.show();
				agreeTask.execute();				
			}else if("J".equals(joinNotice.joinType)){
				GroupInviteTask inviteTask=new GroupInviteTask(joinNotice.groupId,joinNotice.applicantId, "R");
				progressDialog.show();
				inviteTask.execute();				
			}else if("IN".equals(joinNotice.joinType)){
				AppContext.currentGroupId=joinNotice.groupId;
				// Refusing an invitation sends the current user's id with "IR". The preference is
				// not written on this path.
				GroupInviteTask mgr = new GroupInviteTask(joinNotice.groupId, selfUser.getId(), "IR");
				progressDialog.show();
				mgr.execute();				
			}
			break;
		default:
			break;
		}
		
	}
	
	@Override
	public final void handleMessage2(Message msg) {
		switch (msg.what) {		
		// Friend-request reply: msg.obj is the key the notice is stored under. The notice is
		// rewritten to SF or FFF, with AF as the pending type, so reopening it takes the matching
		// handled branch in onCreate.
		case 316://同意或者拒绝好友申请
			progressDialog.dismiss();	
			String phone=(String) msg.obj;			
			if(agreeFlag){//同意
				noticeDataManager.updateNoticeType(phone,selfUser.getId(), "SF", "AF");
				agreeButton.setVisibility(View.GONE);
				refuseButton.setVisibility(View.GONE);
				hasResponseText.setText("已同意该要求");
				hasResponseText.setVisibility(View.VISIBLE);
			}else{//拒绝
				noticeDataManager.updateNoticeType(phone,selfUser.getId(), "FFF", "AF");
				agreeButton.setVisibility(View.GONE);
				refuseButton.setVisibility(View.GONE);
				hasResponseText.setText("已拒绝该要求");
				hasResponseText.setVisibility(View.VISIBLE);
			}
			
			break;	
		// Only the dialog is closed; the buttons stay visible and the stored notice is unchanged.
		case 411://拒绝加群
			progressDialog.dismiss();
			break;
		// A single reply code covers both group invitations and join applications. Each outcome
		// therefore issues two updates, IN→N and J→IJ on agree, or IN→IRR and J→RJ on refuse,
		// keyed by the returned group id and the current user.
		case 2001://加群同意或拒绝的回复
			progressDialog.dismiss();
			String groupId="";
			groupId=(String) msg.obj;
			if(agreeFlag){
				noticeDataManager.updateNoticeType(groupId,selfUser.getId(), "N", "IN");
				noticeDataManager.updateNoticeType(groupId,selfUser.getId(), "IJ","J");
				agreeButton.setVisibility(View.GONE);
				refuseButton.setVisibility(View.GONE);
				hasResponseText.setText("已同意该要求");
				hasResponseText.setVisibility(View.VISIBLE);
			}else{
				noticeDataManager.updateNoticeType(groupId,selfUser.getId(), "IRR", "IN");
				noticeDataManager.updateNoticeType(groupId,selfUser.getId(), "RJ","J");
				agreeButton.setVisibility(View.GONE);
				refuseButton.setVisibility(View.GONE);
				hasResponseText.setText("已拒绝该要求");
				hasResponseText.setVisibility(View.VISIBLE);
			}
	        
			break;
		// The buttons are hidden regardless of type, but the stored notice is changed to HF only
		// when it is still an IN invitation.
		case 326://群验证失效
			progressDialog.dismiss();
			agreeButton.setVisibility(View.GONE);
			refuseButton.setVisibility(View.GONE);
			hasResponseText.setText("该申请已失效");
			hasResponseText.setVisibility(View.VISIBLE);				
			String groupId2=(String) msg.obj;
			JoinNotice nt=noticeDataManager.findNotice(groupId2, selfUser.getId());
			if("IN".equals(nt.joinType)){
				noticeDataManager.updateNoticeType(groupId2,selfUser.getId(), "HF", "IN");
			}
			break;
		default:
			break;
		}

	}
	
	
}
