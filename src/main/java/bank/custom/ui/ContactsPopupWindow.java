/*
 * Builds a small dropdown popup with three rows, each opening a different activity from the given
 * Activity and then closing the popup. All wiring happens in the constructor: it inflates the
 * layout, sizes the popup to its content, makes it focusable and outside-touchable, sets the
 * background and animation, and attaches one click listener per row. The only state kept is the
 * inflated view, and the caller shows the popup like any PopupWindow.
 */
package bank.custom.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import cn.velnonia.workgroup.AddContactsActivity;
import cn.velnonia.workgroup.ContactsActivity;
import cn.velnonia.workgroup.Gp_JoinChatRoomActivity;
import cn.velnonia.workgroup.R;

public final class ContactsPopupWindow extends PopupWindow {

	private View contentView;

	@SuppressLint("InflateParams")
	public ContactsPopupWindow(final Activity context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		contentView = inflater.inflate(R.layout.gp_rtxactivity_popwindow, null);
		this.setContentView(contentView);
		this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		this.setOutsideTouchable(true);
		this.update();
		// The literal is zero, which as an ARGB color is fully transparent. A background drawable
		// has to be set for the outside-touchable popup to react to taps outside it and to the
		// back key.
		ColorDrawable dw = new ColorDrawable(0000000000);
		this.setBackgroundDrawable(dw);
		this.setAnimationStyle(R.style.gp_AnimationPreview);

		RelativeLayout representIv = (RelativeLayout) contentView.findViewById(R.id.gp_group);
		representIv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				context.startActivity(new Intent(context, Gp_JoinChatRoomActivity.class));
				// Each row dismisses the popup itself, because starting the activity does not
				// close the window.
				ContactsPopupWindow.this.dismiss();
			}
		});
		RelativeLayout gallaryIv = (RelativeLayout) contentView.findViewById(R.id.gp_friend);
		gallaryIv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				context.startActivity(new Intent(context, AddContactsActivity.class));
				ContactsPopupWindow.this.dismiss();
			}
		});

		RelativeLayout contacts = (RelativeLayout) contentView.findViewById(R.id.contacts);
		contacts.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				context.startActivity(new Intent(context, ContactsActivity.class));
				ContactsPopupWindow.this.dismiss();
			}
		});

	}
}
