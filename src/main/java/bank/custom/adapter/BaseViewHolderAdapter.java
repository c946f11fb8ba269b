/*
 * Binds a list of items to list rows through a ViewHolder. The constructor reverses the given list
 * in place and keeps that same list, and the BaseAdapter methods index into it. getView either
 * builds a new ViewHolder or takes the one stored on a recycled row, then hands it and the item to
 * the subclass's convert, which fills the row.
 */
package bank.custom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import bank.tools.ViewHolder;

import java.util.Collections;
import java.util.List;

/** 基础 BaseViewHolder适配器 */
public abstract class BaseViewHolderAdapter<T> extends BaseAdapter {
	protected List<T> items;
	protected Context context;
	protected final int layoutResId;
	protected LayoutInflater inflater;

	/**
	 * @param mContext 上下文
	 * @param mList	数据列表，构造时会被倒序
	 * @param mLayoutResId 布局文件
	 */
	public BaseViewHolderAdapter(final Context mContext, final List<T> mList, final int mLayoutResId) {
		// The caller's own list is reversed, not a copy, so the caller sees the new order too.
		// Position 0 then holds what was the last element.
		Collections.reverse(mList);
		this.context = mContext;
		this.inflater = LayoutInflater.from(this.context);
		this.items = mList;
		this.layoutResId = mLayoutResId;
	}

	/** 实现数据与视图之间的转换
	 * @param viewHolder 项视图数据对象
	 * @param item 项数据
	 */
	public abstract void convert(final ViewHolder viewHolder, final T item);

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public T getItem(final int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		final ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder(this.context, parent, this.layoutResId, position);
		} else {
			// A recycled row must carry its ViewHolder as its tag, or this cast fails. The
			// position is refreshed so that convert sees the row's current index rather than the
			// index it was first built for.
			viewHolder = (ViewHolder) convertView.getTag();
			viewHolder.position = position;
		}
		this.convert(viewHolder, this.getItem(position));
		return viewHolder.convertView;
	}
}
