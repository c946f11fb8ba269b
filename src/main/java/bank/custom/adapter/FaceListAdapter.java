/*
 * Supplies one FaceGridView per ChannelGroup to a list. A new view is created only when none is
 * recycled, and either way the view is bound to the row's group and to the listener passed in at
 * construction.
 */
package bank.custom.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import bank.data.model.ChannelGroup;
import bank.tools.FaceGridView;

import java.util.List;

public final class FaceListAdapter extends ArrayAdapter<ChannelGroup> {
	private FaceGridView.FaceItemListener listener;

	public FaceListAdapter (Context context, List<ChannelGroup> items, FaceGridView.FaceItemListener listener) {
		// Resource id 0 is never inflated, because getView builds its own views.
		super(context, 0, items);
		this.listener = listener;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		ChannelGroup group = this.getItem(position);
		View view = convertView;
		if (view == null) {
			view = new FaceGridView(this.getContext());
		}
		((FaceGridView) view).setPageView(group);
		((FaceGridView) view).setFaceItemListener(this.listener);
		return view;
	} 
}
