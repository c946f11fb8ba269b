/*
 * Press-and-hold video capture screen. Touching the start button builds a MediaRecorder on the
 * already-open camera and writes an MP4. Dragging the finger above the button marks the take as
 * cancelled, and lifting it stops recording. Stopping posts message 0 through a static Handler,
 * which passes it to the newest instance in activityStack2. That message either discards the take
 * and reopens the camera, or chains message 109, which builds a square thumbnail and returns both
 * file paths as the activity result. The camera is opened when the surface is created and unlocked
 * so the recorder can use it; stopRecording releases both.
 */
package cn.velnonia.workgroup;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.TextView;

import bank.custom.ui.LineView;
import bank.util.CameraSizeComparator;
import bank.tools.FileUtils;
import bank.tools.Md5;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;

public class RecordVideoActivity extends BaseActivity implements
		MediaRecorder.OnErrorListener, View.OnClickListener, View.OnTouchListener {
	private TextView sendButton;
	private View backButton;
	private Md5 fileNameBuilder;
	private Animator progressAnimator;
	private LineView lineView;
	/**
	 * Compared with the touch Y, which is relative to the start button; at 0, any move above the
	 * button's top edge counts as cancel.
	 */
	private int cancelThreshold = 0;
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private MediaRecorder mediaRecorder;
	private boolean cancelled = false;
	/**
	 * Defaults to 640x480. configureCamera overwrites it with the chosen preview size, and
	 * startRecording uses it as the recorded video size.
	 */
	private int previewWidth = 640;
	private int previewHeight = 480;
	private int screenWidth;
	private int maxWidth;
	private static String videoDirName = "video";
	private Timer timer;
	private Button startButton;
	private Camera camera;
	/**
	 * While true, the camera follows the surface lifecycle, so startRecording skips openCamera
	 * because surfaceCreated already opened it.
	 */
	private boolean cameraOnSurface = true;
	/**
	 * Set false when the camera lists no preview sizes; the recorder then falls back to 640x480.
	 */
	private boolean previewSizeSupported = true;
	/**
	 * Set when a take has already been stopped (the failure path in startRecording), so ACTION_UP
	 * does not stop it again.
	 */
	boolean autoStopped;
	int recordedSeconds;
	/**
	 * Length of the progress-bar animation: 7 gives a 7000 ms duration.
	 */
	int recordSeconds = 7;
	StopCallback stopCallback;
	private File videoFile = null;
	private int cameraId = -1;

	private String userId;
	private TextView cancelButton;

	/**
	 * Instances register in onCreate and leave in finish/onDestroy; the static handler only ever
	 * delivers to the last entry.
	 */
	private static LinkedList<RecordVideoActivity> activityStack2 = new LinkedList<RecordVideoActivity>();
	private static Handler handler = new Handler() {

		@Override
		public final void handleMessage(Message msg) {

			if (!activityStack2.isEmpty()) {
				int what = msg.what;
				activityStack2.getLast().handleMessage2(msg); // 最上层的Activity的消息处理器处理消息
			}

		}

	};

	/**
	 * Posts what=0, which handleMessage2 treats as the end of a recording.
	 */
	public static void sendStopMessage() {
		handler.sendEmptyMessage(0);
	}

	// Marks the recording as stopped by the timer
	static boolean access$4600(RecordVideoActivity activity) {
		activity.autoStopped = true;
		return true;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.gp_back_to_chat:
			finish();

			break;
		default:

			break;
		}
	}

	/**
	 * Reset to true at each start. It is cleared when prepare/start or stop throws, and
	 * handleMessage2 uses it to decide whether the take is kept.
	 */
	@SuppressLint("NewApi")
	private boolean recordSucceeded = true;

	@SuppressLint("NewApi")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true for ACTION_DOWN keeps the move and up events for this gesture coming to
		// this listener.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			sendButton.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.GONE);
			autoStopped = false;
			startRecording();

			break;
		case MotionEvent.ACTION_UP:
			sendButton.setVisibility(View.GONE);
			cancelButton.setVisibility(View.GONE);
			// For a kept take, stop only if not already stopped, then end the animator, which
			// jumps the line straight to its final width of 0.
			if (!cancelled) {
				if (!autoStopped) {
					stopRecording();
					if (stopCallback != null)
						stopCallback.onStop();
				}
				progressAnimator.end();
			} else {
				lineView.setVisibility(View.GONE);
				try {
					stopRecording();

					if (stopCallback != null)
						stopCallback.onStop();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			startButton.setText("按住拍");
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getY() < cancelThreshold) {
				sendButton.setVisibility(View.GONE);
				cancelButton.setVisibility(View.VISIBLE);
				cancelled = true;
			} else {
				sendButton.setVisibility(View.VISIBLE);
				cancelButton.setVisibility(View.GONE);
				cancelled = false;
			}
			break;
		}
		return true;
	}

	String recordName = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gp_activity_record_video);
		sendButton = (TextView) findViewById(R.id.send0);
		cancelButton = (TextView) findViewById(R.id.canel0);
		fileNameBuilder = new Md5();
		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		maxWidth = screenWidth;
		surfaceView = (SurfaceView) findViewById(R.id.surfaceView);

		lineView = (LineView) findViewById(R.id.lineview);

		// Shrinks lineView's "layoutWidth" from full screen width to 0 at a constant rate. For
		// example, a 1080 px screen loses about 154 px per second over 7 seconds.
		progressAnimator = ObjectAnimator.ofInt(lineView, "layoutWidth",
				maxWidth, 0);
		progressAnimator.setDuration(recordSeconds * 1000L);
		progressAnimator.setInterpolator(new LinearInterpolator());
		startButton = (Button) findViewById(R.id.start_btn);
		backButton = findViewById(R.id.gp_back_to_chat);

		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(new SurfaceCallback());
		startButton.setOnTouchListener(this);
		backButton.setOnClickListener(this);
		Intent intent = getIntent();
		this.userId = intent.getStringExtra("userId");
		// The contains check keeps the same instance from being added twice.
		if (!activityStack2.contains(this)) {
			activityStack2.add(this);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.gp_record_video, menu);
		return true;
	}

	private void startRecording() {

		lineView.setVisibility(View.VISIBLE);
		progressAnimator.start();

		recordSucceeded = true;
		// Millisecond timestamp, "_" and an id built from userId; this name is reused for the MP4
		// and the thumbnail.
		recordName = System.currentTimeMillis() + "_"
				+ fileNameBuilder.newUniqueId(userId);
		stopCallback = new StopCallback() {
			@Override
			public final void onStop() {
				RecordVideoActivity.sendStopMessage();
			}
		};

		videoFile = FileUtils.createWorkgroupFile(videoDirName, recordName,
				".mp4");

		try {
			if (!cameraOnSurface)
				openCamera(cameraId);

			try {
				// MediaRecorder needs this order: camera and sources, then output format, then
				// encoders and size, then output file, prepare and start. The camera was unlocked
				// in openCamera so setCamera can use it.
				mediaRecorder = new MediaRecorder();
				mediaRecorder.reset();

				if (camera != null)
					mediaRecorder.setCamera(camera);
				mediaRecorder.setOnErrorListener(this);
				mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());

				mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				mediaRecorder
						.setVideoSource(MediaRecorder.VideoSource.CAMERA);
				mediaRecorder
						.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				mediaRecorder
						.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
				mediaRecorder
						.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
				if (previewSizeSupported)
					mediaRecorder.setVideoSize(previewWidth, previewHeight);
				else
					mediaRecorder.setVideoSize(640, 480);
				mediaRecorder.setVideoEncodingBitRate(2 * 1024 * 1024);
				// A hint of 270 is given only when cameraId equals CAMERA_FACING_FRONT; with the
				// default id of -1 the hint is 90.
				if(cameraId==CameraInfo.CAMERA_FACING_FRONT){
					mediaRecorder.setOrientationHint(270);	
				}else{
					mediaRecorder.setOrientationHint(90);
				}
				
				mediaRecorder.setOutputFile(videoFile.getAbsolutePath());
				mediaRecorder.prepare();
				mediaRecorder.start();

			} catch (IllegalStateException e) {
				recordSucceeded = false;
				e.printStackTrace();
			} catch (RuntimeException e) {
				recordSucceeded = false;
				e.printStackTrace();
			} catch (Exception e) {
				recordSucceeded = false;
				e.printStackTrace();
			}
			// On failure, hide the progress line and set autoStopped so ACTION_UP does not stop
			// twice. Recorder and camera are then released, and the camera is reopened for
			// preview.
			if (!recordSucceeded) {
				progressAnimator.cancel();
				lineView.setVisibility(View.GONE);
				autoStopped = true;
				stopRecording();
				openCamera(cameraId);
				showShortToast("录制失败");
				return;
			}
			recordedSeconds = 0;
			// Ticks every second starting immediately; recordedSeconds is reset just before so
			// each take counts from zero.
			timer = new Timer();
			timer.schedule(new RecordVideoActivity$2(this), 0L, 1000L);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Can run more than once: each step checks for null, and afterwards both mediaRecorder and
	 * camera are null. A throwing stop(), as MediaRecorder does when almost nothing was recorded,
	 * clears recordSucceeded, which leads to the "too short" path.
	 */
	final void stopRecording() {
		if (timer != null) {
			timer.cancel();
		}

		if (mediaRecorder != null) {
			mediaRecorder.setOnErrorListener(null);
			mediaRecorder.setPreviewDisplay(null);
			try {
				mediaRecorder.stop();
			} catch (IllegalStateException e) {
				recordSucceeded = false;
				e.printStackTrace();
			} catch (RuntimeException e) {
				recordSucceeded = false;
				e.printStackTrace();
			} catch (Exception e) {
				recordSucceeded = false;
				e.printStackTrace();
			}
		}

		// Release runs even when stop threw, so the recorder is always freed and dropped.
		if (mediaRecorder != null) {
			mediaRecorder.setOnErrorListener(null);
			try {
				mediaRecorder.release();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		mediaRecorder = null;

		releaseCamera();
	}

	@SuppressLint("NewApi")
	@Override
	public final void handleMessage2(Message msg) {

		switch (msg.what) {
		case 0:// 录制结束
			// Message 0: a failed or cancelled take is discarded, the toast appears only on
			// failure, and the camera is reopened for another try.
			if (!recordSucceeded || cancelled) {
				if (!recordSucceeded) {
					showShortToast("录制时间过短");
				}

				try {
					if (recordName != null && !"".equals(recordName)) {

						FileUtils.deleteFile(recordName);
					}

					openCamera(cameraId);
				} catch (IOException e) {
					e.printStackTrace();
				}
				return;
			} else {

				// A kept take stores the path and posts 109 through the same handler, so thumbnail
				// work runs as a separate, later message.
				if (videoFile.getAbsolutePath() != null
						&& !"".equals(videoFile.getAbsolutePath())) {
					videoPath = videoFile.getAbsolutePath();

				}

				Message msg1 = Message.obtain();
				msg1.what = 109;
				handler.sendMessage(msg1);
			}

			break;

		case 109:// 录制结束 处理视频

			if (videoPath != null && !"".equals(videoPath)) {
				// Takes a MINI_KIND frame, centre-cropped to MWidth x MWidth (250x250), and
				// recycles the input. It is saved under recordName; the result carries pictureName
				// and videoName only if the file exists.
				Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath,
						MediaStore.Images.Thumbnails.MINI_KIND);

				Bitmap bitmap2 = ThumbnailUtils
						.extractThumbnail(
								bitmap,
								MWidth,
								MWidth,
								ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

				File file = FileUtils.saveBitmap(bitmap2, recordName);
				if (file.exists()) {
					thumbnailPath = file.getAbsolutePath();

					hideProgress();
					Intent intent = new Intent();
					intent.putExtra("pictureName", thumbnailPath);
					intent.putExtra("videoName", videoPath);
					setResult(RESULT_OK, intent);
					finish();

				}

			}
			break;

		}

	}

	private String thumbnailPath; // 压缩后文件地址
	private String videoPath;
	private int MWidth = 250;

	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
		if (mr != null) {
			try {
				mr.reset();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	final class SurfaceCallback implements SurfaceHolder.Callback {
		@Override
		public final void surfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {
		}

		@Override
		public final void surfaceCreated(SurfaceHolder holder) {
			if (cameraOnSurface) {
				try {
					openCamera(cameraId);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public final void surfaceDestroyed(SurfaceHolder holder) {
			if (cameraOnSurface) {
				releaseCamera();
			}
		}
	}

	public static interface StopCallback {
		public abstract void onStop();
	}

	@SuppressLint("NewApi")
	private void openCamera(int cameraId) throws IOException {

		if (camera != null) {
			releaseCamera();
		}
		try {
			if (cameraId == -1) {
				camera = Camera.open();
			} else {
				camera = Camera.open(cameraId);

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		if (camera != null) {
			configureCamera();
			camera.setDisplayOrientation(90);
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
			camera.unlock();
		}

	}

	/**
	 * lock() takes the camera back from the recorder before release, and null marks it as closed
	 * for the null checks elsewhere.
	 */
	private void releaseCamera() {
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.lock();
			camera.release();
			camera = null;
		}
	}

	@SuppressLint("NewApi")
	private void configureCamera() {
		if (camera != null) {

			Camera.Parameters parameters = camera.getParameters();

			parameters.setRotation(90);
			List<String> list = parameters.getSupportedFocusModes();
			// Continuous-video focus is set only when the camera lists it.
			if (list.contains("continuous-video")) {
				parameters.setFocusMode("continuous-video");
			}
			List<Camera.Size> previewSizes = parameters
					.getSupportedPreviewSizes();
			if (previewSizes != null && previewSizes.size() > 0) {

				try {
					Collections.sort(previewSizes,
							new CameraSizeComparator());
				} catch (Exception e) {
					e.printStackTrace();
				}
				Camera.Size supportedPreviewSize = null;
				boolean has480 = false;
				for (int i = 0; i < previewSizes.size(); i++) {
					Camera.Size size = previewSizes.get(i);
					// An exact 640x480 entry is preferred.
					if (size != null && size.width == 640 && size.height == 480) {
						supportedPreviewSize = size;
						has480 = true;
						break;
					}
				}
				if (has480 == false) {
					// Without 640x480, the middle of the sorted list is used; for example, 7 sizes
					// pick index 3.
					int mid = previewSizes.size() / 2;
					if (mid >= previewSizes.size())
						mid = previewSizes.size() - 1;
					supportedPreviewSize = previewSizes.get(mid);
				}

				if (supportedPreviewSize != null) {
					previewWidth = supportedPreviewSize.width;
					previewHeight = supportedPreviewSize.height;
					parameters.setPreviewSize(previewWidth, previewHeight);
					// The surface is sized to screen width times the preview aspect. For example,
					// 640x480 gives ratio 1.333, so a 1080 px screen gets height 1440, matching
					// the 90° portrait display.
					float ratio = previewWidth / (previewHeight * 1.0f);
					int height = (int) (screenWidth * ratio);
					surfaceHolder.setFixedSize(screenWidth, height);
				}
			} else {
				previewSizeSupported = false;
			}
			camera.setParameters(parameters);
		}
	}

	@Override
	public void finish() {
		super.finish();

		if (activityStack2.size() > 0) {
			activityStack2.remove(this);
		}
	}

	@Override
	protected void onDestroy() {
		activityStack2.remove(this);
		super.onDestroy();
	}

	@Override
	public final void hideProgress() {
		// Dismisses only a dialog that exists and is showing.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	private ProgressDialog progressDialog = null; // 进度条

	@Override
	public final void showProgress() {
		// The content view is set after show().
		if (progressDialog != null && !progressDialog.isShowing()) {
			progressDialog.show();
			progressDialog.setContentView(R.layout.gp_process_bar);

		}
	}
}
