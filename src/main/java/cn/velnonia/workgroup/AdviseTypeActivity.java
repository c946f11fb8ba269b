/*
 * Offers three advice categories, and each opens AdviseActivity with "AdviseType" set to "1", "2"
 * or "3". All three use defaultType as the request code. When AdviseActivity returns any non-zero
 * result, this screen closes too.
 */
package cn.velnonia.workgroup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

public class AdviseTypeActivity extends BaseActivity implements OnClickListener
{
	private ImageView backIcon;
	private TextView titleName;
	/**
	 * Request code 0, shared by all three launches and matched in onActivityResult.
	 */
	private final int defaultType = 0;
	private TextView improveApp, promoteBusiness, controlSafe;

	@Override
	public void onClick(View v)
	{
		Intent intent;
		int id = v.getId();

		if (id == R.id.backIcon)
		{
			finish();
		}
		else if (id == R.id.improve_app)
		{
			intent = new Intent(this, AdviseActivity.class);
			intent.putExtra("AdviseType", "1");
			startActivityForResult(intent, defaultType);
		}
		else if (id == R.id.promote_business)
		{
			intent = new Intent(this, AdviseActivity.class);
			intent.putExtra("AdviseType", "2");
			startActivityForResult(intent, defaultType);
		}
		else if (id == R.id.control_safe)
		{
			intent = new Intent(this, AdviseActivity.class);
			intent.putExtra("AdviseType", "3");
			startActivityForResult(intent, defaultType);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gp_activity_advise_type);

		backIcon = (ImageView) findViewById(R.id.backIcon);
		titleName = (TextView) findViewById(R.id.titleName);
		improveApp = (TextView) findViewById(R.id.improve_app);
		promoteBusiness = (TextView) findViewById(R.id.promote_business);
		controlSafe = (TextView) findViewById(R.id.control_safe);

		titleName.setText(getResources().getString(
				R.string.gp_advise_type));

		backIcon.setOnClickListener(this);
		improveApp.setOnClickListener(this);
		promoteBusiness.setOnClickListener(this);
		controlSafe.setOnClickListener(this);
	}

	@Override
	public final void handleMessage2(Message msg)
	{
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// A result code of 0 means AdviseActivity closed without a result, so this screen stays
		// open.
		if (resultCode != 0)
		{
			switch (requestCode)
			{
				case defaultType:
					finish();
					break;
			}
		}

	}
}
