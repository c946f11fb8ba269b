/*
 * Lets the user give a new group a head image and then creates the group. A dialog offers the
 * album picker or the camera; either result is cropped to a 200x200 square in the fixed external
 * file upload/upload.jpeg. The cropped file is uploaded in the background and the returned
 * thumbnail id is kept. The right-hand button then sends a group request with the group name and
 * that id, left empty when no upload happened. The order is openImageSource, capture or pick
 * result, cropImage, crop result, UploadTask, and the photoUri and photoPath it sets are read by
 * every later step.
 */
package cn.velnonia.workgroup;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import bank.app.AppContext;
import bank.data.model.GroupInfo;
import bank.data.model.GroupMember;
import bank.net.RequestTask;
import bank.userdb.ChatManager;
import bank.userdb.SqliteUserStore;
import bank.custom.ui.TimeoutProgressDialog;
import bank.tools.FileUtils;
import bank.tools.HttpUploader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadGroupHeadActivity extends BaseActivity implements
		View.OnClickListener {
	private ImageView backButton, headImage;
	private TextView titleView;
	private TextView rightView;
	private SqliteUserStore loader;
	private GroupMember currentUser;
	private Button uploadHeadButton;
	/**
	 * Request codes for the started activities, also passed to openImageSource to choose between
	 * picker and camera.
	 */
	private final int captureCode = 5;
	private final int pickCode = 6;
	private final int cropCode = 7;
	/**
	 * File Uri of upload.jpeg; the camera writes into it and the crop both reads and overwrites
	 * it.
	 */
	Uri photoUri;
	private TimeoutProgressDialog progressDialog;
	private String groupName = "";
	String photoPath;
	private ChatManager dataHelper;
	/**
	 * Stays empty until an upload succeeds, so skipping passes an empty id to the group request.
	 */
	private String thumbnailId = "";

	/**
	 * Uploads one file on a background thread; progress goes out as queued messages, while the
	 * result is handled on the UI thread in onPostExecute.
	 */
	public final class UploadTask extends AsyncTask {
		private String filePath;

		public UploadTask(String filePath) {
			this.filePath = filePath;
		}

		@Override
		protected final Object doInBackground(Object[] param) {
			File f = new File(filePath);
			String result = "";
			// The host comes from AppContext.serverHost, called with a literal address; the upload
			// always goes to port 8080, path /head.
			String url = "http://" + AppContext.serverHost("203.0.113.10") + ":8080/head";
			if (f.exists()) {

				HttpUploader uploader = new HttpUploader(
						new HttpUploader.ProgressListener() {

							@Override
							public void onProgress(long progress, long total) {
								// Float division keeps fractions, e.g. 512 of 2048 bytes gives
								// 0.25 * 100 = 25; integer division would give 0 until the end.
								int current = (int) ((float) progress / total * 100);
								publishProgress(new Integer[] { current });
							}
						});
				result = uploader.upload(url, filePath);
			} else {// 如果文件不存在附件上传失败
				// Result stays "", so onPostExecute also takes its empty-result branch after this
				// message.
				Message m = Message.obtain();
				m.what = 102;
				m.obj = "文件不存在";
				enqueueMessage(m);
			}
			return result;
		}

		@Override
		protected final void onPostExecute(Object result) {
			String res = (String) result;
			super.onPostExecute(res);
			// Dismissed before parsing so the dialog closes on every outcome, including a JSON
			// error.
			progressDialog.dismiss();
			try {
				if (res != null && !"".equals(res)) {
					// Expects {"uploadFile_response":{"result":...,"thumbnail_id":...}}; a missing
					// object or result key throws and ends in the failure toast.
					JSONObject jo = (new JSONObject(res))
							.getJSONObject("uploadFile_response");
					String resu = jo.getString("result");
					if (resu.equals("success")) {
						jo.optString("file_id");
						thumbnailId = jo.optString("thumbnail_id");
						// The preview is decoded from the cropped file before that file is deleted
						// below; reversing these steps would leave nothing to decode.
						Bitmap mbitmap = decodeBitmap(photoUri);
						headImage.setImageBitmap(mbitmap);
						File f = new File(filePath);
						if (f.exists()) {
							f.delete();
						}
						// The label changes from 跳过 to 创建, but the click still runs the same group
						// request, now with thumbnailId set.
						rightView.setText("创建");
					} else {
						jo.optString("reason");
						showShortToast("上传失败");
					}
				} else {
					Message m = Message.obtain();
					m.what = 106;
					m.obj = filePath + "上传失败";
					enqueueMessage(m);
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
				showShortToast("上传失败");
			}

			// Posted after every outcome, success, failure or JSON error.
			Message msg = Message.obtain();
			msg.what = 104;
			enqueueMessage(msg);
		}

		@Override
		protected final void onProgressUpdate(Object[] values) {
			// The cast holds because publishProgress is only called with an Integer[].
			Integer[] progress = (Integer[]) values;
			Message msg = Message.obtain();
			msg.arg2 = progress[0];
			msg.what = 103;
			enqueueMessage(msg);
		}
	}

	/**
	 * Returns null when the stream cannot be opened or the data does not decode; the stream is
	 * closed in finally either way.
	 */
	private Bitmap decodeBitmap(Uri selectedImage) {
		Bitmap result = null;
		InputStream in = null;
		try {
			ContentResolver resolver = this.getContentResolver();
			in = resolver.openInputStream(selectedImage);
			result = BitmapFactory
					.decodeStream(in);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * Walks every row of the external MediaStore images table, comparing its DATA column with
	 * path, and builds a content Uri from the first matching _ID; returns null when no row
	 * matches.
	 */
	private Uri findImageUri(String path) {
		Uri result = null;
		Uri uri = Uri.parse("content://media/external/images/media");
		Cursor cc = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
				null, null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
		cc.moveToFirst();
		while (!cc.isAfterLast()) {
			String s = cc.getString(cc.getColumnIndex(MediaStore.Images.Media.DATA));
			if (path.equals(s)) {
				// 因为uri是形似 content://media/external/images/media/1492
				// 这样子的，所有你需要取后面的数据
				result = Uri.withAppendedPath(uri,
						String.valueOf(cc.getInt(cc
								.getColumnIndex(MediaStore.Images.Media._ID))));
				break;
			}
			cc.moveToNext();
		}
		return result;
	}

	/**
	 * The crop writes a 1:1, 200x200 JPEG into output instead of returning data in the Intent, so
	 * the result is read from the file when cropCode comes back.
	 */
	private void cropImage(Uri uri, Uri output) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
		intent.putExtra("return-data", false);
		intent.putExtra("scale", true);
		intent.putExtra("scaleUpIfNeeded", true);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // no face
													// detection

		startActivityForResult(intent, cropCode);
	}

	/**
	 * Sets photoPath and photoUri before starting the picker or camera, since the result handlers
	 * read them; any failure creating the file shows a toast and starts nothing.
	 */
	private void openImageSource(int type) {
		try {
			String path = Environment.getExternalStorageDirectory().getPath();
			File folder = new File(path, "/upload");
			if (!folder.exists()) {
				folder.mkdirs();
			}
			File photo = new File(folder, "upload.jpeg");
			photoPath = photo.getPath();
			// Deleting and recreating gives an empty file each time, so an earlier crop cannot be
			// mistaken for a new one.
			if (photo.exists()) {
				photo.delete();
			}
			if (!photo.exists()) {
				photo.createNewFile();
			}
			photoUri = Uri.fromFile(photo);
			if (type == pickCode) {
				Intent i = new Intent(this, ImagePickerActivity.class);
				i.putExtra("from", "head");
				startActivityForResult(i, pickCode);
			} else if (type == captureCode) {
				Intent cameraIntent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
				startActivityForResult(cameraIntent, captureCode);
			}

		} catch (Exception e) {
			e.printStackTrace();
			showShortToast("无法创建图片文件");
		}
	}

	@Override
	public final void handleMessage2(android.os.Message gp_msg) {
		switch (gp_msg.what) {
		case 317: // 创建群组
		{
			progressDialog.dismiss();
			// 创建群组的封装
			GroupInfo new_gd = (GroupInfo) gp_msg.obj;

			// 生成会话ID
			new_gd.sessionName = "G" + new_gd.getId();
			// the reply has no head: the group keeps the one it was made with ("" when skipped)
			new_gd.setHeadId(thumbnailId);
			// 保存群组数据到本地
			dataHelper.saveGroup(new_gd, currentUser.getUserId());
			// The current user is stored with memberFlag "1" and role "2" in this group.
			currentUser.memberFlag = "1";
			currentUser.role = "2";
			dataHelper.saveGroupMember(new_gd.getId(),
					currentUser.getUserId(), currentUser);

			// 将sessionName存到preferences.xml文件中，方便以后使用
			AppContext.preferences.putString("sessionName", new_gd.sessionName);
			// 跳转到群详情
			Intent intentDetail = new Intent();
			intentDetail.setClass(this, RtxGroupActivity.class);
			intentDetail.putExtra("needzhuan", "no");
			intentDetail.putExtra("Bean", new_gd);
			startActivity(intentDetail);
			// Finishing keeps Back from returning to this screen after the group exists.
			finish();
		}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 0 is RESULT_CANCELED; a cancelled picker, camera or crop ends here for every request
		// code.
		if (resultCode == 0) {
			return;
		} else {
			switch (requestCode) {

			case captureCode:
				if (resultCode == RESULT_OK) {
					try {
						Uri selectedImage = photoUri;
						// The camera already wrote into photoUri, so the crop reads that file and
						// overwrites it.
						cropImage(selectedImage, photoUri);
						return;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case pickCode:// photo_albums_btn

				try {
					if (photoUri != null && resultCode != 0) {
						// The picker's Uri path is looked up in MediaStore to get a content Uri
						// for the crop; a null data or failed lookup lands in the catch and
						// nothing is cropped.
						Uri se = data.getData();
						String str = se.getPath();
						
						Uri uri = findImageUri(str);
						cropImage(uri, photoUri);
						return;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case cropCode:// 裁剪结束处理
				// The crop has written into photoPath's file, which is what gets uploaded.
				progressDialog.setMessage("正在上传");
				progressDialog.show();
				UploadTask ut = new UploadTask(photoPath);
				// The parameters are ignored; the task uploads the path given to its constructor.
				ut.execute(new String[0]);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backIcon:
			finish();
			break;
		case R.id.gp_upload_head:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setItems(R.array.gp_head_card,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// which is the item index in R.array.gp_head_card: 0 opens the album
							// picker, 1 the camera.
							switch (which) {
							case 0:// photo_albums_btn
								if (FileUtils.isExternalStorageAvailable()) {
									openImageSource(pickCode);
								} else {
									Toast.makeText(UploadGroupHeadActivity.this, 
											"未找到存储卡，无法找到相册！",
											Toast.LENGTH_SHORT).show();
								}

								break;
							case 1:// 存储照片
								if (FileUtils.isExternalStorageAvailable()) {
									openImageSource(captureCode);
								} else {
									Toast.makeText(UploadGroupHeadActivity.this, 
											"未找到存储卡，无法存储照片！",
											Toast.LENGTH_SHORT).show();
								}
								break;
							default:
								break;
							}
						}
					});
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			builder.create().show();
			break;
		case R.id.rightTv:
			progressDialog.setMessage("正在创建群组，请稍后...");
			progressDialog.show();
			// groupName and thumbnailId go to the request; thumbnailId is "" when the user
			// skipped.
			RequestTask rt_createGroup = new RequestTask(groupName, thumbnailId);
			rt_createGroup.execute(new String[0]);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gp_upload_group_head);
		loader = SqliteUserStore.getInstance(BaseActivity.appContext);
		currentUser = AppContext.CurrentUser;
		backButton = (ImageView) findViewById(R.id.backIcon);
		titleView = (TextView) findViewById(R.id.titleName);
		titleView.setText("上传群头像");
		rightView = (TextView) findViewById(R.id.rightTv);
		rightView.setText("跳过");
		uploadHeadButton = (Button) findViewById(R.id.gp_upload_head);
		headImage = (ImageView) findViewById(R.id.gp_head_set);
		dataHelper = ChatManager.getInstance();
		backButton.setOnClickListener(this);
		rightView.setOnClickListener(this);
		uploadHeadButton.setOnClickListener(this);
		// 上传及创建群组时显示的对话框
		progressDialog = new TimeoutProgressDialog(this);
		// 获取群名称
		Intent intent = getIntent();
		// May be null if the caller gave no groupName extra, replacing the "" default.
		groupName = intent.getStringExtra("groupName");
	}
}
