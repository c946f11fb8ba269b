/*
 * Handles JPush broadcasts by branching on the intent action. onReceive first builds a text dump
 * of all extras through dumpBundle. When a custom message has the title "-101" and a non-null
 * message body, it starts an activity by explicit component and passes that body. The other
 * actions at most read an extra or append text to the local builder.
 */
package cn.velnonia.webrtc;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MyReceiver extends BroadcastReceiver {

    /**
     * Writes one "key:..., value:..." line per extra. The notification id is read as an int and
     * the connection flag as a boolean, and every other plain key is read as a string. The JSON
     * extra is expanded into one line per JSON key.
     */
    @SuppressLint("NewApi")
    private static String dumpBundle(Bundle bundle) {
        StringBuilder sb = new StringBuilder();
        for (String key : bundle.keySet()) {
            if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
                sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
            } else if (key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)) {
                sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
            } else if (key.equals(JPushInterface.EXTRA_EXTRA)) {
                // An empty JSON extra adds no lines, and the loop moves on to the next key.
                if (bundle.getString(JPushInterface.EXTRA_EXTRA).isEmpty()) {
                    continue;
                }
                try {
                    // Invalid JSON makes this constructor throw, so that key adds no lines and the
                    // remaining keys are still dumped.
                    JSONObject json = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA));
                    Iterator<String> it = json.keys();
                    while (it.hasNext()) {
                        String myKey = it.next().toString();
                        // For the extra {"a":"1"} this appends "[a - 1]" after the key. optString
                        // returns the value as a string and never throws here.
                        sb.append("\nkey:" + key + ", value: [" + myKey + " - " + json.optString(myKey) + "]");
                    }
                } catch (JSONException e) {
                }

            } else {
                sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
            }
        }
        return sb.toString();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        StringBuilder sb = new StringBuilder();
        sb.append("[MyReceiver] onReceive - ").append(intent.getAction()).append(", extras: ")
                .append(dumpBundle(bundle));
        // Each comparison puts the constant first, so a null action falls through to the final
        // branch instead of throwing.
        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
            String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            sb.append("[MyReceiver] 接收到推送下来的自定义消息: ").append(bundle.getString(JPushInterface.EXTRA_MESSAGE));
            String title = bundle.getString(JPushInterface.EXTRA_TITLE);
            // Only a custom message whose title is exactly "-101" can start the join activity. Any
            // other title gets no further handling after its text is appended.
            if ("-101".equals(title)) {
                Bundle bundle1 = intent.getExtras();// 通知传递内容
                // A missing message body means no activity is started.
                if (bundle1.getString(JPushInterface.EXTRA_MESSAGE) != null) {
                    Intent intent1 = new Intent();
                    // The target is addressed by explicit package and class names rather than by
                    // an intent filter.
                    ComponentName componentName = new ComponentName("cn.velnonia.workgroup", "cn.velnonia.webrtc.SelectWebRtcToJoinActivity");
                    intent1.setComponent(componentName);
                    intent1.putExtra("isStartFromReceiver", true);
                    // The started activity receives the raw pushed message body under "message",
                    // together with the isStartFromReceiver flag.
                    intent1.putExtra("message", bundle1.getString(JPushInterface.EXTRA_MESSAGE));
                    // A receiver's context has no activity task, so FLAG_ACTIVITY_NEW_TASK is
                    // required for startActivity. CLEAR_TOP removes any activities above an
                    // existing instance of the target in its task.
                    intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent1);
                }
            }
        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            int notifactionId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            // 点击通知时不做处理
        } else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
            sb.append("[MyReceiver] 用户收到到RICH PUSH CALLBACK: ").append(bundle.getString(JPushInterface.EXTRA_EXTRA));
        } else if(JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
            // Reads the flag from the intent itself and defaults to false when the extra is
            // absent.
            boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
            sb.append("[MyReceiver]").append(intent.getAction()).append(" connected state change to ")
                    .append(connected);
        } else {
            sb.append("[MyReceiver] Unhandled intent - ").append(intent.getAction());
        }
    }

}
