/*
 * Shows the profile of the GroupMember passed in the "info" extra: avatar, name, mood and mobile
 * number. Tapping sendMsgBtn returns result code 1 together with the launching intent.
 */
package cn.velnonia.workgroup;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import bank.data.model.GroupMember;
import bank.tools.ImageOptions;

import com.nostra13.universalimageloader.core.ImageLoader;

public class AddStrangerToJoinGroupActivity extends Activity implements
		OnClickListener
{
	private GroupMember userInfo;

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.backIcon)
		{
			finish();
		}
		else if (v.getId() == R.id.sendMsgBtn)
		{
			// The launching intent is returned, so the caller gets back its own extras, including
			// "info".
			setResult(1, getIntent());
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gp_activity_add_stranger_to_join_group);

		// The "info" extra must be present, because every later line reads from it.
		userInfo = (GroupMember) getIntent().getSerializableExtra("info");

		ImageView headView = (ImageView) findViewById(R.id.head);
		ImageLoader.getInstance().displayImage(userInfo.getHeadUrl(),
				headView,
				ImageOptions.avatarOptions);

		findViewById(R.id.sendMsgBtn).setOnClickListener(this);
		findViewById(R.id.backIcon).setOnClickListener(this);
		((TextView) findViewById(R.id.titleName)).setText(userInfo.getName());

		String qianMing = userInfo.getMood();

		// An empty or missing mood is shown as "-", and so is an empty or missing phone number.
		if (qianMing == null || qianMing.isEmpty())
		{
			qianMing = "-";
		}

		((TextView) findViewById(R.id.mood)).setText(qianMing);

		String phone = userInfo.mobilePhone;

		if (phone == null || phone.isEmpty())
		{
			phone = "-";
		}

		((TextView) findViewById(R.id.mobile)).setText(phone);
	}
}
