/*
 * Supplies the rows for a title popup's list by reading the popup's titles by position, and draws
 * each one as a white, centered, single-line TextView with the item's text and its optional icon
 * on the left.
 */
package bank.custom.adapter;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * 标题适配器
 */
public final class TitleAdapter extends BaseAdapter {
	final TitlePopupWindow popup;

	public TitleAdapter(TitlePopupWindow popup) {
		super();
		this.popup = popup;
	}

	@Override
	public final int getCount() {
		return popup.titles.size();
	}

	@Override
	public final Object getItem(int position) {
		return popup.titles.get(position);
	}
	
	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		TextView view;
		// Styling is applied only when a new view is made; a recycled view keeps that styling, so
		// only its text and drawables are reset below.
		if (convertView == null) {
			view = new TextView(popup.context);
			view.setTextColor(popup.context.getResources().getColor(android.R.color.white));
			view.setTextSize(16);
			view.setGravity(Gravity.CENTER);
			view.setPadding(0, 15, 0, 10);
			view.setSingleLine(true);
		}else {view =(TextView) convertView;}
		final TitleItem title = (TitleItem) popup.titles.get(position);
		view.setText(title.text);
		view.setCompoundDrawablePadding(10);
		// Clearing the drawables when there is no icon keeps a recycled row from showing the
		// previous item's icon.
		if (title.icon != null)
			view.setCompoundDrawablesWithIntrinsicBounds(title.icon, null, null, null);
		else
			view.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		return view;
	}
	
}
