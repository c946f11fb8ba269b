package bank.custom.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bank.app.AppContext;
import bank.custom.ui.MyRecentListView;
import bank.custom.ui.RoundAngleImageView;
import bank.userdb.ChatManager;
import bank.data.model.SessionInfo;
import bank.tools.BitmapUtils;
import bank.tools.ImageOptions;

import cn.velnonia.workgroup.CreateGroupNameActivity;
import cn.velnonia.workgroup.Gp_FaceToFace_CreGro;
import cn.velnonia.workgroup.Gp_QryGpByKey;
import cn.velnonia.workgroup.R;
import cn.velnonia.workgroup.SearchFriendByPhoneActivity;
import cn.velnonia.workgroup.SearchGroupNameActivity;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

///////////////////////////
// Adapter to list recents.
///////////////////////////
public final class RecentListAdapter extends BaseAdapter {

	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Fixed when the adapter is created. Every "days ago" label compares against this date.
	 */
	String today = dateFormat.format(new Date());
	
	Calendar calendar = Calendar.getInstance();
	private static String weekdayNames[] = new String[]{"星期日","星期一","星期二","星期三","星期四","星期五","星期六"};
	
	private int pendingCount = 0, pendingOffset = 0;
	/**
	 * Must equal items.size(). Only setItems and removeItemById update it, so changing the list
	 * any other way leaves the count stale.
	 */
	private int groupCount = 0;

	protected LayoutInflater inflater;
	protected List<SessionInfo> items;

	private Resources resources;
	private Html.ImageGetter imageGetter =new Html.ImageGetter(){
		@Override
		public final Drawable getDrawable(String source) {
			//表情资源的起始id为2130837731
			int resId=Integer.parseInt(source)+2130837731-1 ;  
			//根据id从资源文件中获取图片对象
			Drawable d = resources.getDrawable(resId);
			// Scaled to a third of the intrinsic size so emoticons fit inline in the summary line.
			d.setBounds ( 0, 0, d.getIntrinsicWidth()/3, d.getIntrinsicHeight()/3);//设置边界
			return d;
		}
	};
	
	private Activity activity;
	
	private static final class RecentViewHolder {
		RoundAngleImageView avatarView;
		TextView unreadView;
		TextView noDisturbUnreadView;
		TextView lastMsgTimeView;
		TextView titleView;
		TextView summaryView;
		TextView extraTextView;
		RelativeLayout itemLayout;
		ImageView noDisturbIcon;
	}

	// ////////////////////////////
	// Ctor
	// ////////////////////////////
	public RecentListAdapter(Activity activity, LayoutInflater inflater, List<SessionInfo> items, Resources resources) {
		this.inflater = inflater;
		this.items = items;
		this.resources = resources;
		this.activity = activity;
	}

	/**
	 * Whole days from smdate to bdate, using integer division of the millisecond gap; for example,
	 * 172,800,000 / 86,400,000 gives 2. Returns 0 if parsing fails, so an unparsable date displays
	 * like today.
	 */
	private static int daysBetween(String smdate,String bdate){
        int day = 0;
        SimpleDateFormat myFormatter = new SimpleDateFormat("yyyy-MM-dd");
        try {
        	Date beginDate = myFormatter.parse(smdate);
			day = (int) ((myFormatter.parse(bdate).getTime()-beginDate.getTime())/(1000*3600*24));
		} catch (ParseException e) {
			e.printStackTrace();
		}
        return day;
	}
	
	// ////////////////////////////
	// Methods
	// ////////////////////////////
	public final void removeItemById(String id){
		// Removes only the first matching id. groupCount changes only on a match, but the list is
		// always refreshed.
		for(int i=0;i<items.size();i++){
			
			if(items.get(i).getId().equals(id)){
				items.remove(i);
				groupCount = items.size();
				break;
			}
		}
		notifyDataSetChanged();
	}
	
	public final void setItems(List<SessionInfo> items) {
		this.items = items;
		groupCount = this.items.size();
		notifyDataSetChanged();
	}
	
	/**
	 * Same chain as in ContactAdapter, except a null image is still added and the chain continues.
	 */
	public final void loadImageArray(final List<String> urlArray, final ImageView headImgView, final int index, final ArrayList<Bitmap> bitmaps, final String cacheKey){
		ImageLoader.getInstance().loadImage(urlArray.get(index),ImageOptions.memberOptions, new SimpleImageLoadingListener() {

			@Override
			public final void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				super.onLoadingComplete(imageUri, view, loadedImage);
				bitmaps.add(loadedImage);
				if(index == urlArray.size() - 1){
					Bitmap mergedBitmap = BitmapUtils.mergeBitmap(headImgView,bitmaps);
					try {
						ImageLoader.getInstance().getMemoryCache().put(cacheKey, mergedBitmap);
						ImageLoader.getInstance().getDiskCache().save(cacheKey, mergedBitmap);
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (cacheKey.equals(headImgView.getTag())) {
						headImgView.setImageBitmap(mergedBitmap);
					}
				}else{
					loadImageArray(urlArray, headImgView, index + 1, bitmaps, cacheKey);
				}
			}
		});
	}
	
	// ////////
	// ListView

	@Override
	public final int getCount() {
		// Five fixed action rows follow the sessions, at positions groupCount to groupCount + 4:
		// search group, create group, face-to-face, join by key, and search friend.
		return groupCount + 5;
	}

	@Override
	public final Object getItem(final int position) {
		if (position < groupCount)	return items.get(position);
		else	return null;
	}

	@Override
	public final long getItemId(final int position) {
		return position;
	}

	@Override
	public final int getViewTypeCount () {
		return 2;
	}
	
	@Override
	public final int getItemViewType (int position) {
		// Type 0 is a session row and type 1 is an action row. This matches getViewTypeCount() ==
		// 2, so the list recycles within each type only.
		return position < groupCount ? 0 : 1;
	}
	
	@Override
	public final View getView(final int position, final View convertView, final ViewGroup parent) {
		View rv = convertView;
		RecentViewHolder holder;
		if (getItemViewType(position) == 0) {
			if (rv == null) {
				holder = new RecentViewHolder();
				rv = this.inflater.inflate(R.layout.gp_recent_list_item, null);
				holder.avatarView = (RoundAngleImageView) rv.findViewById(R.id.icon);
				holder.unreadView = (TextView) rv.findViewById(R.id.unreadmsg);
				holder.noDisturbUnreadView = (TextView) rv.findViewById(R.id.gp_nodisturbe_unreadmsg);
				holder.lastMsgTimeView = (TextView) rv.findViewById(R.id.lastMsgTime);
				holder.titleView = (TextView) rv.findViewById(android.R.id.text1);
				holder.summaryView = (TextView) rv.findViewById(android.R.id.text2);
				holder.summaryView.setMaxEms(12);
				holder.summaryView.setEllipsize(TextUtils.TruncateAt.END);
				
				holder.extraTextView = (TextView) rv.findViewById(R.id.text);
				holder.itemLayout = (RelativeLayout) rv.findViewById(R.id.relativeItem);
				holder.noDisturbIcon = (ImageView) rv.findViewById(R.id.go_isnodisturbe);
				rv.setTag(holder);
			} else {
				holder = (RecentViewHolder) rv.getTag();
			}
			 
			// The cast requires the parent to be a MyRecentListView. While isBusy is set, nothing
			// is bound, and the row keeps whatever its recycled view last showed.
			if(!((MyRecentListView)parent).isBusy) {
				holder.extraTextView.setVisibility(View.GONE);
				final SessionInfo p = (SessionInfo) this.getItem(position);
				// time must contain a space. Its first part is the date and its second part is the
				// time shown for today.
				String timestamp[] = p.time.split(" ");
				holder.titleView.setText(p.getName());
				int days = daysBetween(timestamp[0], today);
				
				if (days == 0) {
					holder.lastMsgTimeView.setText(timestamp[1]);
				}else if(days == 1){
					holder.lastMsgTimeView.setText("昨天");
				}else if(days == 2){
					holder.lastMsgTimeView.setText("前天");
				}else if(days > 2 && days < 7){
					calendar.setTime(new Date(System.currentTimeMillis()));
					int weekLastDays = calendar.get(Calendar.DAY_OF_WEEK); 
					// DAY_OF_WEEK runs from 1 (Sunday) to 7. For example, with Wednesday = 4 and
					// days = 3, weekIndex is 7, which wraps by % 7 to 0, 星期日.
					int weekIndex = weekLastDays + 6 - days;
					if(weekIndex >= 0 && weekIndex <= 6){
						holder.lastMsgTimeView.setText(weekdayNames[weekIndex]);
					}else if(weekIndex < 0){
						holder.lastMsgTimeView.setText(weekdayNames[weekIndex + 6]);
					}else if(weekIndex > 6){
						holder.lastMsgTimeView.setText(weekdayNames[weekIndex % 7]);
					}
				}else{
					// parseInt drops leading zeros, so a month of "05" shows as 5.
					String month = timestamp[0].split("-")[1];
					String day = timestamp[0].split("-")[2];
					int months = Integer.parseInt(month);
					int bday = Integer.parseInt(day);
					holder.lastMsgTimeView.setText(months+"月"+bday+"日");
				}
				if (p.unreadCount > 0) {
					if (p.unreadCount > 99) {
						holder.unreadView.setText("99+");
					} else {
						holder.unreadView.setText(String.valueOf(p.unreadCount));
					}
					holder.unreadView.setVisibility(View.VISIBLE);
				} else {
					holder.unreadView.setVisibility(View.INVISIBLE);
					holder.extraTextView.setVisibility(View.GONE);
				}
				//查看是否免打扰状态
				//免打扰
				if (p.noDisturb == 1) {
					// 那么免打扰图标变成可见的
					holder.noDisturbIcon.setVisibility(View.VISIBLE);
					if(p.unreadCount > 0){
						holder.unreadView.setText("");
						holder.unreadView.setVisibility(View.INVISIBLE);
						holder.noDisturbUnreadView.setVisibility(View.VISIBLE);
					}else{
						holder.noDisturbUnreadView.setVisibility(View.INVISIBLE);
					}
				}else if(p.noDisturb == 0){//非免打扰,将免打扰未阅读的信息显示到在线未阅读的那里
					holder.noDisturbIcon.setVisibility(View.GONE);
					holder.noDisturbUnreadView.setVisibility(View.GONE);
					if(p.unreadCount > 0){
						holder.unreadView.setText(String.valueOf(p.unreadCount));
						holder.unreadView.setVisibility(View.VISIBLE);
						
					}else{
						holder.unreadView.setVisibility(View.INVISIBLE);
					}
				}
				
				String lastedMsg;
				// For session "00001", link and report messages are pipe-separated, and only the
				// second field is kept. The -1 limit keeps empty fields. The result is written
				// back into the item, so later binds see the stripped text.
				if(p.getId().equals("00001")){
					if(p.content.contains("http") && (p.content.contains("[专报]") || p.content.contains("[链接]"))){
						p.content = p.content.split("\\|",-1)[1];
					}
				}
				lastedMsg = p.content;
				String isExistContent = p.atContainSelf;
				//针对置顶的会话进行背景的设置
				if(p.top == 1) {
					holder.itemLayout.setBackgroundResource(R.drawable.gp_contact_list_item_bg_istop_selector);
				}else if(p.top == 0){
					holder.itemLayout.setBackgroundResource(R.drawable.gp_contact_list_item_bg_selector);
				}
				
				if(lastedMsg!=null){
					// The value "1" shows the extra marker; a new session has none stored yet.
					if("1".equals(isExistContent)){
						holder.extraTextView.setVisibility(View.VISIBLE);
					}else{
						holder.extraTextView.setVisibility(View.GONE);
					}

					// The imageGetter turns each img source number into an emoticon drawable. If
					// that fails, the raw text is shown instead.
					try{
						holder.summaryView.setText(Html.fromHtml(
						lastedMsg,imageGetter, null));
				    }catch(Exception e){
				    	e.printStackTrace();
						holder.summaryView.setText(lastedMsg);
				    }
				}else{
					holder.summaryView.setText("");
				}
				// Type 27 always shows this fixed notice and never an unread badge, whatever the
				// last message says.
				if(p.type == 27){
					holder.summaryView.setText("系统自动为您的组织创建的群，群内成员未经验证，请谨慎加入。");
					holder.unreadView.setText("");
					holder.unreadView.setVisibility(View.INVISIBLE);
				}
				String avatar = "";
				if (p.getAvatar() != null) {
					avatar = p.getAvatar();
				}
				holder.avatarView.setTag(null);
				//会话对话的图标
				if (p.type == 9 
						|| p.type == 3 
						|| p.type == 5
						|| p.type == 7) {
					
					if(p.getId().equals("00001")){
						ImageLoader.getInstance().displayImage("", holder.avatarView,ImageOptions.featureOptions);
					}else{
						ImageLoader.getInstance().displayImage(avatar, holder.avatarView,ImageOptions.personOptions);
					}
				} else if (p.type == 10) {
					try {
						// The session id carries a one-character prefix before the group id.
						if (ChatManager.getInstance().getGroupInfo(AppContext.CurrentUser.getId(),p.getId().substring(1))!=null) {

							if (ChatManager.getInstance().getGroupInfo(AppContext.CurrentUser.getId(),p.getId().substring(1)).groupType.equals("C")) {
								ImageLoader.getInstance().displayImage(avatar,holder.avatarView, ImageOptions.groupOptions);									
							}else{
								if(avatar.contains("http")){
									ImageLoader.getInstance().displayImage(avatar,holder.avatarView,ImageOptions.headOptions);
								}else{
									// The placeholder comes first, then the memory cache, the disk
									// cache, and finally a merged image built from member images.
									holder.avatarView.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(),R.drawable.gp_groups));
									String cacheKey = null;
									Bitmap bitmap = null;
									try{
										cacheKey = BitmapUtils.getCacheKey(p.getId().substring(1,p.getId().length()));
										bitmap = ImageLoader.getInstance().getMemoryCache().get(cacheKey);
									}catch(Exception e){
										e.printStackTrace();
									}
									if(bitmap != null){
										holder.avatarView.setImageBitmap(bitmap);
									}else{
										File bitmapFile = ImageLoader.getInstance().getDiskCache().get(cacheKey);
										if(bitmapFile != null && bitmapFile.exists() && bitmapFile.length()>0){
											bitmap = BitmapFactory.decodeFile(bitmapFile.getPath());
											
											holder.avatarView.setImageBitmap(bitmap);
										}else{
											ArrayList<String> urlArray = BitmapUtils.listImages(p.getId().substring(1,p.getId().length()));
											if(urlArray.size() == 0){
												holder.avatarView.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(),R.drawable.gp_groups));
											}else{
												ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
												holder.avatarView.setTag(cacheKey);
												loadImageArray(urlArray, holder.avatarView, 0, bitmaps,cacheKey);
											}
										}
									}
								}
							}
						} else {holder.avatarView.setImageBitmap(BitmapFactory.decodeResource(this.activity.getResources(),R.drawable.gp_groups));}
					} catch (Exception e) {
						e.printStackTrace();
						holder.avatarView.setImageBitmap(BitmapFactory.decodeResource(this.activity.getResources(),R.drawable.gp_groups));
					}
				} else if (p.type == 16) {
					ImageLoader.getInstance().displayImage(avatar,holder.avatarView,ImageOptions.headOptions);
				} else if(p.type == 27){
					ImageLoader.getInstance().displayImage(avatar,holder.avatarView,ImageOptions.groupOptions);
				} else if(p.type == 30){
	                ImageLoader.getInstance().displayImage("",holder.avatarView,ImageOptions.phoneTimeOptions);
				}else{
					ImageLoader.getInstance().displayImage("",holder.avatarView,ImageOptions.defaultOptions);
				}
			}
		} else if (getItemViewType(position) == 1) {
			// Action rows are inflated fresh on every call and ignore convertView.
			if(position == groupCount) {
				rv = this.inflater.inflate(R.layout.gp_item_search_group, null);
				final View split_line = rv.findViewById(R.id.split_line);
				// The divider is hidden when no sessions sit above the action rows.
				if (groupCount == 0) {
					split_line.setVisibility(View.GONE);
				} else {
					split_line.setVisibility(View.VISIBLE);
				}
				final RelativeLayout search_group = (RelativeLayout) rv
						.findViewById(R.id.gp_searchgroups);
				search_group.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity,
								SearchGroupNameActivity.class);
						activity.startActivity(intent);
					}
				});
			} else if (position == groupCount + 1){
				rv = this.inflater.inflate(R.layout.gp_item_create_group, null);
				final RelativeLayout create_group = (RelativeLayout) rv.findViewById(R.id.gp_creatgroups);
				create_group.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity, CreateGroupNameActivity.class);
						activity.startActivity(intent);
					}
				});
			} else if(position == groupCount + 2) {
				rv = this.inflater.inflate(R.layout.gp_item_facetoface, null);
				final RelativeLayout faceToface = (RelativeLayout) rv
						.findViewById(R.id.gp_ftofcreate);
				
				faceToface.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View arg0) {
						Intent intent = new Intent(activity,Gp_FaceToFace_CreGro.class);
						activity.startActivity(intent);
					}
				});
			} else if (position == groupCount + 3) {
				rv = this.inflater.inflate(R.layout.gp_item_joingroup_invite, null);
				final RelativeLayout joinInvite = (RelativeLayout) rv.findViewById(R.id.gp_addbykey);
				joinInvite.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						Intent intent = new Intent(activity,Gp_QryGpByKey.class);		
						activity.startActivity(intent);
					}
				});
			} else if (position == groupCount + 4) {
				rv = inflater.inflate(R.layout.gp_item_searchfriend, null);   
				RelativeLayout ll_searchfriend = (RelativeLayout)rv.findViewById(R.id.rl_searchfriend);
				ll_searchfriend.setOnClickListener(new View.OnClickListener() {  
					public void onClick(View v) {
						Intent intent = new Intent(activity,SearchFriendByPhoneActivity.class);
						intent.putExtra("title", "查找好友");
						activity.startActivity(intent);  
					}
				});
			}
		}
		return rv;
	}
	 
	@Override
	public final void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
}
