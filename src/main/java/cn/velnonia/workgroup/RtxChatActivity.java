/*
 * Runs a chat screen. It loads stored messages by sequence range into a MessageAdapter, builds
 * outgoing text, voice, picture, video and location messages, and hands them to the reporter and
 * dispatcher queues of the shared NetService connection manager. Media messages appear first with
 * a local path. An AsyncTask then uploads the file and, on a JSON success reply, sends the packet
 * with the server file ids under the same priority number. Sent messages wait in pendingMessages
 * until onRecall removes them, or until a Timer task marks them failed through MessageHandler.
 * Updates from other threads arrive as Message codes in handleMessage2.
 */
package cn.velnonia.workgroup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import bank.app.AppContext;
import bank.custom.adapter.EmojiGridAdapter;
import bank.custom.adapter.EmotionPagerAdapter;
import bank.custom.adapter.MessageAdapter;
import bank.custom.adapter.ViewPagerAdapter;
import bank.custom.listener.ChatListener;
import bank.custom.ui.TimeoutProgressDialog;
import bank.custom.ui.VolumeViewer;
import bank.data.model.GroupInfo;
import bank.data.model.GroupMember;
import bank.database.SessionDatabase;
import bank.userdb.SqliteUserStore;
import bank.net.ChatMessage;
import bank.net.EmojiTable;
import bank.net.Packet;
import bank.net.PacketWrapper;
import bank.net.RecallNotice;
import bank.net.SyncTask;
import bank.service.NetService;
import bank.tools.ChatDatabase;
import bank.tools.ClipboardUtil;
import bank.tools.FileUtils;
import bank.tools.HttpUploader;
import bank.tools.ImageCopier;
import bank.tools.ImageOptions;
import bank.tools.Md5;
import bank.tools.PermissionUtil;
import bank.tools.Preferences;
import bank.voice.VoiceRecorder;

import cn.velnonia.webrtc.VideoCallActivity;
import cn.dreamtobe.kpswitch.util.KPSwitchConflictUtil;
import cn.dreamtobe.kpswitch.util.KeyboardUtil;
import cn.dreamtobe.kpswitch.widget.KPSwitchPanelLinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity implements the refresh, click, list-item and ChatListener callbacks itself, so
 * onCreate registers it for most views and for the connection manager. That registration is
 * dropped in onStop and finish. It is restored in onRestart and when the friend screen returns.
 */
public class RtxChatActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, AdapterView.OnItemLongClickListener,
        AdapterView.OnItemClickListener, ChatListener {
    /*
     * 视图控件
     */
    protected ImageView volumeImage;
    /**
     * popButton opens the attachment grid, and sendButton takes its place while the input has
     * text. voiceButton and keyboardButton switch between the text field and the hold-to-talk
     * sendVoiceButton.
     */
    protected Button sendButton, popButton, voiceButton, keyboardButton, sendVoiceButton;
    protected ListView chatList;
    /**
     * When checked, the next text message gets format byte -128 instead of 0. The context menu
     * treats both values as text.
     */
    protected CheckBox mustReadBox;
    protected EditText inputEdit;
    private TextView titleView;
    private TextView rightTextView;
    private TextView volumeNumView;
    private TextView volumeTextView;
    private ImageView rightIcon;
    private SwipeRefreshLayout refreshLayout;
    /*
     * 数据存储
     */
    private SqliteUserStore userStore;
    /**
     * userBean is the chat partner or group from the intent extra "Bean". Its id becomes
     * sessionId, and its session name keys every database query. currentUser is the signed-in
     * member; it scopes those queries and the chat directory.
     */
    private GroupMember userBean;
    private GroupMember currentUser;
    /*
     * 聊天相关
     */
    protected String sessionId;
    /**
     * Holds the visible list. Its firstSeq, nextIndex and messages fields are read here to page
     * history, number new messages and skip duplicates of incoming ones.
     */
    protected MessageAdapter messageAdapter;
    /**
     * Set by onItemLongClick just before the context menu opens. onCreateContextMenu and
     * onContextItemSelected both read it, so it must be set before either runs.
     */
    protected ChatMessage selectedMessage;
    /**
     * Messages sent but not yet confirmed. They are added on the UI thread. onRecall removes them
     * when a matching notice arrives, and PendingMessageChecker removes them on the timer thread
     * when they time out. Both removers lock the messageChecker object.
     */
    private Vector<ChatMessage> pendingMessages;
    /**
     * Scheduled in onCreate with a period of 6000 ms. The checker cancels it on its first run
     * after finish clears active.
     */
    private Timer timer;
    private PendingMessageChecker messageChecker;
    /**
     * A MessageHandler created on the UI thread, so the failure notices that the timer thread
     * posts are applied on that thread.
     */
    private Handler handler;
    private static boolean defaultFlag = false;

    private boolean mustRead = false;
    /**
     * Cleared only in finish. Once PendingMessageChecker sees false, it cancels the timer instead
     * of scanning.
     */
    private boolean active = true;
    private boolean refreshing = false;
    /**
     * Counts the database re-reads inside one loadMessageRange call. It is capped at 3 and reset
     * to 0 after each load.
     */
    private int retryCount = 0;

    /*
     * 表情
     */
    private ViewPager emotionPager; // 表情页
    private ArrayList<View> emotionViews;// 表情数据集合
    private ImageView[] dotViews; // 表示点
    private ViewGroup dotGroup;

    /*
     * 语音
     */
    private VoiceRecorder voiceRecorder;// 语音发送管理者
    /**
     * voiceFileName is rebuilt on every press of the voice button as msg_p2g_<millis>_<unique
     * id>.amr. voiceDuration holds whole seconds followed by two single quotes, for example "3''".
     */
    private String voiceFileName = "", voiceDuration = ""; // 录音文件名称 录音时间

    /**
     * Supplies newUniqueId, whose result is built into every media file name after the millisecond
     * timestamp.
     */
    private Md5 md5;
    /**
     * openCamera sets this before launching the camera, and request 1 in onActivityResult reads it
     * back to find the photo. sendPicture also overwrites it for every picture it sends.
     */
    private String imageFileName;
    /**
     * Relative path "workgroup/<current user id>" under FileUtils.externalRoot, filled by
     * ensureChatDir. It stays empty until a gallery or camera action calls that method.
     */
    String chatDir = "";

    protected ImageView backIcon;

    private int sessionType = 0; // 主要用于历史消息查询时区分个人聊天与群聊
    private ProgressBar progressBar; // 进度条
    private int skipCount = 0;
    private int pageSize = 20;

    KPSwitchPanelLinearLayout panelRoot;// 表情
    private TimeoutProgressDialog progressDialog;
    /**
     * Bookkeeping for a picture batch. pictureCount is the number of gallery paths and
     * pictureRandomNums holds each picture's priority in send order. pictureAdded is the next slot
     * filled by sendPicMessage, and picturesSent is the next slot read by sendThumbPicMessage. All
     * of them reset once picturesSent reaches pictureCount.
     */
    private int pictureCount = 0; // 本次选择的图片数量
    private int[] pictureRandomNums;
    private int pictureAdded = 0;
    private int picturesSent = 0;
    /*
     * 适配器
     */
    private ViewPagerAdapter viewPagerAdapter;
    private ArrayList<GridView> gridViews;
    private ViewPager hideVp;
    /**
     * Rows for the single attachment grid page built in onCreate. moudelAdapter binds each row's
     * "image" and "text" keys to the item layout.
     */
    private List<Map<String, Object>> moudelItems;
    private SimpleAdapter moudelAdapter;
    private LinearLayout bottomVp;
    private LinearLayout bottomEmotion;
    private LinearLayout chatLayout;
    private int messageCount = 0; // 消息总数
    private final int reserved = 0;
    private ArrayList<View> dots;
    private RelativeLayout bottomLayout;
    /**
     * Source of the sequence bounds (getLastSeq, queryMinSeq) that drive both the first history
     * load and pull-to-refresh paging.
     */
    private SessionDatabase appData;
    RelativeLayout inputGroup;
    Button popEmotionButton;
    private Dialog voiceDialog;
    private RelativeLayout volumeLayout;
    private RelativeLayout exitLayout;
    private VolumeViewer volumeViewer;

    View inputLine;
    private int sendSeq = 0;
    /**
     * Screen density from DisplayMetrics. It is divided by 160 with integer division to scale the
     * input bar, so 240 dpi gives a factor of 1 and 480 dpi a factor of 3.
     */
    private int densityDpi = 0;
    /**
     * Touch Y threshold, measured relative to the voice button. While recording, dragging the
     * finger above it switches the dialog to cancel mode.
     */
    private int cancelY = 0;

    private boolean voiceRecording = false;

    /**
     * Each branch re-runs the matching PermissionUtil check with false as its second argument and
     * treats a false return as granted, then opens the feature that asked for it. A true return
     * shows a toast asking the user to enable the permission. An empty grantResults array does
     * nothing. The audio branch opens nothing on success, because recording starts only on the
     * next press of the voice button.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PermissionUtil.requestStorage) {
            if (grantResults.length > 0) {
                if (!PermissionUtil.requestStoragePermission(this, false)) {
                    openGallery();
                } else {
                    Toast.makeText(this, "请开启权限", Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == PermissionUtil.requestStorageCamera) {
            if (grantResults.length > 0) {
                if (!PermissionUtil.requestStorageCameraPermission(this, false)) {
                    openCamera();
                } else {
                    Toast.makeText(this, "请开启权限", Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == PermissionUtil.requestStorageAudioCamera) {
            if (grantResults.length > 0) {
                if (!PermissionUtil.requestStorageAudioCameraPermission(this, false)) {
                    openVideoRecord();
                } else {
                    Toast.makeText(this, "请开启权限", Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == PermissionUtil.requestLocationPhone) {
            if (grantResults.length > 0) {
                if (!PermissionUtil.requestLocationPhonePermission(this, false)) {
                    openLocation();
                } else {
                    Toast.makeText(this, "请开启权限", Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == PermissionUtil.requestAudio) {
            if (grantResults.length > 0) {
                if (PermissionUtil.requestAudioPermission(this, false)) {
                    Toast.makeText(this, "请开启权限", Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * 确保对话目录被创建
     */
    private void ensureChatDir() {
        // Uses currentUser, so it can run only after onCreate has read AppContext.CurrentUser.
        // Every media path below is FileUtils.externalRoot + chatDir + separator + file name.
        chatDir = "workgroup" + File.separator + currentUser.getId();
        if (!FileUtils.externalDirExists(chatDir)) {
            FileUtils.createExternalDirs(chatDir);
        }
    }

    /**
     * 从数据库加载聊天记录
     *
     * @param startSeq
     * @param endSeq
     */
    private void loadHistory(int startSeq, int endSeq) {
        // Replaces the list rather than merging into it, which suits the first load in onCreate.
        // loadMessageRange is the merging variant used for paging.
        messageAdapter.clearMessages(); // 清空列表

        // Reads every stored message with a sequence from startSeq to endSeq for this user and
        // session. sessionType separates the two kinds of chat in the query.
        List<ChatMessage> messageInfos = ChatDatabase.getInstance(this).loadMessagesBySeqRange(currentUser.getId(), userBean.getSessionName(), sessionType, startSeq, endSeq);
        // 从数据库读取出本次消息范围内所有消息
        for (ChatMessage messageInfo : messageInfos) {
            // A null body becomes "" because the copy menu and the resend code call string methods
            // on this field.
            if (messageInfo.getReceiverName() == null) {
                messageInfo.setReceiverName("");
            }
            messageAdapter.appendMessage(messageInfo);

            // 加载待发送的消息并加入到消息集合中
            List<ChatMessage> list = ChatDatabase.getInstance(this).loadPendingMessages(currentUser.getId(), userBean.getSessionName(), sessionType, messageInfo.version);
            // After each stored message, the unsent messages the database ties to its version are
            // appended right behind it. Pending or failed sends therefore reappear at the point
            // where they were written.
            for (ChatMessage pmsg : list) {
                if (pmsg.getReceiverName() == null) {
                    pmsg.setReceiverName("");
                }
                messageAdapter.appendMessage(pmsg);
            }
        }

        // One notify after all appends redraws the list once. The unread and mention counters on
        // the shared userBean are then cleared so the session list shows the session as read.
        messageAdapter.notifyDataSetChanged();
        progressBar.setVisibility(View.GONE);

        // 刷新左侧列表
        userBean.unreadCount = 0;
        userBean.atCount = 0;
    }

    /**
     * 发送图片类型的消息
     *
     * @param path 文件路径
     */
    private void sendPicMessage(String path) {
        // Creates the local placeholder for a picture: format 2, the local file path as body, a
        // fresh random priority, the adapter's next index and a timestamp. Only the reporter queue
        // receives it here. The dispatcher packet with the server file ids is built later in
        // sendThumbPicMessage, once the upload returns.
        GroupMember owner = AppContext.CurrentUser;

        ChatMessage message = new ChatMessage(owner
                .getId(), owner.getName(),
                sessionId, userBean
                .getName(), path, getCurrentTimeString(), owner.getId(),
                (byte) 2);
        message.setMsgType(sessionType);
        message.setSelf(true);
        message.setSessionId(sessionId);
        message.content = userBean.getSessionName();
        message.setPeerId(currentUser.getCode());
        message.setPriority(ImageOptions.randomNum());

        // In a batch, each placeholder's priority is stored in send order so sendThumbPicMessage
        // can reuse it. With two pictures, the first call fills slot 0 and the second fills slot
        // 1, leaving pictureAdded at 2. The array is created here if onActivityResult did not
        // already create it.
        if (pictureCount > 1) {
            if (pictureRandomNums != null) {
                pictureRandomNums[pictureAdded] = message.getPriority();
                pictureAdded++;
            } else {
                pictureRandomNums = new int[pictureCount];
                pictureRandomNums[pictureAdded] = message.getPriority();
                pictureAdded++;
            }
        }

        message.ttl = 0;
        message.index = messageAdapter.nextIndex;
        message.timestamp = ImageOptions.timestamp();

        // The latest priority is also stored under "MesRandom". For a single picture,
        // sendThumbPicMessage reads it back so the placeholder and the final message share one
        // priority.
        AppContext.preferences.put("MesRandom", message.getPriority());

        if (NetService.connectionManager != null) {
            NetService.connectionManager.reporter.enqueue(message);
        }
        messageAdapter.addMessage(message);
        messageCount++;
    }

    /**
     * 发送图片
     *
     * @param path     图片路径
     * @param fromFile 为 true 时不把原图复制到对话目录
     */
    private void sendPicture(String path, boolean fromFile) {
        // The file is named msg_p2g_<current millis>_<unique id from the peer id>.jpeg and placed
        // inside the chat directory.
        imageFileName = "msg_p2g_" + System.currentTimeMillis() + "_"
                + md5.newUniqueId(userBean.getId()) + ".jpeg";
        String targetImageURI = FileUtils.externalRoot + chatDir + File.separator + imageFileName;

        // A gallery pick is copied into the chat directory. On a resend, fromFile is true and the
        // existing path is used unchanged, with no copy.
        if (!fromFile) {
            try {
                ImageCopier.copy(path, new File(targetImageURI));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            targetImageURI = path;
        }
        // The placeholder is shown before the upload starts. ChatPicUploadTask receives deletePic
        // true, so the file at this path is removed after a successful upload.
        sendPicMessage(targetImageURI);
        new ChatPicUploadTask(targetImageURI, true).execute();
    }

    /**
     * 加载该范围内的消息，与当前列表中的消息合并、去重并排序
     *
     * @param startSeq
     * @param endSeq
     */
    private void loadMessageRange(int startSeq, int endSeq) {
        // localChatSeq ends up holding the oldest sequence shown before the load. The code later
        // uses it to scroll back to that message.
        int localChatSeq = 0;
        List<ChatMessage> chatDataList = new ArrayList<>();
        // Reads from the database until the row count equals the size of the range asked for, or
        // three retries have passed. When the oldest shown sequence is above endSeq, the range
        // ends at endSeq; otherwise it ends at the session's last stored sequence. Example:
        // startSeq 21 and entSeq 40 expect 20 rows, so 18 rows causes a retry.
        while (true) {
            localChatSeq = messageAdapter.firstSeq;//本地聊天序列号
            int entSeq; //结束
            if (localChatSeq > endSeq) {
                entSeq = endSeq;
            } else {
                entSeq = appData.getLastSeq(currentUser.getId(), userBean.getSessionName());
            }
            chatDataList = ChatDatabase.getInstance(this).loadMessagesBySeqRange(currentUser.getId(), userBean.getSessionName(), sessionType, startSeq, entSeq);
            // 从数据库读取出本次消息范围内所有消息
            if ((chatDataList.size() == (entSeq - startSeq + 1)) || retryCount >= 3) {
                break;
            } else {
                endSeq = entSeq;
                retryCount++;
            }
        }
        retryCount = 0;
        // Puts the loaded rows and the rows already on screen into one list, then rebuilds the
        // adapter from it.
        List<ChatMessage> infos = new ArrayList<>();
        infos.addAll(chatDataList);
        infos.addAll(messageAdapter.getMessages());
        messageAdapter.clearMessages();
        //去重，排序

        //去重
        Set<ChatMessage> sets = new HashSet<>();
        // The HashSet keeps the first occurrence of each message as judged by ChatMessage
        // equality. Any entry whose count field is 2 is dropped entirely.
        List<ChatMessage> newInfos = new ArrayList<>();
        for (int i = 0; i < infos.size(); i++) {
            ChatMessage entity = infos.get(i);
            if (sets.add(entity) && entity.count != 2) {
                newInfos.add(entity);
            }
        }
        //排序
        infos.clear();
        infos.addAll(newInfos);
        // Sorts by version in ascending order so older sequences sit at the top. If the sort
        // throws, the merged order is kept and the error is only logged.
        try {
            Collections.sort(infos, new Comparator<ChatMessage>() {
                @Override
                public int compare(ChatMessage o1, ChatMessage o2) {
                    return o1.version - o2.version;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (ChatMessage info : infos) {
            messageAdapter.appendMessage(info);
        }
        messageAdapter.notifyDataSetChanged();

        // 刷新左侧列表
        userBean.unreadCount = 0;
        userBean.atCount = 0;
        // Stops the pull-to-refresh spinner that onRefresh started, whether or not older rows were
        // found.
        refreshLayout.setRefreshing(false);
        // 定位到加载前的第一条消息
        if (localChatSeq > endSeq) {
            // Runs only when older messages were put above the old first one. It posts what 0 with
            // that message's new list index, and handleMessage2 calls setSelection so the view
            // stays where the user was reading.
            List<ChatMessage> list = messageAdapter.messages;
            int length = list.size();
            for (int i = 0; i < length; i++) {
                ChatMessage messageInfo = list.get(i);
                if (messageInfo.version == localChatSeq) {
                    Message message = Message.obtain();
                    message.what = 0;
                    message.arg1 = i;
                    enqueueMessage(message);
                }
            }
        }
    }

    /**
     * 打开相册
     */
    final void openGallery() {
        // Opens ImagePickerActivity with request code 0. Its result arrives in onActivityResult as
        // the chosen paths joined by "###".
        if (FileUtils.isExternalStorageAvailable()) {
            ensureChatDir();
            Intent v4 = new Intent(this,
                    ImagePickerActivity.class);
            startActivityForResult(v4, 0);
        } else {
            Toast.makeText(this, "未找到存储卡，无法找到相册！",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 拍照
     */
    final void openCamera() {
        if (FileUtils.isExternalStorageAvailable()) {
            // The "output" extra makes the camera write the full-size photo into the chat
            // directory under imageFileName, which request code 1 later checks. The unique-id part
            // comes from "T" plus the peer id.
            Intent v4 = new Intent("android.media.action.IMAGE_CAPTURE");

            ensureChatDir();
            imageFileName = "msg_p2g_" + System.currentTimeMillis() + "_"
                    + md5.newUniqueId("T" + userBean.getId()) + ".jpeg";
            v4.putExtra("output", Uri.fromFile(new File(FileUtils.externalRoot + chatDir + File.separator + imageFileName)));
            startActivityForResult(v4, 1);
        } else {
            Toast.makeText(this, "未找到存储卡，无法存储照片！",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Request code 3. The result is expected to carry the "pictureName" and "videoName" extras.
     */
    final void openVideoRecord() {
        Intent intent = new Intent(this, RecordVideoActivity.class);
        intent.putExtra("userId", userBean.getId());
        startActivityForResult(intent, 3);
    }

    /**
     * Request code 4. The result is expected to carry a "location" double array and a "loc_msg"
     * string.
     */
    final void openLocation() {
        Intent intent = new Intent(this, LocationDemo.class);
        intent.putExtra("userId", userBean.getId());
        startActivityForResult(intent, 4);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If another screen set exitFlag, the flag is consumed and this chat finishes. The result
        // below is still processed afterwards.
        if (AppContext.getInstance().exitFlag) {
            AppContext.getInstance().exitFlag = false;
            finish();
        }
        // Result code 0 is RESULT_CANCELED, so a cancelled pick, photo or recording sends nothing.
        if (resultCode != 0) {
            switch (requestCode) {
                case 0:
                    if (data != null) {
                        try {
                            // The picker joins all chosen paths with "###". For example,
                            // "a.jpg###b.jpg" gives pictureCount 2 and a two-slot priority array,
                            // and each non-empty path is sent in turn. A failure on one path is
                            // logged and the other paths still go out.
                            String imgPath = data.getStringExtra("path");
                            String[] pathArray = imgPath.split("###");
                            pictureCount = pathArray.length;
                            if (pictureCount > 1) {
                                pictureRandomNums = new int[pictureCount];
                            }
                            if (pathArray != null) {
                                for (String forP : pathArray) {
                                    if (forP != null && (!forP.isEmpty())) {
                                        try {
                                            sendPicture(forP, false);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            } else {
                                // 从系统照相机返回的工作用
                                if (data.getExtras() != null) {
                                    Bitmap bitmap = (Bitmap) data
                                            .getExtras().get("data");

                                    ContentResolver cr = getContentResolver();

                                    Uri imageUri = Uri.parse(MediaStore.Images.Media
                                            .insertImage(cr, bitmap, null, null));
                                    Cursor cursor = this
                                            .managedQuery(
                                                    imageUri,
                                                    new String[]{android.provider.MediaStore.Images.Media.DATA},
                                                    null, null, null);
                                    int columnIndex = cursor
                                            .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                                    cursor.moveToFirst();
                                    String filePath = cursor
                                            .getString(columnIndex);
                                    if (filePath != null && (!filePath.isEmpty())) {
                                        try {
                                            sendPicture(filePath, false);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else {
                                    showLongToast("图片获取失败");
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                // The camera app wrote the photo to imageFileName. It is sent with deletePic
                // false, so the photo stays in the chat directory after upload.
                case 1:
                    try {
                        if (FileUtils
                                .externalFileExists(imageFileName, chatDir)) {
                            String targetImageURI = FileUtils.externalRoot + chatDir + File.separator + imageFileName;
                            try {
                                ImageCopier.copy(targetImageURI, new File(targetImageURI));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            sendPicMessage(targetImageURI);
                            new ChatPicUploadTask(targetImageURI, false).execute();
                        } else {
                            Toast.makeText(this, "未找到存储卡，无法存储照片！",
                                    Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Return from RtxFriendActivity. Code 10 empties the list and re-registers, 9 only
                // re-registers, and 1 passes the result up and closes this chat. Re-registering is
                // needed because onStop removed this listener while the other screen was in front.
                case 2:
                    if (resultCode == 10) {

                        messageAdapter.clearMessages();
                        messageAdapter.notifyDataSetChanged();

                        if (NetService.connectionManager != null) {
                            NetService.connectionManager.registerListener(this);
                        }
                    } else if (resultCode == 9) {
                        if (NetService.connectionManager != null) {
                            NetService.connectionManager.registerListener(this);
                        }
                    } else if (resultCode == 1) {
                        setResult(1, data);
                        finish();
                    }
                    break;
                // Shows the video placeholder first, then starts the upload with the returned
                // priority. The later packet and the progress updates then refer to the same
                // message.
                case 3:
                    String pictureName = data.getStringExtra("pictureName");
                    String videoName = data.getStringExtra("videoName");
                    if (pictureName != null && videoName != null) {
                        int priority = sendVideoMessage(pictureName, videoName);
                        new PicVideoUploadTask(pictureName, videoName, priority).execute();
                    }
                    break;
                // A location needs no upload and is sent at once. The body is the part of loc_msg
                // before its first comma, then both coordinates, joined by "|". For example,
                // loc_msg "Park,City" with location {31.2, 121.5} gives "Park|31.2|121.5". The
                // priority goes into packet.num, and the message goes to both queues and to
                // pendingMessages.
                case 4:
                    if (NetService.connectionManager == null) {
                        Toast.makeText(getApplicationContext(), "网络异常，请稍后再试", Toast.LENGTH_LONG).show();
                        return;
                    }
                    double[] location = data.getDoubleArrayExtra("location");
                    String locationMsg = data.getStringExtra("loc_msg");
                    String[] locationInfo = locationMsg.split(",");
                    String locationInfo2 = locationInfo[0] + "|" + Double.toString(location[0]) + "|" + Double.toString(location[1]);
                    GroupMember senderInfo = AppContext.CurrentUser;
                    ChatMessage chatMessage = new ChatMessage(senderInfo.getId(), senderInfo.getName(), sessionId, userBean.getName(),
                            locationInfo2, getCurrentTimeString(), senderInfo.getId(), (byte) 4);
                    chatMessage.setMsgType(sessionType);
                    chatMessage.setSelf(true);
                    chatMessage.setSessionId(sessionId);
                    chatMessage.setPeerId(currentUser.getCode());
                    chatMessage.content = userBean.getSessionName();
                    chatMessage.setPriority(ImageOptions.randomNum());
                    Packet packet = new Packet((byte) 40, (byte) 100, senderInfo.getId(), sessionId);
                    packet.num = chatMessage.getPriority();
                    packet.name = senderInfo.getName();
                    packet.setSubField(locationInfo[0] + "|" + location[0] + "|" + location[1]);
                    packet.subtype = 4;
                    if (NetService.connectionManager != null) {
                        NetService.connectionManager.dispatcher.enqueue(new PacketWrapper(packet));
                    }
                    messageAdapter.addMessage(chatMessage);
                    messageCount++;
                    if (NetService.connectionManager != null) {
                        NetService.connectionManager.reporter.enqueue(chatMessage);
                    }
                    pendingMessages.add(chatMessage);
                    messageAdapter.notifyDataSetChanged();
                    break;
            }
        }
    }

    /**
     * 加载更多历史消息
     */
    @Override
    public void onRefresh() {
        // Refresh ends at once when getNearGpMsg returns null or an empty string for this user and
        // peer.
        String name = AppContext.chatDatabase.getNearGpMsg(currentUser.getId(), userBean.getId());
        if (name == null) {
            refreshLayout.setRefreshing(false);
            return;
        } else if (name.length() == 0) {
            refreshLayout.setRefreshing(false);
            return;
        }

        // firstSeq is the oldest sequence shown. A value of 1 means the start of the history is
        // already on screen, so nothing more is loaded.
        int seq = messageAdapter.firstSeq;//本地seq
        int startSeq = appData.queryMinSeq(currentUser.getId(), userBean.getSessionName(), seq);

        if (seq == 1) {
            showLongToast("没有更多聊天记录");
            refreshLayout.setRefreshing(false);
            return;
        }

        // If the database holds an older block (startSeq is non-zero and differs from the first
        // shown), that block up to seq - 1 is loaded locally; firstSeq 41 with queryMinSeq 21
        // loads 21 to 40. Otherwise SyncTask is started with the session name, the current first
        // sequence and "0".
        if (startSeq != 0 && seq != startSeq) {
            loadMessageRange(startSeq, seq - 1);
        } else {
            // 加载服务器上的历史消息节点
            String[] params = new String[]{userBean.getSessionName(), String.valueOf(seq), "0"};
            new SyncTask().execute(params);
        }
    }

    @Override
    public void onClick(View v) {
        // One handler serves every view registered with this activity, branching on the view id.
        int id = v.getId();
        // Tapping the input resets the emotion button icon and the underline and returns focus to
        // the text field.
        if (id == R.id.chat_input) {
            popEmotionButton.setBackgroundResource(R.drawable.gp_pop_emotion);
            inputLine.setBackgroundResource(R.drawable.gp_below_line_fucosed);
            inputEdit.requestFocus();
        } else if (id == R.id.chat_send) {
            //发送消息
            if (NetService.connectionManager == null) {
                Toast.makeText(getApplicationContext(), "网络异常，请稍后再试", Toast.LENGTH_LONG)
                        .show();
                return;
            }

            // Blank or whitespace-only input is cleared and refused with a toast. Nothing is
            // queued or added to the list.
            String text = inputEdit.getText().toString().trim();
            if (text.trim().isEmpty()) {
                inputEdit.setText("");
                showShortToast("内容不能为空");
            } else {
                String realText;
                if (!(inputEdit.getText().toString().trim()).equals(text)) {
                    realText = "!!!!!!!";
                } else {
                    if (inputEdit.getText().toString().trim().equals(
                            text)) {
                        // The editable text is converted to HTML so that emoji image spans
                        // survive, and EmojiTable.convertHtml then rewrites that HTML into the
                        // message body.
                        realText = EmojiTable.convertHtml(Html.toHtml(inputEdit
                                .getText()));
                    } else {
                        realText = text;
                    }
                }
                // Bodies are capped at 300 characters. For example, a 350-character body keeps
                // only characters 0 to 299.
                if (realText.length() > 300) {
                    realText = realText.substring(0, 300);
                }

                if (!"".equals(realText)) {
                    // -128 marks a must-read message. The same byte becomes both the message
                    // format and the packet subtype.
                    byte mreadFlag = 0;
                    if (mustReadBox.isChecked()) {
                        mreadFlag = -128;
                    }
                    ChatMessage chatMessage = new ChatMessage(currentUser.getId(), currentUser.getName(),
                            sessionId, userBean.getName(), realText,
                            getCurrentTimeString(), currentUser.getId(),
                            mreadFlag);
                    chatMessage.setMsgType(sessionType);
                    chatMessage.setSelf(true);
                    chatMessage.setSessionId(sessionId);
                    chatMessage.content = userBean.getSessionName();
                    chatMessage.setPeerId(currentUser.getCode());
                    // The random priority links this message to its packet through packet.num. It
                    // is also the value onRecall compares against incoming notices.
                    chatMessage.setPriority(ImageOptions.randomNum());
                    chatMessage.status = ChatMessage.SendState.SENDING;
                    chatMessage.index = messageAdapter.nextIndex;
                    chatMessage.timestamp = ImageOptions.timestamp();

                    if (NetService.connectionManager != null) {
                        NetService.connectionManager.reporter.enqueue(chatMessage);
                    }

                    Packet packet = new Packet((byte) 40, (byte) 100, currentUser.getId(), sessionId);
                    packet.num = chatMessage.getPriority();
                    packet.name = currentUser.getName();
                    // The packet carries the body with each "<br>" turned back into a newline.
                    packet.setSubField(chatMessage.getReceiverName().replaceAll("<br>", "\n"));
                    packet.subtype = mreadFlag;
                    if (NetService.connectionManager != null) {
                        NetService.connectionManager.dispatcher.enqueue(new PacketWrapper(packet));
                    }
                    messageAdapter.addMessage(chatMessage);

                    messageCount++;

                    // Added to pendingMessages so PendingMessageChecker marks it failed if
                    // onRecall has not removed it in time.
                    pendingMessages.add(chatMessage);
                    if (NetService.connectionManager != null) {
                        NetService.connectionManager.manager.pendingItems.clear();
                    }
                    GroupInfo chatListInfo = new GroupInfo();
                    chatListInfo.setSessionId(sessionId);
                    chatListInfo.setName(userBean.getName());
                    chatListInfo.type = sessionType;
                    chatListInfo.content = realText;
                    chatListInfo.time = chatMessage.getSendTime();
                    chatListInfo.top = 0;
                    chatListInfo.unreadCount = 0;
                    chatListInfo.msgSubType = mreadFlag;
                } else {
                    showShortToast("内容不能为空");
                }

                // The input is cleared after every send attempt. Through InputTextWatcher this
                // also swaps the send button back for the attachment button.
                inputEdit.setText("");
                messageAdapter.notifyDataSetChanged();
            }
        } else if (id == R.id.rightTv || id == R.id.rightIv) {
            // 通讯录跳转
            Intent folderIntent = new Intent(this, RtxFriendActivity.class);
            // Opens RtxFriendActivity with this session's userBean and request code 2. Its result
            // codes are handled in onActivityResult.
            folderIntent.putExtra("userInfo", userBean);
            startActivityForResult(folderIntent, 2);
        } else if (id == R.id.backIcon) {
            // Setting "sessionName" to "NO" stops handleMessage2 case 401 from matching this
            // session. Sessions of type 0 also return result 1 to the caller before finishing.
            AppContext.preferences.put("sessionName", "NO");
            if (userBean.type == 0) {
                setResult(1, new Intent());
            }
            finish();
        } else if (id == R.id.chat_voice) {
            // Switches to voice mode. The keyboard, the text input and both panels are hidden, the
            // hold-to-talk button and the keyboard toggle are shown, and the adapter's voice state
            // is reset.
            popEmotionButton.setBackgroundResource(R.drawable.gp_pop_emotion);
            KeyboardUtil.hideKeyboard(inputEdit);
            inputEdit.clearFocus();
            inputGroup.setVisibility(View.GONE);
            voiceButton.setVisibility(View.GONE);
            inputEdit.setVisibility(View.GONE);
            panelRoot.setVisibility(View.GONE);
            popEmotionButton.setBackgroundResource(R.drawable.gp_pop_emotion);
            sendButton.setVisibility(View.GONE);
            popButton.setVisibility(View.VISIBLE);
            popEmotionButton.setVisibility(View.VISIBLE);
            keyboardButton.setVisibility(View.VISIBLE);
            sendVoiceButton.setVisibility(View.VISIBLE);
            messageAdapter.resetVoiceState();
        } else if (id == R.id.chat_keyboard) {
            // Returns to text mode. The send button replaces the attachment button only if text is
            // already present.
            inputLine.setBackgroundResource(R.drawable.gp_below_line_fucosed);
            if (inputEdit.getText().length() != 0) {
                popButton.setVisibility(View.GONE);
                sendButton.setVisibility(View.VISIBLE);
            }
            inputGroup.setVisibility(View.VISIBLE);
            keyboardButton.setVisibility(View.GONE);
            sendVoiceButton.setVisibility(View.GONE);
            voiceButton.setVisibility(View.VISIBLE);
            inputEdit.setVisibility(View.VISIBLE);
            inputEdit.requestFocus();
            KeyboardUtil.showKeyboard(inputEdit);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gp_chat);
        // userBean must be in the intent under "Bean". Its code is passed to the adapter right
        // away, before the later null check on userBean.
        appData = SessionDatabase.getInstance(appContext);
        userBean = (GroupMember) getIntent().getSerializableExtra("Bean");
        messageAdapter = new MessageAdapter(
                RtxChatActivity.this, userBean.getCode());

        progressDialog = new TimeoutProgressDialog(this);

        progressBar = (ProgressBar) findViewById(R.id.progress);

        chatLayout = (LinearLayout) findViewById(R.id.chat);
        backIcon = (ImageView) findViewById(R.id.backIcon);
        titleView = (TextView) findViewById(R.id.titleName);
        rightTextView = (TextView) findViewById(R.id.rightTv);
        rightIcon = (ImageView) findViewById(R.id.rightIv);

        sendButton = (Button) findViewById(R.id.chat_send);
        chatList = (ListView) findViewById(R.id.chat_list);
        inputEdit = (EditText) findViewById(R.id.chat_input);
        inputLine = findViewById(R.id.id_text_fucosed);
        bottomLayout = (RelativeLayout) findViewById(R.id.bottom);

        mustReadBox = (CheckBox) findViewById(R.id.must_read);
        popButton = (Button) findViewById(R.id.pop_btn);
        hideVp = (ViewPager) findViewById(R.id.myviewpager);
        bottomVp = (LinearLayout) findViewById(R.id.bottom_vp);
        bottomEmotion = (LinearLayout) findViewById(R.id.bottom_emotion);
        popEmotionButton = (Button) findViewById(R.id.pop_emotion);
        inputGroup = (RelativeLayout) findViewById(R.id.id_new_input_group);
        voiceButton = (Button) findViewById(R.id.chat_voice);
        keyboardButton = (Button) findViewById(R.id.chat_keyboard);
        sendVoiceButton = (Button) findViewById(R.id.chat_sendvoice);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.chat_swipe_layout);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        rightTextView.setVisibility(View.GONE);
        rightIcon
                .setBackgroundResource(R.drawable.gp_title_icon_single);
        rightIcon.setVisibility(View.VISIBLE);
        userStore = SqliteUserStore.getInstance(appContext);

        // currentUser is set here, before anything in onCreate builds a path or runs a user-scoped
        // query.
        currentUser = AppContext.CurrentUser;


        gridViews = new ArrayList<GridView>();
        moudelItems = new ArrayList<Map<String, Object>>();
        // Builds six rows for the attachment grid. Only indices 0 to 3 get an icon and a label,
        // and indices 4 and 5 stay as empty maps.
        for (int i = 0; i < 6; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            if (i == 0) {
                map.put("image", R.drawable.gp_chat_icon_picture);
                map.put("text", "照片");
            }
            if (i == 1) {
                map.put("image", R.drawable.gp_chat_icon_camera);
                map.put("text", "拍照");
            }
            if (i == 2) {
                map.put("image", R.drawable.gp_chat_icon_video);
                map.put("text", "小视频");
            }
            if (i == 3) {
                map.put("image", R.drawable.gp_chat_icon_location);
                map.put("text", "位置");
            }

            moudelItems.add(map);

        }

        String[] from = {"image", "text"};
        int[] to = {R.id.ivAppIcon, R.id.tvAppName};
        moudelAdapter = new SimpleAdapter(this, moudelItems,
                R.layout.gp_item, from, to);

        // The attachment panel is a single four-column page wrapped in ViewPagerAdapter and shown
        // in hideVp.
        GridView gView1 = new GridView(this);
        gView1.setAdapter(moudelAdapter);
        gView1.setNumColumns(4);
        gView1.setSelector(new ColorDrawable(Color.WHITE));
        gView1.setOnItemClickListener(new RtxChatActivity$5(this));
        gridViews.add(gView1);

        viewPagerAdapter = new ViewPagerAdapter(gridViews);
        hideVp.setAdapter(viewPagerAdapter);
        dotGroup = (ViewGroup) findViewById(R.id.viewGroup);
        // 准备嵌入所有表情页中的GridView
        GridView gridView1 = new GridView(this);
        gridView1.setOnItemClickListener(new EmotionClickListener(EmojiTable.page1));
        GridView gridView2 = new GridView(this);
        gridView2.setOnItemClickListener(new EmotionClickListener(EmojiTable.page2));
        GridView gridView3 = new GridView(this);
        gridView3.setOnItemClickListener(new EmotionClickListener(EmojiTable.page3));
        GridView gridView4 = new GridView(this);
        gridView4.setOnItemClickListener(new EmotionClickListener(EmojiTable.page4));

        EmojiGridAdapter gridAdapter1 = new EmojiGridAdapter(this, EmojiTable.page1);
        EmojiGridAdapter gridAdapter2 = new EmojiGridAdapter(this, EmojiTable.page2);
        EmojiGridAdapter gridAdapter3 = new EmojiGridAdapter(this, EmojiTable.page3);
        EmojiGridAdapter gridAdapter4 = new EmojiGridAdapter(this, EmojiTable.page4);

        // 将GridView添加到数据集合中
        emotionViews = new ArrayList<View>();

        gridView1.setAdapter(gridAdapter1);
        gridView1.setNumColumns(9);
        gridView1.setSelector(new ColorDrawable(Color.TRANSPARENT));

        gridView2.setAdapter(gridAdapter2);
        gridView2.setNumColumns(9);
        gridView2.setSelector(new ColorDrawable(Color.TRANSPARENT));

        gridView3.setAdapter(gridAdapter3);
        gridView3.setNumColumns(9);
        gridView3.setSelector(new ColorDrawable(Color.TRANSPARENT));

        gridView4.setAdapter(gridAdapter4);
        gridView4.setNumColumns(9);
        gridView4.setSelector(new ColorDrawable(Color.TRANSPARENT));

        emotionViews.add(gridView1);
        emotionViews.add(gridView2);
        emotionViews.add(gridView3);
        emotionViews.add(gridView4);

        // Four dot views are looked up by id, one for each emoji page, and the first starts
        // focused to match page 0.
        dotViews = new ImageView[emotionViews.size()];
        emotionPager = (ViewPager) findViewById(R.id.emotionviewpager);
        EmotionPagerAdapter emotionAdapter = new EmotionPagerAdapter(emotionViews);
        emotionPager.setAdapter(emotionAdapter);
        dots = new ArrayList<View>();
        dots.add(findViewById(R.id.dot_1));
        dots.add(findViewById(R.id.dot_2));
        dots.add(findViewById(R.id.dot_3));
        dots.add(findViewById(R.id.dot_4));
        dots.get(0).setBackgroundResource(R.drawable.gp_dot_focused);
        dots.get(1).setBackgroundResource(R.drawable.gp_dot_normal);
        dots.get(2).setBackgroundResource(R.drawable.gp_dot_normal);
        dots.get(3).setBackgroundResource(R.drawable.gp_dot_normal);
        emotionPager.setOnPageChangeListener(new DotPageChangeListener());

        // KPSwitch ties the panel root to the input field. Each SubPanelAndTrigger pairs a
        // sub-panel with its button: popButton opens the attachment panel and popEmotionButton the
        // emoji panel.
        panelRoot = (KPSwitchPanelLinearLayout) findViewById(R.id.panel_root);
        panelRoot.setIgnoreRecommendHeight(true);
        KPSwitchConflictUtil.attach(panelRoot, inputEdit, new RtxChatActivity$1(this),
                new KPSwitchConflictUtil.SubPanelAndTrigger(bottomVp, popButton),
                new KPSwitchConflictUtil.SubPanelAndTrigger(bottomEmotion, popEmotionButton));
        KeyboardUtil.attach(this, panelRoot, new RtxChatActivity$2(this));
        chatList.setOnTouchListener(new RtxChatActivity$3(this));
        chatList.setOnItemClickListener(this);
        chatList.setOnItemLongClickListener(this);
        chatList.setOnCreateContextMenuListener(this);
        backIcon.setOnClickListener(this);
        rightTextView.setOnClickListener(this);
        rightIcon.setOnClickListener(this);
        voiceButton.setOnClickListener(this);
        keyboardButton.setOnClickListener(this);


        sendButton.setOnClickListener(this);
        voiceRecorder = new VoiceRecorder();
        // Voice recording is driven entirely by touch events on sendVoiceButton, with no click
        // listener.
        sendVoiceButton.setOnTouchListener(new VoiceRecordTouchListener(voiceRecorder));
        refreshLayout.setOnRefreshListener(this);
        inputEdit.setOnClickListener(this);
        inputEdit.addTextChangedListener(new InputTextWatcher());
        // Captures the input bar's layout height before any text is typed. InputTextWatcher grows
        // and caps the bar relative to this value.
        baseHeight = bottomLayout.getLayoutParams().height;
        // When the extra "needzhuan" equals "no", the loading progress bar is hidden immediately.
        if (("no").equals(getIntent().getStringExtra("needzhuan"))) {
            progressBar.setVisibility(View.GONE);
        }

        // The adapter gets the list view, the refresh layout and the peer id, and MessageHandler
        // keeps the adapter so it can mark failed messages.
        messageAdapter.mode = MessageAdapter.Mode.PERSON;
        messageAdapter.listView = chatList;
        messageAdapter.refreshLayout = refreshLayout;
        messageAdapter.peerId = userBean.getId();
        handler = new MessageHandler(messageAdapter);
        // Every use of NetService.connectionManager in this class is guarded by a null check, as
        // it is here.
        if (NetService.connectionManager != null) {
            NetService.connectionManager.registerListener(this);
        }
        chatList.setAdapter(messageAdapter);

        chatList.requestFocus();
        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);

        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        // Only the density is kept from the display metrics, for the input bar sizing in
        // InputTextWatcher.
        densityDpi = dm.densityDpi;
        md5 = new Md5();
        if (userBean != null) {
            titleView.setText(userBean.getName());
            sessionId = userBean.getId();

            // A session of type 0 is stored as sessionType 9 for history queries. Any other type
            // is used as it is.
            if (userBean.type != 0) {
                sessionType = userBean.type;
            } else {
                sessionType = 9;
            }


            // Loads the stored block that ends at the last sequence. With no stored sequence (0),
            // the list starts empty.
            int seq = 0;
            seq = appData.getLastSeq(currentUser.getId(), userBean.getSessionName());


            int minSeq = appData.queryMinSeq(currentUser.getId(), userBean.getSessionName(), seq);
            if (seq != 0) {
                loadHistory(minSeq, seq);
            }


            // pendingMessages and the checker are created only when userBean is non-null. The
            // checker runs at once and then every 6000 ms.
            pendingMessages = new Vector<>();
            timer = new Timer();
            messageChecker = new PendingMessageChecker();
            // 启动定时检测发送中消息的情况，若发送超时则改为发送失败
            timer.schedule(messageChecker, 0L, 6000L);
        }

        // For the session with id "00001", the contacts icon and the whole bottom input bar are
        // hidden, so nothing can be sent from this screen.
        if (userBean.getId().equals("00001")) {
            rightIcon.setVisibility(View.GONE);
            rightIcon.setVisibility(View.GONE);
            findViewById(R.id.bottom).setVisibility(View.GONE);
        }
        messageAdapter.chatBean = userBean;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.clearHeader();
        // Text messages (format 0 or -128) offer copy, plus resend while isRead is false. Pictures
        // (format 2) offer save, and any other format gets an empty menu.
        if (selectedMessage.format == 0
                || selectedMessage.format == -128) {
            menu.add(0, R.string.gp_menu_copy, 0, R.string.gp_menu_copy);
            if (!selectedMessage.isRead()) {
                menu.add(0, R.string.gp_menu_resend, 0,
                        R.string.gp_menu_resend);
            }
        } else if (selectedMessage.format == 2) {
            menu.add(0, R.string.gp_menu_saveas, 0,
                    R.string.gp_menu_saveas);
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Copy turns each "<br>" in the body back into a newline before it goes on the clipboard.
        if (itemId == R.string.gp_menu_copy) {
            if (selectedMessage != null) {
                ClipboardUtil.copy(selectedMessage.getReceiverName().replaceAll("<br>", "\n"),
                        appContext);
            }
        } else if (itemId == R.string.gp_menu_resend) {
            resendMessage(selectedMessage);
        } else if (itemId == R.string.gp_menu_saveas) {// 图片保存到本地
            // Save only shows a toast with a folder path built from the current user id. No file
            // is written in this method.
            try {
                showShortToast("图片已保存至sd卡/zssq/" + currentUser.getId());
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * 发送语音类型消息
     */
    public final int sendTextMessage(String duration, String fileName) {

        // Builds a voice message: format 1 with body "<duration>|<local file path>", for example
        // "3''|" followed by the path. It clears the text input, shows the message as SENDING and
        // queues it for the reporter and pendingMessages. It returns the priority so
        // AudioUploadTask can send the packet under the same number after upload.
        String realText;
        realText = duration + "|" + fileName;
        inputEdit.setText("");
        int priority = 0;
        if (!"".equals(realText)) {
            GroupMember senderInfo = AppContext.CurrentUser;
            ChatMessage chatMessage = new ChatMessage(
                    senderInfo.getId(), senderInfo
                    .getName(), sessionId, userBean.getName(),
                    realText, getCurrentTimeString(),
                    senderInfo.getId(),
                    (byte) 1);
            chatMessage.setMsgType(sessionType);
            chatMessage.setSelf(true);
            chatMessage.setSessionId(sessionId);
            chatMessage.content = userBean.getSessionName();
            chatMessage.setPeerId(currentUser.getCode());
            chatMessage.setPriority(ImageOptions.randomNum());
            chatMessage.index = messageAdapter.nextIndex;
            chatMessage.timestamp = ImageOptions.timestamp();
            chatMessage.status = ChatMessage.SendState.SENDING;

            messageAdapter.addMessage(chatMessage);

            messageCount++;

            if (NetService.connectionManager != null) {
                NetService.connectionManager.reporter.enqueue(chatMessage);
            }

            pendingMessages.add(chatMessage);

            messageAdapter.notifyDataSetChanged();
            priority = chatMessage.getPriority();
        } else {
            showShortToast("内容不能为空");
        }
        return priority;
    }

    /**
     * 处理界面消息
     */
    @Override
    public final void handleMessage2(Message message) {
        // Dispatch on what. 0 scrolls to arg1, 330 vibrates, 401 adds an incoming message and 500
        // plays a sound. 578 ends a refresh or reports a failed recall, 623 updates a send state,
        // and 824/825 replace recalled content. 3000 loads a sequence range, and 3007/3010 close
        // the video-call wait dialog.
        switch (message.what) {
            case 0:
                chatList.setSelection(message.arg1);
                break;
            case 330:
                vibrate();
                break;
            case 401: {
                progressBar.setVisibility(View.GONE);
                String sessionName = AppContext.preferences.get("sessionName", "NO");
                // An incoming message is dropped if one with the same version is already listed.
                // Otherwise it is shown only when the stored "sessionName" equals its content
                // field, the field outgoing messages here fill with the session name. A must-read
                // message (format -128) also sets mustRead.
                ChatMessage received = (ChatMessage) message.obj;
                if (messageAdapter.messages != null) {
                    List<ChatMessage> list = messageAdapter.messages;
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).version == received.version) {
                            return;
                        }
                    }
                }
                if (sessionName.equals(received.content)) {
                    messageAdapter.addMessage(received);
                    messageCount++;
                    if (received.format == -128) {
                        mustRead = true;
                    }
                }
                break;
            }
            case 500:
                // arg1 1 plays the sound with true and arg1 0 with false. Any other value plays
                // nothing.
                if (message.arg1 == 1) {
                    playSound(true);
                    break;
                }
                if (message.arg1 == 0) {
                    playSound(false);
                }
                break;
            case 578:
                // An obj string starting with "S" only ends the loading indicators. Anything else
                // shows a recall-failure toast, unless the adapter has already handled the recall.
                if (message.obj.toString().startsWith("S")) {
                    progressBar.setVisibility(View.GONE);
                    refreshLayout.setRefreshing(false);
                    break;
                }
                if (!messageAdapter.recallHandled) {
                    Toast.makeText(this, "撤回失败", Toast.LENGTH_SHORT).show();
                }
                break;
            case 623:
                messageAdapter.updateSendState(message.getData().getInt("randomNum"),
                        message.getData().getBoolean("isSucc"), message.getData().getInt("seq"));
                break;
            // 666 falls through into 667 with no break, and both only hide the progress bar.
            case 666:
                progressBar.setVisibility(View.GONE);
                // 继续执行 667 的处理
            case 667:
                progressBar.setVisibility(View.GONE);
                break;
            case 824:
                // Recall notices apply only when their "sesName" matches this session. 824
                // replaces the body with a fixed own-recall text, while 825 takes the replacement
                // text from "UNDOmsg".
                if (message.getData().getString("sesName").equals(userBean.getSessionName())) {
                    messageAdapter.replaceContent("你撤回了一条消息", message.getData().getInt("seq"));
                }
                break;
            case 825:
                if (message.getData().getString("sesName").equals(userBean.getSessionName())) {
                    messageAdapter.replaceContent(message.getData().getString("UNDOmsg"), message.getData().getInt("seq"));
                }
                break;
            case 3000: {
                // obj is "start,end". For example, "21,40" loads sequences 21 through 40 and
                // merges them into the list.
                String[] seqs = ((String) message.obj).split(",");
                int startSeq = Integer.parseInt(seqs[0]);
                int endSeq = Integer.parseInt(seqs[1]);
                progressBar.setVisibility(View.GONE);
                loadMessageRange(startSeq, endSeq);
                break;
            }
            case 3007: {
                // Closes the waiting dialog and opens VideoCallActivity with the peer and with the
                // room id taken from obj.
                progressDialog.dismiss();
                Intent intent = new Intent(this, VideoCallActivity.class);
                intent.putExtra("other", userBean);
                intent.putExtra("roomId", String.valueOf(message.obj));
                startActivity(intent);
                break;
            }
            case 3010:
                progressDialog.dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * 点击列表项时收起面板
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

        // Any tap on a list row collapses both the panel and the soft keyboard and resets the
        // emotion button icon.
        KPSwitchConflictUtil.hidePanelAndKeyboard(panelRoot);
        popEmotionButton.setBackgroundResource(R.drawable.gp_pop_emotion);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                   int position, long id) {
        // Returning true consumes the long press, so the context menu opened here is the only
        // reaction.
        selectedMessage = messageAdapter.getMessage(position);
        chatList.showContextMenu();
        return true;
    }

    /**
     * 处理消息
     */
    @Override
    public final boolean onChatMessage(ChatMessage chatMessage) {
        // Returns false for every message without using it.
        return false;
    }

    /**
     * 收到回执后从待确认集合中移除对应消息
     */
    @Override
    public final boolean onRecall(RecallNotice notice) {
        // Locks the same monitor as PendingMessageChecker.run, the checker object, so the two
        // never walk pendingMessages at the same time. A message matches when its priority,
        // message id and near id equal the notice's priority, sender and receiver. Each match is
        // removed, and the index is stepped back so the next element is not skipped.
        PendingMessageChecker checker = messageChecker;
        synchronized (checker) {
            for (int i = 0; i < pendingMessages.size(); i++) {
                ChatMessage message = pendingMessages.get(i);
                if (message.getPriority() == notice.priority && message.getMessageId().equals(notice.senderId)
                        && message.getNearId().equals(notice.receiverId)) {
                    pendingMessages.remove(i);
                    i--;
                }
            }
            return false;
        }
    }

    /**
     * 返回
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back behaves like the back icon: sessions of type 0 report result 1, then the activity
        // finishes. The method returns false for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (userBean.type == 0) {
                setResult(1, new Intent());
            }
            finish();

        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops recording and any voice playback whenever the screen leaves the foreground.
        voiceRecorder.release();
        messageAdapter.stopPlayback();
    }

    @Override
    protected void onStop() {
        // Unregisters while the screen is hidden. onRestart and the friend-screen result register
        // the listener again.
        if (NetService.connectionManager != null) {
            NetService.connectionManager.unregisterListener(this);
        }
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (NetService.connectionManager != null) {
            NetService.connectionManager.registerListener(this);
        }
    }

    @Override
    public void finish() {
        // Cleanup runs after super.finish. It clears the list and resets "sessionName", zeroes
        // this session's unread count in ChatDatabase and drops the listener. It clears active so
        // the checker cancels the timer on its next run, empties pendingMessages and posts what
        // 3002.
        super.finish();
        messageAdapter.clearMessages();
        setResult(RESULT_OK);
        AppContext.preferences.put("sessionName", "NO");
        // 将左侧List中的该session未读清零
        ChatDatabase.getInstance(this).resetNearMsgNo(currentUser.getId(), sessionId);

        if (NetService.connectionManager != null) {
            NetService.connectionManager.unregisterListener(this);
        }
        active = false;
        pendingMessages.clear();
        Message message = Message.obtain();
        message.what = 3002;
        enqueueMessage(message);
    }

    /**
     * 表情监听
     */
    final class EmotionClickListener implements AdapterView.OnItemClickListener {
        // 保存表情数据的字符串
        String[] strings;

        public EmotionClickListener(String[] strs) {
            strings = strs;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // 选中表情项的表情字符串
            String name = strings[position];
            // The chosen string becomes an img src. The ImageGetter parses it as an integer and
            // adds it to a fixed drawable id, so every entry except the delete key must be
            // numeric. The drawable is drawn at half its intrinsic size.
            Html.ImageGetter mImageGetter = new Html.ImageGetter() {
                // Get the source of the drawable referenced by the given
                // source string.
                @Override
                public Drawable getDrawable(String source) {
                    int id = Integer.parseInt(source);
                    Drawable d = getResources().getDrawable(2130837730 + id);
                    d.setBounds(0, 0,
                            d.getIntrinsicWidth() / 2,
                            d.getIntrinsicHeight() / 2);
                    return d;
                }
            };
            // 判断被选中的是否是删除按钮
            if (!name.contains("142")) {
                // 获取要输入的表情
                CharSequence spanned = Html.fromHtml(
                        "<img src='" + name + "'/>", mImageGetter,
                        null);
                // 将表情设置到输入框
                inputEdit.getText().append(spanned);
            } else {
                // An entry containing "142" deletes instead of inserting. With no selection and
                // the cursor at 5, characters 4 to 5 are removed; with a selection, the selected
                // range is removed. With the cursor at 0, nothing happens.
                int selectionStart = inputEdit.getSelectionStart();
                int selectionEnd = inputEdit.getSelectionEnd();
                if (selectionStart > 0) {
                    // 如果光标所在位置大于0且不等于选中的文本
                    if (selectionStart == selectionEnd) {
                        // 改为删除一个字符的位置
                        selectionStart = selectionStart - 1;
                        inputEdit.getText().delete(selectionStart,
                                selectionEnd);
                    } else {
                        // 删除选中位置的字符串
                        inputEdit.getText().delete(selectionStart,
                                selectionEnd);
                    }

                }
            }
        }
    }

    /**
     * 表情页界面监听
     */
    private final class DotPageChangeListener implements ViewPager.OnPageChangeListener {

        private int currentPage = 0;

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int arg0) {
            // Unfocuses the previous page's dot before focusing the new one. currentPage starts at
            // 0 to match the dot focused in onCreate.
            dots.get(currentPage).setBackgroundResource(
                    R.drawable.gp_dot_normal);
            dots.get(arg0).setBackgroundResource(R.drawable.gp_dot_focused);
            currentPage = arg0;
        }
    }

    /**
     * 语音上传后发送消息包
     */
    public final void sendFileMessage(String realText, int priority) {
        // Sends only the packet and adds no list entry. It uses subtype 1 with body
        // "<duration>|<server file id>", under the priority of the voice message that
        // sendTextMessage already showed.
        GroupMember senderInfo = AppContext.CurrentUser;
        Packet message = new Packet((byte) 40, (byte) 100,
                senderInfo.getId(), sessionId);
        message.num = priority;
        message.name = senderInfo.getName();
        message.setSubField(realText);
        message.subtype = 1;
        if (NetService.connectionManager != null) {
            NetService.connectionManager.dispatcher.enqueue(new PacketWrapper(message));

        }

    }

    /**
     * 语音点击监听器
     */
    public final class VoiceRecordTouchListener implements View.OnTouchListener {
        /**
         * downTime is set on each press. It decides both the one-second minimum and the 59-second
         * limit checked in VolumeSampler.
         */
        private long downTime, upTime;
        private RecordCountdown countdown;
        private VolumeSampler volumeSampler;
        private Handler volumeHandler = new VolumeHandler();
        /**
         * True while the finger is above cancelY. On release it selects discarding instead of
         * sending.
         */
        private boolean cancelling = false;
        /**
         * Any dismissal of the dialog, including the system back key, stops both threads and the
         * recorder.
         */
        private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                resetRecordState();
            }
        };
        private VoiceRecorder recorder;

        public VoiceRecordTouchListener(VoiceRecorder voiceRecorder) {
            recorder = voiceRecorder;
        }

        /**
         * Tells both threads to stop and clears their references. A second call finds both null
         * and only calls setRecording(false) again.
         */
        private void resetRecordState() {
            if (volumeSampler != null) {
                volumeSampler.running = false;
                volumeSampler = null;
            }
            if (countdown != null) {
                countdown.running = false;
                countdown = null;
            }
            if (recorder != null) {
                recorder.setRecording(false);
            }
        }

        /**
         * A press shorter than 1000 ms is discarded and its file deleted. Otherwise the
         * whole-second duration is sent; 3500 ms gives "3''". sendTextMessage shows the voice
         * message, and AudioUploadTask uploads the file with the same priority to the server's
         * audio URL.
         */
        private void finishRecording() {
            voiceRecording = false;
            resetRecordState();

            voiceDialog.dismiss();

            if (System.currentTimeMillis() - downTime < 1000) {
                Toast.makeText(RtxChatActivity.this, "时间太短！", Toast.LENGTH_SHORT).show();
                if (recorder.filePath != null && !"".equals(recorder.filePath)) {
                    FileUtils.deleteFile(recorder.filePath);
                }
            } else {
                recorder.setRecording(false);
                upTime = System.currentTimeMillis();
                voiceDuration = (int) ((upTime - downTime) / 1000) + "''";
                int priority = sendTextMessage(voiceDuration, recorder.filePath);
                new AudioUploadTask("http://" + AppContext.serverHost("203.0.113.10") + ":8080/audio", voiceDuration, recorder.filePath, priority).execute();
            }
        }

        /**
         * Discards the recording: the same state reset and dialog dismissal as finishRecording,
         * then the file is deleted.
         */
        private void cancelRecording() {
            voiceRecording = false;
            resetRecordState();

            voiceDialog.dismiss();

            if (recorder.filePath != null && !"".equals(recorder.filePath)) {
                FileUtils.deleteFile(recorder.filePath);
            }
        }

        @Override
        public final boolean onTouch(View v, MotionEvent event) {
            Button view = (Button) v;
            switch (event.getAction()) {
                // Recording starts only when requestAudioPermission(this, true) returns false. A
                // true return leaves the press with no effect.
                case MotionEvent.ACTION_DOWN:
                    if (!PermissionUtil.requestAudioPermission(RtxChatActivity.this, true)) {
                        try {
                            // The dialog and its views are inflated on the first press and reused
                            // for later presses.
                            if (voiceDialog == null) {
                                voiceDialog = new Dialog(RtxChatActivity.this, R.style.gp_dialog);
                                View lay = LayoutInflater.from(RtxChatActivity.this).inflate(R.layout.gp_record_voice_dialog, null);
                                volumeNumView = (TextView) lay.findViewById(R.id.tv_num);
                                volumeTextView = (TextView) lay.findViewById(R.id.volume_txt);
                                volumeLayout = (RelativeLayout) lay.findViewById(R.id.volume_lay);
                                exitLayout = (RelativeLayout) lay.findViewById(R.id.exit_lay);
                                volumeViewer = (VolumeViewer) lay.findViewById(R.id.volume);
                                volumeImage = (ImageView) lay.findViewById(R.id.volume_img);
                                voiceDialog.setContentView(lay);
                                voiceDialog.setOnDismissListener(dismissListener);
                                voiceDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                            }
                            // If the last recording ended in countdown mode, the volume meter is
                            // restored and the number reset to "10".
                            if (volumeViewer.getVisibility() == View.GONE) {
                                volumeTextView.setText(getResources().getString(R.string.gp_cancel_voice1));
                                volumeNumView.setVisibility(View.GONE);
                                volumeViewer.setVisibility(View.VISIBLE);
                                volumeImage.setVisibility(View.VISIBLE);
                                volumeNumView.setText("10");
                            }
                            voiceDialog.show();
                            voiceRecording = true;
                            view.setText(R.string.gp_voice_send);
                            voiceFileName = "msg_p2g_" + System.currentTimeMillis() + "_" + md5.newUniqueId(userBean.getId()) + ".amr";
                            recorder.setFileName(voiceFileName);
                            recorder.setRecording(true);
                            downTime = System.currentTimeMillis();
                            volumeLayout.setVisibility(View.VISIBLE);
                            exitLayout.setVisibility(View.GONE);

                            // 每隔0.2s获取音量
                            volumeSampler = new VolumeSampler();
                            // Each press starts two threads, VolumeSampler every 200 ms and
                            // RecordCountdown every second. resetRecordState stops both.
                            volumeSampler.start();
                            countdown = new RecordCountdown();
                            countdown.start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Release is acted on only while recording. cancelling is reset so the next
                    // press starts in send mode.
                    if (voiceRecording) {
                        view.setText(R.string.gp_voice_speak);
                        if (cancelling == false) {
                            finishRecording();
                        } else {
                            cancelRecording();
                        }
                        cancelling = false;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (voiceRecording) {
                        // getY is relative to the button. Dragging above cancelY switches the
                        // dialog to the cancel view, and dragging back restores the volume view.
                        if (event.getY() < cancelY) {
                            cancelling = true;
                            exitLayout.setVisibility(View.VISIBLE);
                            volumeLayout.setVisibility(View.GONE);
                            view.setText(R.string.gp_cancel_voice2);
                        } else {
                            cancelling = false;
                            exitLayout.setVisibility(View.GONE);
                            volumeLayout.setVisibility(View.VISIBLE);
                            view.setText(R.string.gp_voice_send);
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture, such as the parent taking over the touch, always
                    // discards the recording.
                    if (voiceRecording) {
                        view.setText(R.string.gp_voice_speak);
                        cancelRecording();
                    }
                    break;
            }
            return false;
        }

        /**
         * Polls every 200 ms. After 59000 ms from the press it finishes the recording once on the
         * UI thread, and timedOut stops later loops from posting again before running turns false.
         * Non-zero amplitudes go to VolumeHandler as the what field of an empty message.
         */
        private final class VolumeSampler extends Thread {
            volatile boolean running = true;
            boolean timedOut = false;

            @Override
            public void run() {
                while (running) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (System.currentTimeMillis() - downTime > 59000 && timedOut == false) {
                        timedOut = true;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                sendVoiceButton.setText(R.string.gp_voice_speak);
                                finishRecording();
                            }
                        });
                    }
                    if (recorder == null) {
                        return;
                    }
                    if (!running) {
                        return;
                    }
                    int amp = recorder.getAmplitude();
                    if (amp != 0) {
                        volumeHandler.sendEmptyMessage(amp);
                    }
                }
            }
        }

        /**
         * Counts down from 59, once per second. From the tick where secondsLeft reaches 10, about
         * 49 s in, the meter gives way to a number: "10" first, then the current value, and "!"
         * with an over-length notice at 0. VolumeSampler ends the recording near 59 s, which stops
         * this thread.
         */
        private final class RecordCountdown extends Thread {
            int secondsLeft = 59;
            volatile boolean running = true;

            @Override
            public void run() {
                while (running) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    secondsLeft--;
                    if (secondsLeft <= 10 && secondsLeft >= 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (volumeViewer.getVisibility() == View.VISIBLE) {
                                    volumeViewer.setVisibility(View.GONE);
                                    volumeImage.setVisibility(View.GONE);
                                    volumeNumView.setText("10");
                                    volumeNumView.setVisibility(View.VISIBLE);
                                } else {
                                    volumeNumView.setText(secondsLeft + "");
                                }
                                if (secondsLeft == 0) {
                                    volumeNumView.setText("!");
                                    volumeTextView.setText("说话时间超长");
                                }
                            }
                        });
                    }
                }
            }
        }

        /**
         * Created on the UI thread together with the listener, so setVolumeValue runs on that
         * thread. msg.what is the raw amplitude.
         */
        final class VolumeHandler extends Handler {
            @Override
            public void handleMessage(Message msg) {
                volumeViewer.setVolumeValue(msg.what);
            }
        }
    }

    /**
     * State for sizing the input bar. baseHeight is the starting bar height, lastLines the line
     * count last applied and lastHeight the height set for it.
     */
    int baseHeight = 0;
    int lastLines = 1;
    int lastHeight = 0;

    /**
     * 监听输入内容变化
     */
    private final class InputTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable arg0) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Each line added or removed changes the bar height by 20 × (densityDpi / 160) pixels,
            // using integer division. At 480 dpi, going from 1 to 3 lines adds 2 × 20 × 3 = 120
            // px. Past 5 lines the height is pinned at baseHeight + 80 × factor, which is base +
            // 240 px at 480 dpi, and lastLines stays 5.
            int lines = inputEdit.getLineCount();
            ViewGroup.LayoutParams layoutParams = bottomLayout.getLayoutParams();
            if (lines > 0 && lines <= 5 && lines != lastLines) {//判断行数是否有变化
                if (lines > lastLines) {
                    layoutParams.height += (lines - lastLines) * 20 * (densityDpi / 160);
                    lastHeight = layoutParams.height;
                    lastLines = lines;
                } else if (lines < lastLines) {//减小行数
                    layoutParams.height -= (lastLines - lines) * 20 * (densityDpi / 160);
                    lastLines = lines;
                    lastHeight = layoutParams.height;
                }
            } else if (lines > 5) {
                if (layoutParams.height != (baseHeight + (densityDpi / 160) * 80)) {
                    layoutParams.height = baseHeight + (densityDpi / 160) * 80;
                }
                lastLines = 5;
                lastHeight = layoutParams.height;
            }
            // Any inserted text shows the send button and fixes inputGroup's width at its current
            // value. A deletion swaps back to the attachment button only once the field is empty.
            if (count != 0) {
                inputGroup.getLayoutParams().width = inputGroup.getWidth();
                sendButton.setVisibility(View.VISIBLE);
                popButton.setVisibility(View.GONE);
            } else if (inputEdit.length() == 0) {
                popButton.setVisibility(View.VISIBLE);
                sendButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * First step of sending a short video: it uploads the cover picture, then starts
     * PicLiveUploadTask for the video. The third constructor argument is stored as duration, and
     * both callers pass the message priority there.
     */
    public final class PicVideoUploadTask extends AsyncTask {

        // the upload listener RtxChatActivity$PicVideoUploadTask$1 reports the percent sent
        void publishProgress(int percent) {
            publishProgress(new Integer[]{percent, 100});
        }

        private String uploadVideoPath;
        private String videoName;
        private int duration;

        public PicVideoUploadTask(String uploadVideoPath, String videoName, int duration) {
            this.uploadVideoPath = uploadVideoPath;
            this.videoName = videoName;
            this.duration = duration;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // If the file is missing, what 102 is posted with a not-found text and "" is returned.
            // onPostExecute then reports that as an upload failure (what 106).
            String result = "";
            File file = new File(uploadVideoPath);
            if (file.exists()) {
                String filePath = uploadVideoPath;
                HttpUploader httpUploader = new HttpUploader(new RtxChatActivity$PicVideoUploadTask$1(this));
                result = httpUploader.upload("http://" + AppContext.serverHost("203.0.113.10") + ":8080/picVideo", filePath);
            } else {
                Message message = Message.obtain();
                message.what = 102;
                message.obj = "文件不存在";
                enqueueMessage(message);
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object o) {
            // The reply JSON holds an "uploadFile_response" object. When its "result" is
            // "success", the picture's "file_id" is passed on with the video name to the video
            // upload; otherwise what 106 carries the reason. what 104 is posted after every
            // outcome, including a JSON error.
            String result = (String) o;
            try {
                if (result != null && !"".equals(result)) {
                    JSONObject jsonObject = new JSONObject(result);
                    jsonObject = jsonObject.getJSONObject("uploadFile_response");
                    String returnStatus = jsonObject.getString("result");
                    if (returnStatus.equals("success")) {
                        String picVideoFileId = jsonObject.optString("file_id");

                        new PicLiveUploadTask("http://" + AppContext.serverHost("203.0.113.10") + ":8080/picLive", uploadVideoPath,
                                picVideoFileId, videoName, duration).execute();
                    } else {
                        String reason = jsonObject.optString("reason");
                        Message message = Message.obtain();
                        message.what = 106;
                        message.obj = "失败原因：" + reason;
                        enqueueMessage(message);
                    }
                } else {
                    Message message = Message.obtain();
                    message.what = 106;
                    message.obj = uploadVideoPath + "上传失败";
                    enqueueMessage(message);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Message message = Message.obtain();
            message.what = 104;
            enqueueMessage(message);
        }
    }

    /**
     * Second step: uploads keyB, the video name, with uploadLive. On success, sendVoiceMessage
     * sends the body "<picture file id>|<video file id>" with the original priority, held in
     * seconds. Failures post what 110.
     */
    public final class PicLiveUploadTask extends AsyncTask {

        // the upload listener RtxChatActivity$PicLiveUploadTask$1 reports the percent sent
        void publishProgress(int percent) {
            publishProgress(new Integer[]{percent, 100});
        }

        private String uploadUrl;
        private String uploadFilePath;
        private String keyA;
        private String keyB;
        private int seconds;

        public PicLiveUploadTask(String liveUploadUrl, String uploadFilePath, String keyA, String keyB, int seconds) {
            this.uploadUrl = liveUploadUrl;
            this.uploadFilePath = uploadFilePath;
            this.keyA = keyA;
            this.keyB = keyB;
            this.seconds = seconds;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            HttpUploader httpUploader = new HttpUploader(new RtxChatActivity$PicLiveUploadTask$1(this));
            return httpUploader.uploadLive(uploadUrl, keyB);

        }

        @Override
        protected final void onPostExecute(Object o) {
            String result = (String) o;
            try {
                if (result != null && !"".equals(result)) {
                    JSONObject jsonObject = new JSONObject(result);
                    jsonObject = jsonObject.getJSONObject("uploadFile_response");
                    String returnStatus = jsonObject.getString("result");
                    if (returnStatus.equals("success")) {
                        String fileId = jsonObject.optString("file_id");
                        sendVoiceMessage(keyA, fileId, seconds);
                    } else {
                        String reason = jsonObject.optString("reason");
                        Message message = Message.obtain();
                        message.what = 110;
                        message.obj = "失败原因：" + reason;
                        enqueueMessage(message);
                    }
                } else {
                    Message message = Message.obtain();
                    message.what = 110;
                    message.obj = "返回数据失败";
                    enqueueMessage(message);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected final void onProgressUpdate(Object[] values) {
            // Progress is keyed by "<picture path>|<video name>", the body sendVideoMessage gave
            // the placeholder, so the adapter updates that row. A value of 99 is shown as 100.
            Integer[] progressInfo = (Integer[]) values;
            if (progressInfo[0].intValue() == 99) {
                progressInfo[0] = 100;
            }
            messageAdapter.updateProgress(uploadFilePath + "|" + keyB, progressInfo[0].intValue());
        }
    }

    /**
     * Completes a video send once both files are uploaded. The message has format 3 and body
     * "<duration arg>|<fileName arg>", which PicLiveUploadTask fills with the two server file ids.
     * The unsent database row with this priority gets the new body, a subtype 3 packet goes out,
     * and the message is passed to insertMessage.
     */
    public final void sendVoiceMessage(String duration, String fileName, int priority) {

        if (NetService.connectionManager == null) {
            Toast.makeText(getApplicationContext(), "网络异常，请稍后再试", Toast.LENGTH_LONG)
                    .show();
            return;
        }
        String realText = duration + "|" + fileName;
        if (realText != null) {
            GroupMember senderInfo = AppContext.CurrentUser;
            ChatMessage chatMessage = new ChatMessage(
                    senderInfo.getId(), senderInfo.getName(),
                    sessionId, userBean.getName(),
                    realText, getCurrentTimeString(),
                    senderInfo.getId(), (byte) 3);
            chatMessage.setMsgType(sessionType);
            chatMessage.setSelf(true);
            chatMessage.setSessionId(sessionId);
            chatMessage.content = userBean.getSessionName();
            chatMessage.setPeerId(currentUser.getCode());
            chatMessage.setPriority(priority);

            AppContext.chatDatabase.updateUnsentBody(currentUser.getId(), chatMessage.getPriority(),
                    realText, chatMessage.content);

            Packet message = new Packet(
                    (byte) 40,
                    (byte) 100, senderInfo
                    .getId(), sessionId);
            message.num = chatMessage.getPriority();
            message.name = senderInfo.getName();
            message.setSubField(duration + "|" + fileName);
            message.subtype = 3;
            if (NetService.connectionManager != null) {
                NetService.connectionManager.dispatcher.enqueue(new PacketWrapper(message));
            }
            pendingMessages.add(chatMessage);
            messageAdapter.insertMessage(chatMessage);

            messageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Uploads a recorded voice file. audioHead is the duration text and audioTail the local file
     * path.
     */
    public final class AudioUploadTask extends AsyncTask {

        private String uploadAudioPath;
        private String audioHead;
        private String audioTail;
        private int priority;

        public AudioUploadTask(String serverPath, String audioHead,
                               String audioTail, int priority) {
            this.uploadAudioPath = serverPath;
            this.audioHead = audioHead;
            this.audioTail = audioTail;
            this.priority = priority;
        }

        @Override
        protected final Object doInBackground(Object[] params) {

            String result = HttpUploader.uploadAudio(uploadAudioPath,
                    audioHead, audioTail);
            return result;
        }

        @Override
        protected final void onPostExecute(Object o) {
            String result = (String) o;
            super.onPostExecute(result);
            try {
                if (result != null && !"".equals(result)) {
                    JSONObject jsonObject = new JSONObject(result);
                    jsonObject = jsonObject
                            .getJSONObject("uploadFile_response");
                    String returnStatus = jsonObject.getString("result");
                    if (returnStatus.equals("success")) {
                        String audioFileId = jsonObject.optString("file_id");
                        if (!"".equals(audioFileId)) {
                            if (NetService.connectionManager == null) {
                                Toast.makeText(getApplicationContext(),
                                        "网络异常，请稍后再试", Toast.LENGTH_LONG)
                                        .show();
                            } else {
                                String realText = audioHead + "|" + audioFileId;
                                AppContext.chatDatabase.updateUnsentBody(currentUser.getId(),
                                        priority, realText, userBean.getSessionName());
                                sendFileMessage(realText, priority);
                            }
                        }
                        Message message = Message.obtain();
                        message.what = 109;
                        message.obj = audioFileId;
                        enqueueMessage(message);
                    } else {
                        String reason = jsonObject.optString("reason");
                        Message message = Message.obtain();
                        message.what = 110;
                        message.obj = "失败原因：" + reason;
                        enqueueMessage(message);
                    }
                } else {
                    Message message = Message.obtain();
                    message.what = 110;
                    message.obj = "返回数据失败";
                    enqueueMessage(message);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the video placeholder: format 3, body "<picture name>|<video name>" from
     * RecordVideoActivity, a fresh priority also stored under "MesRandom", and SENDING state. It
     * goes only to the reporter queue; the packet follows from sendVoiceMessage once both uploads
     * finish. Returns the priority for PicVideoUploadTask.
     */
    public final int sendVideoMessage(String pictureName, String videoName) {
        String receiverName = pictureName + "|" + videoName;
        int priority = 0;
        if (receiverName != null) {
            GroupMember senderInfo = AppContext.CurrentUser;
            ChatMessage message = new ChatMessage(senderInfo.getId(), senderInfo.getName(), sessionId, userBean.getName(),
                    receiverName, getCurrentTimeString(), senderInfo.getId(), (byte) 3);
            message.setMsgType(sessionType);
            message.setSelf(true);
            message.setSessionId(sessionId);
            message.content = userBean.getSessionName();
            message.setPeerId(currentUser.getCode());
            message.setPriority(ImageOptions.randomNum());
            message.index = messageAdapter.nextIndex;
            message.timestamp = ImageOptions.timestamp();
            message.status = ChatMessage.SendState.SENDING;

            AppContext.preferences.put("MesRandom", message.getPriority());

            message.ttl = 0;
            if (NetService.connectionManager != null) {
                NetService.connectionManager.reporter.enqueue(message);
            }

            messageAdapter.addMessage(message);
            messageCount++;
            priority = message.getPriority();
        }
        return priority;
    }

    /**
     * Called by ChatPicUploadTask after a picture upload, with the thumbnail id, its width and
     * height, and the full file id. If any of them is empty, the send is refused with a toast.
     */
    public final void sendThumbPicMessage(String realText, String width,
                                          String height, String fileId) {
        if (NetService.connectionManager == null) {
            Toast.makeText(getApplicationContext(), "网络异常，请稍后再试", Toast.LENGTH_LONG)
                    .show();
            return;
        }
        if ("".equals(realText) || "".equals(width) || ("").equals(height)
                || "".equals(fileId)) {
            showShortToast("不能发送空内容");
        } else {
            realText = realText + "|" + width + "|" + height + "|" + fileId;
            GroupMember senderInfo = AppContext.CurrentUser;
            ChatMessage chatMessage = new ChatMessage(senderInfo.getId(), senderInfo.getName(), sessionId, userBean.getName(),
                    realText, getCurrentTimeString(), senderInfo.getId(), (byte) 2);
            chatMessage.setMsgType(sessionType);
            chatMessage.setSelf(true);
            chatMessage.setSessionId(sessionId);
            chatMessage.content = userBean.getSessionName();
            chatMessage.setPeerId(currentUser.getCode());
            // A single picture takes the priority that sendPicMessage saved under "MesRandom". In
            // a batch, priorities are used in the order stored: with pictureCount 2, the first
            // reply takes slot 0 and the second slot 1. After that, all batch counters reset and
            // the array is dropped.
            chatMessage.setPriority(AppContext.preferences.get("MesRandom", 0));
            // 上传照片后向服务器发送消息

            if (pictureCount <= 1) {
                chatMessage.setPriority(Preferences.getInstance(RtxChatActivity.this).get("MesRandom", 0));
            } else if (pictureCount > 1 && picturesSent < pictureCount) {
                chatMessage.setPriority(pictureRandomNums[picturesSent]);
                picturesSent++;
                if (picturesSent >= pictureCount) {
                    pictureCount = 0;
                    pictureAdded = 0;
                    picturesSent = 0;
                    pictureRandomNums = null;
                }
            }

            // Rewrites the stored unsent row with that priority so it holds the server body
            // instead of the local path.
            AppContext.chatDatabase.updateUnsentBody(currentUser.getId(), chatMessage.getPriority(),
                    realText, chatMessage.content);

            Packet message = new Packet((byte) 40,
                    (byte) 100, senderInfo.getId(), sessionId);
            message.num = chatMessage.getPriority();
            message.name = senderInfo.getName();
            message.setSubField(realText);
            message.subtype = 2;
            if (NetService.connectionManager != null) {
                NetService.connectionManager.dispatcher.enqueue(new PacketWrapper(message));
            }

            messageAdapter.insertMessage(chatMessage);

            messageAdapter.notifyDataSetChanged();
            pendingMessages.add(chatMessage);
        }
    }

    /**
     * 重新发送发送失败的消息
     *
     * @param message
     */
    public final void resendMessage(ChatMessage message) {
        // Asks for confirmation first. Only the positive button resends, through
        // ResendClickListener; the negative button only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.gp_MyDialog2));
        builder.setTitle("重新发送");
        builder.setMessage("消息发送失败, 重新发送该条消息?");
        builder.setPositiveButton("确定", new ResendClickListener(message));
        builder.setNegativeButton("取消", null); // do nothing
        builder.show();
    }

    /**
     * Uploads one picture. deletePic decides whether the local file is removed after a successful
     * reply.
     */
    public final class ChatPicUploadTask extends AsyncTask {

        // the upload listener RtxChatActivity$ChatPicUploadTask$1 reports the percent sent
        void publishProgress(int percent) {
            publishProgress(new Integer[]{percent, 100});
        }

        private String uploadPicPath;
        private boolean deletePic;

        public ChatPicUploadTask(String uploadPicPath, boolean deletePic) {
            this.uploadPicPath = uploadPicPath;
            this.deletePic = deletePic;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            String result = "";
            File file = new File(uploadPicPath);
            if (file.exists()) {
                String filePath = uploadPicPath;
                HttpUploader httpUploader = new HttpUploader(new RtxChatActivity$ChatPicUploadTask$1(this));
                result = httpUploader.upload("http://" + AppContext.serverHost("203.0.113.10") + ":8080/chatPic", filePath);
            } else {
                Message message = Message.obtain();
                message.what = 102;
                message.obj = "文件不存在";
                enqueueMessage(message);
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object o) {
            // On success, the thumbnail fields and file id go to sendThumbPicMessage. what 105
            // carries the file id, with the local path under "UploadPic", and the local file is
            // deleted if deletePic is set. Failures post 106, and what 104 follows every outcome.
            String result = (String) o;
            super.onPostExecute(result);
            try {
                if (result != null && !"".equals(result)) {
                    JSONObject jsonObject = new JSONObject(result);
                    jsonObject = jsonObject
                            .getJSONObject("uploadFile_response");
                    String returnStatus = jsonObject.getString("result");
                    if (returnStatus.equals("success")) {
                        String picFileId = jsonObject.optString("file_id");
                        Message message = Message.obtain();
                        message.what = 105;
                        message.obj = picFileId;
                        Bundle data = new Bundle();
                        data.putString("UploadPic", uploadPicPath);
                        message.setData(data);

                        String thumbFileId = jsonObject.optString("thumbnail_id");
                        String thumbWidth = jsonObject.optString("thumbnail_width");
                        String thumbHeight = jsonObject
                                .optString("thumbnail_height");
                        sendThumbPicMessage(thumbFileId, thumbWidth, thumbHeight,
                                picFileId);
                        enqueueMessage(message);
                        if (deletePic) {
                            FileUtils.deleteFile(uploadPicPath);
                        }
                    } else {
                        String reason = jsonObject.optString("reason");
                        Message message = Message.obtain();
                        message.what = 106;
                        message.obj = "失败原因：" + reason;
                        enqueueMessage(message);
                    }
                } else {
                    Message message = Message.obtain();
                    message.what = 106;
                    message.obj = uploadPicPath + "上传失败";
                    enqueueMessage(message);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Message message = Message.obtain();
            message.what = 104;
            enqueueMessage(message);
        }

        @Override
        protected final void onProgressUpdate(Object[] values) {
            // Progress is keyed by the local path, which is the body of the placeholder that
            // sendPicMessage created.
            Integer[] progressInfo = (Integer[]) values;
            messageAdapter.updateProgress(uploadPicPath, progressInfo[0].intValue());
        }
    }

    /**
     * Runs on the Timer thread, so it only posts to MessageHandler and never touches views
     * directly.
     */
    private final class PendingMessageChecker extends TimerTask {
        @Override
        public void run() {
            // Once active is false, the timer is cancelled instead of scanning the pending
            // messages.
            if (active) {
                // Locks this checker, the same monitor onRecall takes before removing confirmed
                // messages.
                synchronized (this) {
                    for (int i = 0; i < pendingMessages.size(); i++) {

                        // A message fails when the gap between now and its send time, both parsed
                        // by ImageOptions.parseTime, exceeds 3000. It is handed to MessageHandler
                        // and removed, and the index is stepped back after the removal.
                        if (ImageOptions.parseTime(getCurrentTimeString())
                                - ImageOptions
                                .parseTime(pendingMessages.get(i).getSendTime()) > 3000) {// 超时后改为发送失败

                            Message msg = handler.obtainMessage();
                            msg.obj = pendingMessages.get(i);
                            handler.sendMessage(msg);
                            pendingMessages.remove(i);
                            i--;
                        }

                    }
                }
            } else {
                timer.cancel();
            }
        }
    }

    private final class ResendClickListener implements DialogInterface.OnClickListener {
        ChatMessage message;

        ResendClickListener(ChatMessage message) {
            this.message = message;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Packet req = new Packet(
                    (byte) 40,
                    (byte) 100,
                    currentUser.getId(), sessionId);
            try {

                // The old entry is deleted by priority from both the unsent table and the list
                // before anything is resent. Every branch below therefore adds a fresh entry.
                AppContext.chatDatabase.deleteUnsentMessage(currentUser.getId(), message.getPriority());

                messageAdapter.removeMessage(message.getPriority());
                if (message.format == 2 && !message.getReceiverName().startsWith("http")) {
                    sendPicture(message.getReceiverName(), true);
                } else if (message.format == 3 && !message.getReceiverName().contains("http")) {
                    String[] picVideoName = message.getReceiverName().split("\\|", -1);
                    String pictureName = picVideoName[0];
                    String videoName = picVideoName[1];
                    int priority = sendVideoMessage(pictureName, videoName);
                    new PicVideoUploadTask(pictureName, videoName, priority).execute();
                } else if (message.format == 1 && !message.getReceiverName().contains("http")) {
                    String[] audioInfo = message.getReceiverName().split("\\|", -1);
                    String audioFileName = audioInfo[1];
                    String audioDuration = audioInfo[0];
                    int priority = sendTextMessage(audioDuration, audioFileName);
                    new AudioUploadTask("http://" + AppContext.serverHost("203.0.113.10") + ":8080/audio", audioDuration,
                            audioFileName, priority).execute();
                } else {
                    // Other messages are resent as they are. The packet reuses the old priority
                    // and body, and the message is marked read, so the menu stops offering resend.
                    // It is set back to SENDING with a new send time, index and timestamp, then
                    // added to both queues, pendingMessages and the list.
                    req.num = message.getPriority();
                    req.name = currentUser.getName();
                    req.setSubField(message.getReceiverName());
                    req.subtype = message.format;
                    message.setRead(true);
                    message.status = ChatMessage.SendState.SENDING;
                    message.setSendTime(BaseActivity
                            .getCurrentTimeString());
                    message.index = messageAdapter.nextIndex;
                    message.timestamp = ImageOptions.timestamp();


                    if (NetService.connectionManager != null) {
                        NetService.connectionManager.reporter.enqueue(message);
                    }
                    if (NetService.connectionManager != null) {
                        NetService.connectionManager.dispatcher.enqueue(new PacketWrapper(req));
                    }
                    messageAdapter.notifyDataSetChanged();
                    pendingMessages
                            .add(message);
                    messageAdapter.addMessage(message);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static, so it holds a reference to the adapter only, not to the activity. Each message it
     * receives is a timed-out ChatMessage, which is marked failed in the list and has its stored
     * send status reset.
     */
    private static final class MessageHandler extends Handler {

        private MessageAdapter messageAdapterRef;

        public MessageHandler(MessageAdapter messageAdapter) {
            this.messageAdapterRef = messageAdapter;
        }

        @Override
        public void handleMessage(Message msg) {
            ChatMessage message = (ChatMessage) msg.obj;
            messageAdapterRef.markSendFailed(message);
            ChatDatabase.getInstance(BaseActivity.appContext).resetSendStatus(message);
        }
    }
}
