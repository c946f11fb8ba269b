/*
 * Password-recovery screen: the user enters a phone number, requests an SMS code, then submits
 * number, code and new password. Each request writes its inputs into AppContext.preferences and
 * starts a ConnectionThread on NetService.transportWorker. Replies come back through
 * handleMessage2 by message code, where the isSMSClick and isTijiao booleans tell whether a 561
 * reply announces a sent code or closes the screen, and 562 turns a server error text into a
 * toast.
 */
package cn.velnonia.workgroup;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import bank.app.AppContext;
import bank.custom.ui.LoadingDialog;
import bank.custom.ui.SimpleDialog;
import bank.net.ConnectionThread;
import bank.service.NetService;
import bank.tools.DialogFactory;
import bank.tools.NetworkUtil;
import bank.tools.SmsCodeTimer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LostPwdActivity extends BaseActivity implements View.OnClickListener{
	
	private TextView titleView,rightTextView,smsButton;
	private EditText phoneInput,codeInput,passwordInput;
	private ImageView backIconView;
	private Button nextButton;
	
	private SimpleDialog alertDialog;
	
	protected LoadingDialog progressDialog;//尋回密碼
	
	private SmsCodeTimer countDownTimer;
	
	/**
	 * flag is set when a code is requested and flag_submit on either submit button; flag_regist is
	 * not set in this class.
	 */
	public static boolean flag = false;
	public static boolean flag_regist = false;
	public static boolean flag_submit = false;
    /**
     * Mark which request is pending; handleMessage2 reads them on a 561 reply.
     */
    private boolean isSMSClick=false;
    private boolean isTijiao=false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gp_find_pwd);
		
		
		
		backIconView = (ImageView)findViewById(R.id.backIcon);
		titleView = (TextView)findViewById(R.id.titleName);
		rightTextView = (TextView)findViewById(R.id.rightTv);
		smsButton = (TextView)findViewById(R.id.btnSms);
		phoneInput = (EditText)findViewById(R.id.phoneEt);
		codeInput = (EditText)findViewById(R.id.yan);
		passwordInput = (EditText)findViewById(R.id.pwd);
		nextButton = (Button)findViewById(R.id.nextBtn);
		
		titleView.setText(getResources().getString(R.string.gp_mima));
		rightTextView.setText(getResources().getString(R.string.gp_success));
		
		// One alert dialog is built here and reused by every showAlert call.
		alertDialog = DialogFactory.createDialog(appContext, "确定");
		progressDialog = new LoadingDialog(this, "正在找回..");

	    backIconView.setOnClickListener(this);
		rightTextView.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		smsButton.setOnClickListener(this);
	}
	
	/**
	 * The shared dialog gets the message as its title and a left button that only dismisses it.
	 */
	private void showAlert(String message)
	{
		alertDialog.setTitle(message);
		alertDialog.setLeftClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
		alertDialog.show();
	}
		@Override
		public void onClick(View view) {

			int id = view.getId();

			if (id == R.id.backIcon)
			{//返回
				finish();
			}
			else if (id == R.id.rightTv) {//提交
				
				// rightTv and nextBtn run the same checks; each field is written to preferences
				// only after the earlier ones pass, so a missing code still leaves the phone
				// stored. After trim a value is never null, so only the empty test can fire.
				flag_submit=true;
				String phone = phoneInput.getText().toString().trim();
				String yanzhengma = codeInput.getText().toString().trim();
				String pwd = passwordInput.getText().toString().trim();
				
				if (phone == null || "".equals(phone)) 
				{
					showAlert("请输入手机号码");
					return;
				}
				AppContext.preferences.put("LostName", phone);
				if (yanzhengma == null || "".equals(yanzhengma)) 
				{
					showAlert("请输入验证码!");
					return;
				}
				AppContext.preferences.put("yzhm", yanzhengma);
				if (pwd == null || "".equals(pwd)) 
				{
					showAlert("请输入密码");
					return;
				}
				AppContext.preferences.put("pwd", pwd);
				
				isTijiao=true;
				
		        // The worker starts only after all three values are in preferences; the progress
		        // dialog stays until a 562 reply dismisses it or a 561 reply finishes the screen.
		        new ConnectionThread(NetService.transportWorker).start();
		        progressDialog.show();

			}  //NextBtn下一步
			  else if (id == R.id.nextBtn){
				  
				flag_submit = true;
				String phonenum = phoneInput.getText().toString().trim();
				String yzm = codeInput.getText().toString().trim();
				String lostpwd = passwordInput.getText().toString().trim();
				if (phonenum == null || "".equals(phonenum)) 
				{
					showAlert("请输入手机号码");
					return;
				}
				AppContext.preferences.put("LostName", phonenum);
				
				if (yzm == null || "".equals(yzm)) 
				{
					showAlert("请输入验证码!");
					return;
				}
				AppContext.preferences.put("yzhm", yzm);
				
				if (lostpwd == null || "".equals(lostpwd)) 
				{
					showAlert("请输入密码");
					return;
				}
				
				isTijiao=true;
				
				AppContext.preferences.put("pwd", lostpwd);
		        
		        new ConnectionThread(NetService.transportWorker).start();
		        progressDialog.show();
			}
			  else if (id == R.id.btnSms) {//获取验证码
				String phonenum1 = phoneInput.getText().toString().trim(); 
				// The number is stored under "vName" before any check, so an empty or malformed
				// number is written too.
				AppContext.preferences.put("vName", phonenum1);
				if(phonenum1 == null || "".equals(phonenum1))
				{
					showAlert("请填写手机号后再进行校验");
					return;
				}
				else//验证手机号码的合法性
				{
					
					// Accepts exactly 11 digits: 13 plus any digit, 15 or 18 plus any digit but 4,
					// or 145 or 147, then eight digits; 13812345678 passes, 15412345678 fails.
					Pattern pattern = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(18[0-35-9])|(14[57]))\\d{8}$");
					Matcher matcher = pattern.matcher(phonenum1);
					boolean b = matcher.find();
					if(b==true){
						
					}
					else
					{
						showAlert("您填写的手机号码格式不正确");
						return;
					}
				}
				
				// The network check comes after the format check, so a bad number is reported even
				// when offline.
				if (!NetworkUtil.isNetworkConnected(getApplicationContext())) 
				{
					showAlert("网络未连接");
					return;
				}
				flag=true;
				isSMSClick=true;
		        new ConnectionThread(NetService.transportWorker).start();
		        
		        AppContext.preferences.put("LOST", "LOST");
		        
				// The SMS button stays disabled while SmsCodeTimer, which is handed the button,
				// counts down.
				smsButton.setEnabled(false);
				countDownTimer = new SmsCodeTimer(smsButton);
				countDownTimer.start();
			} 
	}
		
	@Override
	public void handleMessage2(Message msg) {
		switch(msg.what)
		{
			
			//下面为寻回密码
            case 999:
            	
            	// A 999 reply starts the worker again with the "LOST" marker written to
            	// preferences.
            	new ConnectionThread(NetService.transportWorker).start();
                AppContext.preferences.put("LOST", "LOST");
                
            
			break;
			
        case 561:            
              // 561 reports success: a pending code request gets a toast and a pending submit
              // closes the screen.
              if (isSMSClick==true) {
            	  
            	  showLongToast("验证码已发送");
            	  isSMSClick=false;
			}
              if (isTijiao==true) {
            	  
            	  finish();
			}
			
         break;

        case 562:

              // Texts not matched below leave tishi empty, so the toast shows no text; the
              // progress dialog is dismissed in every case.
              String registerPassword1 = msg.obj.toString();
              String tishi = "";
              if("ACC Repeat".equals(registerPassword1))
              {
            	  tishi = "手机号码已注册";
              }
              else if("Para Err".equals(registerPassword1))
              {
            	  tishi = "参数错误";
              }
              else if("Invite Err".equals(registerPassword1))
              {
                   tishi = "邀请码错误";
              }
              else if("Invite Limit".equals(registerPassword1))
              {
                  tishi = "邀请码次数不够";
              }
              progressDialog.dismiss();
              Toast.makeText(this, tishi, Toast.LENGTH_LONG).show();
			
          break;

		}
		
	}
	

}
