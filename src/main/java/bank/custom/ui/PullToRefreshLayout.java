/*
 * Stacks three children (header, pullable content, footer) and shifts them together by a drag
 * offset: pulling down reveals the header for a refresh, and pulling up reveals the footer to load
 * more. dispatchTouchEvent turns finger movement into pullOffset or footerOffset and steps a small
 * state machine. On release it notifies the RefreshListener and starts a 5 ms timer. On each tick
 * updateHandler eases the offset back, stopping at the threshold while busy or at zero otherwise,
 * and each change calls requestLayout so onLayout repositions the children.
 */
package bank.custom.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bank.widget.pull.PullableView;

import cn.velnonia.workgroup.R;

import java.util.Timer;
import java.util.TimerTask;

public class PullToRefreshLayout
		extends RelativeLayout {
	/**
	 * DONE has no case in setState; it only marks that a result is shown, so the next pull or the
	 * scroll-back can return to INIT.
	 */
	private static final int INIT = 0;
	private static final int RELEASE_TO_REFRESH = 1;
	private static final int REFRESHING = 2;
	private static final int RELEASE_TO_LOAD = 3;
	private static final int LOADING = 4;
	private static final int DONE = 5;
	private static final int REFRESH_SUCCEED = 0;
	private static final int REFRESH_FAIL = 1;
	private static final int LOAD_SUCCEED = 0;
	private static final int LOAD_FAIL = 1;
	private int state;
	private RefreshListener refreshListener;
	private View refreshingIcon;
	private TextView stateText;
	private View headerView;
	private View pullIcon;
	private View stateIcon;
	private View footerView;
	private TextView loadstateText;
	private View pullupIcon;
	private View loadstateIcon;
	private View loadingIcon;
	/**
	 * Finger movement is divided by this to get the offset change. It starts at 2, so a 100 px
	 * drag first moves the header 50 px, and it is recomputed on every move.
	 */
	private float dragRatio = 2f;
	private RotateAnimation reverseAnimation;
	private RotateAnimation rotateAnimation;
	private View contentView;
	private float downY, lastY;
	/**
	 * The header offset is zero or positive and footerOffset is zero or negative; layout shifts
	 * all children by their sum.
	 */
	public float pullOffset = 0f;
	private float footerOffset = 0f;
	/**
	 * Both thresholds are replaced in the first onLayout by the measured height of the first child
	 * of the header and of the footer.
	 */
	private float refreshThreshold = 200;
	private float loadThreshold = 200;
	public float scrollStep = 8;
	private RefreshScheduler refresher;
	/**
	 * A value of 0 lets the next move update the offsets. A value of -1 means a pointer went up or
	 * down, and the next move only sets it back to 0.
	 */
	private int activePointer;
	private boolean canPullUp = true;
	private boolean canPullDown = true;
	private boolean initialized = false;
	/**
	 * Set when the user drags during a refresh or load, so that the scroll-back does not pin the
	 * header or footer at its threshold.
	 */
	private boolean holding = false;

	/** Posts a message to the handler every few milliseconds while scheduled. */
	final class RefreshScheduler {
		RefreshTask task;
		Handler handler;
		Timer timer;

		public RefreshScheduler(Handler handler) {
			this.handler = handler;
			timer = new Timer();
		}

		final class RefreshTask extends TimerTask {

			private Handler handler;

			public RefreshTask(Handler handler) {
				super();
				this.handler = handler;
			}

			@Override
			public void run() {
				// The timer thread only posts a message; the handler, created on the thread that
				// built the view, does all offset and view work.
				Message msg = handler.obtainMessage();
				msg.sendToTarget();
			}
		}

		public void cancelTask() {
			if (task != null) {
				task.cancel();
				task = null;
			}
		}

	}

	public PullToRefreshLayout(Context context) {
		super(context);
		initAnimations(context);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAnimations(context);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initAnimations(context);
	}

	/**
	 * Replaces any running task with a new one that ticks every 5 ms. It creates a new Timer if
	 * onDetachedFromWindow discarded the old one.
	 */
	private void resetTimer() {
		refresher.cancelTask();
		if (refresher.timer == null) {
			refresher.timer = new Timer();
		}
		refresher.task = refresher.new RefreshTask(refresher.handler);
		refresher.timer.schedule(refresher.task, 0, 5);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// A cancelled Timer cannot take new tasks, so it is dropped here, and resetTimer makes a
		// fresh one after the view is reattached.
		refresher.cancelTask();
		if (refresher.timer != null) {
			refresher.timer.cancel();
			refresher.timer = null;
		}
	}

	private void initAnimations(Context context) {
		refresher = new RefreshScheduler(updateHandler);
		reverseAnimation = (RotateAnimation) AnimationUtils.loadAnimation(
				context, R.anim.gp_reverse_anim);
		rotateAnimation = (RotateAnimation) AnimationUtils
				.loadAnimation(context, R.anim.gp_rotating);
		LinearInterpolator lir = new LinearInterpolator();
		reverseAnimation.setInterpolator(lir);
		rotateAnimation.setInterpolator(lir);
	}

	private void resetFlags() {
		canPullUp = true;
		canPullDown = true;
	}

	/**
	 * The header and footer views are looked up only in the first onLayout, so this method and
	 * both finish methods need a layout pass first.
	 */
	private void setState(int state) {
		this.state = state;
		switch (this.state) {
		case INIT:
			stateIcon.setVisibility(View.GONE);
			stateText.setText(R.string.gp_pull_to_refresh);
			pullIcon.clearAnimation();
			pullIcon.setVisibility(View.VISIBLE);
			loadstateIcon.setVisibility(View.GONE);
			loadstateText.setText(R.string.gp_pullup_to_load);
			pullupIcon.clearAnimation();
			pullupIcon.setVisibility(View.VISIBLE);
			break;
		case RELEASE_TO_REFRESH:
			stateText.setText(R.string.gp_release_to_refresh);
			pullIcon.startAnimation(reverseAnimation);
			break;
		case REFRESHING:
			pullIcon.clearAnimation();
			refreshingIcon.setVisibility(View.VISIBLE);
			pullIcon.setVisibility(View.INVISIBLE);
			refreshingIcon.startAnimation(rotateAnimation);
			stateText.setText(R.string.gp_refreshing);
			break;
		case RELEASE_TO_LOAD:
			loadstateText.setText(R.string.gp_release_to_load);
			pullupIcon.startAnimation(reverseAnimation);
			break;
		case LOADING:
			pullupIcon.clearAnimation();
			loadingIcon.setVisibility(View.VISIBLE);
			pullupIcon.setVisibility(View.INVISIBLE);
			loadingIcon.startAnimation(rotateAnimation);
			loadstateText.setText(R.string.gp_loading);
			break;

		default:
			break;
		}
	}

	public final void refreshFinished(int refreshResult) {
		refreshingIcon.clearAnimation();
		refreshingIcon.setVisibility(View.GONE);
		switch (refreshResult) {
		case REFRESH_SUCCEED:
			stateIcon.setVisibility(View.VISIBLE);
			stateText.setText(R.string.gp_refresh_succeed);
			stateIcon.setBackgroundResource(R.drawable.gp_refresh_succeed);
			break;
		case REFRESH_FAIL:
		default:
			stateIcon.setVisibility(View.VISIBLE);
			stateText.setText(R.string.gp_refresh_fail);
			stateIcon.setBackgroundResource(R.drawable.gp_refresh_failed);
			break;
		}
		// When the header is already hidden, nothing is left to read, so DONE and the scroll-back
		// start at once.
		if (pullOffset > 0) {
			// keep the result visible for a second before hiding the header
			new Handler() {
				@Override
				public void handleMessage(Message msg) {
					setState(DONE);
					resetTimer();
				}
			}.sendEmptyMessageDelayed(0, 1000);
		} else {
			setState(DONE);
			resetTimer();
		}
	}

	public final void loadFinished(int result) {
		loadingIcon.clearAnimation();
		loadingIcon.setVisibility(View.GONE);
		switch (result) {
		case LOAD_SUCCEED:
			loadstateIcon.setVisibility(View.VISIBLE);
			loadstateText.setText(R.string.gp_load_succeed);
			loadstateIcon.setBackgroundResource(R.drawable.gp_refresh_succeed);
			break;
		case LOAD_FAIL:
		default:
			loadstateIcon.setVisibility(View.VISIBLE);
			loadstateText.setText(R.string.gp_load_fail);
			loadstateIcon.setBackgroundResource(R.drawable.gp_refresh_failed);
			break;
		}
		// Same flow as refreshFinished: a negative footerOffset means the footer is still visible,
		// so DONE and the scroll-back wait one second.
		if (footerOffset < 0) {
			new Handler() {
				@Override
				public void handleMessage(Message msg) {
					setState(DONE);
					resetTimer();
				}
			}.sendEmptyMessageDelayed(0, 1 * 1000);
		} else {
			setState(DONE);
			resetTimer();
		}

	}

	@SuppressLint("NewApi")
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			lastY = downY;
			refresher.cancelTask();
			activePointer = 0;
			resetFlags();
			break;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_POINTER_DOWN:
			activePointer = -1;
			break;
		case MotionEvent.ACTION_MOVE:
			// skip the first move after a pointer change to avoid a jump
			if (activePointer == 0) {
				// The header branch runs when the header is already out, or when the content
				// reports it is at its top, this gesture has not been handed to the footer, and no
				// load is running. contentView must implement PullableView for this cast.
				if (pullOffset > 0
						|| (((PullableView) contentView).canPullDown() && canPullDown
								&& state != LOADING)) {
					pullOffset += (ev.getY() - lastY) / dragRatio;
					// Dragging the header past zero clamps it there and flips the flags, so the
					// rest of this gesture drives the footer branch.
					if (pullOffset < 0) {
						pullOffset = 0;
						canPullDown = false;
						canPullUp = true;
					}
					if (pullOffset > getMeasuredHeight())
						pullOffset = getMeasuredHeight();
					if (state == REFRESHING) {
						holding = true;
					}
				} else if (footerOffset < 0
						|| (((PullableView) contentView).canPullUp() && canPullUp && state != REFRESHING)) {
					footerOffset += (ev.getY() - lastY) / dragRatio;
					if (footerOffset > 0) {
						footerOffset = 0;
						canPullDown = true;
						canPullUp = false;
					}
					if (footerOffset < -getMeasuredHeight())
						footerOffset = -getMeasuredHeight();
					if (state == LOADING) {
						holding = true;
					}
				} else
					resetFlags();
			} else {
				activePointer = 0;
			}

			lastY = ev.getY();
			// the further the drag, the stronger the resistance
			dragRatio = (float) (2 + 2 * Math
					.tan(Math.PI / 2 / getMeasuredHeight()
							* (pullOffset + Math.abs(footerOffset))));
			requestLayout();
			if (pullOffset > 0) {
				// Falling back to the threshold from RELEASE_TO_REFRESH, or pulling again after
				// DONE, returns to INIT. Reaching the threshold from INIT arms the release.
				if (pullOffset <= refreshThreshold
						&& (state == RELEASE_TO_REFRESH || state == DONE)) {
					setState(INIT);
				}
				if (pullOffset >= refreshThreshold && state == INIT) {
					setState(RELEASE_TO_REFRESH);
				}
			} else if (footerOffset < 0) {
				if (-footerOffset <= loadThreshold
						&& (state == RELEASE_TO_LOAD || state == DONE)) {
					setState(INIT);
				}
				if (-footerOffset >= loadThreshold && state == INIT) {
					setState(RELEASE_TO_LOAD);
				}
			}
			// Once the combined offset passes 8 px, the event becomes a cancel before the children
			// see it, so they stop treating the drag as a tap or scroll.
			if (pullOffset + Math.abs(footerOffset) > 8) {
				ev.setAction(MotionEvent.ACTION_CANCEL);
			}
			break;
		case MotionEvent.ACTION_UP:
			// Releasing past a threshold clears holding, so a drag during a busy state that ends
			// beyond the threshold snaps back to it instead of hiding.
			if (pullOffset > refreshThreshold
					|| -footerOffset > loadThreshold)
				holding = false;
			if (state == RELEASE_TO_REFRESH) {
				setState(REFRESHING);
				if (refreshListener != null) {
					refreshListener.onRefresh(this);
				}
			} else if (state == RELEASE_TO_LOAD) {
				setState(LOADING);
				if (refreshListener != null) {
					refreshListener.onLoadMore(this);
				}
			}
			resetTimer();
			break;
		default:
		}

		// Children still receive the event, possibly as a cancel, but returning true claims every
		// gesture for this layout.
		super.dispatchTouchEvent(ev);
		return true;
	}

	/** Moves the header or footer back step by step on each timer tick. */
	Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The step grows with the offset: 8 px per tick at zero, and 8 + 5·tan(π/4) = 13 px at
			// half the layout height.
			scrollStep = (float) (8 + 5 * Math.tan(Math.PI / 2
					/ getMeasuredHeight()
					* (pullOffset + Math.abs(footerOffset))));
			if (!holding) {
				if (state == REFRESHING && pullOffset <= refreshThreshold) {

					// The offset is set to the threshold and the task is cancelled, but the
					// subtraction below still runs once, so the header rests one step under the
					// threshold.
					pullOffset = refreshThreshold;
					refresher.cancelTask();

				} else if (state == LOADING
						&& -footerOffset <= loadThreshold) {
					footerOffset = -loadThreshold;
					refresher.cancelTask();

				}
			}

			if (pullOffset > 0) {
				pullOffset -= scrollStep;
			} else if (footerOffset < 0) {
				footerOffset += scrollStep;
			}
			// Passing zero ends the scroll-back. The state resets to INIT only when nothing is
			// busy, so a refresh whose header was hidden keeps REFRESHING.
			if (pullOffset < 0) {
				pullOffset = 0;
				pullIcon.clearAnimation();
				if (state != REFRESHING && state != LOADING)
					setState(INIT);
				refresher.cancelTask();
				requestLayout();
			}
			if (footerOffset > 0) {
				footerOffset = 0;
				pullupIcon.clearAnimation();
				if (state != REFRESHING && state != LOADING)
					setState(INIT);
				refresher.cancelTask();

			}
			requestLayout();
		}

	};

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (!initialized) {
			headerView = getChildAt(0);
			contentView = getChildAt(1);
			footerView = getChildAt(2);
			initialized = true;
			pullIcon = headerView.findViewById(R.id.pull_icon);
			stateText = (TextView) headerView.findViewById(R.id.state_tv);
			refreshingIcon = headerView.findViewById(R.id.refreshing_icon);
			stateIcon = headerView.findViewById(R.id.state_iv);
			pullupIcon = footerView.findViewById(R.id.pullup_icon);
			loadstateText = (TextView) footerView
					.findViewById(R.id.loadstate_tv);
			loadingIcon = footerView.findViewById(R.id.loading_icon);
			loadstateIcon = footerView.findViewById(R.id.loadstate_iv);
			// The release point is where the header's or footer's first child is fully revealed.
			refreshThreshold = ((ViewGroup) headerView).getChildAt(0)
					.getMeasuredHeight();
			loadThreshold = ((ViewGroup) footerView).getChildAt(0)
					.getMeasuredHeight();
		}
		// All three children move by the same sum. For example, a 300 px header with pullOffset
		// 120 spans -180 to 120, and the content starts at 120.
		headerView.layout(0, (int) (pullOffset + footerOffset)
				- headerView.getMeasuredHeight(), headerView.getMeasuredWidth(),
				(int) (pullOffset + footerOffset));
		contentView.layout(0, (int) (pullOffset + footerOffset),
				contentView.getMeasuredWidth(), (int) (pullOffset + footerOffset)
						+ contentView.getMeasuredHeight());
		footerView.layout(0, (int) (pullOffset + footerOffset)
				+ contentView.getMeasuredHeight(),
				footerView.getMeasuredWidth(), (int) (pullOffset + footerOffset)
						+ contentView.getMeasuredHeight()
						+ footerView.getMeasuredHeight());
	}

	public void setOnRefreshListener(RefreshListener listener) {
		this.refreshListener = listener;
	}

	public static interface RefreshListener {
		void onRefresh(PullToRefreshLayout pullToRefreshLayout);

		void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
	}

}
