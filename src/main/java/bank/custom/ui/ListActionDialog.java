/*
 * A Dialog using the app's input-dialog style that keeps references to its child views once a
 * layout is set, and can switch into a list mode showing a string-array resource. setContentView
 * must run before setItems, because setItems works on the cached views. setItems hides both
 * buttons, the body, the divider and the dummy image, then shows the list with the adapter built
 * in the constructor.
 */
package bank.custom.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import bank.custom.adapter.SplitDialogAdapter;

import cn.velnonia.workgroup.R;

public final class ListActionDialog extends Dialog {
	
	/**
	 * Holds the strings read by setItems; set to null when the resource id is not found.
	 */
	public String[] items;
	public BaseAdapter adapter;
	public TextView titleView;
	public TextView leftButton;
	public TextView rightButton;
	public ImageView dividerView;
	public LinearLayout bodyLayout;
	public TextView messageView;
	public ListView listView;
	public ImageView dummyImage;
	
	public ListActionDialog(Context context) {
		super(context, R.style.gp_qZoneInputDialog);
		adapter = new SplitDialogAdapter(this);
	}
	
	public final ListActionDialog setItems(int resid) {
		try {
			// A missing id throws here, before any visibility change, so the dialog's views stay
			// as they were.
			items = getContext().getResources().getStringArray(resid);
			
			leftButton.setVisibility(View.GONE);
			rightButton.setVisibility(View.GONE);
			dummyImage.setVisibility(View.GONE);
			bodyLayout.setVisibility(View.GONE);
			dividerView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			// Turns off the list's own divider lines between rows.
			listView.setDivider(null);
			listView.setDividerHeight(0);
			listView.setAdapter(adapter);
		} catch(Resources.NotFoundException e) {
			e.printStackTrace();
			items = null;
		}
		// Returning this lets calls be chained after construction.
		return this;
	}
	
	@Override
	public final void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		
		// Each findViewById returns null when the layout has no view with that id, and setItems
		// would then fail on that field.
		titleView = (TextView) this.findViewById(R.id.dialogTitle);
		leftButton = (TextView) this.findViewById(R.id.dialogLeftBtn);
		rightButton = (TextView) this.findViewById(R.id.dialogRightBtn);
		dividerView = (ImageView) this.findViewById(R.id.dialogDivider);
		bodyLayout = (LinearLayout) this.findViewById(R.id.bodyLayout);
		messageView = (TextView) this.findViewById(R.id.dialogText);
		listView = (ListView) this.findViewById(R.id.list);
		dummyImage = (ImageView)this.findViewById(R.id.dummy2);
	}
}
