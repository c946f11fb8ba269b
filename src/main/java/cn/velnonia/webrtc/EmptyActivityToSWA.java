/*
 * Relays the call-type flag and message extra to SelectWebRtcToJoinActivity with an enter
 * animation, then finishes itself.
 */
package cn.velnonia.webrtc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.velnonia.workgroup.R;

public class EmptyActivityToSWA extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = new Intent(this, SelectWebRtcToJoinActivity.class);
		// The flag is false whenever the caller omits it.
		intent.putExtra("isVideoCall", getIntent().getBooleanExtra("isVideoCall", false));
		intent.putExtra("message", getIntent().getStringExtra("message"));
        startActivity(intent);
        // Zero as the exit animation gives this closing screen no animation of its own.
        overridePendingTransition(R.anim.gp_webrtc_activity_enter, 0);
        finish();
	}

}
