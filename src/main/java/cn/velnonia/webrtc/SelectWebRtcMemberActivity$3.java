/*
 * Handles a tap in the search-results list. For a selectable member it toggles the row, copies the
 * new checked flag onto the matching member in the activity's list by id, hides the keyboard and
 * search overlay, and refreshes the main list so the head strip and finish button follow the
 * change.
 */
package cn.velnonia.webrtc;

import android.view.View;
import android.widget.AdapterView;

import bank.data.model.GroupMember;
import bank.tools.InputMethodUtils;

final class SelectWebRtcMemberActivity$3 implements AdapterView.OnItemClickListener {
	final SelectWebRtcMemberActivity activity;

	SelectWebRtcMemberActivity$3(SelectWebRtcMemberActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// getItem can return null for the tapped position, and such a tap does nothing.
		if (activity.searchAdapter.getItem(arg2) != null) {
			GroupMember member = (GroupMember) activity.searchAdapter.getItem(arg2);
			if (member.selectable) {
				activity.searchAdapter.toggleSelection(arg2);
				for (int i = 0; i < activity.members.size(); i++) {
					if (activity.members.get(i).getId().equals(member.getId())) {
						activity.members.get(i).checked = member.checked;
					}
				}
				InputMethodUtils.hideSoftInput(activity.searchEdit, activity);
				activity.addLayout.setVisibility(View.GONE);
				activity.memberAdapter.setData(activity.members);
			}
		}
	}
}
