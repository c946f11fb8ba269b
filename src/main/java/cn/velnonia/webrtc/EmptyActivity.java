/*
 * Forwards the launching intent's audio, video, room and other extras to VideoCallActivity, plays
 * an enter animation, then finishes so this screen never stays on the stack.
 */
package cn.velnonia.webrtc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.velnonia.workgroup.R;

public class EmptyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, VideoCallActivity.class);
		// Both media flags default to on when the caller leaves them out.
		intent.putExtra("isAudioOn", getIntent().getBooleanExtra("isAudioOn", true));
		intent.putExtra("isVideoOn", getIntent().getBooleanExtra("isVideoOn", true));
		intent.putExtra("roomId", getIntent().getStringExtra("roomId"));
		intent.putExtra("other", getIntent().getSerializableExtra("other"));
		startActivityForResult(intent, 0);
		overridePendingTransition(R.anim.gp_webrtcchat_enter, 0);
		finish();
	}

}
