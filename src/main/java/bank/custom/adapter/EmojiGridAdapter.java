/*
 * Gives a grid one square image cell per code string, reusing the recycled ImageView when the grid
 * passes one, and gives each cell a drawable id equal to a fixed base plus the code's integer
 * value.
 */
package bank.custom.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * One page of the chat's emoji panel: a cell per code. Code "N" shows drawable 2130837730 + N
 * (0x7f0200e2 + N); "142" is the delete key.
 */
public final class EmojiGridAdapter extends BaseAdapter {

	private Context context;
	private String[] codes;

	public EmojiGridAdapter(Context context, String[] codes) {
		this.context = context;
		this.codes = codes;
	}

	@Override
	public int getCount() {
		return codes.length;
	}

	@Override
	public Object getItem(int position) {
		return codes[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast relies on every recycled view being an ImageView built below.
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			// Converts 32 dp to pixels; at density 2.0 the cell is 64 by 64 px.
			int size = (int) (32 * context.getResources().getDisplayMetrics().density);
			imageView = new ImageView(context);
			imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		// A non-numeric code throws NumberFormatException; code "5" yields 2130837735.
		imageView.setImageResource(2130837730 + Integer.parseInt(codes[position]));
		return imageView;
	}
}
