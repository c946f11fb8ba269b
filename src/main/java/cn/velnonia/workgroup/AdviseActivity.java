/*
 * Collects a reason and sends a request to the user or group named by the "GUID" extra, picking
 * the task from the "AdviseType" extra. It shows a progress dialog until handleMessage2 gets a
 * reply code. Codes 412 and 421 are treated as failure, and 313 and 411 as success. Every reply
 * code closes the screen.
 */
package cn.velnonia.workgroup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import bank.custom.ui.TimeoutProgressDialog;
import bank.data.task.FriendRequestTask;
import bank.data.task.GroupRequestTask;

public class AdviseActivity extends BaseActivity implements OnClickListener
{
	private ImageView backIcon;
	private TextView titleName, rightTv;
	private EditText adviseContent;
	private String adviseType = "";
	private TimeoutProgressDialog progressDialog;

	@Override
	public final void handleMessage2(Message msg)
	{
		switch (msg.what)
		{
			// Both failure codes close the screen without setting a result.
			case 412:
			case 421:
				showShortToast("请求发送失败");
				progressDialog.dismiss();
				finish();
				break;

			case 313:
				showShortToast("请求发送成功");
				progressDialog.dismiss();
				final Intent intent = new Intent();
				// Only code 313 sets a result (8). A caller that checks for a non-zero result,
				// such as AdviseTypeActivity, finishes only on this outcome.
				setResult(8, intent);
				finish();
				break;

			case 411:
				showShortToast("请求发送成功");
				progressDialog.dismiss();
				finish();
				break;
		}
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();

		if (id == R.id.backIcon)
		{
			finish();
		}
		else if (id == R.id.rightTv)
		{
			// The extras are read at tap time rather than in onCreate.
			String receiveId = this.getIntent().getStringExtra("GUID");
			adviseType = this.getIntent().getStringExtra("AdviseType");
			String reason = adviseContent.getText().toString();

			// Only "user" and "group" start a request. Any other value still shows the dialog.
			if ("user".equals(adviseType))
			{
				new FriendRequestTask(receiveId, reason)
						.execute(new String[] {});
			}

			else if ("group".equals(adviseType))
			{
				new GroupRequestTask(receiveId, reason)
						.execute(new String[] {});
			}

			progressDialog.setMessage("正在发送申请，请稍后……");
			progressDialog.show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gp_activity_advise);
		progressDialog = new TimeoutProgressDialog(this);

		backIcon = (ImageView) findViewById(R.id.backIcon);
		titleName = (TextView) findViewById(R.id.titleName);
		adviseContent = (EditText) findViewById(R.id.advise_content);
		rightTv = (TextView) findViewById(R.id.rightTv);

		rightTv.setText("提交");
		titleName.setText("申请理由");
		adviseContent
				.setHint(getResources().getString(
						R.string.gp_advise_hint_safe));

		backIcon.setOnClickListener(this);
		rightTv.setOnClickListener(this);

	}
}
