/*
 * Rotates bitmaps, reads a photo's EXIF orientation as a rotation angle, composes up to nine
 * bitmaps into one 68x68 tile, and gets cache keys and image lists from ChatManager for the
 * current user. getExifRotation returns 0, 90, 180 or 270, which can be passed straight to
 * rotateBitmap. getCacheKey and listImages both store ChatManager.getInstance() into the shared
 * static cacheManager, then query it with AppContext.CurrentUser's id. That user must be set
 * before either call. mergeBitmap and rotateBitmap depend only on their arguments.
 */
package bank.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.widget.ImageView;

import bank.app.AppContext;
import bank.userdb.ChatManager;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Every member is static, so callers use the class directly and all state here is shared across
 * the process.
 */
public final class BitmapUtils {

    /**
     * Soft references let the garbage collector reclaim the cached bitmaps under memory pressure,
     * so a present key can still yield a reference whose get() returns null.
     */
    public static Map<String, SoftReference<Bitmap>> bitmapCache = new HashMap<String, SoftReference<Bitmap>>();
    /**
     * A process-wide string map reachable through static access. HashMap is not synchronized, so
     * concurrent writers need their own locking.
     */
    public static Map<String, String> stringCache = new HashMap<String, String>();

    /**
     * Reassigned at the start of getCacheKey and listImages, so it holds whatever instance the
     * most recent of those calls fetched.
     */
    public static ChatManager cacheManager;


    /**
     * Returns a rotated copy and recycles the input, so callers must drop their reference to the
     * argument and use only the result. If the copy cannot be allocated, the original is returned
     * unrecycled. Rotating a 100x50 bitmap by 90 yields a 50x100 bitmap, because createBitmap
     * sizes the output to the transformed bounds.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int rotation) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        Bitmap bmp = null;
        try {
            // The final true turns on filtering, which smooths pixels when the angle is not a
            // multiple of 90.
            bmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
            // fall back to the original bitmap
        }
        // On OutOfMemoryError bmp is still null, and the caller gets its own bitmap back.
        if (bmp == null)
            bmp = bitmap;
        // The identity check stops the method from recycling the bitmap it is about to return, as
        // in the fallback case.
        if (bitmap != bmp) {
            bitmap.recycle();
        }
        return bmp;
    }

    /**
     * Picks a layout from the list size. A new 68x68 RGB_565 canvas is filled with light grey, and
     * each source bitmap is scaled from its full bounds into a fixed destination rectangle. An
     * empty list returns null. More than nine entries use only the first nine. Only the one-image
     * branch checks for a null element; every other branch reads each element's width and height
     * directly.
     */
    public static Bitmap mergeBitmap(ImageView icon, ArrayList<Bitmap> bmps) {

        Bitmap mergeBitmap = null;
        Bitmap bmp1 = null, bmp2 = null, bmp3 = null, bmp4 = null, bmp5 = null, bmp6 = null, bmp7 = null, bmp8 = null, bmp9 = null;
        if (bmps.size() == 1) {
            bmp1 = bmps.get(0);
            bmp1 = bmps.get(0);
            // RGB_565 has no alpha channel, so transparent areas of a source show the grey fill in
            // the result.
            mergeBitmap = Bitmap.createBitmap(68, 68, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(mergeBitmap);
            canvas.drawColor(Color.rgb(219, 223, 224));

            if (bmp1 != null) {
                // Using the full source bounds lets drawBitmap scale a source of any size down or
                // up to the destination cell.
                Rect srcRect = new Rect(0, 0, bmp1.getWidth(), bmp1.getHeight()); // xiang shu
                // Rect right and bottom are exclusive, so this cell is 30x30, with a 19-pixel
                // margin on each side: 19 + 30 + 19 = 68, which centers it.
                Rect dstRect = new Rect(19, 19, 49, 49);
                canvas.drawBitmap(bmp1, srcRect, dstRect, null);
            }
        } else if (bmps.size() == 2) {
            bmp1 = bmps.get(0);
            bmp2 = bmps.get(1);
            mergeBitmap = Bitmap.createBitmap(68, 68, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(mergeBitmap);
            canvas.drawColor(Color.rgb(219, 223, 224));
            Rect srcRect = new Rect(0, 0, bmp1.getWidth(), bmp1.getHeight()); // xiang shu
            // The two images sit side by side in rows 19 to 46, so the pair is vertically
            // centered, with a 3-pixel gap between x 32 and 35.
            Rect dstRect = new Rect(5, 19, 32, 46);
            canvas.drawBitmap(bmp1, srcRect, dstRect, null);

            srcRect = new Rect(0, 0, bmp2.getWidth(), bmp2.getHeight());
            dstRect = new Rect(35, 19, 63, 46);
            canvas.drawBitmap(bmp2, srcRect, dstRect, null);

        } else if (bmps.size() == 3) {
            bmp1 = bmps.get(0);
            bmp2 = bmps.get(1);
            bmp3 = bmps.get(2);
            mergeBitmap = Bitmap.createBitmap(68, 68, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(mergeBitmap);
            canvas.drawColor(Color.rgb(219, 223, 224));

            Rect srcRect = new Rect(0, 0, bmp1.getWidth(), bmp1.getHeight()); // xiang shu
            // One image is centered horizontally in the top half, from x 22 to 51, and the next
            // two fill the bottom half left and right.
            Rect dstRect = new Rect(22, 3, 51, 32);
            canvas.drawBitmap(bmp1, srcRect, dstRect, null);

            srcRect = new Rect(0, 0, bmp2.getWidth(), bmp2.getHeight());
            dstRect = new Rect(3, 35, 32, 63);
            canvas.drawBitmap(bmp2, srcRect, dstRect, null);

            srcRect = new Rect(0, 0, bmp3.getWidth(), bmp3.getHeight());
            dstRect = new Rect(35, 35, 63, 63);
            canvas.drawBitmap(bmp3, srcRect, dstRect, null);

        } else if (bmps.size() == 4) {
            bmp1 = bmps.get(0);
            bmp2 = bmps.get(1);
            bmp3 = bmps.get(2);
            bmp4 = bmps.get(3);
            mergeBitmap = Bitmap.createBitmap(68, 68, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(mergeBitmap);
            canvas.drawColor(Color.rgb(219, 223, 224));

            Rect srcRect = new Rect(0, 0, bmp1.getWidth(), bmp1.getHeight()); // xiang shu
            // A 2x2 grid of roughly 29-pixel cells with 3-pixel margins and gaps, filled left to
            // right, then top to bottom.
            Rect dstRect = new Rect(3, 3, 32, 32);
            canvas.drawBitmap(bmp1, srcRect, dstRect, null);

            srcRect = new Rect(0, 0, bmp2.getWidth(), bmp2.getHeight());
            dstRect = new Rect(35, 3, 63, 32);
            canvas.drawBitmap(bmp2, srcRect, dstRect, null);

            srcRect = new Rect(0, 0, bmp3.getWidth(), bmp3.getHeight());
            dstRect = new Rect(3, 35, 32, 63);
            canvas.drawBitmap(bmp3, srcRect, dstRect, null);

            srcRect = new Rect(0, 0, bmp4.getWidth(), bmp4.getHeight());
            dstRect = new Rect(35, 35, 63, 63);
            canvas.drawBitmap(bmp4, srcRect, dstRect, null);
        } else if (bmps.size() == 5) {
            bmp1 = bmps.get(0);
            bmp2 = bmps.get(1);
            bmp3 = bmps.get(2);
            bmp4 = bmps.get(3);
            bmp5 = bmps.get(4);
            mergeBitmap = Bitmap.createBitmap(68, 68, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(mergeBitmap);
            canvas.drawColor(Color.rgb(219, 223, 224));

            Rect srcRect = new Rect(0, 0, bmp1.getWidth(), bmp1.getHeight()); // xiang shu
            // Two 18-pixel cells on a top row at y 14 to 32 sit over three on a bottom row at y 34
            // to 52. The whole block is vertically centered and the top pair is roughly centered
            // horizontally.
            Rect dstRect = new Rect(14, 14, 32, 32);
            canvas.drawBitmap(bmp1, srcRect, dstRect, null);

            srcRect = new Rect(0, 0, bmp2.getWidth(), bmp2.getHeight());
            dstRect = new Rect(34, 14, 52, 32);
            canvas.drawBitmap(bmp2, srcRect, dstRect, null);

            srcRect = new Rect(0, 0, bmp3.getWidth(), bmp3.getHeight());
            dstRect = new Rect(3, 34, 21, 52);
            canvas.drawBitmap(bmp3, srcRect, dstRect, null);

            srcRect = new Rect(0, 0, bmp4.getWidth(), bmp4.getHeight());
            dstRect = new Rect(24, 34, 42, 52);
            canvas.drawBitmap(bmp4, srcRect, dstRect, null);

            srcRect = new Rect(0, 0, bmp5.getWidth(), bmp5.getHeight());
            dstRect = new Rect(45, 34, 63, 52);
            canvas.drawBitmap(bmp5, srcRect, dstRect, null);
        } else if (bmps.size() == 6) {
            bmp1 = bmps.get(0);
            bmp2 = bmps.get(1);
            bmp3 = bmps.get(2);
            bmp4 = bmps.get(3);
            bmp5 = bmps.get(4);
            bmp6 = bmps.get(5);
            mergeBitmap = Bitmap.createBitmap(68, 68, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(mergeBitmap);
            canvas.drawColor(Color.rgb(219, 223, 224));

            Rect srcRect = new Rect(0, 0, bmp1.getWidth(), bmp1.getHeight()); // xiang shu
            // Two rows of three 18-pixel cells at x 3, 24 and 45, placed at y 14 and 34 so the
            // six-image block is vertically centered.
            Rect dstRect = new Rect(3, 14, 21, 32);
            canvas.drawBitmap(bmp1, srcRect, dstRect, null);

            srcRect = new Rect(0, 0, bmp2.getWidth(), bmp2.getHeight());
            dstRect = new Rect(24, 14, 42, 32);
            canvas.drawBitmap(bmp2, srcRect, dstRect, null);

            srcRect = new Rect(0, 0, bmp3.getWidth(), bmp3.getHeight());
            dstRect = new Rect(45, 14, 63, 32);
            canvas.drawBitmap(bmp3, srcRect, dstRect, null);

            srcRect = new Rect(0, 0, bmp4.getWidth(), bmp4.getHeight());
            dstRect = new Rect(3, 34, 21, 52);
            canvas.drawBitmap(bmp4, srcRect, dstRect, null);

            srcRect = new Rect(0, 0, bmp5.getWidth(), bmp5.getHeight());
            dstRect = new Rect(24, 34, 42, 52);
            canvas.drawBitmap(bmp5, srcRect, dstRect, null);

            srcRect = new Rect(0, 0, bmp6.getWidth(), bmp6.getHeight());
            dstRect = new Rect(45, 34, 63, 52);
            canvas.drawBitmap(bmp6, srcRect, dstRect, null);
        } else if (bmps.size() == 7) {
            bmp1 = bmps.get(0);
            bmp2 = bmps.get(1);
            bmp3 = bmps.get(2);
            bmp4 = bmps.get(3);
            bmp5 = bmps.get(4);
            bmp6 = bmps.get(5);
            bmp7 = bmps.get(6);
            mergeBitmap = Bitmap.createBitmap(68, 68, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(mergeBitmap);
            canvas.drawColor(Color.rgb(219, 223, 224));

            Rect srcRect = new Rect(0, 0, bmp1.getWidth(), bmp1.getHeight()); // xiang shu
            // A 3x3 grid of 18-pixel cells with columns and rows starting at 3, 24 and 45, filled
            // row by row. The seventh image lands in the bottom-left cell and the rest of the
            // bottom row stays grey.
            Rect dstRect = new Rect(3, 3, 21, 21);
            canvas.drawBitmap(bmp1, srcRect, dstRect, null);

            srcRect = new Rect(0, 0, bmp2.getWidth(), bmp2.getHeight());
            dstRect = new Rect(24, 3, 42, 21);
            canvas.drawBitmap(bmp2, srcRect, dstRect, null);

            srcRect = new Rect(0, 0, bmp3.getWidth(), bmp3.getHeight());
            dstRect = new Rect(45, 3, 63, 21);
            canvas.drawBitmap(bmp3, srcRect, dstRect, null);

            srcRect = new Rect(0, 0, bmp4.getWidth(), bmp4.getHeight());
            dstRect = new Rect(3, 24, 21, 42);
            canvas.drawBitmap(bmp4, srcRect, dstRect, null);

            srcRect = new Rect(0, 0, bmp5.getWidth(), bmp5.getHeight());
            dstRect = new Rect(24, 24, 42, 42);
            canvas.drawBitmap(bmp5, srcRect, dstRect, null);

            srcRect = new Rect(0, 0, bmp6.getWidth(), bmp6.getHeight());
            dstRect = new Rect(45, 24, 63, 42);
            canvas.drawBitmap(bmp6, srcRect, dstRect, null);

            srcRect = new Rect(0, 0, bmp7.getWidth(), bmp7.getHeight());
            dstRect = new Rect(3, 45, 21, 63);
            canvas.drawBitmap(bmp7, srcRect, dstRect, null);
        } else if (bmps.size() == 8) {
            bmp1 = bmps.get(0);
            bmp2 = bmps.get(1);
            bmp3 = bmps.get(2);
            bmp4 = bmps.get(3);
            bmp5 = bmps.get(4);
            bmp6 = bmps.get(5);
            bmp7 = bmps.get(6);
            bmp8 = bmps.get(7);
            mergeBitmap = Bitmap.createBitmap(68, 68, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(mergeBitmap);
            canvas.drawColor(Color.rgb(219, 223, 224));

            Rect srcRect = new Rect(0, 0, bmp1.getWidth(), bmp1.getHeight()); // xiang shu
            // Same 3x3 grid as the seven-image case, so only the bottom-right cell is left empty.
            Rect dstRect = new Rect(3, 3, 21, 21);
            canvas.drawBitmap(bmp1, srcRect, dstRect, null);

            srcRect = new Rect(0, 0, bmp2.getWidth(), bmp2.getHeight());
            dstRect = new Rect(24, 3, 42, 21);
            canvas.drawBitmap(bmp2, srcRect, dstRect, null);

            srcRect = new Rect(0, 0, bmp3.getWidth(), bmp3.getHeight());
            dstRect = new Rect(45, 3, 63, 21);
            canvas.drawBitmap(bmp3, srcRect, dstRect, null);

            srcRect = new Rect(0, 0, bmp4.getWidth(), bmp4.getHeight());
            dstRect = new Rect(3, 24, 21, 42);
            canvas.drawBitmap(bmp4, srcRect, dstRect, null);

            srcRect = new Rect(0, 0, bmp5.getWidth(), bmp5.getHeight());
            dstRect = new Rect(24, 24, 42, 42);
            canvas.drawBitmap(bmp5, srcRect, dstRect, null);

            srcRect = new Rect(0, 0, bmp6.getWidth(), bmp6.getHeight());
            dstRect = new Rect(45, 24, 63, 42);
            canvas.drawBitmap(bmp6, srcRect, dstRect, null);

            srcRect = new Rect(0, 0, bmp7.getWidth(), bmp7.getHeight());
            dstRect = new Rect(3, 45, 21, 63);
            canvas.drawBitmap(bmp7, srcRect, dstRect, null);

            srcRect = new Rect(0, 0, bmp8.getWidth(), bmp8.getHeight());
            dstRect = new Rect(24, 45, 42, 63);
            canvas.drawBitmap(bmp8, srcRect, dstRect, null);
        } else if (bmps.size() >= 9) {
            bmp1 = bmps.get(0);
            bmp2 = bmps.get(1);
            bmp3 = bmps.get(2);
            bmp4 = bmps.get(3);
            bmp5 = bmps.get(4);
            bmp6 = bmps.get(5);
            bmp7 = bmps.get(6);
            bmp8 = bmps.get(7);
            bmp9 = bmps.get(8);
            mergeBitmap = Bitmap.createBitmap(68, 68, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(mergeBitmap);
            canvas.drawColor(Color.rgb(219, 223, 224));

            Rect srcRect = new Rect(0, 0, bmp1.getWidth(), bmp1.getHeight()); // xiang shu
            Rect dstRect = new Rect(3, 3, 21, 21);
            canvas.drawBitmap(bmp1, srcRect, dstRect, null);

            srcRect = new Rect(0, 0, bmp2.getWidth(), bmp2.getHeight());
            dstRect = new Rect(24, 3, 42, 21);
            canvas.drawBitmap(bmp2, srcRect, dstRect, null);

            srcRect = new Rect(0, 0, bmp3.getWidth(), bmp3.getHeight());
            dstRect = new Rect(45, 3, 63, 21);
            canvas.drawBitmap(bmp3, srcRect, dstRect, null);

            srcRect = new Rect(0, 0, bmp4.getWidth(), bmp4.getHeight());
            dstRect = new Rect(3, 24, 21, 42);
            canvas.drawBitmap(bmp4, srcRect, dstRect, null);

            srcRect = new Rect(0, 0, bmp5.getWidth(), bmp5.getHeight());
            dstRect = new Rect(24, 24, 42, 42);
            canvas.drawBitmap(bmp5, srcRect, dstRect, null);

            srcRect = new Rect(0, 0, bmp6.getWidth(), bmp6.getHeight());
            dstRect = new Rect(45, 24, 63, 42);
            canvas.drawBitmap(bmp6, srcRect, dstRect, null);

            srcRect = new Rect(0, 0, bmp7.getWidth(), bmp7.getHeight());
            dstRect = new Rect(3, 45, 21, 63);
            canvas.drawBitmap(bmp7, srcRect, dstRect, null);

            srcRect = new Rect(0, 0, bmp8.getWidth(), bmp8.getHeight());
            dstRect = new Rect(24, 45, 42, 63);
            canvas.drawBitmap(bmp8, srcRect, dstRect, null);

            srcRect = new Rect(0, 0, bmp9.getWidth(), bmp9.getHeight());
            dstRect = new Rect(45, 45, 63, 63);
            canvas.drawBitmap(bmp9, srcRect, dstRect, null);
        }
        return mergeBitmap;
    }


    public static String getCacheKey(String friendid) {
        cacheManager = ChatManager.getInstance();
        String groupid = cacheManager.getGroupId(friendid, AppContext.CurrentUser.getId());
        // The 45x45 size must match the size the image is displayed at, otherwise the key will not
        // match the loader's cached entry.
        return MemoryCacheUtils.generateKey("http://" + groupid + "/" + friendid + ".png", new ImageSize(45, 45));
    }

    /**
     * Returns the list from ChatManager as received, queried with the current user's id.
     * AppContext.CurrentUser must be non-null.
     */
    public static ArrayList<String> listImages(String friendid) {
        cacheManager = ChatManager.getInstance();
        ArrayList<String> imgs = cacheManager.getImages(friendid, AppContext.CurrentUser.getId());
        // The result is discarded. The call still throws NullPointerException if getImages
        // returned null.
        imgs.size();
        return imgs;

    }

    /**
     * Maps the EXIF orientation tag of the file at filePath to clockwise degrees, for example
     * ORIENTATION_ROTATE_90 gives 90. Mirrored and transposed orientations, a missing tag, and an
     * unreadable file all give 0. An IOException is only printed, never rethrown.
     */
    public static int getExifRotation(String filePath) {

        int rotate = 0;
        try {
            ExifInterface exif = new ExifInterface(filePath);

            // A file without the orientation tag reads as ORIENTATION_NORMAL and so falls through
            // to the default case with rotation 0.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();

        }
        return rotate;
    }

}
