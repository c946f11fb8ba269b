/*
 * Shows an incoming call or meeting invite from a tab-separated "message" extra and lets the user
 * accept or decline it, starting VideoMeetingMusicService while the page is open and stopping it
 * in finish. The "isVideoCall" extra picks the mode: a one-to-one call fills roomId and peer,
 * while a group invite fills roomInfo with up to four members. Accepting a one-to-one call sends
 * an ENTER signal and waits for a 3008 message in handleMessage2 to open EmptyActivity; accepting
 * a group invite opens WebRtcChatActivity at once. Declining sends END for one-to-one calls only,
 * and both buttons update the stored CallRecord before closing.
 */
package cn.velnonia.webrtc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import bank.data.model.GroupMember;
import bank.net.ChatConnection;
import bank.service.VideoMeetingMusicService;
import bank.tools.DialogBuilder;
import bank.tools.ImageOptions;
import bank.tools.PermissionUtil;
import bank.app.AppContext;

import cn.velnonia.workgroup.BaseActivity;
import cn.velnonia.workgroup.R;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class SelectWebRtcToJoinActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Other side of a one-to-one call, built from the invite message and handed to EmptyActivity;
     * stays null for group invites.
     */
    private GroupMember peer;
    /**
     * Set only on the one-to-one path, so for a group invite it stays null and the 3008 branch of
     * handleMessage2 never matches.
     */
    private String roomId;
    private boolean isVideoCall;
    /**
     * Parsed group invite; null on the one-to-one path, and also null when parsing threw.
     */
    private WebRtcInvite roomInfo;
    /**
     * head5 holds the fourth member; there is no head4.
     */
    private ImageView publisherHead, head1, head2, head3, head5;
    private TextView publisherName, name1, name2, name3, name5, infoText, moreText;
    private Button ensureButton, stopButton;
    /**
     * Exit animation that finish passes to overridePendingTransition; stays exit1 unless the stop
     * button switches it before finishing.
     */
    private int exitAnimRes = R.anim.gp_webrtc_activity_exit1;
    /**
     * Kept as a field so finish stops the same service that onCreate started.
     */
    private Intent musicIntent;
    private boolean videoOn = true, audioOn = true;// 初始化开音视频

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Started before the layout is set, with play set to true.
        musicIntent = new Intent();
        musicIntent.putExtra("play", true);
        musicIntent.setClass(this, VideoMeetingMusicService.class);
        startService(musicIntent);
        setContentView(R.layout.gp_activity_select_web_rtc_to_join);
        isVideoCall = getIntent().getBooleanExtra("isVideoCall", false);
        publisherHead = (ImageView) findViewById(R.id.iv_head_publisher_webrtc_to_join);
        head1 = (ImageView) findViewById(R.id.iv_head1_webrtc_to_join);
        head2 = (ImageView) findViewById(R.id.iv_head2_webrtc_to_join);
        head3 = (ImageView) findViewById(R.id.iv_head3_webrtc_to_join);
        head5 = (ImageView) findViewById(R.id.iv_head5_webrtc_to_join);
        moreText = (TextView) findViewById(R.id.tv_more);
        ensureButton = (Button) findViewById(R.id.bt_ensure_webrtc_to_join);
        stopButton = (Button) findViewById(R.id.bt_stop_webrtc_to_join);
        publisherName = (TextView) findViewById(R.id.tv_name_publisher_webrtc_to_join);
        name1 = (TextView) findViewById(R.id.tv_name1_webrtc_to_join);
        name2 = (TextView) findViewById(R.id.tv_name2_webrtc_to_join);
        name3 = (TextView) findViewById(R.id.tv_name3_webrtc_to_join);
        name5 = (TextView) findViewById(R.id.tv_name5_webrtc_to_join);
        infoText = (TextView) findViewById(R.id.tv_info_webrtc_to_join);
        ensureButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        // A one-to-one call has no member list, so that area is hidden but keeps its space.
        if (isVideoCall) {
            ((View) findViewById(R.id.tv_member)).setVisibility(View.INVISIBLE);
            ((View) findViewById(R.id.ll_infos)).setVisibility(View.INVISIBLE);
        }
        if (isVideoCall) {
            String msg = getIntent().getStringExtra("message");
            // The limit of -1 keeps trailing empty fields, so field positions stay fixed even when
            // the last ones are blank.
            String[] msgArray = msg.trim().split("\t", -1);
            roomId = msgArray[1];
            peer = new GroupMember();
            // The peer id is the part of the room id from index 5 up to "_" plus the current
            // user's id; for a room id "xxxxx42_7" seen by user 7, indexOf gives 7 and the result
            // is "42". Without that suffix indexOf returns -1 and substring throws, and this path
            // has no catch.
            peer.setUserId(msgArray[1].substring(5, msgArray[1].indexOf("_" + AppContext.CurrentUser.getUserId())));
            peer.setHeadUrl(msgArray[2]);
            peer.setName(msgArray[3]);
            ImageLoader.getInstance().displayImage(msgArray[2], publisherHead, ImageOptions.avatarOptions);
            publisherName.setText(msgArray[3]);
        } else {
            try {
                String msg = getIntent().getStringExtra("message");
                String[] msgArray = msg.trim().split("\t", -1);
                // Reads the first seven fields, so a too short message ends here
                new StringBuilder().append(msgArray[0]).append(" ").append(msgArray[1]).append(" ")
                        .append(msgArray[2]).append(" ").append(msgArray[3]).append(" ").append(msgArray[4])
                        .append(" ").append(msgArray[5]).append(" ").append(msgArray[6]);
                String memberName1 = null;
                String memberId1 = null;
                String memberName2 = null;
                String memberId2 = null;
                String memberName3 = null;
                String memberId3 = null;
                String memberName4 = null;
                String memberId4 = null;
                // Pairs after the eight fixed fields, less one: 12 fields give (12-8)/2-1 = 1, 14
                // give 2, 16 give 3, 18 give 4. Integer division also maps 13 to 1 and 19 to 4.
                // Ten fields or fewer, or 20 or more, match no branch and leave every member null.
                int memlen = (msgArray.length - 8) / 2 - 1;
                // Pairs are read from index 8 onward, name first and then id.
                if (memlen == 1) {
                    memberName1 = msgArray[8];
                    memberId1 = msgArray[9];
                } else if (memlen == 2) {
                    memberName1 = msgArray[8];
                    memberId1 = msgArray[9];
                    memberName2 = msgArray[10];
                    memberId2 = msgArray[11];
                } else if (memlen == 3) {
                    memberName1 = msgArray[8];
                    memberId1 = msgArray[9];
                    memberName2 = msgArray[10];
                    memberId2 = msgArray[11];
                    memberName3 = msgArray[12];
                    memberId3 = msgArray[13];
                } else if (memlen == 4) {
                    memberName1 = msgArray[8];
                    memberId1 = msgArray[9];
                    memberName2 = msgArray[10];
                    memberId2 = msgArray[11];
                    memberName3 = msgArray[12];
                    memberId3 = msgArray[13];
                    memberName4 = msgArray[14];
                    memberId4 = msgArray[15];
                }
                // Index 7 is read here, so a message of fewer than eight fields throws and the
                // catch below leaves roomInfo null. The first argument is the current user's id,
                // followed by the eight fixed fields and the four member pairs.
                roomInfo = new WebRtcInvite(AppContext.CurrentUser.getUserId(), msgArray[0], msgArray[1], msgArray[2],
                        msgArray[3], msgArray[4], msgArray[5], msgArray[6], msgArray[7], memberName1, memberId1,
                        memberName2, memberId2, memberName3, memberId3, memberName4, memberId4);
                memberIds = new ArrayList<String>();
                ImageLoader.getInstance().displayImage(roomInfo.publisherHead, publisherHead, ImageOptions.avatarOptions);
                publisherName.setText(roomInfo.publisherName);
                infoText.setText("(" + roomInfo.groupName + ")\n邀请您加入视频会议");
                // Each slot is shown only when the invite holds that member's head, so empty slots
                // keep their layout visibility.
                if (roomInfo.member1Head != null) {
                    ImageLoader.getInstance().displayImage(roomInfo.member1Head, head1, ImageOptions.avatarOptions);
                    head1.setVisibility(View.VISIBLE);
                    name1.setText(roomInfo.member1Name);
                    name1.setVisibility(View.VISIBLE);

                }
                if (roomInfo.member2Head != null) {
                    ImageLoader.getInstance().displayImage(roomInfo.member2Head, head2, ImageOptions.avatarOptions);
                    head2.setVisibility(View.VISIBLE);
                    name2.setText(roomInfo.member2Name);
                    name2.setVisibility(View.VISIBLE);
                }
                if (roomInfo.member3Head != null) {
                    ImageLoader.getInstance().displayImage(roomInfo.member3Head, head3, ImageOptions.avatarOptions);
                    head3.setVisibility(View.VISIBLE);
                    name3.setText(roomInfo.member3Name);
                    name3.setVisibility(View.VISIBLE);

                }
                if (roomInfo.member4Head != null) {
                    ImageLoader.getInstance().displayImage(roomInfo.member4Head, head5, ImageOptions.avatarOptions);
                    head5.setVisibility(View.VISIBLE);
                    name5.setText(roomInfo.member4Name);
                    name5.setVisibility(View.VISIBLE);
                    // moreText is shown only when a fourth member is present.
                    moreText.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                // A parse failure is only printed; the page stays open with whatever views were
                // already set.
                e.printStackTrace();
            }
        }
    }

    /**
     * Reacts to three message codes: a dissolved meeting closes the page, 3008 opens EmptyActivity
     * for the matching room, and 3012 closes a one-to-one call that the other side hung up.
     */
    @Override
    public final void handleMessage2(Message msg) {
        switch (msg.what) {
            case 1316:// 视频会议已解散
                Toast.makeText(getApplicationContext(), "会议已解散", Toast.LENGTH_LONG).show();
                finish();
                break;
            // The flags keep their last values unless ChatConnection.nameById holds a PUB or UNPUB
            // state under "V" or "A" plus the room id; any other stored value leaves them
            // unchanged.
            case 3008:
                if (msg.obj.equals(roomId)) {
                    if (ChatConnection.nameById.containsKey("V" + roomId)) {
                        switch (ChatConnection.nameById.get("V" + roomId)) {
                            case "PUBVIDEO":
                                videoOn = true;
                                break;
                            case "UNPUBVIDEO":
                                videoOn = false;
                                break;
                            default:
                        }
                    }
                    if (ChatConnection.nameById.containsKey("A" + roomId)) {
                        switch (ChatConnection.nameById.get("A" + roomId)) {
                            case "PUBAUDIO":
                                audioOn = true;
                                break;
                            case "UNPUBAUDIO":
                                audioOn = false;
                                break;
                            default:
                        }
                    }
                }
                if (!msg.obj.equals(roomId)) {
                    break;
                }
                new StringBuilder().append(audioOn).append(" ").append(videoOn);
                // This part runs only for a 3008 message with a matching room id, with whatever
                // flags are set.
                Intent intent = new Intent(SelectWebRtcToJoinActivity.this, EmptyActivity.class);
                intent.putExtra("isAudioOn", audioOn);
                intent.putExtra("isVideoOn", videoOn);
                intent.putExtra("roomId", roomId);
                intent.putExtra("other", peer);
                // Passes the flags, room id and peer to EmptyActivity, then finishes this page,
                // which also stops the music service.
                startActivityForResult(intent, 0);
                overridePendingTransition(R.anim.gp_webrtcchat_enter, 0);
                finish();
                break;
            case 3012:// 挂断电话接收广播
                // The stored call record for the room is marked state "1" before closing, the same
                // state a declined one-to-one call gets in onClick.
                if (isVideoCall && roomId.equals(msg.obj)) {
                    Toast.makeText(this, "对方挂断了电话", Toast.LENGTH_SHORT).show();
                    CallRecord callRecord = CallRecordDao.getInstance().findRecord(AppContext.CurrentUser.getUserId(), roomId);
                    if (callRecord != null) {
                        callRecord.state = "1";
                        CallRecordDao.getInstance().updateRecord(callRecord);
                    }
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void finish() {
        // overridePendingTransition follows super.finish directly so the chosen exit animation
        // applies to this close.
        super.finish();
        // Closing by button, message or dialog passes through this override, so the service
        // started in onCreate is stopped along with the page.
        stopService(musicIntent);
        overridePendingTransition(R.anim.gp_webrtc_activity_enter, exitAnimRes);
        // Reset here so every way out of the page, by button, message or dialog, clears the flag
        // set when the invite opened it, and the next invite in the background opens it again.
        AppContext.emptyActivityStarted = false;
    }

    @Override
    public void onClick(View v) {
        // Both buttons look up the call record by the current user and room id, taken from roomId
        // on the one-to-one path and from the parsed invite otherwise.
        int id = v.getId();
        CallRecord callRecord;
        if (isVideoCall) {
            callRecord = CallRecordDao.getInstance().findRecord(AppContext.CurrentUser.getUserId(), roomId);
        } else {
            callRecord = CallRecordDao.getInstance().findRecord(AppContext.CurrentUser.getUserId(), roomInfo.roomId);
        }

        if (id == R.id.bt_stop_webrtc_to_join) {
            // Set before finish so a decline closes with the other exit animation.
            exitAnimRes = R.anim.gp_webrtc_activity_exit;
            if (callRecord != null) {
                // A declined invite is marked "0" in hasRead, while accepting sets "1" below.
                callRecord.hasRead = "0";
            }
            if (isVideoCall) {
                // Only one-to-one calls send END to the room; a declined group invite just closes
                // this page.
                RoomSignalTasks.SignalTask task = new RoomSignalTasks.SignalTask();
                task.execute("END", roomId);
                if (callRecord != null) {
                    callRecord.state = "1";
                }
            }
            if (callRecord != null) {
                CallRecordDao.getInstance().updateRecord(callRecord);
            }
            finish();
        } else if (id == R.id.bt_ensure_webrtc_to_join) {
            // The join goes ahead only when this call returns false; otherwise nothing more
            // happens on this tap, and the user taps again after onRequestPermissionsResult.
            if (!PermissionUtil.requestCameraAudioPermission(this, true)) {
                if (isVideoCall) {
                    // Disabled so a second tap cannot send another ENTER; the page then waits for
                    // a 3008 message for this room in handleMessage2.
                    ensureButton.setEnabled(false);
                    ensureButton.setClickable(false);
                    RoomSignalTasks.SignalTask task = new RoomSignalTasks.SignalTask();
                    task.execute("ENTER", roomId);
                } else {
                    // Group invites skip the signalling step and open the chat page with the room
                    // and group ids from the invite.
                    Intent intent = new Intent(this, WebRtcChatActivity.class);
                    intent.putExtra("roomUri", roomInfo.roomUri);
                    intent.putExtra("roomId", roomInfo.roomId);
                    intent.putExtra("discussionId", roomInfo.discussionId);
                    intent.putExtra("groupId", roomInfo.groupId);
                    startActivityForResult(intent, 0);
                    overridePendingTransition(R.anim.gp_webrtcchat_enter, 0);
                }
                if (callRecord != null) {
                    callRecord.hasRead = "1";
                    CallRecordDao.getInstance().updateRecord(callRecord);
                }
                // Only the group path closes here; the one-to-one page stays open until
                // handleMessage2 finishes it.
                if (!isVideoCall) {
                    finish();
                }
            }
        }
    }

    /**
     * Assigned an empty list while parsing a group invite.
     */
    ArrayList<String> memberIds;

    /**
     * Handles only the camera and audio request code. A non-empty result for which the permission
     * call still returns true shows a dialog that cannot be dismissed: OK asks again and cancel
     * closes the page. An empty result, as when the request was interrupted, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PermissionUtil.requestCameraAudio) {
            if (grantResults.length > 0) {
                if (PermissionUtil.requestCameraAudioPermission(this, false)) {
                    new DialogBuilder(this).builder().setTitle("提醒").setMessage("请开启权限").setNotCancelable()
                            .setPositiveButton("确定", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PermissionUtil.requestCameraAudioPermission(SelectWebRtcToJoinActivity.this, true);
                        }
                    }).setNegativeButton("取消", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    }).show();
                }
            }
        } else {
            // Any other request code goes to the base class.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
