/*
 * Backs a draggable image grid. moveItem reorders the images list and rewrites page labels, and
 * setSelectedPosition hides the cell being dragged. getView inflates a new cell each time and
 * shows either a fixed add-image tile or a 90 by 90 thumbnail, taken from the ImageHelper cache or
 * queued as a load task. The public Handler updates upload progress and re-upload buttons by
 * position, using the DragGridView passed in each message.
 */
package bank.custom.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import bank.data.model.GridImageItem;

import bank.custom.ui.DragGridView;

import bank.tools.ImageHelper;

import cn.velnonia.workgroup.R;

import java.util.ArrayList;
import java.util.Collections;

/** 可拖动排序的图片网格适配器 */
@SuppressLint("NewApi")
public final class DragGridAdapter extends BaseAdapter implements DragSortable {
	public ArrayList<GridImageItem> images; 				// 图片数据
	private Context context;                                // 上下文
	private LayoutInflater inflater;                        // 布局文件构造器

	/**
	 * @param context
	 *            上下文对象
	 * @param images
	 *            填充数据
	 */
	public DragGridAdapter(final Context context,final ArrayList<GridImageItem> images) {
		super();
		this.context = context;
		this.images = images;
		this.inflater = LayoutInflater.from(context);
	}

	/*  根据位置获得可见视图或相对于GridView显示后的视图
	 * @参数:参数为要找的视图项位置,拖动的那个grid对象，以及此grid中的需被操作ID
	 */
	public static View findViewAtPosition(final int pos, final AbsListView parent, final int resId) {
	    // This converts an adapter position to a child index. With the first visible position at
	    // 6, position 8 is child 2. Off-screen positions get a new view built by the adapter,
	    // which is not attached to the grid.
	    final int vpos = pos - parent.getFirstVisiblePosition();
	    if (vpos >= 0 && vpos <= parent.getChildCount()-1) {
	        return parent.getChildAt(vpos).findViewById(resId);
	    } else {
	        ListAdapter adap = parent.getAdapter();
	        View view = adap.getView(pos, null, parent);
	        return view.findViewById(resId);
	    }
	}

	/**
	 * 根据消息更新对应项的上传进度条和重新上传按钮
	 */
	public Handler handler = new Handler(){
		@Override
		public void handleMessage(final Message msg){
			switch(msg.what){
			case 1:{ // 1:显示进度条并更新进度，隐藏重新上传按钮
				final ProgressBar pBar = (ProgressBar)findViewAtPosition(msg.arg1, (DragGridView)msg.obj, R.id.rProgressBar);
				pBar.setProgress(msg.arg2);
				pBar.setVisibility(View.VISIBLE);
				final ImageView rUpload = (ImageView)findViewAtPosition(msg.arg1, (DragGridView)msg.obj, R.id.reUpload);
				rUpload.setVisibility(View.GONE);
				break;
			}
			case 2:{ // 2:隐藏进度条
				final ProgressBar pBar = (ProgressBar)findViewAtPosition(msg.arg1, (DragGridView)msg.obj, R.id.rProgressBar);
				pBar.setVisibility(View.GONE);
				break;
			}
			case 3:{ // 3:隐藏重新上传按钮
				final ImageView rUpload = (ImageView)findViewAtPosition(msg.arg1, (DragGridView)msg.obj, R.id.reUpload);
				rUpload.setVisibility(View.GONE);
				break;
			}
			case 4:{ // 4:显示重新上传按钮
				final ImageView rUpload = (ImageView)findViewAtPosition(msg.arg1, (DragGridView)msg.obj, R.id.reUpload);
				rUpload.setVisibility(View.VISIBLE);
				break;
			}
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public int getCount() {
		return this.images.size();
	}

	@Override
	public Object getItem(final int position) {
		return getImageItem(position);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	/**
	 * -1 hides no cell. Any valid position makes getView hide that cell.
	 */
	private int selectedPosition = -1;

	// 指定选中的position
	@Override
	public void setSelectedPosition(final int position) {
		this.selectedPosition = position;
		// The grid is refreshed at once, so the hidden cell changes as soon as the selection does.
		this.notifyDataSetChanged();
	}

	/**
	 * 为图片的位置变换提供方法（必须实现的接口）
	 * @param oldPosition 初始位置
	 * @param newPosition 变换后的位置
	 */
	@Override
	public void moveItem(final int oldPosition, final int newPosition) {
		// The item moves one step at a time. Before each swap, both neighbours are relabelled with
		// their new 1-based page number. Moving 0 to 2 in [A,B,C] gives [B,C,A], labelled page 1
		// to page 3. When both positions are equal, nothing changes.
		final GridImageItem item = this.images.get(oldPosition);
		if (oldPosition < newPosition) {
			for (int i = oldPosition; i < newPosition; i++) {
				this.images.get(i).label= "第" + (i + 2) + "页";
				this.images.get(i + 1).label = "第" + (i + 1) + "页";
				Collections.swap(this.images, i, i + 1);
			}
		} else if (oldPosition > newPosition) {
			for (int i = oldPosition; i > newPosition; i--) {
				this.images.get(i).label = "第" + i + "页";
				this.images.get(i - 1).label = "第" + (i + 1) + "页";
				Collections.swap(this.images, i, i - 1);
			}
		}
		this.images.set(newPosition, item);
	}

	/**
	 * 根据位置获取图片类
	 * @param i 图片的位置
	 * @return 返回图片类
	 */
	private GridImageItem getImageItem(final int i){
		return this.images.get(i);
	}

	@Override
	public View getView(final int position, final View v, final ViewGroup parent) {
		// convertView is ignored and a new cell is inflated on every call, so no visibility or
		// image state carries over between positions.
		final View view = inflater.inflate(R.layout.gp_grid_item, null);
		final ImageView img = (ImageView) view.findViewById(R.id.item_image);
		final TextView txt = (TextView) view.findViewById(R.id.item_text);
		final GridImageItem item = getImageItem(position);
		// The marker path "gp_addimg" selects the bundled add-image tile, scaled to the same 90 by
		// 90 as the thumbnails.
		if(item.imagePath.equals("gp_addimg")){
			final Bitmap bitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.gp_addimg);
			Bitmap reSizeBitmap = ThumbnailUtils.extractThumbnail(bitmap, 90, 90);
			img.setImageBitmap(reSizeBitmap);
		}else{
			final ImageHelper imageHelper = ImageHelper.getInstance();
			final String path = item.imagePath;
			if (img != null && path != null && !path.equals("")) {
				img.setTag(path);
				// 首先在缓存中取相应的图片，缓存键为路径加宽高
				final Bitmap bm = imageHelper.imageCache.get(path + "9090");
				if (bm != null) {
					ImageHelper.displayBitmap(img, bm, false);
				} else {
					// 缓存中没有时，从本地文件读取
					final String temp = ImageHelper.getLocalPath(path);
					// When no local path is found, no task is queued and the cell keeps an empty
					// image.
					if (temp != null) {
						imageHelper.addTask(imageHelper.new ImageLoadTask(img, path, temp, 0, 90, 90));
					}
				}
			}
		}

		txt.setText(item.label);
		// Only the dragged cell is hidden. Every other cell is newly inflated and so visible by
		// default.
		if (position == selectedPosition) {
			view.setVisibility(View.INVISIBLE);
		}
		return view;
	}
}
