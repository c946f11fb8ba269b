package cn.velnonia.webrtc;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import bank.tools.DensityUtils;

import cn.velnonia.workgroup.R;

public final class VideoCallPopupWindow extends PopupWindow implements View.OnTouchListener {
	private Handler handler;//接收触摸消息的handler
	private int[] optionIds = { R.id.ll_silent, //静音
			R.id.ll_speaker,//扬声器
			R.id.ll_video};//视频
	ImageView silentIcon;//静音图标按钮
	/**
	 * The array starts as nulls; the constructor loop fills each slot from optionIds.
	 */
	private LinearLayout[] optionLayouts = {this.silentLayout,this.speakerLayout,this.videoLayout };//父布局里面的三个控制面板,分别为静音，扬声器，视频

	private LinearLayout silentLayout/*静音面板*/, speakerLayout/*扬声器面板*/, videoLayout/*视频面板*/, rootLayout;//父布局
	private ImageView speakerIcon/*扬声器图标*/, videoIcon/*视频图标*/;

	public VideoCallPopupWindow(Context context, View.OnClickListener onClickListener, Handler handler2) {//形参为上下文对象，监听对象，handler
		View popupView = View.inflate(context, R.layout.gp_video_call_popupwindow, null);//加载弹窗布局
		handler = handler2;//把handler赋值给自己
		int displayWidth = DensityUtils.getScreenWidth(context);//调用屏幕宽度方法
		int displayHeight = DensityUtils.getScreenHeight(context);//调用屏幕高度方法

		// optionIds and optionLayouts must keep the same order and a length of 3 to match this
		// loop.
		for (int j = 0; j < 3; j++) {//循环次数为3 ，静音，扬声器，视频各一次
			optionLayouts[j] = popupView.findViewById(optionIds[j]);//获取静音、扬声器、视频控制面板
			ViewGroup.LayoutParams param = optionLayouts[j].getLayoutParams();//获取参数布局
			param.width = displayWidth / 3;//宽度为1/3的屏宽
			// Example on 1080x1920: each panel is 1080/3 = 360 wide and (1920-1080)*3/7 = 360
			// high.
			param.height = (displayHeight - displayWidth) * 3 / 7;//高度为(屏高-屏宽)的3/7
			optionLayouts[j].setLayoutParams(param);//给控制面板布局设置参数
		}

		rootLayout = popupView.findViewById(R.id.ll_root);//获取父布局
		rootLayout.setOnTouchListener(this);//给父布局设置触摸事件
		videoIcon = popupView.findViewById(R.id.iv_video);//获取视频按钮
		videoIcon.setOnClickListener(onClickListener);//给视频按钮设置点击事件
		silentIcon = popupView.findViewById(R.id.iv_silent);//获取静音按钮
		silentIcon.setOnClickListener(onClickListener);//给静音按钮添加点击事件
		speakerIcon = popupView.findViewById(R.id.iv_speaker);//获取扬声器按钮
		speakerIcon.setOnClickListener(onClickListener);//给扬声器按钮添加点击事件
		popupView.findViewById(R.id.iv_leave).setOnClickListener(onClickListener);//获取离开按钮，并添加点击事件

		setContentView(popupView);//设置弹窗内容
		setWidth(displayWidth);//设置宽度为屏宽
		// Repeats the panel height formula, so both must change together. On 1080x1920 this is
		// 360px plus 88dp.
		setHeight((displayHeight - displayWidth) * 3 / 7 + DensityUtils.dip2px(context, 88));//高度为控制面板高度加88dp
		setFocusable(false);//设置不可获取焦点
		setAnimationStyle(android.R.style.Animation);//设置动画样式
	}

	/**
	 *视频图标状态
	 * @param opened 是否打开视频
	 */

	public final void setVideoState(boolean opened) {
		if (opened) {
			videoIcon.setImageResource(R.drawable.gp_webrtcvideooff_selector);
		} else {
			videoIcon.setImageResource(R.drawable.gp_webrtcvideoon_selector);
		}
	}

	/**
	 * 扬声器图标状态
	 * @param silented 为true时显示扬声器关闭图标
	 */
	public final void setSpeakerState(boolean silented) {
		if (silented) {
			speakerIcon.setImageResource(R.drawable.gp_webrtcspeakeroff_selector);
		} else {
			speakerIcon.setImageResource(R.drawable.gp_webrtcspeakeron_selector);
		}
	}

	/**
	 * 将触摸事件的y坐标换算到屏幕坐标后交给handler
	 */
	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		Message msg = Message.obtain();
		MotionEvent copy = MotionEvent.obtain(event);
		msg.obj = copy;

		int[] viewLocation = new int[2];
		rootLayout.getLocationOnScreen(viewLocation);
		float x = event.getX(), y = event.getY();
		// Only y is shifted to screen coordinates; x stays relative to the view. The copied event
		// is what msg.obj carries.
		copy.setLocation(x, y + viewLocation[1]);
		msg.what = 11;//触摸消息
		handler.sendMessage(msg);
		// Returning true consumes every touch on the root layout.
		return true;
	}
}
