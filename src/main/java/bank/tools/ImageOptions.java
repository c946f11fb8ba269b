/*
 * Holds shared Universal Image Loader display options and small helpers for time text, message
 * numbers, pinyin sort keys and avatars. Every option set caches in memory and on disk. The many
 * avatar, feature and group names alias a few instances: one without placeholders, and others that
 * differ only in the drawable shown while loading, for an empty URI and on failure. Time strings
 * use the pattern yyyy-MM-dd HH:mm in the default time zone, so formatTime, currentTime and
 * parseTime agree to the minute.
 */
package bank.tools;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import cn.velnonia.workgroup.R;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

/**
 * 时间与排序的公共方法
 */
public final class ImageOptions {

	/**
	 * 头像的显示选项
	 */
	public static DisplayImageOptions headOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true).cacheOnDisk(true).build();

	/**
	 * 图片的显示选项 (同头像: 缓存, 无占位图)
	 */
	public static DisplayImageOptions displayOptions = headOptions;

	/**
	 * 人员头像 (无图时为默认头像), 群头像 (无图时为群图标)
	 */
	public static DisplayImageOptions avatarOptions = headOptions(R.drawable.gp_default_useravatar),
			userHeadOptions = avatarOptions, memberOptions = avatarOptions, gridImageOptions = avatarOptions,
			defaultOptions = avatarOptions, avatarPartOptions = avatarOptions, personOptions = avatarOptions,
			tileOptions = avatarOptions, memberAvatarOptions = avatarOptions, defaultAvatarOptions = avatarOptions,
			memberHeadOptions = avatarOptions, mergeItemOptions = avatarOptions;
	/**
	 * phoneTimeOptions is a separate instance with its own placeholder, even though it shares this
	 * declaration.
	 */
	public static DisplayImageOptions featureOptions = headOptions(R.drawable.gp_dataicon),
			systemIconOptions = featureOptions, publicIconOptions = featureOptions,
			phoneTimeOptions = headOptions(R.drawable.gp_state_videoon);
	public static DisplayImageOptions groupOptions = headOptions(R.drawable.gp_groups),
			groupHeadOptions = groupOptions, groupAvatarOptions = groupOptions,
			customGroupAvatarOptions = groupOptions, smartGroupOptions = groupOptions,
			orgGroupOptions = groupOptions, groupIconOptions = groupOptions, defaultGroupOptions = groupOptions,
			fixedGroupHeadOptions = groupOptions;

	private ImageOptions() {
	}

	/**
	 * 秒数转为 "yyyy-MM-dd HH:mm" 格式的时间
	 */
	public static String formatTime(long seconds) {
		// seconds * 1000 is long arithmetic, so large second counts do not overflow int.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(seconds * 1000));
	}

	/**
	 * 发送消息的随机编号: 服务器的回执带回此编号
	 */
	public static int randomNum() {
		// Draws from 0 up to Integer.MAX_VALUE - 1, so the number is never negative; separate
		// sends can still draw the same value.
		return new Random().nextInt(Integer.MAX_VALUE);
	}

	/**
	 * 当前时间的毫秒数
	 */
	public static long timestamp() {
		return System.currentTimeMillis();
	}

	/**
	 * "yyyy-MM-dd HH:mm" 格式的时间转为毫秒数, 无法解析时为 0
	 */
	public static long parseTime(String time) {
		try {
			// Any failure, including a null or malformed string, gives 0; parse may stop after the
			// minutes and ignore trailing text.
			return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(time).getTime();
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 当前时间, 格式与 formatTime 相同
	 */
	public static String currentTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	/**
	 * 名字的拼音排序键: 汉字转为大写拼音, 其余字符大写保留
	 */
	public static String toSortKey(String name) {
		if (name == null) {
			return "";
		}
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		StringBuilder key = new StringBuilder();
		// Each char is looked up on its own, and a character with several readings takes its
		// first. Non-Han chars are kept in upper case, e.g. "张a1" gives "ZHANGA1".
		for (char c : name.toCharArray()) {
			String[] pinyin = null;
			try {
				pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (pinyin != null && pinyin.length > 0) {
				key.append(pinyin[0]);
			} else {
				key.append(Character.toUpperCase(c));
			}
		}
		return key.toString();
	}

	private static DisplayImageOptions headOptions(int placeholder) {
		return new DisplayImageOptions.Builder().showImageOnLoading(placeholder)
				.showImageForEmptyUri(placeholder).showImageOnFail(placeholder)
				.cacheInMemory(true).cacheOnDisk(true).build();
	}

	/**
	 * 请求时间, 格式与 currentTime 相同
	 */
	public static String getTime() {
		return currentTime();
	}

	/**
	 * 用户的头像: 已下载的 workgroup/head/<用户编号>.jpeg, 没有时为默认头像
	 */
	public static Drawable getHeadImage(Resources res, String headId, String userId) {
		// E.g. userId 42 gives externalRoot + "workgroup/head/42.jpeg".
		File file = new File(FileUtils.externalRoot + "workgroup" + File.separator + "head"
				+ File.separator + userId + ".jpeg");
		// A missing or undecodable file falls back to the default avatar drawable.
		Bitmap bitmap = file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
		return bitmap != null ? new BitmapDrawable(res, bitmap) : res.getDrawable(R.drawable.gp_default_useravatar);
	}

	public static Drawable getAvatar(Resources res, String headId, String userId) {
		return getHeadImage(res, headId, userId);
	}

	public static Bitmap getHeadBitmap(Resources res, String headId, String userId) {
		return toBitmap(getHeadImage(res, headId, userId));
	}

	public static Bitmap createAvatar(Resources res, String url, String groupId, String userId) {
		return getHeadBitmap(res, url, userId);
	}

	public static Bitmap toBitmap(Drawable drawable) {
		// A BitmapDrawable's own bitmap is returned, not a copy. Other drawables are drawn onto a
		// new bitmap of their intrinsic size, at least 1x1, since drawables without a size report
		// -1.
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		Bitmap bitmap = Bitmap.createBitmap(Math.max(drawable.getIntrinsicWidth(), 1),
				Math.max(drawable.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * 圆形头像: 取图片中间最大的圆
	 */
	public static Bitmap toRoundBitmap(Bitmap bitmap) {
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap round = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		Canvas canvas = new Canvas(round);
		// Shifts the canvas so the centred square lands at 0,0. E.g. a 300x200 bitmap gives size
		// 200, a horizontal shift of -50, and a circle of radius 100 around 150,100, which lands
		// at 100,100.
		canvas.translate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
		canvas.drawCircle(bitmap.getWidth() / 2f, bitmap.getHeight() / 2f, size / 2f, paint);
		return round;
	}
}
