/*
 * Two-state toggle built from an inflated layout. In each state one pair of TextViews (background
 * and button) is visible and the other pair is gone. A click on the switch layout flips switchOn,
 * updates the visible pair, then reports the new state to the listener. The switch starts on, and
 * the default listener does nothing until one is set.
 */
package bank.custom.switchbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.velnonia.workgroup.R;

public class GiftSwitch extends RelativeLayout implements View.OnClickListener {
	/**
	 * A no-op default lets onClick call the listener without a null check. Passing null to
	 * setOnCheckedChangeListener would make later clicks throw.
	 */
	private OnSwitchChangeListener listener = new OnSwitchChangeListener() {
		@Override
		public void onChanged(boolean keyStatus) {
		}
	};
	private boolean switchOn = true;
	private RelativeLayout switchLayout;
	private TextView onBackground;
	private TextView offBackground;
	private TextView onButton;
	private TextView offButton;
	/**
	 * This constructor delegates to the attribute constructor, which inflates the layout and
	 * finds the child views.
	 */
	public GiftSwitch(Context context) {
		this(context, null);
	}

	public GiftSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater layoutinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutinflater.inflate(R.layout.gp_view_giftswitch,this);
		switchLayout = (RelativeLayout) findViewById(R.id.switch_layout);
		onBackground = (TextView) findViewById(R.id.switch_on_bg_textview);
		offBackground = (TextView) findViewById(R.id.switch_off_bg_textview);
		onButton = (TextView) findViewById(R.id.switch_on_button_textview);
		offButton = (TextView) findViewById(R.id.switch_off_button_textview);
		// Only the switch layout gets this click listener, so onClick's switch only ever sees that
		// id.
		switchLayout.setOnClickListener(this);
		updateView();
	}
	/**
	 * 按当前开关状态更新显示
	 */
	public final void updateView(){
		if(switchOn){
			onBackground.setVisibility(View.VISIBLE);
			onButton.setVisibility(View.VISIBLE);
			offBackground.setVisibility(View.GONE);
			offButton.setVisibility(View.GONE);
		}else{
			onBackground.setVisibility(View.GONE);
			onButton.setVisibility(View.GONE);
			offBackground.setVisibility(View.VISIBLE);
			offButton.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * 提供给外部调用判断当前switch所处的状态
	 */
	public boolean getSwitchStatues(){
		return switchOn;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.switch_layout:
			switchOn = !switchOn;
			// The view is updated before the listener runs, so the listener sees the display
			// already matching the new state.
			updateView();
			listener.onChanged(switchOn);
			break;
		}		
	}
	/**
	 * 监听当前switch被开关的事件，并向外部实现接口返回参数
	 */
	public void setOnCheckedChangeListener(OnSwitchChangeListener listener){
		this.listener = listener; 
	}
	/**
	 * 提供给外部设置switch状态
	 */
	public void setSwitchStatues(boolean status){
		// Changes only the flag. The display is not redrawn and the listener is not called, so
		// callers follow this with updateView to show the state.
		switchOn = status;
	}
	/**
	 * 返回参数开关接口
	 */
	public interface OnSwitchChangeListener {
		public void onChanged(boolean keyStatus);
	}
}
