/*
 * Maps an Html image source to an emoji drawable: "[Smile]" becomes field name "emoji_smile" on
 * the app's drawable resource class, looked up by reflection; any failure or empty source yields
 * null.
 */
package cn.velnonia.workgroup;

import android.graphics.drawable.Drawable;
import android.text.Html;

import java.lang.reflect.Field;

final class EmojiImageGetter implements Html.ImageGetter{

	final PublishActivity activity;
	
	EmojiImageGetter(PublishActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final Drawable getDrawable(String source) {

		Drawable d = null;
		if(source!=null&&!"".equals(source)){
			String temp = source.replace("[", "").replace("]","");
			String icon = "emoji_"+temp.toLowerCase();
			Field field = null;
			try {
				// The resource field is static, so the object passed to getInt is ignored.
				field = Class.forName("cn.velnonia.qingfeng.R$drawable").getField(icon);
				d = activity.getResources().getDrawable(field.getInt(field));
				// Html needs bounds set, or the image takes up no space.
				d.setBounds(0, 0, 35, 35);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return d;
	}
}
