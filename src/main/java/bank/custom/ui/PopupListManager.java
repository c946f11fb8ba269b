/*
 * A lazily created singleton that shows a row of items in a PopupWindow near a screen position,
 * with a small arrow image under the list pointing at that spot. show inflates the layout,
 * attaches a PopupListAdapter carrying the anchor view, default item and current itemListener,
 * adds a divider decoration, sizes the window from the item count and places the arrow.
 * itemListener must be set before show, since it is copied into the adapter then. onTouch records
 * the raw screen position of the last touch in touchX and touchY.
 */
package bank.custom.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import bank.custom.adapter.PopupListAdapter;
import bank.tools.DensityUtils;

import cn.velnonia.workgroup.R;

import java.util.List;

public class PopupListManager implements View.OnTouchListener {
	
	/**
	 * volatile makes the double-checked locking in getInstance hand other threads a fully built
	 * instance.
	 */
	private static volatile PopupListManager instance;
	
	public Context context;
	public PopupWindow popupWindow;
	/** 列表事件处理对象 */
	public PopupListAdapter.PopupItemListener itemListener;
	
	public float touchX = 0;
	public float offsetX = 0;
	public float touchY = 0;
	public float offsetY = 0;
	public boolean offsetSet = false;
	
	private PopupListManager() {
		
	}

	public static PopupListManager getInstance() {
		if(instance == null) {
			synchronized (PopupListManager.class) {
				// Checked again under the lock so two threads that both passed the first check
				// create only one instance.
				if(instance == null) {
					instance = new PopupListManager();
				}
			}
		}
		return instance;
	}
	
	/** 设置偏移量 */
	public final void setOffset(float offsetX, float offsetY) {
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		offsetSet = true;
	}
	
	/**
	 * 弹出列表 
	 * 
	 * @param context 上下文
	 * @param view 点击事件对象
	 * @param defaultItem 默认选中项
	 * @param items 弹出列表数据源
	 * @param offsetX 弹出位置横坐标（屏幕坐标）
	 * @param offsetY 弹出位置纵坐标（屏幕坐标）
	 */
	@SuppressLint("NewApi")
	public final void show(Context context, View view, int defaultItem, List items, float offsetX, float offsetY) {
		this.context = context;
		
		// A finishing Activity gets no popup; the early return leaves popupWindow holding any
		// earlier window.
		if(context instanceof Activity) {
			Activity act = (Activity)context;
			if(act.isFinishing()) {
				return;
			}
		}
		
		LayoutInflater inflater = LayoutInflater.from(context);
		ViewGroup popupView = (ViewGroup) inflater.inflate(R.layout.gp_popup_list, null);
		RecyclerView rvPopup = (RecyclerView) popupView.findViewById(R.id.rv_popup);

		/***** 1、设置列表布局管理器 *****/
		android.support.v7.widget.k manager = new android.support.v7.widget.k();
		manager.a(0);
		rvPopup.setLayoutManager(manager);
		/***** 2、填充列表数据 *****/
		PopupListAdapter popupListAdapter = new PopupListAdapter(this, items);
		popupListAdapter.anchorView = view;
		popupListAdapter.defaultItem = defaultItem;
		popupListAdapter.itemListener = this.itemListener;
		rvPopup.setAdapter(popupListAdapter);
		/***** 3、添加列表分隔装饰 *****/
		BaseHandlerActivity decoration = new BaseHandlerActivity(context);
		if(rvPopup.g != null) {
			rvPopup.g.a("Cannot add item decoration during a scroll  or layout");
		}
		if(rvPopup.h_2.isEmpty()) {
			rvPopup.setWillNotDraw(false);
		}
		rvPopup.h_2.add(decoration);
		rvPopup.h();
		rvPopup.requestLayout();
		/***** 4、计算列表宽度（选项数 × 选项宽度 + 分隔线宽度） *****/
		int itemsWidth = rvPopup.getAdapter().a() * DensityUtils.dipToPx(null, 50.0f);
		int width = (rvPopup.getAdapter().a() - 1) * DensityUtils.dipToPx(null, 1.0f) + itemsWidth;
		/***** 5、弹出框高度 *****/
		int height = DensityUtils.dipToPx(null, 47.0f);
		/***** 6、添加小三角 *****/
		ImageView ivArrow = new ImageView(context);
		ivArrow.setImageResource(R.drawable.gp_popup_arrow);
		// 设置小三角所在位置
		float screenWidth = DensityUtils.getScreenWidth(context);
		// Distance from the touch point to the right screen edge.
		float rightOff = screenWidth - offsetX;
		// Near the left edge the arrow goes to the touch x less 7.5dp, half its 15dp width; closer
		// than 7.5dp it uses a fixed 8dp. width / 2 is integer division.
		if(offsetX < width / 2) {
			if(offsetX < DensityUtils.dipToPx(null, 7.5f)) {
				ivArrow.setTranslationX(DensityUtils.dipToPx(null, 8.0f));
			} else {
				ivArrow.setTranslationX(offsetX - DensityUtils.dipToPx(null, 7.5f));
			}
		} else if(rightOff < width / 2) {
			if(rightOff < DensityUtils.dipToPx(null, 7.5f)) {
				ivArrow.setTranslationX(width - rightOff - DensityUtils.dipToPx(null, 7.5f) - DensityUtils.dipToPx(null, 8.0f));
			} else {
				ivArrow.setTranslationX(width - rightOff - DensityUtils.dipToPx(null, 7.5f));
			}
		} else {
			ivArrow.setTranslationX(width / 2 - DensityUtils.dipToPx(null, 7.5f));										// 小三角居中
		}
		// 设置小三角布局参数
		LinearLayout.LayoutParams ivParams = new LinearLayout.LayoutParams(DensityUtils.dipToPx(null, 15.0f), DensityUtils.dipToPx(null, 7.0f));
		popupView.addView(ivArrow, ivParams);

		/***** 创建弹出框 *****/
		popupWindow = new PopupWindow(popupView, width, height, true);
		popupWindow.setTouchable(true);
		// A non-null background lets the popup be dismissed by touching outside it or by pressing
		// back.
		popupWindow.setBackgroundDrawable(new BitmapDrawable()); 
		// 以屏幕中心为基准，偏移到触摸位置
		popupWindow.showAtLocation(view, Gravity.CENTER, (int) offsetX - DensityUtils.getScreenWidth(context) / 2, (int) offsetY - DensityUtils.getScreenHeight(context) / 2 - height / 2);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// 触摸位置
		touchX = event.getRawX();
		touchY = event.getRawY();
		// Returns false so the touch still reaches the view's other handlers, such as its click
		// listener.
		return false;
	}
}
