/*
 * Lists video records of two kinds, one-to-one calls (groupId "VIDEOCALL") and video meetings,
 * from the public records list that the caller fills. For each row getView derives a relative time
 * label, a status message, a read mask, a title with an unread count and a coloured state label.
 * daysBetween supplies the day gap that decides whether the time label shows the time of day,
 * yesterday, a weekday name or a month-day text.
 */
package bank.custom.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bank.custom.ui.RoundAngleImageView;
import bank.tools.ImageOptions;

import cn.velnonia.webrtc.CallRecord;
import cn.velnonia.workgroup.R;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public final class MeetingRecordAdapter extends BaseAdapter {

	public List<CallRecord> records = new ArrayList<CallRecord>();

	private Context context;

	/**
	 * Index 0 is Sunday through 6 for Saturday, which is Calendar.DAY_OF_WEEK minus one.
	 */
	private static String[] WEEKDAY_NAMES = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };

	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Computed once at construction; getView computes its own today on every call, so labels
	 * follow the current date.
	 */
	private String today = dateFormat.format(new Date());

	Calendar calendar = Calendar.getInstance();

	public MeetingRecordAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Parses both strings as yyyy-MM-dd and divides the millisecond gap by one day, truncating
	 * toward zero; bdate earlier than smdate gives a negative count, and a parse failure prints
	 * the trace and returns 0, which getView treats as today.
	 */
	private static int daysBetween(String smdate, String bdate) {
		int days = 0;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			Date today = sdf.parse(smdate);
			Date end = sdf.parse(bdate);
			long hour = (1000 * 3600 * 24);
			days = (int) (((end.getTime() - today.getTime())) / hour);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return days;
	}

	@Override
	public int getCount() {
		return records.size();
	}

	@Override
	public Object getItem(int position) {
		// An empty list returns null; otherwise the index is used directly.
		return records.size() == 0 ? null : records.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final RecordViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new RecordViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.gp_item_video_meetting_record, null);
			viewHolder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.relativeItem);
			viewHolder.icon = (RoundAngleImageView) convertView.findViewById(R.id.icon);
			viewHolder.nameText = (TextView) convertView.findViewById(android.R.id.text1);
			viewHolder.messageText = (TextView) convertView.findViewById(android.R.id.text2);
			viewHolder.timeText = (TextView) convertView.findViewById(R.id.lastMsgTime);
			viewHolder.maskView = convertView.findViewById(R.id.v_mask);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (RecordViewHolder) convertView.getTag();
		}
		ImageLoader.getInstance().displayImage(records.get(position).targetHead, viewHolder.icon, ImageOptions.displayOptions);
		String today = dateFormat.format(new Date());
		String lastTime = "";
		if (records.get(position).time != null) {
			// time is parsed as a millisecond timestamp; the formatted text is split on a space,
			// its first part being the date that daysBetween parses and any second part the time
			// of day shown for today's records.
			String[] time1 = ImageOptions.formatTime(Long.parseLong(records.get(position).time)).split(" ");
			// Days from the record's date up to today: 0 is today, positive values are past days.
			int days = daysBetween(time1[0], today);
			if (days != 0) {
				if (days == 1) {
					lastTime = "昨天";
				} else if (days == 2) {
					lastTime = "前天";
				} else if (days > 2 && days < 7) {
					calendar.setTime(new Date(System.currentTimeMillis()));
					int week = calendar.get(Calendar.DAY_OF_WEEK);
					int weekIndex = week + 6 - days;
					if (weekIndex >= 0 && weekIndex <= 6) {
						lastTime = WEEKDAY_NAMES[weekIndex];
					} else if (weekIndex < 0) {
						lastTime = WEEKDAY_NAMES[weekIndex + 6];
					} else if (weekIndex > 6) {
						lastTime = WEEKDAY_NAMES[weekIndex % 7];
					}
				} else {
					// Reached for records 7 or more days old and for negative gaps; parseInt drops
					// leading zeros, so "03" becomes 3.
					String mm = time1[0].split("-")[1];
					String dd = time1[0].split("-")[2];
					lastTime = Integer.parseInt(mm) + "月" + Integer.parseInt(dd) + "日";
				}

			} else if (time1.length > 1) {
				// A record from today shows the time part only when the formatted text had one;
				// otherwise lastTime stays empty.
				lastTime = time1[1];
			}
		}
		String msg;
		// A null groupId counts as a meeting. isSelfCreated, state, hasRead and num are
		// dereferenced without null checks, so every record must carry them.
		if (records.get(position).groupId != null && records.get(position).groupId.equals("VIDEOCALL")) {
			msg = records.get(position).isSelfCreated.equals("1") ? "您拨打了视频电话 " + lastTime : "给您拨打了视频电话 " + lastTime;
		} else {
			if (records.get(position).isSelfCreated.equals("0")) {
				msg = records.get(position).state.equals("0") ? "邀请您加入视频会议 " + lastTime : "结束了视频会议 " + lastTime;
			} else {
				msg = records.get(position).state.equals("0") ? "您创建的视频会议 " + lastTime : "您结束了视频会议 " + lastTime;
			}
		}
		viewHolder.messageText.setText(msg);
		// hasRead "0" hides the mask; any other value shows it.
		if (records.get(position).hasRead.equals("0")) {
			viewHolder.maskView.setVisibility(View.GONE);
		} else {
			viewHolder.maskView.setVisibility(View.VISIBLE);
		}
		String title = records.get(position).groupName;
		String unreadCount = records.get(position).num;

		// A nonzero num shows the title in black followed by num plus one in red parentheses, so
		// num "2" gives "(3)"; num must be a numeric string here.
		if (unreadCount.equals("0")) {
			viewHolder.nameText.setText(title);
		} else {
			int unreadInt = Integer.valueOf(unreadCount) + 1;
			String unread = "(" + String.valueOf(unreadInt) + ")";
			SpannableStringBuilder style = new SpannableStringBuilder(title + unread);
			ForegroundColorSpan foregroundColorSpanRed = new ForegroundColorSpan(context.getResources().getColor(
					R.color.gp_red));
			ForegroundColorSpan foregroundColorSpanBlack = new ForegroundColorSpan(context.getResources().getColor(
					R.color.gp_black));
			style.setSpan(foregroundColorSpanBlack, 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			style.setSpan(foregroundColorSpanRed, title.length(), title.length() + unread.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			viewHolder.nameText.setText(style);
		}
		// For calls, state "0" shows 未接通 (not connected) and "1" shows 已结束 (ended), always in red,
		// while any other state sets only the colour; for meetings, state "0" shows 进行中 (in
		// progress) in green and every other state shows 已结束 in red.
		if (records.get(position).groupId != null && records.get(position).groupId.equals("VIDEOCALL")) {
			viewHolder.timeText.setTextColor(context.getResources().getColor(R.color.gp_red));
			if (records.get(position).state.equals("0")) {
				viewHolder.timeText.setText("未接通");
			} else if (records.get(position).state.equals("1")) {
				viewHolder.timeText.setText("已结束");
			}
		} else {
			if (records.get(position).state.equals("0")) {
				viewHolder.timeText.setText("进行中");
				viewHolder.timeText.setTextColor(context.getResources().getColor(R.color.gp_workgroup_green));
			} else {
				viewHolder.timeText.setText("已结束");
				viewHolder.timeText.setTextColor(context.getResources().getColor(R.color.gp_red));
			}
		}

		return convertView;
	}

	final static class RecordViewHolder {
		RelativeLayout itemLayout;
		ImageView icon;
		TextView nameText;
		TextView messageText;
		TextView timeText;
		View maskView;
	}
}
