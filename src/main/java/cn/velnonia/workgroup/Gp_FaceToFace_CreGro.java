/*
 * Runs a "join group face to face" screen where the user types a four-digit code. Each change to
 * the text is mirrored digit by digit into four display boxes. Once four digits are present, the
 * code is rejected if its digits are all equal or form an arithmetic sequence. Otherwise, as soon
 * as a Baidu location fix exists, the code and coordinates are sent to Gp_ftf_enter and this
 * screen finishes. If the fix arrives after the code is typed, the location callback replays the
 * four-digit check.
 */
package cn.velnonia.workgroup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import bank.tools.DialogBuilder;
import bank.tools.PermissionUtil;

import cn.dreamtobe.kpswitch.util.KeyboardUtil;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

public class Gp_FaceToFace_CreGro  extends BaseActivity implements OnClickListener ,TextWatcher{
	private ImageView backIcon;
	private TextView titleView;
	private EditText inputEdit;

	/**
	 * One box per digit position, left to right; the EditText is the only real input and these
	 * only display its characters.
	 */
	private TextView np_one,np_two,np_three,np_four;
	/**
	 * Text length seen by the previous afterTextChanged call; comparing it with the new length
	 * tells whether a digit was added (fill a box) or removed (clear the box after it).
	 */
	private int flag=0;
	/**
	 * ftfs holds the trimmed current text; no1..no4 hold the digits copied from the boxes when the
	 * text grew to each length.
	 */
	private String ftfs,no1,no2,no3,no4;
	/**
	 * Started in onCreate and stopped in onDestroy; its callback is the only writer of latitude
	 * and longitude.
	 */
	private LocationClient client;
	/**
	 * Written only by the location callback, and only for non-null fixes. Until the first fix
	 * arrives both stay NaN, and a typed code waits for it.
	 */
	double latitude=Double.NaN,longitude=Double.NaN;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gp_ftof_creategroup);
		backIcon = (ImageView) findViewById(R.id.backIcon);
		backIcon.setOnClickListener(this);
		np_one = (TextView) findViewById(R.id.gp_ftf_one);
		np_two = (TextView) findViewById(R.id.gp_ftf_two);
		np_three = (TextView) findViewById(R.id.gp_ftf_three);
		np_four = (TextView) findViewById(R.id.gp_ftf_four);

		titleView = (TextView) findViewById(R.id.titleName);
		titleView.setText("面对面加群");
		inputEdit  = (EditText) findViewById(R.id.gp_ftf);	
		inputEdit.addTextChangedListener(this);//添加TextWatcher

		client = new LocationClient(this);
		// GPS is enabled and coordinates are requested in the bd09ll system, the pair later passed
		// on as Latitude/Longitude extras.
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		client.setLocOption(option);
		client.registerLocationListener(new BDLocationListener(){

			@Override
			public void onReceiveLocation(BDLocation location) {
				if(location!=null){
					// Computed before the fields are overwritten, so only the first non-null fix
					// triggers the replay below.
					final boolean waiting = Double.isNaN(latitude)||Double.isNaN(longitude);
					latitude = location.getLatitude();
					longitude = location.getLongitude();
					if(waiting){
						// Posted to the view's queue so afterTextChanged runs on the UI thread;
						// e.g. a user types 1253 before any fix, case 4 does nothing, then this
						// replay finds length 4 and launches the next screen.
						inputEdit.post(new Runnable() {
							@Override
							public void run() {
								if(inputEdit.getText().length()==4){
									afterTextChanged(inputEdit.getText());
								}
							}
						});
					}
				}
			}});
		client.start();
		// When the permission helper returns true, the keyboard is hidden after a 200 ms delay.
		if(PermissionUtil.requestLocationPermission(this,true)) {
			inputEdit.postDelayed(new Runnable() {
				@Override
				public void run() {
					KeyboardUtil.hideKeyboard(inputEdit);
				}
			},200);
		}
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {


	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}
	/**
	 * Case N writes the last character into box N when the text grew to N, or clears box N+1 when
	 * it shrank to N; e.g. "12" to "1" gives flag 2 > 1, so np_two is cleared and flag becomes 1.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		int length = s.toString().length();
		switch (length) {
			case 0:
				// Only a shrink to empty clears the first box; flag starts at 0, so the initial
				// empty text changes nothing.
				if(flag>length){
					np_one.setText("");
					flag = length;
				}
				ftfs = inputEdit.getText().toString().trim();
				break;
			case 1:
			//如果当前的位数大于上一次的位数，就给第一个输入框赋值输入的那个字符
			if(flag<length){
				np_one.setText(String.valueOf(s.toString().charAt(length-1)));
				flag = length;
				no1 = np_one.getText().toString().trim();
			}else
			if(flag>length){
			//如果当前的位数小于上一次的位数，就相当于把第二个输入框清空了
				np_two.setText("");
				flag = length;
			}
			ftfs = inputEdit.getText().toString().trim();
				break;
			case 2:
				if(flag<length){
					np_two.setText(String.valueOf(s.toString().charAt(length-1)));
					flag = length;
					no2 = np_two.getText().toString().trim();
				}else
				if(flag>length){
					np_three.setText("");
					flag = length;
				}
				ftfs = inputEdit.getText().toString().trim();
				break;
			case 3:
				if(flag<length){
					np_three.setText(String.valueOf(s.toString().charAt(length-1)));
					flag = length;
					no3 = np_three.getText().toString().trim();
				}else
				if(flag>length){
					np_four.setText("");
					flag = length;
				}
				ftfs = inputEdit.getText().toString().trim();
				break;
			case 4:
				// On growth all four boxes are rewritten from the text, not just the last one, so
				// four characters arriving in one change (flag 0 to 4) still fill every box.
				if(flag<length){
					np_one.setText(String.valueOf(s.toString().charAt(0)));
					np_two.setText(String.valueOf(s.toString().charAt(1)));
					np_three.setText(String.valueOf(s.toString().charAt(2)));
					np_four.setText(String.valueOf(s.toString().charAt(length-1)));
					flag = length;
					no1 = np_one.getText().toString().trim();
					no2 = np_two.getText().toString().trim();
					no3 = np_three.getText().toString().trim();
					no4 = np_four.getText().toString().trim();
				}
				ftfs = inputEdit.getText().toString().trim();
				// Each noN must parse as an int here; all four were set from the text when it grew
				// to four digits.
				boolean temp1 = checkInputTempNumber(no1,no2,no3,no4);
				if(temp1){
					showShortToast("您输入的四位数字太简单！请重试。");
				}else{
					// No fix yet: nothing happens here; the first location callback re-enters this
					// case.
					if(Double.isNaN(latitude)||Double.isNaN(longitude)){

					}else{
						// The code is read back from the four boxes, which hold the same
						// characters as the text.
						String number = ""+np_one.getText()+np_two.getText()+np_three.getText()+np_four.getText();
						Intent intent = new Intent(this,Gp_ftf_enter.class);
						intent.putExtra("number",number);
						intent.putExtra("Longitude",longitude);
						intent.putExtra("Latitude",latitude);
						// Request code 9 is the one onActivityResult matches.
						startActivityForResult(intent,9);
						finish();
					}
				}
				break;
			default:
				break;
		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == PermissionUtil.requestLocation) {
			if (grantResults.length > 0) {
				boolean flag = PermissionUtil.requestLocationPermission(this,false);
				if(flag){
					new DialogBuilder(this).builder().setTitle("提醒").setMsg("请开启权限").applyDefaults().setPositiveButton("确定", new OnClickListener() {
						@Override
						public void onClick(View v) {
							PermissionUtil.requestLocationPermission(Gp_FaceToFace_CreGro.this,true);
						}
					}).setNegativeButton("取消", new OnClickListener() {
						@Override
						public void onClick(View v) {
							finish();
						}
					}).show();
				}else{
					KeyboardUtil.showKeyboard(inputEdit);
				}
			}
		}else {
			super.onRequestPermissionsResult(requestCode,permissions,grantResults);
		}
	}
    // 四位数字全部相同或为等差数列时返回true
    private boolean checkInputTempNumber(String first,String second,String third,String fourth){
    	boolean flag = false;
    	int nb1 = Integer.parseInt(first);
    	int nb2 = Integer.parseInt(second);
    	int nb3 = Integer.parseInt(third);
    	int nb4 = Integer.parseInt(fourth);
    	if((nb1==nb2)&&(nb2==nb3)&&(nb3==nb4)){
    		flag = true;
    	}else if(((nb1-nb2)==(nb2-nb3))&&((nb2-nb3)==(nb3-nb4))){
    		flag = true;
    	}
    	return flag;
    }
	@Override
	public final void handleMessage2(Message message) {

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.backIcon) {
			finish();
		}
	}


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	if(requestCode==9&&resultCode==8){
    		finishActivity();
    	}
    }
    @Override
    protected void onPause() {
    	super.onPause();
    }
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The client is stopped and dropped only if it is still running.
		if(client != null && client.isStarted()) {
			client.stop();
			client = null;
		}
	}
}
