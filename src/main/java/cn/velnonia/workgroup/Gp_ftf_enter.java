/*
 * Joins a group face to face using a shared four-character number. The number and the caller's
 * location arrive in the intent, fill four one-character boxes, and are reported with
 * LocationReportTask under a code letter: "S" when the screen opens, "L" when the user backs out
 * and "E" when the user joins. Replies arrive through handleMessage2, which grows or shrinks the
 * members grid and records whether the user owns the group. On success it stores the session name
 * and opens the group chat. isOwner stays false until a reply sets it, so the owner's confirmation
 * only appears after that reply.
 */
package cn.velnonia.workgroup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import bank.app.AppContext;
import bank.data.model.GroupInfo;
import bank.data.model.GroupMember;
import bank.custom.ui.TimeoutProgressDialog;
import bank.net.LocationReportTask;
import bank.tools.DialogBuilder;
import bank.tools.ImageOptions;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class Gp_ftf_enter extends BaseActivity implements OnClickListener {
	private ImageView backButton;
	private TextView titleText;
	private EditText codeOne, codeTwo, codeThree, codeFour;
	private Button joinButton;
	private TableRow.LayoutParams cellParams;
	private DisplayMetrics metrics;
	private GridView memberGrid;
	private MemberAdapter memberAdapter;
	/**
	 * Static, so it is shared by every instance; each onCreate resets it from
	 * AppContext.CurrentUser.
	 */
	private static GroupMember currentUser;
	private String groupNumber;
	private double latitude, longitude;

	private ArrayList<GroupMember> members;

	private TimeoutProgressDialog progressDialog;

	/**
	 * Set from arg1 of a 2004 reply that carries no member. When true, the join button asks for
	 * confirmation first.
	 */
	private boolean isOwner = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gp_ftof_enter);
		members = new ArrayList<GroupMember>();

		backButton = (ImageView) findViewById(R.id.backIcon);
		backButton.setOnClickListener(this);
		codeOne = (EditText) findViewById(R.id.gp_ftf_Eone);
		codeTwo = (EditText) findViewById(R.id.gp_ftf_Etwo);
		codeThree = (EditText) findViewById(R.id.gp_ftf_Ethree);
		codeFour = (EditText) findViewById(R.id.gp_ftf_Efour);
		joinButton = (Button) findViewById(R.id.gp_FtF_joingroup);

		titleText = (TextView) findViewById(R.id.titleName);
		titleText.setText("面对面加群");
		joinButton.setOnClickListener(this);

		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		cellParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT
				, TableRow.LayoutParams.WRAP_CONTENT);
		cellParams.setMargins((int) (1 * metrics.density)
				, (int) (1 * metrics.density)
				, (int) (1 * metrics.density)
				, (int) (1 * metrics.density));
		cellParams.gravity = Gravity.CENTER_HORIZONTAL;

		currentUser = AppContext.CurrentUser;
		System.out.println("self.getid:" + currentUser.getId());
		System.out.println("self.getheadId" + currentUser.getHeadId());
		System.out.println("self.getname" + currentUser.getName());

		memberGrid = (GridView) findViewById(R.id.my_gridview);
		memberAdapter = new MemberAdapter();
		memberGrid.setAdapter(memberAdapter);

		Intent intent = this.getIntent();
		groupNumber = intent.getStringExtra("number");
		// The fields still hold 0.0 here, so a missing extra reports 0.0 coordinates.
		latitude = intent.getDoubleExtra("Latitude", latitude);
		System.out.println("第二个界面：Latitude" + latitude);
		longitude = intent.getDoubleExtra("Longitude", longitude);
		// groupNumber must have at least four characters or substring throws; one character goes
		// into each box.
		codeOne.setText(groupNumber.substring(0, 1));
		codeTwo.setText(groupNumber.substring(1, 2));
		codeThree.setText(groupNumber.substring(2, 3));
		codeFour.setText(groupNumber.substring(3, 4));
		// The "S" report is sent as soon as the screen opens.
		new LocationReportTask("S", latitude, longitude, groupNumber)
				.execute(new String[0]);

		progressDialog = new TimeoutProgressDialog(Gp_ftf_enter.this);

	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.backIcon:
			// Backing out sends an "L" report and returns result code 8 to the caller.
			new LocationReportTask("L", latitude, longitude, groupNumber)
					.execute(new String[0]);
			setResult(8);
			this.finish();
			break;
		case R.id.gp_FtF_joingroup:
			// The owner must confirm before joining, and the negative button sends nothing. Both
			// join paths show the progress dialog and send an "E" report, whose outcome arrives as
			// message 2005 or 2007.
			if(isOwner){
				//需要弹框提示，然后点击确定按钮才可以执行加群操作
				DialogBuilder b = new DialogBuilder(this);
				b.builder()
				 .setMessage("您是本群群主，一旦进入群，此数字失效，您要继续操作吗？")
		         .setPositiveButton("确定", new View.OnClickListener() {
		        	 
		             @Override
		             public void onClick(View v) {
		            	 //进入群
		 			    progressDialog.setMessage("正在进入群聊...");
		 				progressDialog.show();
		 				new LocationReportTask("E", latitude, longitude, groupNumber).execute(new String[0]);
		             }
		         })
		         .setNegativeButton("取消", new View.OnClickListener() {
		             @Override
		             public void onClick(View v) {
		            	 
		             }
		         }).show();
		        
			}else{
				progressDialog.setMessage("正在进入群聊...");
				progressDialog.show();
				new LocationReportTask("E", latitude, longitude, groupNumber)
				.execute(new String[0]);
			}
			
			break;
		default:
			break;
		}
	}

	@Override
	public final void handleMessage2(Message paramMessage) {
		switch (paramMessage.what) {
		case 2004:
			// A non-null obj is another member to add. A null obj carries the owner flag in arg1
			// and adds the current user. contains relies on GroupMember.equals, so a repeated
			// message adds no second tile.
			GroupMember member = (GroupMember) paramMessage.obj;
			if (member != null) {
				if (!members.contains(member)) {
					members.add(member);
					memberAdapter.notifyDataSetChanged();
				}
			} else {
				if(paramMessage.arg1==1)
				{
					isOwner = true;
					
				}else
				{
					isOwner = false;
				}
				
				if (!members.contains(currentUser)) {
					members.add(currentUser);
					memberAdapter.notifyDataSetChanged();
				}
			}
			break;
		case 2006:
			// obj holds the id of a member to drop. Entries with a matching id are removed and the
			// grid is redrawn.
			String id = (String) paramMessage.obj;
			for (int i = 0; i < members.size(); i++) {
				if (((GroupMember) members.get(i)).getId().equals(id)) {
					members.remove(i);
				}
			}
			memberAdapter.notifyDataSetChanged();
			break;
		// On a successful join, the group's session key is stored as sessionName before the group chat
		// opens, then this screen closes.
		case 2005:// 进入群聊成功
			progressDialog.dismiss();
			final GroupInfo beans = (GroupInfo) paramMessage.obj;
			AppContext.preferences.putString("sessionName", beans.sessionName);
			Intent intent = new Intent(this, RtxGroupActivity.class);
			intent.putExtra("needzhuan", "no");
			intent.putExtra("Bean", beans);
			startActivity(intent);
			finish();
			break;
		case 2007:// 已结束
			// The number is no longer valid. The progress dialog closes and a centred long toast
			// explains why, while the screen stays open.
			progressDialog.dismiss();
			Toast toast = Toast.makeText(getApplicationContext(), "群主已在您之前进入群，此数字已失效。若要加群请询问群主邀请码！",
					Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			break;
		default:
			break;
		}
	}

	private final class MemberAdapter extends BaseAdapter {
		@Override
		public final int getCount() {
			return members == null ? 0 : members.size();
		}

		@Override
		public final Object getItem(int position) {
			return members.get(position);
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public final View getView(final int position, View convertView,
				ViewGroup parent) {
			MemberViewHolder holder;
			if (convertView == null) {
				holder = new MemberViewHolder();
				convertView = LayoutInflater.from(Gp_ftf_enter.this).inflate(
						R.layout.gp_item_gv_rtcgroupcard, null);
				holder.headImage = ((ImageView) convertView
						.findViewById(R.id.iv_head));
				holder.nameText = ((TextView) convertView
						.findViewById(R.id.tv_name));
				holder.deleteIcon = ((ImageView) convertView
						.findViewById(R.id.iv_delete));
				holder.rootLayout = ((LinearLayout) convertView
						.findViewById(R.id.ll_root));

				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				int screenWidth = metrics.widthPixels;
				ViewGroup.LayoutParams layoutParams = holder.headImage.getLayoutParams();
				// Avatar tiles are square at one sixth of the screen width, such as 180 px on a
				// 1080 px screen, and the name label gets the same width. This sizing runs only
				// when a new tile view is inflated.
				layoutParams.width = screenWidth / 6;
				layoutParams.height = screenWidth / 6;
				holder.headImage.setLayoutParams(layoutParams);
				ViewGroup.LayoutParams layoutParams2 = holder.nameText.getLayoutParams();
				layoutParams2.width = screenWidth / 6;
				holder.nameText.setLayoutParams(layoutParams2);
				convertView.setTag(holder);
			} else {
				holder = (MemberViewHolder) convertView.getTag();
			}

			// Hidden on every bind, so a recycled tile never shows the delete badge.
			holder.deleteIcon.setVisibility(View.GONE);

			ImageLoader.getInstance().displayImage(
					((GroupMember) members.get(position)).getHeadId(),
					holder.headImage,ImageOptions.avatarOptions);
			holder.nameText.setText(((GroupMember) members.get(position)).getName());
			return convertView;
		}
	}

	private static final class MemberViewHolder {
		ImageView deleteIcon;
		ImageView headImage;
		LinearLayout rootLayout;
		TextView nameText;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
}
