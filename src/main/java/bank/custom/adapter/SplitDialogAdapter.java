/*
 * Supplies rows for a ListActionDialog from its items array. The count is that array's length, and
 * each row, reused when one is given, shows the string at its position in a single TextView.
 * getItem returns null and every id is 0, so callers must read the dialog's items directly.
 */
package bank.custom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import bank.custom.ui.ListActionDialog;

import cn.velnonia.workgroup.R;

/**  拆分对话框列表数据适配器 */
public final class SplitDialogAdapter extends BaseAdapter {

	private ListActionDialog dialog;       	// 拆分对话框
	LayoutInflater inflater;              	// 渲染视图

	/**
	 * @param listActionDialog 拆分对话框
	 */
	public SplitDialogAdapter(final ListActionDialog listActionDialog) {
		this.dialog = listActionDialog;
		inflater = (LayoutInflater) this.dialog.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// The length is read from the dialog each time, so the count follows whatever array the
		// dialog holds when the list asks.
		return this.dialog.items.length;
	}

	@Override
	public Object getItem(final int arg0) {
		return null;
	}

	@Override
	public long getItemId(final int arg0) {
		return 0;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup arg2) {
		View view = convertView;
		
		if (view == null) {
			view = inflater.inflate(R.layout.gp_custom_split_dialog_list_item, null);
		}

		final TextView textView = (TextView) view.findViewById(R.id.item_text);
		textView.setText(this.dialog.items[position]);

		return view;
	}
}
