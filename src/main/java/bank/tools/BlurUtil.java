/*
 * Blurs a bitmap cheaply. It first scales the picture to an eighth of each side, at least 1 pixel.
 * Each pixel of that small copy then becomes the mean of the 7x7 square around it, with neighbours
 * clamped at the edges so every mean still averages 49 samples. The small bitmap is what gets
 * returned.
 */
package bank.tools;

import android.graphics.Bitmap;

/**
 * 毛玻璃效果：把图片缩小到八分之一再做一次盒式模糊，显示时由控件放大。
 */
public final class BlurUtil {

	private static final int RADIUS = 3;

	public static Bitmap blur(Bitmap source) {
		int w = Math.max(1, source.getWidth() / 8);
		int h = Math.max(1, source.getHeight() / 8);
		Bitmap small = Bitmap.createScaledBitmap(source, w, h, true).copy(Bitmap.Config.ARGB_8888, true);
		int[] in = new int[w * h];
		int[] out = new int[w * h];
		small.getPixels(in, 0, w, 0, 0, w, h);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int a = 0, r = 0, g = 0, b = 0, n = 0;
				for (int dy = -RADIUS; dy <= RADIUS; dy++) {
					for (int dx = -RADIUS; dx <= RADIUS; dx++) {
						int px = Math.min(w - 1, Math.max(0, x + dx));
						int py = Math.min(h - 1, Math.max(0, y + dy));
						int c = in[py * w + px];
						a += c >>> 24;
						r += (c >> 16) & 0xFF;
						g += (c >> 8) & 0xFF;
						b += c & 0xFF;
						n++;
					}
				}
				out[y * w + x] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
			}
		}
		small.setPixels(out, 0, w, 0, 0, w, h);
		return small;
	}
}
