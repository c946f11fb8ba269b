/*
 * Loads local pictures as thumbnails off the main thread. loadImage tags the view with the path,
 * then either shows a cached bitmap at once or queues an ImageLoadTask on a single background
 * thread. The task decodes, caches and posts the result back to the main thread. The view's tag
 * lets a task skip showing its bitmap when the view has since been reused for another path. Paths
 * that are not files leave the view as it is.
 */
package bank.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 本地图片缩略图加载：后台按目标大小解码，结果按“路径+宽+高”缓存在内存里。
 */
public final class ImageHelper {

	private static final int THUMB_SIZE = 120;
	private static ImageHelper instance;

	/**
	 * The limit is a sixteenth of the heap, counted in bitmap bytes, so the least recently used
	 * thumbnails are evicted once the total passes it.
	 */
	public final LruCache<String, Bitmap> imageCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 16)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Handler handler = new Handler(Looper.getMainLooper());

	public static synchronized ImageHelper getInstance() {
		if (instance == null) {
			instance = new ImageHelper();
		}
		return instance;
	}

	public void display(ImageView imageView, String path) {
		loadImage(imageView, path);
	}

	/** Shows the picture at a local path as a thumbnail, from the cache or once decoded. */
	public void loadImage(ImageView imageView, String path) {
		imageView.setTag(path);
		// The key joins path, width and height with no separator, e.g. "/a.jpg" at 120x120 is
		// "/a.jpg120120", matching the put in ImageLoadTask.
		Bitmap bitmap = imageCache.get(path + THUMB_SIZE + THUMB_SIZE);
		if (bitmap != null) {
			displayBitmap(imageView, bitmap, false);
			return;
		}
		String local = getLocalPath(path);
		if (local != null) {
			addTask(new ImageLoadTask(imageView, path, local, 0, THUMB_SIZE, THUMB_SIZE));
		}
	}

	public void addTask(ImageLoadTask task) {
		executor.execute(task);
	}

	/** The path if it names a file on this device, else null. */
	public static String getLocalPath(String path) {
		return path != null && new File(path).isFile() ? path : null;
	}

	public static void displayBitmap(ImageView imageView, Bitmap bitmap, boolean fadeIn) {
		imageView.setImageBitmap(bitmap);
		if (fadeIn) {
			AlphaAnimation animation = new AlphaAnimation(0f, 1f);
			animation.setDuration(300);
			imageView.startAnimation(animation);
		}
	}

	/**
	 * Decodes local into a width x height thumbnail turned by rotation degrees, caches it under
	 * path + width + height and shows it if the view still shows path (its tag).
	 */
	public final class ImageLoadTask implements Runnable {
		private final ImageView imageView;
		private final String path;
		private final String local;
		private final int rotation;
		private final int width;
		private final int height;

		public ImageLoadTask(ImageView imageView, String path, String local, int rotation, int width, int height) {
			this.imageView = imageView;
			this.path = path;
			this.local = local;
			this.rotation = rotation;
			this.width = width;
			this.height = height;
		}

		@Override
		public void run() {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(local, options);
			int sample = 1;
			// Doubles the sample size while the halved image still covers the target. E.g.
			// 1000x800 into 120x120: 500x400 and 250x200 cover it but 125x100 does not, so sample
			// is 4 and the decode is 250x200.
			while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
				sample *= 2;
			}
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			Bitmap decoded = BitmapFactory.decodeFile(local, options);
			// A file that cannot be decoded leaves the view unchanged and caches nothing.
			if (decoded == null) {
				return;
			}
			// extractThumbnail scales and centre-crops to exactly width x height, so a source with
			// another aspect ratio loses its edges rather than being stretched.
			Bitmap thumb = ThumbnailUtils.extractThumbnail(decoded, width, height);
			if (rotation != 0) {
				Matrix matrix = new Matrix();
				matrix.postRotate(rotation);
				thumb = Bitmap.createBitmap(thumb, 0, 0, thumb.getWidth(), thumb.getHeight(), matrix, true);
			}
			final Bitmap bitmap = thumb;
			imageCache.put(path + width + height, bitmap);
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (path.equals(imageView.getTag())) {
						displayBitmap(imageView, bitmap, true);
					}
				}
			});
		}
	}
}
