/*
 * Builds a dropdown popup with four rows, each mapped to one activity class, which it starts from
 * the given Activity before dismissing the popup. Setup mirrors the contacts popup: inflate, size
 * to content, make focusable and outside-touchable, give it a transparent background and the
 * shared animation style, then attach one listener per row. Only the inflated view is kept, and
 * showing the popup is left to the caller.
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

import cn.velnonia.workgroup.CreateGroupNameActivity;
import cn.velnonia.workgroup.Gp_JoinChatRoomActivity;
import cn.velnonia.workgroup.Gp_QryGpByKey;
import cn.velnonia.workgroup.R;
import cn.velnonia.workgroup.SearchGroupNameActivity;

@SuppressLint("InflateParams") public final class CreateGroupPopupWindow
		extends PopupWindow {

	private View contentView;

	public CreateGroupPopupWindow(final Activity context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.gp_pop_add_create_group, null);
		this.setContentView(contentView);
		this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		this.setOutsideTouchable(true);
		this.update();
		// Zero as an ARGB color has zero alpha, so the popup's own background stays invisible. A
		// drawable is still needed so that outside taps reach the popup.
		ColorDrawable dw = new ColorDrawable(0000000000);
		this.setBackgroundDrawable(dw);
		this.setAnimationStyle(R.style.gp_AnimationPreview);
		RelativeLayout representIv = (RelativeLayout) contentView
				.findViewById(R.id.gp_group);
		representIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				context.startActivity(new Intent(context,
						Gp_JoinChatRoomActivity.class));
				CreateGroupPopupWindow.this.dismiss();
			}
		});
		RelativeLayout gallaryIv = (RelativeLayout) contentView
				.findViewById(R.id.rl_creategroup);
		gallaryIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				context.startActivity(new Intent(context,
						CreateGroupNameActivity.class));
				CreateGroupPopupWindow.this.dismiss();
			}
		});
		RelativeLayout searchgroup = (RelativeLayout) contentView
				.findViewById(R.id.rl_searchgroup);
		searchgroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				context.startActivity(new Intent(context,
						SearchGroupNameActivity.class));
				CreateGroupPopupWindow.this.dismiss();
			}
		});
		// This row is looked up as a plain View rather than a RelativeLayout, so no cast depends
		// on its layout type.
		View groupinvite = contentView
				.findViewById(R.id.rl_group_invite);
		groupinvite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				context.startActivity(new Intent(context,
						Gp_QryGpByKey.class));
				CreateGroupPopupWindow.this.dismiss();
			}
		});

	}
}
