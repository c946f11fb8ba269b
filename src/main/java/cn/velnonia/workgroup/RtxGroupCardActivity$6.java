/*
 * Clears a group chat's history once the user confirms. It removes the stored history and the
 * nearby-session entry for the current user, drops the session from the chat manager and sends a
 * CLEAR group-setting request. It then calls back into the activity.
 */
package cn.velnonia.workgroup;

import android.content.DialogInterface;

import bank.app.AppContext;
import bank.net.GroupSettingTask;

final class RtxGroupCardActivity$6
  implements DialogInterface.OnClickListener
{
  final RtxGroupCardActivity activity;

  RtxGroupCardActivity$6(RtxGroupCardActivity activity)
  {
    this.activity = activity;
  }

  public final void onClick(DialogInterface dialog, int which)
  {
    // A failure at any step is printed and the later steps are skipped, so deletes that already
    // ran stay done.
    try
    {
      AppContext.chatDatabase.deleteHistoryByUin(activity.currentUser.getKey(), activity.groupInfo.sessionId);
      // This call takes the session first and the user second, the reverse of the call above.
      AppContext.chatDatabase.deleteNearBySession(activity.groupInfo.sessionId, activity.currentUser.getKey());
      activity.chatManager.deleteBySession(activity.currentUser.getKey(), activity.groupInfo.sessionId);
      new GroupSettingTask("CLEAR", activity.groupInfo.sessionId, "").execute(new String[0]);
      RtxGroupCardActivity.access$4500(activity);
      return;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
