/*
 * Displays the incoming group-application screen by wiring a title, an info area and agree and
 * refuse buttons to one click handler. Only the back icon has an action.
 */
package cn.velnonia.workgroup;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Gp_ApplyToAgreeActivity extends Activity implements View.OnClickListener{
	private TextView titleText;
	private ImageView backButton;
	private Button agreeButton;
	private Button refuseButton;
	private TextView hasResponseText;
	private RelativeLayout userInfosLayout;
	private LinearLayout responseLayout;
	/**
	 * 被申请群时出现的同意与拒绝界面
	 * 群模块的 Activity
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gp_aplly_to_agree);	
		backButton=(ImageView) findViewById(R.id.backIcon);
		titleText=(TextView) findViewById(R.id.titleName);
		titleText.setText("群通知");
		userInfosLayout=(RelativeLayout) findViewById(R.id.gp_user_infos);
		agreeButton=(Button) findViewById(R.id.gp_agree);
		refuseButton=(Button) findViewById(R.id.gp_refuse);
		responseLayout=(LinearLayout) findViewById(R.id.gp_response_apply);
		hasResponseText=(TextView) findViewById(R.id.gp_has_response_apply);
		backButton.setOnClickListener(this);
		userInfosLayout.setOnClickListener(this);
		agreeButton.setOnClickListener(this);
		refuseButton.setOnClickListener(this);	
		
		
	
	}
	@Override
	public void onClick(View v) {
		// Clicks on the info area and both buttons fall through to default and change nothing.
		switch (v.getId()) {
		case R.id.backIcon:
			finish();
			break;

		default:
			break;
		}
		
	}

}
