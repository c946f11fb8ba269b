/*
 * Shows group members as list or grid rows with avatar, name, a checkbox and a secondary text
 * line. The public flags showCheckbox, showRole and webRtcMode steer binding. showCheckbox and
 * webRtcMode also choose the layout and visibility only when a row is first inflated, so they
 * belong set before rows are created. Selection lives in each GroupMember's checked field:
 * toggleSelection flips it and getView mirrors it. The secondary line shows either role/status
 * text or where the member came from, resolved through the remark store and the friend store for
 * the current user.
 */
package bank.custom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import bank.app.AppContext;
import bank.userdb.ChatManager;
import bank.userdb.SqliteUserStore;
import bank.data.model.GroupMember;
import bank.tools.ImageOptions;

import cn.velnonia.workgroup.R;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/** 
 * 可显示或隐藏checkBox的成员列表适配器 
 */  
public final class MemberListAdapter extends BaseAdapter {
	
	private Context context;
	public boolean showCheckbox = true;
	public boolean showRole = false;
	public boolean webRtcMode = false;
	private List<GroupMember> members;
	private ChatManager remarkManager;
	private SqliteUserStore friendManager;
	String currentUserId;
	
    /**
     * Until setMembers is called the list is null and getCount reports 0 rows. The current user's
     * id is read once here and used for every remark and friend lookup.
     */
    public MemberListAdapter(Context context) { 
        this.context = context;
        members = null;
        remarkManager = ChatManager.getInstance();
        friendManager = SqliteUserStore.getInstance(context);
        currentUserId = AppContext.CurrentUser.getUserId();
    }
    
    /**
     * Requires setMembers to have supplied a list and position to be in range. The refresh then
     * redraws the checkbox from the new flag.
     */
    public final void toggleSelection(int position){
    	if(members.get(position).checked){
    		members.get(position).checked = false;
    	}else{
    		members.get(position).checked = true;
    	}
    	notifyDataSetChanged();
    }
    

    /**
     * Stores the caller's list reference rather than a copy and redraws, so later changes to that
     * list show after the next refresh.
     */
    public final void setMembers(List<GroupMember> p){
        members = p; 
    	notifyDataSetChanged();
    }
    
    public final int getCount() { 
    	return members == null ? 0 : members.size();
    } 

    public final Object getItem(int position) { 
        return members.get(position); 
    } 

    public final long getItemId(int position) { 
        return position; 
    } 
    
    public final View getView(int position, View convertView, ViewGroup parent) { 
    	
        ViewHolder holder = null;
        
        // New row: pick the layout, cache the child views in a holder, and fix checkbox
        // visibility. Recycled rows reuse all of this through the tag.
        if (convertView == null) {  
            holder = new ViewHolder();  
            LayoutInflater  lf = LayoutInflater.from(context); 
            if(webRtcMode){
            	convertView = lf.inflate(R.layout.gp_item_gv_select_web_rtc_member, null);
            }else{
            	convertView = lf.inflate(R.layout.gp_item_contactlist_listview_checkbox, null);
            }
 
            holder.avatarView = (ImageView) convertView.findViewById(R.id.iv_avatar);
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_name); 
            holder.comeView = (TextView) convertView.findViewById(R.id.tv_come); 
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox); 
            // The box only mirrors each member's checked flag. Taps on it do not change the flag;
            // toggleSelection does.
            holder.checkBox.setClickable(false);
            
            // Visibility is decided only here at inflation, so changing showCheckbox later affects
            // only newly created rows.
            if(showCheckbox){  
            	holder.checkBox.setVisibility(View.VISIBLE);  
            }else{  
            	holder.checkBox.setVisibility(View.GONE);  
            } 
            // In webRtcMode the secondary line is hidden, though its text is still set below.
            if(webRtcMode){
            	holder.comeView.setVisibility(View.GONE);
            }
            convertView.setTag(holder); 
        } else { 
            holder = (ViewHolder) convertView.getTag();  
        }

        if(webRtcMode){
        	
        	// In webRtcMode, a member that is not selectable gets a different checkbox drawable.
        	// Its checked state still follows checked.
        	if(members.get(position).selectable){
        		holder.checkBox.setButtonDrawable(R.drawable.gp_checkbox);
        	}else{
            	holder.checkBox.setButtonDrawable(R.drawable.gp_checkbox_self);
        	}   
        }
        	
        
	    if(members.get(position).checked){
	    	holder.checkBox.setChecked(true);
	    }else{
	    	holder.checkBox.setChecked(false);
	    }
	    String avatar = members.get(position).getAvatarUrl();
		ImageLoader.getInstance().displayImage(avatar,
				holder.avatarView, ImageOptions.avatarOptions);
        holder.nameView.setText(members.get(position).getName());
        // role is compared with equals, so it must not be null here. "0" maps to member, "1" to
        // admin and "2" to owner; any other value sets no text in this block.
        if(showRole){
        	if(members.get(position).role.equals("0")){
        		holder.comeView.setText("成员");
        	}else if(members.get(position).role.equals("1")){
        		holder.comeView.setText("管理员");
        	}else if(members.get(position).role.equals("2")){
        		holder.comeView.setText("群主");
        	}
        	// status "2" overrides the role text set just above.
        	if(members.get(position).status.equals("2")){
        		holder.comeView.setText("未同意加入");
        	}
        }else{
        	// Origin is chosen in order: a non-empty remark name, then an existing friend record,
        	// otherwise "stranger search". Both lookups run on every bind of the row.
        	String remarkname = remarkManager.getRemarkName(currentUserId, members.get(position).getUserId());
        	if(remarkname !=null && !remarkname.isEmpty()){
        		holder.comeView.setText("来自于:"+remarkname);
        	}else{
        		if(friendManager.getUserDetail(currentUserId, members.get(position).getUserId()) != null){
        			holder.comeView.setText("来自于:好友");
        		}else{
        			holder.comeView.setText("来自于:陌生人搜索");
        		}
        	}
        }

        return convertView; 
    } 
    
    /** 
     * 内部类ViewHolder对象 
     */  
    private static final class ViewHolder {  
        TextView nameView; 
        TextView comeView; 
        ImageView avatarView; 
        CheckBox checkBox;  
    } 
}
