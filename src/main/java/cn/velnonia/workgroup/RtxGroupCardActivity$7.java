/*
 * Handles the confirmation to leave a group. It shows a progress dialog and looks up the current
 * user's member record. A record marked as owner2 "2" dismisses the whole group; any other case
 * quits the group for this user. Each path starts a background task only when
 * NetService.dataManager is set.
 */
package cn.velnonia.workgroup;

import android.content.DialogInterface;
import android.widget.Toast;

import bank.model.Stop;
import bank.service.NetService;

final class RtxGroupCardActivity$7
  implements DialogInterface.OnClickListener
{
  final RtxGroupCardActivity activity;

  RtxGroupCardActivity$7(RtxGroupCardActivity activity)
  {
    this.activity = activity;
  }

  public final void onClick(DialogInterface dialog, int which)
  {
    try
    {
      activity.progressDialog.setMessage("正在退出");
      activity.progressDialog.show();
      Stop member = activity.memberDao.getMember(activity.groupInfo.getKey(), activity.currentUser.getKey(), activity.currentUser.getKey());
      // A missing member record counts as owner2 "0", so it takes the quit path.
      if ("2".equals(member != null ? member.owner2 : "0"))
      {
        if (NetService.dataManager == null)
        {
          // With no data manager no task is started, so the dialog shown above is dismissed here.
          activity.progressDialog.dismiss();
          Toast.makeText(activity.getApplicationContext(), "网络异常，请稍后再试", 1).show();
          return;
        }
        String[] params = { activity.groupInfo.getKey() };
        activity.new DismissGroupTask().execute(params);
        return;  
      }
      else
      {
        if (NetService.dataManager == null)
        {
          activity.progressDialog.dismiss();
          Toast.makeText(activity.getApplicationContext(), "网络异常，请稍后再试", 1).show();
          return;
        }
        // The user's key is added to quitMembers before the quit task runs.
        activity.quitMembers.add(activity.currentUser.getKey());
        String[] params = { activity.groupInfo.getKey(), activity.currentUser.getKey() };
        activity.new QuitGroupTask().execute(params);
        return;  
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
