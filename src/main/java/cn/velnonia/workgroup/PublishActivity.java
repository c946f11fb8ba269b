/*
 * Lets the signed-in user compose a share post from text with inline emoji and up to nine photos,
 * then publishes it in two steps. A click on the publish text posts the URL-encoded text to a
 * portal endpoint, and on success the returned content id comes back as message 0 to
 * handleMessage2. That handler shrinks every chosen photo into a large JPEG and a 70x70 thumbnail
 * under the workgroup images directory, starts one upload per file, and sends a tab-separated
 * share record over the NetService connection. The list imagePaths holds the chosen paths plus a
 * trailing "gp_camera_default" placeholder. The fields tFileName, sFileName and imageDir carry
 * file names between the image helpers.
 */
package cn.velnonia.workgroup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import bank.app.AppContext;
import bank.data.model.FaceItem;
import bank.data.model.GridImageItem;
import bank.data.model.GroupMember;
import bank.net.EmojiNames;
import bank.net.Packet;
import bank.net.PacketWrapper;
import bank.net.ServerRequests;
import bank.custom.adapter.PhotoGridAdapter;
import bank.custom.ui.FaceView;
import bank.scroll.layout.MyGridView;
import bank.service.NetService;
import bank.tools.FaceGridView;
import bank.tools.FileUtils;
import bank.tools.FormFile;
import bank.tools.HeightChangedLayout;
import bank.tools.HttpUploader;
import bank.tools.HttpUtils;
import bank.tools.Md5;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides its own clicks, the activity receives face panel picks, layout size changes from
 * HeightChangedLayout and the publish result messages in handleMessage2; background work runs in
 * the three AsyncTask subclasses at the end of the class.
 */
@SuppressLint("NewApi")
public class PublishActivity extends BaseActivity implements
        View.OnClickListener, HeightChangedLayout.OnLayoutSizeChangedListener {
    // 表情
    private ImageView popButton;
    private ImageView photoButton;
    private ImageView backButton;
    private FaceView faceView;
    private LinearLayout photoPanel;
    private HeightChangedLayout heightLayout;

    // 拍照、相册按钮
    private TextView camareButton;
    private TextView albumButton;


    private ImageView backIcon;
    private TextView titleText;
    private TextView publishText;

    EditText contentEdit;
    private RelativeLayout inputPanel;// 底部输入框





    /*
     * 图片选择相关内容
     */
    private MyGridView imageGrid;
    private PhotoGridAdapter gridAdapter;

    /* 暂存拍照后图片的存放路径 */
    private String cameraFilePath;

    /**
     * Set as a side effect of saveBitmapToFile with filter true, that is by decodeScaledBitmap;
     * processImages reads it right after that call, before the next image overwrites it.
     */
    private String tFileName;// 压缩后的大图文件名
    /**
     * Set by saveBitmapToFile with filter false, which makeThumbnail calls; processImages reads it
     * straight after, together with tFileName.
     */
    private String sFileName;// 缩略图文件名
    /**
     * Relative path, joined to FileUtils.externalRoot for saved images and to storageRoot for
     * camera shots; it is only read after prepareImageDir has run on the same path.
     */
    private String imageDir;// 图片存放目录

    private final int noneValue = 0;
    //选择分享Icon标签
    private RadioButton shareRadio1, shareRadio2, shareRadio3;
    //保存路径
    private static String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
    /* 当前选中的图片路径 */
    private ArrayList<String> imagePaths;
    /**
     * Produces the unique part of each generated JPEG name, seeded with "T" or "S" plus the user
     * id.
     */
    private Md5 md5Helper;

    /**
     * Taken from AppContext.CurrentUser in onCreate; its user id goes into every generated file
     * name, so onCreate must run before any image work.
     */
    private GroupMember userSession;

    /**
     * Produces the thumbnail for one decoded image: a bitmap wider or taller than 70 pixels is
     * stretched to exactly 70x70 without keeping its aspect ratio, e.g. 768x576 uses factors of
     * about 0.091 and 0.122; smaller bitmaps are kept as they are. The result is saved at full
     * JPEG quality through saveBitmapToFile(false), which sets sFileName; a scaling failure
     * returns null before anything is saved.
     */
    private Bitmap makeThumbnail(Bitmap source) {
        Bitmap thumb = null;
        if (source == null) {
            return null;
        }
        try {
            Matrix matrix = new Matrix();
            int dstWidth = 70;
            int dstHeight = 70;
            if (source.getWidth() > dstWidth) {
                float width = source.getHeight();
                float height = source.getWidth();
                System.out.println("width:" + width + ";height:" + height);
                thumb = scaleBitmap(source, dstWidth, dstHeight, matrix);
            } else if (source.getHeight() > dstHeight) {
                float width = source.getWidth();
                float height = source.getHeight();
                System.out.println("width:" + width + ";height:" + height);
                thumb = scaleBitmap(source, dstWidth, dstHeight, matrix);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // 无需缩放时直接保存原图
        if (thumb == null) {
            thumb = source;
        }
        // Save failures are only logged, and the bitmap is returned either way.
        try {
            saveBitmapToFile(thumb, false);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return thumb;

    }

    /**
     * Scales src to width x height by posting the two ratios onto matrix and copying through it
     * with filtering; e.g. 1000x750 to 768x576 gives 0.768 on both axes. Because postScale
     * multiplies onto whatever the matrix already holds, each caller passes a fresh Matrix.
     */
    private static Bitmap scaleBitmap(Bitmap src, int width, int height,
                                      Matrix matrix) {

        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        System.out.println("width:" + srcWidth + ";height:" + srcHeight);
        float scaleWidth = ((float) width / srcWidth);
        float scaleHeight = ((float) height / srcHeight);
        System.out.println("scaleWidth:" + scaleWidth + ";scaleHeight:"
                + scaleHeight);
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(src, 0, 0, srcWidth, srcHeight, matrix,
                true);
    }

    /** 读取图片文件流，返回解析图像后的Bitmap */
    private Bitmap decodeScaledBitmap(FileInputStream pfilestream) {
        Bitmap rawBitmap = null;
        try {

            BitmapFactory.Options opts = new BitmapFactory.Options();

            // available() gives the bytes left in the stream, which for a freshly opened file is
            // its size; processImages opens a new stream for each file.
            int filesize = pfilestream.available();

            // 按文件大小选择采样率
            if (filesize < 1024 * 1024) {
                // Sampling thresholds: under 1 MiB decodes at full size, under 2.5 MiB at 1/2,
                // under 4 MiB at 1/4, under 8 MiB at 1/8, otherwise 1/16 per side; e.g. a 3 MiB
                // 4000x3000 photo decodes as 1000x750.
                opts.inSampleSize = 1;
            } else if (filesize < 1024 * 1024 * 2.5) {
                opts.inSampleSize = 2;
            } else if (filesize < 1024 * 1024 * 4) {
                opts.inSampleSize = 4;
            } else if (filesize < 1024 * 1024 * 8) {
                opts.inSampleSize = 8;
            } else {
                opts.inSampleSize = 16;
            }

            // 将图像文件流转换成位图
            BufferedInputStream bis = new BufferedInputStream(pfilestream,
                    16384);
            // If decoding yields null, the getWidth call below throws, the catch logs it and null
            // is returned, so processImages skips the file without saving anything.
            rawBitmap = BitmapFactory.decodeStream(bis, null, opts);
            Matrix matrix = new Matrix();
            Bitmap resultBitmap = null;
            // Bounds for the large image: wider than 768 is scaled to 768 wide with proportional
            // height, e.g. 1000x750 becomes 768x576; otherwise taller than 1024 is scaled to 1024
            // high, e.g. 600x1200 becomes 512x1024. Width is checked first, so 900x2000 ends at
            // 768x1706.
            int width = 768;
            int height = 1024;
            if (rawBitmap.getWidth() > width) {
                float newHeight = (float) (rawBitmap.getHeight() * width)
                        / rawBitmap.getWidth();
                System.out.println("width:" + width + "height:" + newHeight);
                resultBitmap = scaleBitmap(rawBitmap, width, (int) newHeight,
                        matrix);// 按照新的大小构建一个新的位图
                rawBitmap = resultBitmap;
            } else if (rawBitmap.getHeight() > height) {
                float newWidth = (float) (rawBitmap.getWidth() * height)
                        / rawBitmap.getHeight();
                System.out.println("width:" + newWidth + "height:" + height);
                resultBitmap = scaleBitmap(rawBitmap, (int) newWidth, height,
                        matrix);// 按照新的大小构建一个新的位图
                rawBitmap = resultBitmap;
            }
            // Saves at JPEG quality 50 and sets tFileName, also when no scaling was needed.
            saveBitmapToFile(rawBitmap, true);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returns the possibly rescaled bitmap, or null when decoding failed; an OutOfMemoryError
        // while scaling still returns the decoded bitmap, unsaved.
        return rawBitmap;
    }

    /**
     * Turns each chosen photo into a large JPEG and a thumbnail and returns their names as
     * thumbnail|large pairs, e.g. two photos give "s1|t1|s2|t2|" with a trailing separator. Files
     * that fail to decode are left out; any other exception stops the loop and returns the pairs
     * built so far, and an empty string means nothing usable was produced.
     */
    private String processImages() {
        String imagesFileName = "";
        try {

            // The placeholder is not a file, so it is removed from the list before the loop, and
            // it is not put back afterwards.
            if (imagePaths.contains("gp_camera_default")) {
                imagePaths.remove("gp_camera_default");
            }
            for (int i = 0; i < imagePaths.size(); i++) {
                String path = imagePaths.get(i);
                File f = new File(path);
                // A new stream per file, closed in the finally block even when decoding throws.
                FileInputStream pfilestream = new FileInputStream(f);
                Bitmap bitmap;
                try {
                    bitmap = decodeScaledBitmap(pfilestream);
                } finally {
                    pfilestream.close();
                }
                if (bitmap == null) {
                    continue;
                }
                // Order matters: decodeScaledBitmap sets tFileName, then makeThumbnail sets
                // sFileName, and only then are both names appended.
                prepareImageDir();
                makeThumbnail(bitmap);
                imagesFileName += sFileName + "|" + tFileName + "|";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imagesFileName;
    }
    /** 保存发送的图片到图片目录，压缩图质量为50 */
    private void saveBitmapToFile(Bitmap bitmap, boolean filter) {
        // Compresses the bitmap to JPEG, names it and writes it under imageDir: filter true means
        // the large image at quality 50 named into tFileName, false the thumbnail at quality 100
        // named into sFileName. Both names follow msg_p2g_<millis>_<id>.jpeg. Errors are logged
        // and both streams are closed in finally.
        ByteArrayOutputStream baos = null;
        OutputStream fileOutputStream = null;
        try {

            int bgQuality = filter ? 50 : 100;
            baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            // The first full-quality pass is discarded by reset, so only the bgQuality bytes are
            // written.
            baos.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, bgQuality, baos);
            baos.flush();
            baos.close();
            byte[] rawbytesarray = baos.toByteArray();
            String upFileName = null;
            // The name field is set before the file is written, so a failed write still leaves the
            // new name in the field.
            if (filter) {
                tFileName = "msg_p2g" + "_" + System.currentTimeMillis() + "_"
                        + md5Helper.newUniqueId("T" + userSession.getUserId()) + ".jpeg";
                upFileName = tFileName;
            } else {
                sFileName = "msg_p2g" + "_" + System.currentTimeMillis() + "_"
                        + md5Helper.newUniqueId("S" + userSession.getUserId()) + ".jpeg";
                upFileName = sFileName;
            }

            System.out.println(upFileName + "++++++upFileName");
            // 存放到指定目录
            prepareImageDir();
            File file = new File(FileUtils.externalRoot + imageDir
                    + File.separator + upFileName);
            fileOutputStream = new FileOutputStream(file);

            fileOutputStream.write(rawbytesarray);
            fileOutputStream.flush();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** 存放图片的目录 */
    private void prepareImageDir() {
        // Always the relative path workgroup/images; the directory is created under the FileUtils
        // external root on first use and reused afterwards.
        imageDir = "workgroup" + File.separator
                + "images";
        if (!FileUtils.externalDirExists(imageDir)) {
            FileUtils.createExternalDirs(imageDir);
        }
    }
    /**
     * 隐藏软键盘
     */
    private void hideKeyboard() {
        // Called before showing the face or photo panel and when the back button hides the input
        // panel, so the keyboard and those panels are not open together.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
    }

    /**
     * Called by HeightChangedLayout on size changes; the result is queued to messageHandler3
     * rather than changing views inside the callback. For example, arguments 1800 and 1000 differ
     * by 800 and send 2, while 1800 and 1700 send 1, which makes the input panel visible again.
     */
    @Override
    public final void onLayoutSizeChanged(int w, int h) {
        System.out.println("onLayoutSizeChanged---" + w + h + (w - h));
        // 高度差超过400视为软键盘弹出
        if ((w - h) > 400) {
            messageHandler3.sendEmptyMessage(2);
        } else {
            messageHandler3.sendEmptyMessage(1);
        }

    }

    /**
     * Created as a field, so it is bound to the thread that builds the activity, the main thread,
     * and its view changes run there. Message 1 restores the input panel; message 2 only logs.
     */
    private Handler messageHandler3 = new Handler() {
        @Override
        public final void handleMessage(Message message) {
            switch (message.what) {
                case 1: {
                    System.out.println("1软键盘关闭");
                    inputPanel.setVisibility(View.VISIBLE);
                    break;
                }
                case 2: {
                    System.out.println("2软键盘打开");
                    break;
                }

                default:
                    break;
            }
        }
    };
    /**
     * Message 0 carries the content id from UploadContentTask and drives the rest of publishing;
     * 997 shows a failure toast, and 998 returns RESULT_OK to the caller, closes the screen and
     * shows a success toast.
     */
    @Override
    public final void handleMessage2(Message message) {
        switch (message.what) {
            case 0:
                String content_id = message.obj.toString();
                String shareTitle = "";
                // The first checked label among the three radio buttons becomes the share title;
                // with none checked it stays empty.
                if (shareRadio1.isChecked()) {
                    shareTitle = shareRadio1.getText().toString();
                } else if (shareRadio2.isChecked()) {
                    shareTitle = shareRadio2.getText().toString();
                } else if (shareRadio3.isChecked()) {
                    shareTitle = shareRadio3.getText().toString();
                }
                String imagesURL = null;
                String resultState = null;
                String shareType = "P";
                String shareFileName = "";
                // The edit text is turned into HTML and then into plain text by
                // EmojiNames.htmlToText, and at most its first 50 characters are kept; e.g. 80
                // characters become 50.
                String htmlSigns = Html.toHtml(contentEdit.getText());
                String sharePart = EmojiNames.htmlToText(htmlSigns);
                if (sharePart.length() > 50) {
                    shareFileName = sharePart.substring(0, 50);
                } else {
                    shareFileName = sharePart;
                }
                int imgLen = 0;
                // Only the last entry decides the count. The placeholder, when present, is kept
                // last, so three photos plus placeholder give 4 - 1 = 3, and nine photos with no
                // placeholder give 9; an empty list leaves 0.
                for (String imgPath : imagePaths) {
                    if (imgPath.contains("gp_camera_default")) {
                        imgLen = imagePaths.size() - 1;
                    } else {
                        imgLen = imagePaths.size();
                    }
                }
                if (imgLen > 0) {
                    // processImages also removes the placeholder from imagePaths and sets
                    // imageDir, which the upload loop below relies on.
                    imagesURL = processImages();
                    if (imagesURL.length() == 0) {
                        showShortToast("分享失败...");
                        break;
                    }

                    // ul drops the trailing separator, e.g. "s1|t1|s2|t2|" becomes "s1|t1|s2|t2",
                    // and goes into the share record; split drops the trailing empty field, so ery
                    // holds the four names.
                    String ul = imagesURL.substring(0,
                            imagesURL.lastIndexOf("|"));
                    String[] ery = imagesURL.split("\\|");// 缩略图和压缩图
                    for (String url : ery) {
                        // Every thumbnail and large file is uploaded in its own task to the
                        // chatPic endpoint; the share record below is started without waiting for
                        // these uploads.
                        String sendURL = "http://" + AppContext.serverHost("203.0.113.10") + ":8080/chatPic";
                        String uri = FileUtils.externalRoot + imageDir
                                + File.separator + url;
                        new ChatPicUploadTask().execute(new String[]{uri, sendURL});
                    }
                    // resultState is five pipe-separated fields: 1 or 0 for whether text is
                    // present, the image count, then three zeros; e.g. text with two photos gives
                    // "1|2|0|0|0".
                    if (shareFileName != null && !"".equals(shareFileName)) {
                        resultState = "1" + "|" + imgLen + "|" + 0 + "|" + 0
                                + "|" + 0;
                    } else {
                        resultState = "0" + "|" + imgLen + "|" + 0 + "|" + 0
                                + "|" + 0;
                        shareFileName = "";
                    }
                    // ShareInfoTask joins these nine strings with tabs in exactly this order.
                    String[] param = new String[]{resultState, content_id,
                            ul, shareType, "", "", shareTitle, "",
                            shareFileName};
                    ShareInfoTask st = new ShareInfoTask();
                    st.execute(param);
                } else if (imgLen <= 0) {
                    if (shareFileName != null && !"".equals(shareFileName)) {
                        resultState = "1" + "|" + 0 + "|" + 0 + "|" + 0 + "|"
                                + 0;
                    } else {
                        showShortToast("文字和图片不能都为空！");
                        break;
                    }
                    String[] param = new String[]{resultState, content_id, "",
                            shareType, "", "", shareTitle, "", shareFileName};
                    ShareInfoTask st = new ShareInfoTask();
                    st.execute(param);
                }

                break;
            case 997:
                showShortToast("分享失败...");
                break;
            case 998:
                setResult(RESULT_OK);
                System.out.println("PublishActivity------刷新列表");
                finish();
                showShortToast("分享成功...");
                break;
            default:
                break;
        }
    }

    /**
     * Any cancelled result returns early, so a cancelled camera shot adds nothing. Request 1 is
     * the camera, request 2 the album picker.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        System.out.println(resultCode + " -1");
        if (resultCode == RESULT_CANCELED){
            return;
        }
        switch (requestCode) {
            case 1:
                // cameraFilePath is the output path chosen when the capture started; the file
                // itself is not checked here.
                imagePaths.add(cameraFilePath);
                System.out.println(imagePaths.size() + "++dataList.size()+++");
                // Moves the placeholder back to the end and re-adds it only while fewer than nine
                // entries remain; e.g. 2 photos + placeholder + new shot become 3 photos +
                // placeholder.
                if (!"gp_camera_default".equals(imagePaths.get(imagePaths.size() - 1))) {
                    imagePaths.remove("gp_camera_default");
                    if (imagePaths.size() < 9) {
                        imagePaths.add("gp_camera_default");
                    }
                }
                gridAdapter.paths = imagePaths;
                gridAdapter.notifyDataSetChanged();
                // The grid is hidden while it would show only the placeholder and shown once any
                // photo is present.
                if (imagePaths.size() == 1 && imagePaths.contains("gp_camera_default")) {
                    imageGrid.setVisibility(View.GONE);
                } else if (imagePaths.size() > 1) {
                    imageGrid.setVisibility(View.VISIBLE);
                }
                break;
            case 2:  // 在select photo获取到了图片的集合，然后更新adapter中的paths
                if (data == null){
                    break;
                }
                // The picker returns the complete selection, so it replaces the current list,
                // camera shots included, rather than adding to it; a placeholder is appended when
                // fewer than nine were picked.
                ArrayList<GridImageItem> picked = (ArrayList<GridImageItem>) data.getExtras().getSerializable("dataList");// 获取回传的数据列表
                if (picked != null) {
                    ArrayList<String> dataList = new ArrayList<String>();
                    for (GridImageItem item : picked) {
                        dataList.add(item.imagePath);
                    }
                    if (dataList.size() < 9) {
                        dataList.add("gp_camera_default");
                    }
                    imagePaths.clear();
                    imagePaths.addAll(dataList);
                    gridAdapter.paths = imagePaths;
                    gridAdapter.notifyDataSetChanged();
                    if (imagePaths.size() == 1 && imagePaths.contains("gp_camera_default")) {
                        imageGrid.setVisibility(View.GONE);
                    } else if (imagePaths.size() > 1) {
                        imageGrid.setVisibility(View.VISIBLE);
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backIcon:
                finish();
                break;
            // Publishing starts here: with both text and photos empty the user is warned;
            // otherwise the text is sent first, and photos follow only after the server returns a
            // content id.
            case R.id.rightTv:
                try {
                    int imgLength = 0;
                    String htmlSign = Html.toHtml(contentEdit.getText());
                    String content = EmojiNames.htmlToText(htmlSign);
                    // Same last-entry counting as in handleMessage2.
                    for (String imgPath : imagePaths) {
                        if (imgPath.contains("gp_camera_default")) {
                            imgLength = imagePaths.size() - 1;
                        } else {
                            imgLength = imagePaths.size();
                        }
                    }
                    if ((content == null || "".equals(content))
                            && imgLength == 0) {
                        showLongToast("请至少包含文字或图片一项内容");
                        break;
                    }
                    // URLEncoder turns spaces into + and reserved or non-ASCII characters into
                    // UTF-8 percent escapes, e.g. "hi there" becomes
                    // content=hi+there&content_type=SHARE.
                    content = URLEncoder.encode(content, "UTF-8");
                    content = "content=" + content + "&content_type=SHARE";
                    new UploadContentTask()
                            .execute(new String[] {
                                    "http://" + AppContext.serverHost("203.0.113.20") + ":8081/portal/UploadContent",
                                    content });
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;
            // Tapping the text box shows the input panel and keyboard and closes the face and
            // photo panels.
            case R.id.et_message:
                if (!inputPanel.isShown()) {
                    inputPanel.setVisibility(View.VISIBLE);
                }
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(contentEdit, 0);

                if (faceView.isShown() || photoPanel.isShown()) {
                    faceView.setVisibility(View.GONE);
                    photoPanel.setVisibility(View.GONE);
                }
                break;
            case R.id.back_btn:
                hideKeyboard();
                if (inputPanel.isShown()) {
                    inputPanel.setVisibility(View.GONE);
                }
                faceView.setVisibility(View.GONE);
                photoPanel.setVisibility(View.GONE);
                break;
            // The face and photo panels are mutually exclusive; opening one hides the other and
            // the keyboard.
            case R.id.pop_btn:
                hideKeyboard();
                faceView.setVisibility(View.VISIBLE);
                photoPanel.setVisibility(View.GONE);
                break;
            case R.id.photo:
                hideKeyboard();
                photoPanel.setVisibility(View.VISIBLE);
                faceView.setVisibility(View.GONE);
                break;
            // The capture writes to a file named like the large images, in the images directory
            // under storageRoot, and its path is kept in cameraFilePath for onActivityResult.
            // Capture only starts while imagePaths has fewer than nine entries, placeholder
            // included.
            case R.id.camare_btn:
                if (FileUtils.isExternalStorageAvailable()) {
                    Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                    String currentPicPath = "msg_p2g" + "_" + System.currentTimeMillis() + "_"    // 当前时间
                            + md5Helper.newUniqueId("T" + userSession.getUserId()) + ".jpeg";
                    prepareImageDir();
                    cameraFilePath = storageRoot + imageDir + File.separator + currentPicPath;
                    Uri uri = Uri.fromFile(new File(cameraFilePath));
                    if (imagePaths.size() < 9) {
                        // "output" is the value of MediaStore.EXTRA_OUTPUT, which tells the camera
                        // app to write the photo to this file.
                        intent.putExtra("output", uri);
                        startActivityForResult(intent, 1);
                    } else {
                        showShortToast("只能传九张图片");
                    }
                } else {
                    Toast.makeText(this,
                            "未找到存储卡，无法存储照片！",
                            Toast.LENGTH_SHORT).show();
                }

                faceView.setVisibility(View.GONE);
                break;
            case R.id.alum_btn:
                // The picker opens with an empty preselection and a limit of 9, and its result
                // arrives in onActivityResult as request 2.
                Intent albumIntent = new Intent(this, GetAlbumActivity.class);
                albumIntent.putExtra("dataSourceList", new ArrayList<GridImageItem>());
                albumIntent.putExtra("totalSize", 9);
                startActivityForResult(albumIntent, 2);
                break;
            default:
                break;
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gp_activity_mains);

        backIcon = (ImageView) findViewById(R.id.backIcon);
        titleText = (TextView) findViewById(R.id.titleName);
        publishText = (TextView) findViewById(R.id.rightTv);
        titleText.setText("写分享");
        publishText.setText("发表");
        contentEdit = (EditText) findViewById(R.id.et_message);
        inputPanel = (RelativeLayout) findViewById(R.id.lin);
        popButton = (ImageView) findViewById(R.id.pop_btn);
        photoButton = (ImageView) findViewById(R.id.photo);
        backButton = (ImageView) findViewById(R.id.back_btn);
        faceView = (FaceView) findViewById(R.id.face_view);
        photoPanel = (LinearLayout) findViewById(R.id.pho);
        camareButton = (TextView) findViewById(R.id.camare_btn);
        albumButton = (TextView) findViewById(R.id.alum_btn);
        imageGrid = (MyGridView) findViewById(R.id.add);
        heightLayout = (HeightChangedLayout) findViewById(R.id.changed_linear_layout);
        shareRadio1 = (RadioButton) findViewById(R.id.share_label1);
        shareRadio2 = (RadioButton) findViewById(R.id.share_label2);
        shareRadio3 = (RadioButton) findViewById(R.id.share_label3);


        // Must be set before any file name is generated, since every name uses this user's id.
        userSession = AppContext.CurrentUser;
        md5Helper = new Md5();

        // The list starts with only the placeholder, so the grid starts hidden.
        imagePaths = new ArrayList<String>();
        imagePaths.add("gp_camera_default");
        gridAdapter = new PhotoGridAdapter(this, imagePaths);
        imageGrid.setAdapter(gridAdapter);
        if (imagePaths.size() == 1 && imagePaths.contains("gp_camera_default")) {
            imageGrid.setVisibility(View.GONE);
        }
        backIcon.setOnClickListener(this);
        publishText.setOnClickListener(this);
        backButton.setOnClickListener(this);
        camareButton.setOnClickListener(this);
        albumButton.setOnClickListener(this);
        inputPanel.setOnClickListener(this);
        popButton.setOnClickListener(this);
        photoButton.setOnClickListener(this);
        contentEdit.setOnClickListener(this);
        // Layout size changes are used to bring the input panel back after the keyboard closes.
        heightLayout.setLayoutSizeChangedListener(this);
        // Face panel picks either delete backward from the cursor or append an emoji image at the
        // end of the text.
        faceView.setActfaceItemListener(new FaceGridView.FaceItemListener() {

            @Override
            public void onFaceItemSelected(FaceItem faceImage) {

                if (faceImage.type == FaceItem.TYPE_DELETE) {
                    if (contentEdit != null) {
                        // Nothing happens with the cursor at the start.
                        int curpos = contentEdit.getSelectionStart();
                        if (curpos > 0) {
                            String str = contentEdit.getText().toString();
                            if (!TextUtils.isEmpty(str)) {
                                String deleteString = str.substring(0, curpos);
                                // When an [emoji_ marker lies before the cursor and the span from
                                // it to the cursor is exactly five characters, that span is
                                // removed; otherwise the one character before the cursor is
                                // removed. Html.fromHtml stores each inserted image as a single
                                // object-replacement character, so one delete removes one inserted
                                // emoji.
                                int index = deleteString.lastIndexOf("[emoji_");
                                if (index != -1 && deleteString.subSequence(
                                        index, curpos).length() == 5) {
                                    contentEdit.getEditableText().delete(index,
                                            curpos);
                                } else {
                                    contentEdit.getEditableText().delete(deleteString.length() - 1,
                                            curpos);
                                }
                            }
                        }
                    }
                } else {
                    if (contentEdit != null) {
                        Html.ImageGetter imageGetter = new Html.ImageGetter() {
                            @Override
                            public Drawable getDrawable(String source) {
                                // The img source "[1F600]" is looked up as the drawable
                                // emoji_1f600 in this package; each drawable is given 39x39 bounds.
                                int rId = getResources().getIdentifier("emoji_" + source.replace("[", "").replace("]", "").toLowerCase(), "drawable", getPackageName());
                                Drawable drawable = getResources().getDrawable(
                                        rId);
                                drawable.setBounds(0, 0, 39, 39);
                                return drawable;
                            }
                        };
                        // Builds an img tag from the face name, e.g. emoji_1f600 gives <img
                        // src='[1F600]'/>, whose source the image getter above resolves.
                        String etext = "<img src='["
                                + (faceImage.name.contains("emoji_")
                                        ? faceImage.name.substring(6, faceImage.name.length())
                                        : "").toUpperCase()
                                + "]'/>";
                        Spanned span = Html.fromHtml(etext, imageGetter, null);
                        // The span is appended at the end of the text, not at the cursor.
                        contentEdit.getText().append(span);
                    }
                }
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes the face or photo panel and only closes the screen when neither is
        // shown.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (faceView.isShown() || photoPanel.isShown()) {
                faceView.setVisibility(View.GONE);
                photoPanel.setVisibility(View.GONE);
            } else {
                finish();
            }
        }
        return false;
    }

    /**
     * 上传文件任务
     *
     */
    private final class ChatPicUploadTask extends AsyncTask {

        /**
         * Takes the local file path and the endpoint URL; returns "1" after a successful upload to
         * the audio endpoint, "2" for chatPic, and "0" when the file is missing, the upload threw
         * or the URL matches neither.
         */
        @Override
        protected final Object doInBackground(Object[] aobj) {
            String[] strs = (String[]) aobj;
            File file = new File(strs[0]);
            if (file.exists()) {

                if (uploadFile(file, strs[1])) {
                    if (strs[1].equals("http://" + AppContext.serverHost("203.0.113.10") + ":8080/audio")) {
                        return "1";
                    } else if (strs[1].equals("http://" + AppContext.serverHost("203.0.113.10") + ":8080/chatPic")) {
                        return "2";
                    }

                }
            }
            return "0";
        }

        @Override
        protected final void onProgressUpdate(Object[] aobj) {

        }

        /** 返回结果 */
        @Override
        protected final void onPostExecute(Object res) {
            // Anything but 1 or 2 shows an upload failure toast; successes are silent.
            String result = (String) res;
            if (!"1".equals(result) && !"2".equals(result)) {
                showShortToast("图片上传失败");
            }
        }

        /**
         * The file name is sent both as the md5 query parameter and as a form field, with the file
         * itself under the part name md5; success means only that HttpUploader.upload did not
         * throw.
         */
        private boolean uploadFile(File file, String strurl) {
            boolean flag = true;
            try {
                HashMap<String, String> params = new HashMap<String, String>();
                String pathNames = strurl + "?md5=" + file.getName();
                params.put("md5", file.getName());
                HttpUploader.upload(pathNames, params, new FormFile("md5", file, file.getName(),
                        "application/octet-stream"));
            } catch (Exception e) {
                flag = false;
                e.printStackTrace();
            }
            return flag;
        }
    }

    /**
     * 上传分享内容任务
     *
     */
    final class UploadContentTask extends AsyncTask {

        /**
         * strs[0] is the portal URL and strs[1] the encoded form body; the raw response string
         * goes to onPostExecute.
         */
        @Override
        protected final Object doInBackground(Object[] aobj) {
            String[] strs = (String[]) aobj;
            return new HttpUtils().postForm(strs[0], strs[1]);
        }

        /** 返回结果 */
        @Override
        protected final void onPostExecute(Object res) {
            String result = (String) res;
            super.onPostExecute(result);
            System.out.println(result);
            JSONObject jsonObject = null;
            try {
                // Expects {"uploadContent_response":{"result":"success","content_id":...}}; on
                // success the id is queued as message 0 for handleMessage2, otherwise the reason
                // field, or an empty string when absent, is shown. Unparseable JSON shows 发布失败.
                JSONObject uploadContenJsonObject = new JSONObject(result);
                jsonObject = uploadContenJsonObject.getJSONObject("uploadContent_response");
                String resultCode = jsonObject.getString("result");

                if (resultCode.equals("success")) {
                    String content_id = jsonObject.getString("content_id");
                    Message message = Message.obtain();
                    message.what = 0;
                    message.obj = content_id;
                    PublishActivity.this.enqueueMessage(message);
                } else {
                    String message = jsonObject.optString("reason");
                    showLongToast("失败原因：" + message);
                }

            } catch (JSONException e) {
                showLongToast("发布失败");
                e.printStackTrace();
            }
        }
    }
    /**
     * 发送分享信息
     *
     */
    final class ShareInfoTask extends AsyncTask {

        /**
         * Sends the nine share fields as one tab-separated sub field of a packet over
         * NetService.connectionManager; returns true only when sendPacket reports success, and
         * false when no connection manager exists.
         */
        @Override
        protected final Object doInBackground(Object[] aobj) {
            boolean flag = false;
            if (NetService.connectionManager != null) {
                String[] strs = (String[]) aobj;
                ServerRequests connectionManager = NetService.connectionManager;
                Packet localPacket1 = new Packet((byte) 0, (byte) -113, connectionManager.manager.currentUser.getUserId(), "00001");
                StringBuffer localStringBuffer = new StringBuffer();
                // Joined order: state, content id, image names, share type, two empty fields,
                // title, empty field, share text; e.g.
                // "1|2|0|0|0\t<id>\ts1|t1|s2|t2\tP\t\t\t<title>\t\t<text>".
                localStringBuffer.append(strs[0]);
                localStringBuffer.append("\t");
                localStringBuffer.append(strs[1]);
                localStringBuffer.append("\t");
                localStringBuffer.append(strs[2]);
                localStringBuffer.append("\t");
                localStringBuffer.append(strs[3]);
                localStringBuffer.append("\t");
                localStringBuffer.append(strs[4]);
                localStringBuffer.append("\t");
                localStringBuffer.append(strs[5]);
                localStringBuffer.append("\t");
                localStringBuffer.append(strs[6]);
                localStringBuffer.append("\t");
                localStringBuffer.append(strs[7]);
                localStringBuffer.append("\t");
                localStringBuffer.append(strs[8]);
                localPacket1.setSubField(localStringBuffer.toString());
                System.out.println("addShareInfo--------"
                        + localPacket1.subField);
                if (connectionManager
                        .sendPacket(new PacketWrapper(localPacket1))) {
                    flag = true;
                } else {
                    flag = false;
                }
            }
            return flag;
        }

    }

}
