/*
 * Shows chat media entries in a three-column grid. Each string entry starts with a type digit and
 * carries a path after a "|". getView sizes each cell to a third of the screen width, tints it by
 * column and loads the path through the shared ImageLoader. A tap opens ImagePagerActivity with
 * the whole list and the tapped index. Cells are reused through a holder kept as the view's tag,
 * so every branch resets the badge and picture that an earlier entry may have left.
 */
package bank.custom.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.velnonia.workgroup.ImagePagerActivity;
import cn.velnonia.workgroup.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

/** 群组聊天文件GridView多媒体文件显示适配器 */
public final class ChatFileGridAdapter extends BaseAdapter {

	private Context context;				// 上下文
	private DisplayImageOptions options;	// 图片显示选项	

	private ArrayList<String> imageUrls;	// 多媒体文件列表

	public ChatFileGridAdapter(final Context context,final ArrayList<String> imageUrls) {
		this.context = context;
		this.imageUrls = imageUrls;
		// One options object is built per adapter and shared by all cells. The same drawable shows
		// while loading, for an empty URI and on failure, and images are cached in memory and on
		// disk.
		options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.gp_grouphead)
			.showImageForEmptyUri(R.drawable.gp_grouphead)
			.showImageOnFail(R.drawable.gp_grouphead)
			.cacheInMemory(true)
        	.cacheOnDisk(true)
        	.considerExifParams(true)
        	.imageScaleType(ImageScaleType.EXACTLY)
			.build();
	}

	@Override
	public int getCount() {
		return imageUrls.size();
	}

	@Override
	public Object getItem(final int position) {
		return imageUrls.get(position);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView( final int position, final View v, final ViewGroup parent) {
		ChatFileHolder holder;
		View view = v;
		// Cell size comes from the screen width, not the grid's width. On a 1080-pixel-wide screen
		// each picture is 360 by 360.
		final int screenWidth = this.context.getResources().getDisplayMetrics().widthPixels;
		// 初始化 Holder视图
		if (view == null) {
			holder = new ChatFileHolder();
			view = LayoutInflater.from(this.context).inflate(R.layout.gp_item_chatfile_gridview, null);
			holder.root = (FrameLayout) view.findViewById(R.id.ll_root);
			holder.picture = (ImageView) view.findViewById(R.id.iv_pic);
			holder.videoFlag = (ImageView) view.findViewById(R.id.iv_videoflag);

			final ViewGroup.LayoutParams params = holder.picture.getLayoutParams();
			params.width = screenWidth/3;
			params.height = screenWidth/3;
			holder.picture.setLayoutParams(params);

			final ViewGroup.LayoutParams videoParams = holder.videoFlag.getLayoutParams();
			// The badge is the cell width divided by 3.3 and truncated, and it is kept square. A
			// 360-pixel cell gets a badge of 109 by 109.
			videoParams.width = (int) ((screenWidth/3) * 1.0 / 3.3);
			videoParams.height = videoParams.width;
			holder.videoFlag.setLayoutParams(videoParams);

			view.setTag(holder);
		} else {
			holder = (ChatFileHolder) view.getTag();
		}

		// 设置item背景色
		if (position % 3 == 0) {					// 第一列
			holder.root.setBackgroundResource(R.drawable.gp_chatfile_f0);
		} else if (position % 3 == 1) {				// 第二列
			holder.root.setBackgroundResource(R.drawable.gp_chatfile_f1);
		} else if (position % 3 == 2) {				// 第三列
			holder.root.setBackgroundResource(R.drawable.gp_chatfile_f2);
		}

		// An entry starting with neither "2" nor "3" shows no picture and no badge.
		if (this.imageUrls.get(position).startsWith("2")) {		// 图片文件
			holder.videoFlag.setVisibility(View.GONE);

			final String data = imageUrls.get(position);
			// split takes a regex, so the bar is escaped, and the second piece is used as the
			// path. For example, "2|pic.jpg" loads "pic.jpg".
			final String[] str = data.split("\\|");
			final String path = str[1];
			ImageLoader.getInstance().displayImage(path, holder.picture, options, null);

		} else if (this.imageUrls.get(position).startsWith("3")) {	// 视频文件
			holder.videoFlag.setVisibility(View.VISIBLE);
			
			final String data = imageUrls.get(position);
			final String[] str = data.split("\\|");
			final String path = str[1];
			ImageLoader.getInstance().displayImage(path, holder.picture, options, null);
		} else {
			holder.videoFlag.setVisibility(View.GONE);
			// Any load still pending for this reused cell is cancelled before the picture is
			// cleared, so an image requested for a previous entry cannot appear here later.
			ImageLoader.getInstance().cancelDisplayTask(holder.picture);
			holder.picture.setImageDrawable(null);
		}

		// 设置item监听事件
		holder.picture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final Intent intent = new Intent(ChatFileGridAdapter.this.context, ImagePagerActivity.class);
				// The list is copied into a new array on each tap, and the raw entries are passed
				// with their type prefixes still attached.
				final String[] imgUrls = new String[imageUrls.size()];
				for (int i = 0; i < imageUrls.size(); i++) {
					imgUrls[i] = imageUrls.get(i);
				}
				intent.putExtra("image_urls", imgUrls);
				intent.putExtra("image_index", position);
				ChatFileGridAdapter.this.context.startActivity(intent);
			}
		});
		return view;
	}
	
	/** Holder视图组件 */
	private static final class ChatFileHolder {
		FrameLayout root;			// 最外层视图
		ImageView picture;			// 图片视图
		ImageView videoFlag;		// 视频标志
	}
}
