package cn.velnonia.videolive;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * The camera preview surface; the streaming manager draws into it. A single tap is passed to the
 * listener (to focus there).
 */
public class CameraPreviewFrameView extends GLSurfaceView
{
	public interface Listener
	{
		boolean onSingleTapUp(MotionEvent e);
	}

	private Listener listener;
	private final GestureDetector gestureDetector;

	public CameraPreviewFrameView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onSingleTapUp(MotionEvent e)
			{
				return listener != null && listener.onSingleTapUp(e);
			}
		});
	}

	public void setListener(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		gestureDetector.onTouchEvent(event);
		return true;
	}
}
