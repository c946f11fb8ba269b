package bank.custom.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import cn.velnonia.workgroup.R;

import java.util.ArrayList;

public final class TitlePopupWindow extends PopupWindow {

	Context context;

	private int screenHeight;
	public int screenWidth;

	public ListView titleList;

	protected final int minWidth = 0;

	public Rect anchorRect = new Rect();

	public final int[] location = new int[2];

	public boolean popupShowing;

	public int selectedIndex = 0;

	public ArrayList<TitleItem> titles = new ArrayList<TitleItem>();

	/** Set after titles changed; the next show hands the list to a new adapter. */
	public boolean itemsChanged;

	public interface TitleSelectListener {
		void onTitleSelected();
	}

	public TitleSelectListener listener;

	public TitlePopupWindow(final Context context) {
		this.context = context;

		setFocusable(true);
		setTouchable(true);
		setOutsideTouchable(true);
		
		screenWidth = this.context.getResources().getDisplayMetrics().widthPixels;
		screenHeight = this.context.getResources().getDisplayMetrics().heightPixels;

		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

		// A non-null background is needed for outside touches and the back key to dismiss the
		// popup on older platform versions.
		setBackgroundDrawable(new BitmapDrawable());

		setContentView(LayoutInflater.from(this.context).inflate(R.layout.gp_title_popup, null));

		// Any failure here is swallowed, and titleList then stays null.
		try {
			titleList = (ListView) getContentView().findViewById(R.id.title_list);
			titleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (listener != null) {
						TitleSelectListener selectListener = listener;
						// The item is read and its position kept in selectedIndex. titles must hold
						// at least as many entries as the list shows, or this throws.
						titles.get(position);
						selectedIndex = position;
						selectListener.onTitleSelected();
					}
				}

			});
		} catch (Exception e) {
		}
	}

	/**
	 * Shows the menu under the anchor.
	 */
	public void show(View anchor) {
		if (itemsChanged) {
			titleList.setAdapter(new TitleAdapter(this));
			itemsChanged = false;
		}
		showAsDropDown(anchor);
	}
}
