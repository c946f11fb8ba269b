/*
 * Shows one media item described by a "|"-separated string: a leading "2" displays a zoomable
 * image loaded through Universal Image Loader, and a leading "3" plays a video on a SurfaceView,
 * reusing a copy in the gp_video folder or downloading it first. Video playback is gated by four
 * flags (file ready, visible to user, resumed, surface created). Each lifecycle callback sets one
 * of them and calls playVideo again, so playback starts on whichever call finds them all set.
 * Finished videos restart from the beginning, and tapping either view finishes the host activity.
 */
package talratro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import bank.tools.DensityUtils;
import bank.tools.FileUtils;

import cn.velnonia.workgroup.R;

import uk.co.senab.photoview.PhotoViewAttacher;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class MediaDetailFragment extends Fragment implements MediaPlayer.OnCompletionListener {
  /**
   * Overwritten by every newInstance call, so it refers only to the most recently created
   * fragment.
   */
  private static MediaDetailFragment instance;
  private TextView briefText;
  private ImageView imageView;
  private ProgressBar progressBar;
  private SurfaceView surfaceView;
  private MediaPlayer mediaPlayer;
  /**
   * Folder checked for an existing local copy; loadVideo passes the same "gp_video" literal to the
   * download task.
   */
  private String folderName = "gp_video";
  String videoPath;
  private String mediaInfo;
  private int playPosition;
  /**
   * Counts finished playbacks; zero tells setUserVisibleHint that the video has not been loaded
   * yet, so it must call loadVideo rather than replay.
   */
  private int playCount = 0;
  boolean fileReady = false;
  private boolean visibleToUser = false;
  private boolean resumed = false;
  /**
   * Stays true until onResume has started the first load while visible, after which onResume only
   * retries playVideo.
   */
  private boolean startPending = true;
  /**
   * Set and cleared by SurfaceCallback; read by the polling thread in playVideo.
   */
  private boolean surfaceReady = false;
  private boolean waitingSurface = false;


  private PhotoViewAttacher photoAttacher;

  /**
   * Creates a new fragment for the given "|"-separated media info.
   * 
   * @param info
   * @return
   */
  public static MediaDetailFragment newInstance(String info) {
    instance = new MediaDetailFragment();

    Bundle args = new Bundle();
    args.putString("url", info);
    instance.setArguments(args);

    return instance;
  }

  /**
   * Downloads the file at the given URL into the given folder; returns null on failure.
   * 
   * @param downloadUrl
   * @param pathfile
   * @param filename
   * @return
   */
  public static File downloadFile(String downloadUrl, String pathfile, String filename) {
    // Any existing file with the same name is deleted first, and the download runs only when
    // deleteExternalFile returns true. Any exception yields null, and the stream is closed in the
    // finally block whether or not saving succeeded.
    File resultFile = null;
    InputStream input = null;
    try {
      FileUtils fu = new FileUtils();
      if (FileUtils.deleteExternalFile(filename, pathfile)) {
        URL url = new URL(downloadUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        input = conn.getInputStream();
        resultFile = fu.saveStream(pathfile, filename, input);
      }
    } catch (Exception e) {
      resultFile = null;
      e.printStackTrace();
    } finally {
      if (input != null) {
        try {
          input.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return resultFile;
  }

  /**
   * Runs downloadFile off the UI thread and, on success, marks the file ready and starts playback.
   */
  public final class VideoDownloadTask extends AsyncTask {

    private String url;
    private String folderName;
    private String fileName;

    public VideoDownloadTask(String url, String folderName, String fileName) {
      this.url = url;
      this.folderName = folderName;
      this.fileName = fileName;
    }

    @Override
    protected Object doInBackground(Object... params) {
      return downloadFile(url, folderName, fileName);
    }

    @Override
    protected void onPostExecute(Object resultObj) {
      final File result = (File) resultObj;
      super.onPostExecute(result);
      // A null result (failed download) or a detached fragment leaves fileReady false, so no
      // playback happens. onPostExecute already runs on the UI thread, so runOnUiThread executes
      // the block immediately.
      if (result != null && getActivity() != null) {
        getActivity().runOnUiThread(new Runnable() {

          @Override
          public void run() {
            if (FileUtils.isExternalStorageMounted()) {
              // The path is rebuilt from the same roots loadVideo uses rather than taken from the
              // returned File, so both branches yield identical paths.
              videoPath = FileUtils.externalRoot + folderName + File.separator + fileName;
            } else {
              videoPath = FileUtils.dataRoot + folderName + File.separator + fileName;
            }
            fileReady = true;
            playVideo(videoPath);
          }
        });
      }
    }
  }

  final void playVideo(String videoPath) {
    // When the surface is not yet created, a thread polls every 100 ms until surfaceCreated sets
    // surfaceReady or waitingSurface is cleared, then posts a retry to the UI thread and returns
    // without playing.
    if (!surfaceReady) {
      // Wait for the surface in the background, then retry on the UI thread.
      waitingSurface = true;
      new Thread(new Runnable() {

        @Override
        public void run() {
          while (!surfaceReady && waitingSurface) {
            try {
              Thread.sleep(100);
            } catch (InterruptedException e) {
              e.printStackTrace();
            }
            if (surfaceReady) {
              waitingSurface = false;
              if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {

                  @Override
                  public void run() {
                    // Uses the field rather than the parameter, so the retry plays whatever path
                    // is current when the surface appears.
                    playVideo(MediaDetailFragment.this.videoPath);
                  }
                });
              }
            }
          }
        }
      }).start();
      return;
    }

    // If any gate is closed the call does nothing; the callback that later opens that gate calls
    // playVideo again.
    if (videoPath != null && !"".equals(videoPath) && fileReady && visibleToUser && resumed) {
      try {
        // reset returns the player to its idle state, which setDataSource requires when replaying
        // after completion or after a stop.
        mediaPlayer.reset();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setDataSource(videoPath);
        SurfaceHolder holder = surfaceView.getHolder();
        mediaPlayer.setDisplay(holder);
        // prepare is synchronous, so the UI thread waits here until the file is ready to play.
        mediaPlayer.prepare();// 准备
        mediaPlayer.start();
        progressBar.setVisibility(View.GONE);
      } catch (Exception e) {
        // On any failure the spinner is hidden and nothing retries.
        progressBar.setVisibility(View.GONE);
        e.printStackTrace();
      }
    }
  }

  /**
   * The file name is the text after the last "/", e.g. "a/b/clip.mp4" gives "clip.mp4". The "."
   * test applies to the whole URL, and a URL without one does nothing.
   */
  private void loadVideo(String localUrl) {
    StringBuffer video = new StringBuffer();
    int index = localUrl.lastIndexOf("/");
    String name = localUrl.substring(index + 1);
    video.append(name);
    if (localUrl.contains(".")) {
      boolean isExit = FileUtils.externalFileExists(video.toString(), folderName);
      if (isExit) {
        if (FileUtils.isExternalStorageMounted()) {
          videoPath = FileUtils.externalRoot + folderName + File.separator + video.toString();
        } else {
          videoPath = FileUtils.dataRoot + folderName + File.separator + video.toString();
        }
        fileReady = true;
        playVideo(videoPath);
      } else {
        new VideoDownloadTask(localUrl, "gp_video", video.toString()).execute();
      }
    }

  }

  /**
   * Empty constructor as per the Fragment documentation
   */
  public MediaDetailFragment() {}

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Fields used below: index 1 is the thumbnail cache key and index 4 the full image URL for
    // type "2"; index 2 is the video URL for type "3".
    final String[] updateInfo = mediaInfo.split("\\|");

    if (mediaInfo.startsWith("2")) {
      String thumbMiddle = updateInfo[1];
      // Takes the thumbnail from the disk cache, if present, so it can serve as the placeholder for
      // the loading, empty and failed states.
      File thumbFile = ImageLoader.getInstance().getDiskCache().get(thumbMiddle);
      // If the thumbnail is not cached the bitmap is null, and the placeholder drawable is empty.
      Bitmap bitmap = thumbFile != null && thumbFile.exists() ? BitmapFactory.decodeFile(thumbFile.getPath()) : null;
      BitmapDrawable bd = new BitmapDrawable(bitmap);
      DisplayImageOptions options =
          new DisplayImageOptions.Builder().showImageOnLoading(bd).showImageForEmptyUri(bd)
              .showImageOnFail(bd).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
              .build();

      String imageOrgin = updateInfo[4];
      if (imageView.getVisibility() == View.GONE) {
        imageView.setVisibility(View.VISIBLE);
        surfaceView.setVisibility(View.GONE);
      }
      ImageLoader.getInstance().displayImage(imageOrgin, imageView, options,
          new SimpleImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {
              progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
              // Failures keep the placeholder image.
              failReason.getType().ordinal();
              progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
              if (mediaInfo.startsWith("2"))
                progressBar.setVisibility(View.GONE);
              // Makes the zoom attacher recompute its matrix for the newly set drawable.
              photoAttacher.update();
            }
          });
    }
    if (mediaInfo.startsWith("3")) {
      ViewGroup.LayoutParams surfaceParams = surfaceView.getLayoutParams();
      DisplayMetrics dm = DensityUtils.getDisplayMetrics(getActivity());
      surfaceParams.width = dm.widthPixels;
      // Height is four thirds of the screen width, e.g. 1080 wide gives 1440 tall, matching the
      // fixed buffer size set in onCreateView.
      surfaceParams.height = (int) (surfaceParams.width * (4.0F / 3.0F));
      surfaceView.setLayoutParams(surfaceParams);
      surfaceView.setVisibility(View.VISIBLE);
      imageView.setVisibility(View.GONE);
      // The player exists only for type "3"; the callers of playVideo check that prefix before
      // calling it.
      mediaPlayer = new MediaPlayer();
      mediaPlayer.setOnCompletionListener(this);

      surfaceView.setOnTouchListener(new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
          switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
              getActivity().finish();
              break;
            default:
              break;
          }
          // Consuming every event, including ACTION_DOWN, is what lets the later ACTION_UP reach
          // this listener.
          return true;
        }
      });

    }
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    // Shows briefText for about one second, hiding it from a background thread via the UI thread,
    // then counts the playback and restarts the same file, looping while all gates stay open.
    briefText.setVisibility(View.VISIBLE);
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        if (getActivity() != null) {
          getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
              briefText.setVisibility(View.INVISIBLE);
            }
          });
        }
      }
    }).start();
    playCount++;
    playVideo(videoPath);
  }

  /**
   * Populate image using a url from extras, use the convenience factory method {@link MediaDetailFragment#newInstance(String)
   * } to create this fragment.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Null when no arguments were supplied; newInstance always stores the string under "url".
    mediaInfo = getArguments() != null ? getArguments().getString("url") : null;
  }

  /**
   * Create and return the view hierarchy for this fragment
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.gp_image_detail_fragment, container, false);

    briefText = (TextView) view.findViewById(R.id.tv_brief);
    imageView = (ImageView) view.findViewById(R.id.image);
    progressBar = (ProgressBar) view.findViewById(R.id.loading);
    surfaceView = (SurfaceView) view.findViewById(R.id.play_surfaceV);
    DisplayMetrics dm = new DisplayMetrics();
    WindowManager windowManager =
        (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);

    Display display = windowManager.getDefaultDisplay();
    display.getMetrics(dm);
    // Fixes the buffer to the same width × 4/3 size applied to the view's layout in
    // onActivityCreated.
    surfaceView.getHolder().setFixedSize(dm.widthPixels, (int) (dm.widthPixels * (4.0F / 3.0F)));
    // Push buffers were required for MediaPlayer output on old Android versions; newer versions
    // ignore this call.
    surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    surfaceView.getHolder().addCallback(new SurfaceCallback());
    photoAttacher = new PhotoViewAttacher(imageView);
    photoAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
      @Override
      public void onViewTap(View view, float x, float y) {
        getActivity().finish();
      }
    });
    return view;
  }


  @Override
  public void onDestroy() {
    // The player is null for image items, so only video items release it.
    if (mediaPlayer != null) {
      mediaPlayer.release();
    }
    super.onDestroy();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Clearing this gate makes later playVideo calls do nothing until the next resume.
    resumed = false;
  }

  @Override
  public void onResume() {
    super.onResume();
    resumed = true;
    // The first resume while visible triggers the load. If the visibility hint arrives after
    // resume instead, setUserVisibleHint does the load and startPending remains true.
    if (mediaInfo.startsWith("3")) {
      if (visibleToUser) {
        if (startPending) {
          startPending = false;
          loadVideo(mediaInfo.split("\\|")[2]);
        }
      }
      // Later resumes retry playback with the stored path, which stays a no-op until a file is
      // ready.
      if (!startPending)
        playVideo(videoPath);
    }
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    // Becoming visible while already resumed either loads the video (none finished yet) or replays
    // the stored path.
    if (isVisibleToUser) {
      visibleToUser = true;
      if (resumed) {
        if (mediaInfo.startsWith("3")) {
          if (playCount == 0) {
            loadVideo(mediaInfo.split("\\|")[2]);
          } else {
            playVideo(videoPath);
          }
        }
      }
    } else {
      // Only a change from visible to hidden stops the player; the stopped state is why playVideo
      // resets before reuse.
      if (visibleToUser) {
        visibleToUser = false;
        try {
          if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            playPosition = mediaPlayer.getCurrentPosition();
            mediaPlayer.stop();
          }
        } catch (IllegalStateException e) {
          e.printStackTrace();
        }
      }
    }
    super.setUserVisibleHint(isVisibleToUser);
  }

  /**
   * Only toggles surfaceReady; the surface must exist before MediaPlayer.setDisplay is usable.
   */
  final class SurfaceCallback implements android.view.SurfaceHolder.Callback {

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    /**
     * 当SurfaceView被创建的时候由Android系统调用
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
      surfaceReady = true;
    }

    /**
     * 当SurfaceView被销毁的时候由Android系统调用
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
      surfaceReady = false;
    }
  }

}
