package cn.velnonia.videoliveplayer;

import android.content.Context;
import android.graphics.Color;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.velnonia.workgroup.BaseActivity;

import com.pili.pldroid.player.IMediaController;

/**
 * The player's controller, shown over the video on a touch and hidden again after 3 s. While shown
 * it posts 3005, then 3004 every second with the play position in seconds (obj), and 3006 when it
 * hides. For on-demand playback it carries a pause and play button.
 */
public class VideoController extends FrameLayout implements IMediaController
{
	private MediaPlayerControl player;
	private TextView pauseButton;
	private boolean showing;

	private final Runnable positionTask = new Runnable()
	{
		@Override
		public void run()
		{
			Message message = Message.obtain();
			message.what = 3004;
			message.obj = Integer.valueOf(player.getCurrentPosition() / 1000);
			BaseActivity.enqueueMessage(message);
			postDelayed(this, 1000L);
		}
	};

	private final Runnable hideTask = new Runnable()
	{
		@Override
		public void run()
		{
			hide();
		}
	};

	public VideoController(Context context, boolean onDemand, boolean live)
	{
		super(context);
		setVisibility(View.GONE);
		if (onDemand)
		{
			pauseButton = new TextView(context);
			pauseButton.setText("暂停");
			pauseButton.setTextColor(Color.WHITE);
			pauseButton.setPadding(24, 24, 24, 24);
			pauseButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (player.isPlaying())
					{
						player.pause();
						pauseButton.setText("播放");
					} else
					{
						player.start();
						pauseButton.setText("暂停");
					}
					show();
				}
			});
			addView(pauseButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT));
		}
	}

	@Override
	public void setMediaPlayer(MediaPlayerControl player)
	{
		this.player = player;
	}

	/** The controller lies over the anchor, which must be a ViewGroup. */
	@Override
	public void setAnchorView(View anchor)
	{
		((ViewGroup) anchor).addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	public void show()
	{
		if (!showing)
		{
			showing = true;
			setVisibility(View.VISIBLE);
			BaseActivity.sendMessage(3005);
			post(positionTask);
		}
		removeCallbacks(hideTask);
		postDelayed(hideTask, 3000L);
	}

	@Override
	public void hide()
	{
		if (showing)
		{
			showing = false;
			setVisibility(View.GONE);
			removeCallbacks(positionTask);
			removeCallbacks(hideTask);
			BaseActivity.sendMessage(3006);
		}
	}

	@Override
	public boolean isShowing()
	{
		return showing;
	}
}
