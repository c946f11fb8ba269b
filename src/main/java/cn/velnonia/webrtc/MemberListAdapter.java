/*
 * Renders the member list of a call, one row per CallSession, showing name, join state, audio and
 * video state icons, and a number; when showPlus is set, one extra plus row follows the members.
 * Rows whose label is "-1" show live audio and video state, while other labels appear as a number
 * next to a queued video icon. Tapping another member's avatar asks for confirmation, then sends a
 * "TRANS" command with that member's id on a background NetTask. Tapping the audio icon of a
 * member whose publish failed asks for confirmation, then may post message 9 to the caller's
 * handler. The adapter holds the caller's list itself, so after a refresh it shows whatever
 * changes the caller made.
 */
package cn.velnonia.webrtc;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bank.app.AppContext;
import bank.service.NetService;

import cn.velnonia.workgroup.R;

import java.util.ArrayList;

public final class MemberListAdapter extends BaseAdapter {

	Context context;
	ArrayList<CallSession> members = new ArrayList<CallSession>();
	private LayoutInflater inflater;
	private String selfId; 
	private ArrayList<String> joinedIds; 
	private AlertDialog confirmDialog = null;
	/**
	 * When true, getCount adds one position past the last member for the plus row, and the avatar
	 * stays clickable; when false, the avatar still gets its listener but clickable is turned off.
	 */
	boolean showPlus = false;
	Handler handler;
	
	public MemberListAdapter(Context context, ArrayList<CallSession> members, Handler handler){
		this.members = members;
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.handler = handler;
		
		DisplayMetrics dm  = new DisplayMetrics();
		WindowManager wm = (WindowManager) context .getSystemService(Context.WINDOW_SERVICE);  
			   wm.getDefaultDisplay().getMetrics(dm); 
		joinedIds = new ArrayList<String>();
		
		// selfId marks the current user's own row, which gets no transfer action on its avatar
		// and, with showPlus on, view type 0.
		selfId =AppContext.CurrentUser.getUserId();
		
	}
	/**
	 * Counts the members whose cached flag is set, which getView shows as joined.
	 */
	public final int countJoined() {
		int n = 0;
		for (CallSession r : members) {
			if (r.cached) {
				n++;
			}
		}
		return n;
	}
	public final String getMemberId(int position){
		
		return members.get(position).userId;
		
	}
	
	/**
	 * Counts the labels other than "-1" and stops once it passes one; e.g. labels ["-1","2"] give
	 * true, ["1","2"] give false, and an empty list gives false.
	 */
	public final boolean hasSingleOnlineMember() {
		int n = 0;

		for (int i = 0; i < members.size(); i++) {
			if (!"-1".equals(members.get(i).label)) {
				n++;
			}
			if (n > 1) {
				break;
			}
		}
		return n == 1;
	}
	
	/**
	 * Parses every label as an integer and checks whether this row's label equals the maximum,
	 * with "-1" labels included; e.g. for labels ["-1","3","1"] only position 1 is largest. A
	 * non-numeric label throws NumberFormatException.
	 */
	public final boolean isLargestSeq(int position) {
		int max = -1;
		for (int i = 0; i < members.size(); i++) {
			if (max < Integer.valueOf(members.get(i).label)) {
				max = Integer.valueOf(members.get(i).label);
			}
		}
		return Integer.valueOf(members.get(position).label) == max;
	}
	
	@Override
	public final int getCount() {
		// With showPlus on, the extra position is members.size(), the index getView treats as the
		// plus row.
		return (showPlus)?(members.size()+1):members.size();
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
	public final int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public final int getItemViewType(int position) {
		if(showPlus){
			// Type 0 covers the plus row and the user's own row; other members are type 1 only
			// while showPlus is on, and otherwise every row is type 0.
			return (position == members.size())?0:(members.get(position).userId.equals(selfId)?0:1);
		}else{
			return 0;
		}
		
	}
	
	@Override
	public final View getView(final int position, View convertView, ViewGroup parent) {
		// Every call inflates a fresh row and wraps it in a new LinearLayout, ignoring
		// convertView, so nothing carries over from a recycled row.
		LinearLayout tempLayout = new LinearLayout(context);
		View convertView1 =  inflater.inflate(R.layout.gp_webrtc_vp_member_lv_item, null);
		ViewHolder viewHolder  = new ViewHolder();
		viewHolder.idView = (TextView)convertView1.findViewById(R.id.tv_webrtc_member_lv_id);
		viewHolder.headIcon =  (ImageView)convertView1.findViewById(R.id.iv_head);
		viewHolder.nameView =  (TextView)convertView1.findViewById(R.id.tv_name);
		viewHolder.stateView =  (TextView)convertView1.findViewById(R.id.tv_state);
		viewHolder.audioIcon =  (ImageView)convertView1.findViewById(R.id.iv_Audio);
		viewHolder.videoIcon = (ImageView)convertView1.findViewById(R.id.iv_Video);
		viewHolder.numView = (TextView)convertView1.findViewById(R.id.tv_Num);
		convertView1.setTag(viewHolder);
		
				
		// The plus row replaces the member view inflated above, and the holder stays on the
		// discarded view.
		if(position == members.size() && showPlus){
			convertView1 =  inflater.inflate(R.layout.gp_item_plus_lvmember, null);
		}else{
			viewHolder.idView.setText(members.get(position).userId);
			if(members.get(position).enabled){
				viewHolder.headIcon.setImageResource(R.drawable.gp_webrtcmanager);
			}else{
				viewHolder.headIcon.setImageResource(R.drawable.gp_webrtcmember);
			}
			
			if(!members.get(position).userId.equals(selfId)){
				viewHolder.headIcon.setOnClickListener(new View.OnClickListener() {

					@SuppressLint("NewApi")
					@Override
					public void onClick(View arg0) {
						final ConfirmDialog dialog  = new ConfirmDialog(context, "是否确定移交管理员", true, false);
						dialog.show();
						dialog.listener = new ConfirmDialog.ConfirmListener() {
							
							@Override
							public void onConfirm() {
								// transferTarget is recorded before the task runs, so it holds the
								// chosen id whatever the send returns.
								transferTarget = members.get(position).userId;
								new NetTask().execute(new String[] { "TRANS", members.get(position).userId });
								dialog.dismiss();
							}
							
							@Override
							public void onCancel() {
								dialog.dismiss();
							}
						};
						
					}
				});
				
				
			}else{
				viewHolder.headIcon.setOnClickListener(null);
			}
			
			// All three state views are made visible first, because the branches below hide
			// whichever ones do not apply.
			viewHolder.numView.setVisibility(View.VISIBLE);
			viewHolder.videoIcon.setVisibility(View.VISIBLE);
			viewHolder.audioIcon.setVisibility(View.VISIBLE);
			
			viewHolder.nameView.setText(members.get(position).roomName);
			
			// A label other than "-1" is shown as the row's number with the queued video icon; the
			// audio icon shows the reconnect image when publishing failed, and otherwise on or
			// off.
			if(!"-1".equals(members.get(position).label)){
				viewHolder.numView.setText(members.get(position).label);
				viewHolder.videoIcon.setImageResource(R.drawable.gp_state_video_queue);
				if(members.get(position).audioOn){
					if(members.get(position).publishFailed){
						viewHolder.audioIcon.setImageResource(R.drawable.gp_state_audio_reco);
					}else{
						viewHolder.audioIcon.setImageResource(R.drawable.gp_state_audioon);
					}
				}else{
					viewHolder.audioIcon.setImageResource(R.drawable.gp_state_audiooff);
				}
			}else{
				// With label "-1" the number is hidden and the video icon stays visible only while
				// videoOn; a publish failure then overrides both images with the reconnect ones,
				// even when the video icon is hidden.
				viewHolder.numView.setVisibility(View.GONE);
				if(members.get(position).videoOn){
					viewHolder.videoIcon.setImageResource(R.drawable.gp_state_videoon);
				}else{
					viewHolder.videoIcon.setVisibility(View.GONE);
				}
				if(members.get(position).audioOn){
					viewHolder.audioIcon.setImageResource(R.drawable.gp_state_audioon);
				}else{
					viewHolder.audioIcon.setImageResource(R.drawable.gp_state_audiooff);
				}
				if(members.get(position).publishFailed){
					viewHolder.videoIcon.setImageResource(R.drawable.gp_state_video_reco);
					viewHolder.audioIcon.setImageResource(R.drawable.gp_state_audio_reco);
						
				}
			}
			// Members who have not joined get grey text, the not-joined avatar, and all three
			// state views hidden, overriding everything set above.
			if(members.get(position).cached){
				viewHolder.stateView.setText("已加入");
				viewHolder.nameView.setTextColor(context.getResources().getColor(R.color.gp_black));//黑色
			}else{
				viewHolder.stateView.setText("未加入");
				viewHolder.stateView.setTextColor(context.getResources().getColor(R.color.gp_gray));
				viewHolder.nameView.setTextColor(context.getResources().getColor(R.color.gp_gray));//灰色
				viewHolder.headIcon.setImageResource(R.drawable.gp_webrtcmembernotin);
				viewHolder.audioIcon.setVisibility(View.GONE);
				viewHolder.videoIcon.setVisibility(View.GONE);
				viewHolder.numView.setVisibility(View.GONE);
			}
			viewHolder.audioIcon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Only rows with publishFailed react to the tap; the others ignore it.
					if(members.get(position).publishFailed){
						final ConfirmDialog dialog  = new ConfirmDialog(context, "是否重连", true, false);
						dialog.show();
						dialog.listener = new ConfirmDialog.ConfirmListener() {
							@Override
							public void onConfirm() {
								dialog.dismiss();
								if (!members.get(position).publishState.equals("connected") 
										&& !members.get(position).publishState.equals("connected")) {
									handler.sendMessage(handler.obtainMessage(9));//重连
								}
							}
							@Override
							public void onCancel() {
								dialog.dismiss();
								
								
							}
						};
					}
				}
			});
			// setOnClickListener makes a view clickable again, so this must run after the avatar
			// listener is set for taps to stay off when showPlus is off.
			if(!showPlus){
				viewHolder.headIcon.setClickable(false);
			}
			
			
		}
		tempLayout.addView(convertView1);
		
		return tempLayout;
	}
	
	public static final class ViewHolder{
		TextView idView;
		ImageView headIcon;
		TextView nameView;
		TextView stateView;
		ImageView audioIcon;
		ImageView videoIcon;
		TextView numView;
	};
	
	 /**
	  * On a background thread, sends sessionId plus two string params, the command and the target
	  * id, through the shared connection manager. It returns false when there is no connection
	  * manager, and otherwise whatever sendTriple returns.
	  */
	 final class NetTask extends AsyncTask<String, Integer, Object> {

		@Override
		protected final Object doInBackground(String... params) {
			if (NetService.connectionManager == null) {
				return false;
			}
			// j++ used twice passes params[0] and then params[1], because Java evaluates arguments
			// left to right.
			int j = 0;
			return NetService.connectionManager.sendTriple(sessionId,
					params[j++], params[j++]);
		}

	};
	String transferTarget; 
	/**
	 * sessionId must be set before a transfer is confirmed, because NetTask sends it with every
	 * command.
	 */
	String sessionId;
}
