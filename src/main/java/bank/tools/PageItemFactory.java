/*
 * Inflates a page layout and sets the given drawable as the background of its image view.
 */
package bank.tools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import cn.velnonia.workgroup.R;

public final class PageItemFactory
{
	public static View createPageItem(Context context, int resId)
	{
		// Inflated with no parent, so the caller must attach the returned view itself.
		View view = LayoutInflater.from(context).inflate(R.layout.gp_page_item, null);
		((ImageView) view.findViewById(R.id.imgPage)).setBackgroundResource(resId);

		return view;
	}
}
