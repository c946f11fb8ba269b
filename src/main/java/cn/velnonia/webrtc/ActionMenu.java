/*
 * Builds the bottom sheet as a Dialog. builder must run first, because every other method uses the
 * dialog or the items layout it creates. Then the cancel options and addItem calls go in display
 * order, and show comes last.
 */
package cn.velnonia.webrtc;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.velnonia.workgroup.R;

/**
 * A sheet of actions rising from the bottom of the screen with a cancel row under them. Tapping
 * an action closes the sheet and tells that action's listener its position, counted from 1.
 * initialize, applyStyle and applyLayout are other names of builder, cancelable and
 * canceledOnTouchOutside.
 */
public final class ActionMenu {

	public enum ItemColor {
		Red(Color.RED);

		final int argb;

		ItemColor(int argb) {
			this.argb = argb;
		}
	}

	public interface OnItemClickListener {
		void onClick(int which);
	}

	public interface ItemClickListener extends OnItemClickListener {
	}

	private final Context context;
	private Dialog dialog;
	private LinearLayout itemsLayout;

	public ActionMenu(Context context) {
		this.context = context;
	}

	public ActionMenu builder() {
		View view = LayoutInflater.from(context).inflate(R.layout.gp_action_menu, null);
		// The sheet is as wide as the screen, so it spans edge to edge.
		view.setMinimumWidth(context.getResources().getDisplayMetrics().widthPixels);
		itemsLayout = (LinearLayout) view.findViewById(R.id.ll_action_items);
		view.findViewById(R.id.tv_action_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog = new Dialog(context, R.style.gp_ActionSheetDialogStyle);
		dialog.setContentView(view);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.LEFT | Gravity.BOTTOM);
		WindowManager.LayoutParams lp = window.getAttributes();
		// A zero offset on bottom-left gravity pins the sheet to the screen's lower corner.
		lp.x = 0;
		lp.y = 0;
		window.setAttributes(lp);
		return this;
	}

	public ActionMenu initialize() {
		return builder();
	}

	public ActionMenu cancelable() {
		dialog.setCancelable(true);
		return this;
	}

	public ActionMenu applyStyle() {
		return cancelable();
	}

	public ActionMenu disableCancel() {
		dialog.setCancelable(false);
		return this;
	}

	public ActionMenu canceledOnTouchOutside() {
		dialog.setCanceledOnTouchOutside(true);
		return this;
	}

	public ActionMenu applyLayout() {
		return canceledOnTouchOutside();
	}

	public ActionMenu disableCancelOnTouchOutside() {
		dialog.setCanceledOnTouchOutside(false);
		return this;
	}

	public ActionMenu addItem(String text, ItemColor color, final OnItemClickListener listener) {
		// The position is the item count before adding plus one, so the first item gets 1 and the
		// third gets 3. It is fixed per item when the item is added.
		final int which = itemsLayout.getChildCount() + 1;
		TextView item = (TextView) LayoutInflater.from(context).inflate(R.layout.gp_action_menu_item, itemsLayout,
				false);
		item.setText(text);
		item.setTextColor(color.argb);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The sheet closes before the listener runs, so the listener may open other
				// windows.
				dialog.dismiss();
				listener.onClick(which);
			}
		});
		itemsLayout.addView(item);
		return this;
	}

	public void show() {
		dialog.show();
	}
}
