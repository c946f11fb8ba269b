package bank.tools;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 通用的ListView ViewHolder类
 */
public final class ViewHolder
{
	
	private final SparseArray<View> views;
	public View convertView;
	public int position;
	
	/**
	 * Inflated against parent without attaching, so the parent's layout params apply. The tag lets
	 * an adapter recover this holder from a recycled view.
	 */
	public ViewHolder(Context context, ViewGroup parent, int layoutId, int position)
	{
		this.position = position;
		this.views = new SparseArray<View>();
		this.convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
		this.convertView.setTag(this);
	}

	/**
	* 通过控件的Id获取对于的控件，如果没有则加入views
	* @param viewId
	* @return
	*/
	public final <T extends View> T findView(int viewId) {
		
		View view = views.get(viewId);
		
		// A lookup that misses stores null, so the same id is searched again next time.
		if (view == null) {
			view = convertView.findViewById(viewId);
			views.put(viewId, view);
		}
		// The cast is unchecked. A wrong target type throws ClassCastException at the caller's
		// assignment.
		return (T) view;
	}

	/**
	* 为ImageView设置图片
	* @param viewId
	* @param drawableId
	* @return
	*/
	public final ViewHolder setImageResource(int viewId, int drawableId){
		ImageView view = findView(viewId);
		view.setImageResource(drawableId);
		return this;
	}
	
	/**
	* 为TextView设置字符串
	* @param viewId
	* @param text
	* @return
	*/
	public final ViewHolder setText2(int viewId, String text)
	{
		TextView view = findView(viewId);
		view.setText(text);
		return this;
	}
	
	/**
	* 链式编程设置图片
	* @param viewId
	* @param url
	* @return
	*/
	public final ViewHolder setImageUrl(int viewId, String url)
	{ 
		// Loads through the memory cache and returns this so calls can be chained.
		ImageHelper.getInstance().loadImage((ImageView)findView(viewId), url);
		return this;
	}
}
