/*
 * Builds a call control popup with three equal-width control cells plus a leave icon, and wires
 * all four icons to the single click listener the caller passes in. The constructor sizes the
 * cells and the popup from the screen dimensions. The two update methods swap the video and
 * speaker images to match the current state. Touches on the root layout are not handled here: each
 * one is copied and forwarded to the caller's handler as message 11.
 */
package cn.velnonia.webrtc;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import bank.tools.DensityUtils;

import cn.velnonia.workgroup.R;

public final class CallControlPopup extends PopupWindow implements View.OnTouchListener{
    private ImageView videoIcon, speakerIcon;
    ImageView silentIcon;
    private LinearLayout rootLayout; 
    /**
     * Starts as a three-slot array; the constructor overwrites each slot with the view found under
     * the matching id in layoutIds, so the two arrays must keep the same order and length.
     */
    private LinearLayout[] layouts = new LinearLayout[]{
            this.silentLayout,
            this.speakerLayout,
            this.videoLayout
    };
    private int[] layoutIds = new int[]{
            R.id.ll_silent,
            R.id.ll_speaker,
            R.id.ll_video
    };
    private LinearLayout silentLayout,speakerLayout,videoLayout;
    private Handler handler;
    
    public CallControlPopup(Context context, View.OnClickListener listener, Handler handler){
        super();
        LayoutInflater inflater = LayoutInflater.from(context);
        View contentView = inflater.inflate(R.layout.gp_video_call_popupwindow, null);
        this.handler = handler;
        int width = DensityUtils.getScreenWidth(context);
        int height = DensityUtils.getScreenHeight(context);
        // Each cell is a third of the screen width wide, and three sevenths as tall as the height
        // left after a width-sized square; e.g. on a 1080x1920 screen each cell is 360 by
        // (1920-1080)*3/7 = 360 px.
        for (int i = 0; i < 3; i++) {
            layouts[i] = (LinearLayout) contentView.findViewById(layoutIds[i]);
            ViewGroup.LayoutParams params = layouts[i].getLayoutParams();
            params.width = width / 3;
            //控件高度适配
            params.height = (height-width)*3 / 7;
            layouts[i].setLayoutParams(params);
        }
        rootLayout = (LinearLayout)contentView.findViewById(R.id.ll_root);
        rootLayout.setOnTouchListener(this);
        videoIcon = (ImageView)contentView.findViewById(R.id.iv_video);
        videoIcon.setOnClickListener(listener);
        silentIcon = (ImageView)contentView.findViewById(R.id.iv_silent);
        silentIcon.setOnClickListener(listener);
        speakerIcon = (ImageView)contentView.findViewById(R.id.iv_speaker);
        speakerIcon.setOnClickListener(listener);
        contentView.findViewById(R.id.iv_leave).setOnClickListener(listener);
        setContentView(contentView);
        setWidth(width);
        //控件高度适配
        setHeight((height-width)*3 / 7 + DensityUtils.dipToPx(context, 88.0F));
        setFocusable(false);
       setAnimationStyle(android.R.style.Animation);
    }
    
    public final void updateVideoIcon(boolean videoOff){
        if(videoOff){
            videoIcon.setImageResource(R.drawable.gp_webrtcvideooff_selector);
        }else{
            videoIcon.setImageResource(R.drawable.gp_webrtcvideoon_selector);
        }
    }
    
    public final void updateSpeakerIcon(boolean speakerOff){
        if(speakerOff){
            speakerIcon.setImageResource(R.drawable.gp_webrtcspeakeroff_selector);
        }else{
            speakerIcon.setImageResource(R.drawable.gp_webrtcspeakeron_selector);
        }
    }
    
    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // The event is copied with MotionEvent.obtain so the handler gets an instance it can keep
        // after this callback returns; only y is moved, by the root layout's top on screen, while
        // x stays relative to the view.
        Message msg = Message.obtain();
        event = MotionEvent.obtain(event);
        msg.obj = event;
        int[] location = new int[2];
        rootLayout.getLocationOnScreen(location);
        float x = event.getX();
        float y = event.getY();
        event.setLocation(x, location[1] + y);
        msg.what = 11;
        handler.sendMessage(msg);
        // Returning true marks the gesture as handled, so the root layout keeps receiving the
        // moves and the up event after the down event.
        return true;
    }

}
