/*
 * Counts down 60 seconds on a TextView, showing the seconds left and keeping it disabled until the
 * end, when it is re-enabled.
 */
package bank.tools;

import android.os.CountDownTimer;
import android.widget.TextView;

/**
 * 短信验证码倒计时
 */
public final class SmsCodeTimer extends CountDownTimer
{
	private TextView textView;

	public SmsCodeTimer(TextView textView)
	{
		// Runs 60,000 ms in ticks of 1,000 ms; counting starts only when the caller calls start().
		super(60 * 1000, 1000);
		this.textView = textView;
	}

	@Override
	public void onTick(long millisUntilFinished)
	{
		// Integer division drops the fraction, so 59,500 ms left shows as 59.
		textView.setText(millisUntilFinished / 1000 + "秒后重新获取");
		textView.setEnabled(false);
	}

	@Override
	public void onFinish()
	{
		if(textView != null)
		{
			textView.setText("重新获取验证码");
		}
		textView.setEnabled(true);
	}
}
