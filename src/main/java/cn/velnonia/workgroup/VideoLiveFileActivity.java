/*
 * Shows a paged list of a group's recorded live videos and opens the tapped one in the video
 * player. onCreate reads the "group" extra and starts FetchListTask, which sends a Q request with
 * the group id and page number through NetService. Results are read from handler code 1325, whose
 * bundle holds groupId, hasData and a list of pipe-separated entries. handleMessage2 turns
 * matching entries into VideoItem objects, sorts them newest first and refreshes VideoListAdapter,
 * which formats a duration and a relative day label for each row. Pulling up requests the next
 * page; pulling down only stops the spinner.
 */
package cn.velnonia.workgroup;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import bank.data.model.GroupInfo;
import bank.scroll.layout.XListView;
import bank.service.NetService;
import bank.tools.ImageOptions;

import cn.velnonia.videoliveplayer.VideoPlayerActivity;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class VideoLiveFileActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener,XListView.XListViewListener{
	
	private ImageView backIconView;
	private TextView emptyView;
	private TextView titleView;
	private XListView listView;
	
	/**
	 * Set from the "group" extra and must be non-null, since every request and the reply filter
	 * use its id.
	 */
	private GroupInfo group;
	/**
	 * Page number sent with each request; it starts at 1 and advances only when a page with data
	 * arrives, so a load-more before the reply asks for the same page again.
	 */
	private int pageIndex = 1;
	private VideoListAdapter adapter;
	private List<VideoItem> videoItems;
	
	/**
	 * Counts whole days from smdate to bdate, both yyyy-MM-dd, by dividing the millisecond
	 * difference by 86400000 and truncating: the next day gives 1, the previous day -1, and an
	 * unparsable input gives 0.
	 */
	public static int daysBetween(String smdate,String bdate){ 
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd"); 
        int days = 0;
		try {
			Date d1 = sdf.parse(smdate);
			Date d2 = sdf.parse(bdate);
			long diff = d2.getTime() - d1.getTime();
			days = (int) (diff / (1000 * 60 * 60 * 24));
		} catch (ParseException e) {
			e.printStackTrace();
		} 
       
        return days; 
    } 
	/**
	 * 对时间戳进行格式化
	 * @param tStr  以秒为单位的时间戳
	 * @param formatStr  时间格式
	 * @return 按给定格式格式化后的时间
	 */
	public static String formatTimestamp(String tStr,String formatStr){
		//首先将字符串型的时间戳类型转换成long类型
		Long l1 = Long.parseLong(tStr);
		//将秒时间戳换成毫秒时间戳
		l1*=1000;
		// Formats in the device time zone; a non-numeric tStr throws NumberFormatException from
		// parseLong, which is not caught here. Example: "90" becomes 90000 ms.
		SimpleDateFormat sdf=new SimpleDateFormat(formatStr);
		Date date=new Date(l1);
		final String time=sdf.format(date);
		return time;
	}
	
	@Override
	public final void onRefresh() {
		// Refresh fetches nothing; only pull-up loading requests data.
		listView.stopRefresh();
	}
	
	/**
	 * 处理handler消息中的事件
	 * @param msg
	 */
	@Override
    public final void handleMessage2(Message msg) {
    	switch (msg.what) {
		// 1320 only stops both spinners and leaves the list as it is.
		case 1320 :
			listView.stopRefresh();
			listView.stopLoadMore();
			break;
		case 1325 :
			// Replies for other groups are ignored.
			if (msg.getData().getString("groupId").equals(group.getGroupId())) {
				if (msg.getData().getBoolean("hasData")) {
					ArrayList<String> videoLists = msg.getData().getStringArrayList("data");
					pageIndex++;
					// The last two entries are never parsed: with five entries only indices 0 to 2
					// become items, and with two or fewer none do. Each entry is split on a
					// literal bar (escaped, as split takes a regex) into url, title, start, end
					// and optional thumbnail; other field counts are dropped.
					for(int i = 0;videoLists!=null&&i<videoLists.size() - 2;i++){
						String[] videoInf = videoLists.get(i).split("\\|");
						if(videoInf.length == 4)
							videoItems.add(new VideoItem(videoInf[0],videoInf[1], videoInf[2], videoInf[3], null));
						else if(videoInf.length == 5)
							videoItems.add(new VideoItem(videoInf[0],videoInf[1], videoInf[2], videoInf[3], videoInf[4]));
					}
					
					try {
						// 按开始时间倒序排列
						Collections.sort(videoItems,new Comparator<VideoItem>(){
	
							@Override
							public final int compare(VideoItem arg0, VideoItem arg1) {
								int number0 = Integer.valueOf(arg0.startTime);
								int number1 = Integer.valueOf(arg1.startTime);
					            if(number1 < number0){   
					                       return -1;   
					                      } else if(number0==number1){   
					                       return 0;   
					                      }else{   
					                       return 1;   
					                      }   
							}
				
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Spinners are stopped only in this branch; a reply without data leaves them
					// running.
					adapter.notifyDataSetChanged();
					listView.stopRefresh();
					listView.stopLoadMore();
				}
				// Visibility follows the item count after every matching reply, so the empty text
				// shows while nothing has loaded.
				if (videoItems.size() == 0) {
					listView.setVisibility(View.GONE);
					emptyView.setText(getResources().getString(R.string.gp_havenovideofile));
					emptyView.setVisibility(View.VISIBLE);
				}
				else{
					emptyView.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				}
			}
			break;
		default:
			break;
		}
    }
	
	/**
	 * 加载更多
	 */
	@Override
	public final void onLoadMore() {
		// Requests the current pageIndex, with null as the fourth argument.
		new FetchListTask().execute(new String[]{"Q", group.getGroupId(), String.valueOf(pageIndex),null});
	}
	
	/**
	 * 请求群视频列表
	 */
	final class FetchListTask extends AsyncTask<Object, Integer, Boolean>{

		@Override
		protected final Boolean doInBackground(Object... params) {
			// execute receives the String[] itself as the varargs array, so the cast holds.
			return queryVideoList((String[]) params);
		}
		private Boolean queryVideoList(String[] params) {
			
			Boolean result = false;
			try {
				// Runs off the main thread; any exception, including a null connectionManager,
				// gives false.
				result = NetService.connectionManager.sendQuad(params[0],	params[1], params[2], params[3]);
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}
			return result;
		}
	}


	/**
	 * Builds each row from videoItems. datestring and year are taken once when the adapter is
	 * created, so day labels compare against that day until the activity is recreated.
	 */
	final class VideoListAdapter extends BaseAdapter {

		private String[] weekNames = {"星期日","星期一","星期二","星期三","星期四","星期五","星期六"};
		
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		String datestring = formatter.format(new Date());
		String year = new SimpleDateFormat("yy").format(new Date());
		Calendar calendar = Calendar.getInstance();
		
		@Override
		public final int getCount() {
			return videoItems!=null?videoItems.size():0;
		}

		@Override
		public final Object getItem(final int position) {
			final String pos = String.valueOf(position);
			// Returns the video URL string rather than the item; onItemClick depends on this.
			return videoItems!=null?videoItems.get(position).videoUrl:null;
		}

		@Override
		public final long getItemId(final int position) {
			return position;
		}

		@Override
		public final View getView(final int position, View convertView, final ViewGroup parent) {
			final ViewHolder holder;

			// A new row inflates its views and caches them in a ViewHolder tag; a recycled row
			// reuses that holder.
			if (convertView == null) {
				holder = new ViewHolder();
				View view = LayoutInflater.from(VideoLiveFileActivity.this).inflate(R.layout.gp_item_videolivefile, null);
				holder.avatar = (ImageView) view.findViewById(R.id.iv_head);
				holder.nameView = (TextView) view.findViewById(R.id.tv_name);
				holder.timeView = (TextView) view.findViewById(R.id.tv_time);
				holder.dayView = (TextView) view.findViewById(R.id.tv_day);
				view.setTag(holder);
				convertView = view;
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final String poss = String.valueOf(position);
			// thumbUrl is null for four-field entries.
			ImageLoader.getInstance().displayImage(videoItems.get(position).thumbUrl, holder.avatar,  ImageOptions.headOptions);
			String startTime = formatTimestamp(videoItems.get(position).startTime,"yyyy-MM-dd HH:mm:ss");
			
			holder.nameView.setText(videoItems.get(position).title);
			String endTime = formatTimestamp(videoItems.get(position).endTime,"yyyy-MM-dd HH:mm:ss");
			// Duration in seconds is end minus start; it becomes minutes by formatting that many
			// seconds after the epoch in GMT+8 and reading the day, hour and minute fields.
			final String spaceTime = String.valueOf(Long.parseLong(videoItems.get(position).endTime) - (Long.parseLong(videoItems.get(position).startTime)));
			SimpleDateFormat spaceFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			spaceFormat.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
			final String spaceT = spaceFormat.format(new Date(Long.parseLong(spaceTime) * 1000));
			// 由格式化后的时长（东八区）换算出分钟数
			int time = (Integer.valueOf(spaceT.substring(8,10))-1)*24*60;
			
			String ttt2 = String.valueOf(time);
			// Example: 5400 seconds reads as day 01, hour 09, minute 30, giving (1-1)*1440 +
			// (9-8)*60 + 30 = 90. Seconds are dropped, so under a minute gives 0, and the day
			// field counts correctly only for durations under 31 days.
			time = time +(Integer.valueOf(spaceT.substring(11,13))-8)*60;		
			 time = time + Integer.valueOf(spaceT.substring(14,16));
			if(time>0)
				holder.timeView.setText("时长:"+String.valueOf(time)+"分");
			else
				holder.timeView.setText("时长:小于1分钟");
			// Days from the start date to the adapter's date: 0 or less shows HH:mm, 1 and 2 show
			// yesterday and the day before, 3 to 6 a weekday name, and more a date.
			int date = daysBetween(formatTimestamp(videoItems.get(position).startTime,"yyyy-MM-dd"),datestring);
			if (date > 0) {
				if(date == 1){
					holder.dayView.setText("昨天");
				}else if(date == 2){
					holder.dayView.setText("前天");
				}else if(date > 2 && date < 7){
					calendar.setTime(new Date(System.currentTimeMillis()));
					// DAY_OF_WEEK runs from 1 for Sunday to 7, and weekNames starts at Sunday, so
					// d is today's index minus date plus 7, wrapped by modulo. Example: on a
					// Wednesday (4) with date 3, d is 7, which wraps to 0, Sunday.
					int d = calendar.get(Calendar.DAY_OF_WEEK) + 6 - date;
					if(d >= 0 && d <= 6)
						holder.dayView.setText(weekNames[d]);
					else if(d < 0)
						holder.dayView.setText(weekNames[d + 6]);
					else if(d > 6){
						holder.dayView.setText(weekNames[d % 7]);
					}
					
				}else{
					// Within the current two-digit year the year is cut off, leaving MM-dd
					// HH:mm:ss; otherwise the full timestamp shows.
					if(year.equals(startTime.substring(2,4))){
						holder.dayView.setText(startTime.substring(5));
					}else{
						holder.dayView.setText(startTime);
					}
				}
			} else {
				holder.dayView.setText(startTime.substring(11, 16));
			}
			return convertView;
		}

		
	}
	
	/**
	 * One entry's fields as raw strings; the times are seconds since the epoch.
	 */
	final class VideoItem {
		String videoUrl;
		String title;
		String startTime;
		String endTime;
		String thumbUrl;

		public VideoItem(String videoUrl, String title, String startTime, String endTime,String thumbUrl) {
			this.videoUrl = videoUrl;
			this.title = title;
			this.startTime = startTime;
			this.endTime = endTime;
			this.thumbUrl = thumbUrl;
		}
	}

	/**
	 * Caches a row's views so getView does not look them up again on reuse.
	 */
	private static final class ViewHolder {
		ImageView avatar;
		TextView nameView;
		TextView timeView;
		TextView dayView;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backIcon:
			finish();
			break;
		}
		
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gp_activity_video_live_file);
		// Needs the "group" extra. The first request starts before videoItems exists, which works
		// because handleMessage2 runs on the main looper and cannot run until onCreate returns.
		group = (GroupInfo)getIntent().getSerializableExtra("group");		//接受参数
		emptyView = (TextView) findViewById(R.id.tv_novideofile);
		
		backIconView = (ImageView) findViewById(R.id.backIcon);
		backIconView.setOnClickListener(this);
		
		titleView = (TextView) findViewById(R.id.titleName);
		titleView.setText("直播录像");
		
		listView = (XListView) findViewById(R.id.lv_videoLive);
		adapter = new VideoListAdapter();
		listView.setAdapter(adapter);
		listView.setXListViewListener(this);
		listView.setPullLoadEnable(true);
		listView.setOnItemClickListener(this);
		
		emptyView.setText("正在拉取直播列表...");
		new FetchListTask().execute(new String[]{"Q", group.getGroupId(), String.valueOf(pageIndex),null});
		
		videoItems = new ArrayList<VideoItem>();
		listView.stopRefresh();
		
	}
	
	/**
	* @Description: 列表点击播放视频
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Click positions are shifted down by one before the lookup, so the first data row is at
		// position 1; every "vod" in the URL is replaced by "play" before it is passed as
		// videoPath.
		if (adapter.getItem(position-1) != null) {
			Intent intent = new Intent(this, VideoPlayerActivity.class);
			//传参
			intent.putExtra("videoPath", ((String)adapter.getItem(position-1).toString().replaceAll("vod", "play")));
			startActivity(intent);
		}
	}

}
