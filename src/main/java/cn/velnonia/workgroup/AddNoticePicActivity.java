/*
 * Lets the user collect up to maxSize pictures for a notice, upload each one, and publish the
 * notice with the uploaded ids. The grid shows dataList, which keeps a "gp_addimg" placeholder
 * item at the end while fewer than maxSize pictures are present. Pictures come from the camera
 * (request code 1) or from GetAlbumActivity (request code 2). Each new picture starts an
 * UploadPicTask, which sends progress and results to adapter.handler and stores the returned id in
 * uploadedIds under its grid position. Drags call swapItems, which keeps those keys and the
 * positions of running tasks in line with the grid. Tapping rightTv builds the content from
 * uploadedIds and starts PublishNoticeTask, whose success reaches handleMessage2.
 */
package cn.velnonia.workgroup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import bank.app.AppContext;
import bank.data.model.GridImageItem;
import bank.custom.adapter.DragGridAdapter;
import bank.custom.ui.DragGridView;
import bank.custom.ui.DragGridView.OnExchangeListener;
import bank.tools.FileUtils;
import bank.tools.HttpUploader;
import bank.tools.HttpUploader.ProgressListener;
import bank.tools.HttpUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint check is suppressed because uploadedIds uses a HashMap with Integer keys.
 */
@SuppressLint("UseSparseArrays")
public class AddNoticePicActivity extends BaseActivity implements
		OnClickListener, OnItemClickListener, OnExchangeListener
{
	private ImageView backIcon;
	private TextView titleName;
	private TextView rightTv;
	private DragGridView dragGridView;

	private String noticeTitle;
	private String noticeContent;

	// 可用的页数
	private TextView availablePage;

	// 添加图片弹出菜单视图
	private View sourceView;
	private PopupWindow popupWindow;
	private DragGridAdapter adapter;

	// 拍照图片存储目录
	private static final String photoDir = "workgroup" + File.separator
			+ "photo";
	/**
	 * Set when the camera is launched and read back in onActivityResult case 1 to find the file
	 * the camera wrote.
	 */
	private String photoFileName;

	/**
	 * Backs the grid adapter, and holds the "gp_addimg" placeholder as its last item while there
	 * is room for more pictures.
	 */
	private ArrayList<GridImageItem> dataList = new ArrayList<GridImageItem>();

	// 允许上传的图片总数
	private int maxSize = 9;

	// 消息参数
	private final int whatPublished = 0; // 已发布
	/**
	 * These codes go to adapter.handler with arg1 set to the grid position; whatUploadFailed and
	 * whatError also reach handleMessage2.
	 */
	private final int whatUploaded = 3; // 已上传
	private final int whatUploadFailed = 4; // 上传失败
	private final int whatError = 5; // 错误

	/**
	 * 上传得到的id，key:图片在列表中的序号；value:上传结果的id
	 */
	private HashMap<Integer, String> uploadedIds = new HashMap<>();
	/**
	 * Local paths that uploaded successfully; the album result uses it to skip pictures that were
	 * already sent.
	 */
	private ArrayList<String> uploadedUrls = new ArrayList<>();

	/**
	 * Uploads still running, so their grid positions can follow drags.
	 */
	private ArrayList<UploadPicTask> pendingUploads = new ArrayList<>();

	/**
	 * Counts the real pictures by leaving out the placeholder. For example, 3 pictures plus the
	 * placeholder give size 4, dataCount 3, and the text "还可以添加6页".
	 */
	private void updateAvailableCount()
	{
		boolean hasAddBtn = false;

		for (GridImageItem item : dataList)
		{
			// Once the placeholder is found, the ternary keeps the flag true for the rest of the
			// loop.
			hasAddBtn = item.imagePath.equals("gp_addimg") ? true : hasAddBtn;
		}

		int dataCount;

		if (hasAddBtn)
		{
			dataCount = dataList.size() - 1;
		}
		else
		{
			dataCount = dataList.size();
		}

		// If the count somehow exceeds maxSize, the label is left as it was.
		if (dataCount <= maxSize)
		{
			int availablePageCount = maxSize - dataCount;
			availablePage.setText("还可以添加" + availablePageCount
					+ "页(长按图片可拖动排序)");
		}
	}

	/**
	 * 拼接图片信息，每张图片为 id#width#height|
	 */
	private String buildPicInfo()
	{
		// 移除"添加"图标
		GridImageItem tmpItem = null;

		// The work is done on a copy, so removing the placeholder does not change the list the
		// grid shows.
		ArrayList<GridImageItem> tmpList = new ArrayList<>();
		tmpList.addAll(dataList);

		for (int i = 0; i < tmpList.size(); i++)
		{
			GridImageItem item = tmpList.get(i);

			if (item.imagePath.equals("gp_addimg"))
			{
				tmpItem = item;
			}
		}

		if (tmpItem != null)
		{
			tmpList.remove(tmpItem);
		}

		String pictures = "";

		Set<Integer> keys = uploadedIds.keySet();

		// Matches each uploaded key to the item whose label page equals key + 1, so key 0 pairs
		// with "第1页". Pieces are added in the HashMap's key order.
		for (Integer key : keys)
		{
			for (int i = 0; i < tmpList.size(); i++)
			{
				String itemLabel = tmpList.get(i).label;
				// Takes the text between "第" and "页", so every remaining label must contain both
				// characters in that order.
				String itemPageString = itemLabel.substring(
						itemLabel.indexOf("第") + 1, itemLabel.indexOf("页"));
				String keyPage = String.valueOf((key + 1));

				if (keyPage.equals(itemPageString))
				{
					// The whole bitmap is decoded only to read its width and height for the
					// "id#width#height|" piece.
					Bitmap bitmap = BitmapFactory.decodeFile(tmpList.get(i).imagePath);
					String width = String.valueOf(bitmap.getWidth());
					String height = String.valueOf(bitmap.getHeight());

					// Each piece ends in "|", and onClick strips the last one.
					pictures += uploadedIds.get(key) + "#" + width + "#"
							+ height + "|";
				}
			}
		}

		return pictures;
	}

	/**
	 * Removing the key for a null value keeps the key count equal to the number of uploaded
	 * pictures, which onClick sends as the page count.
	 */
	private void putOrRemoveId(int key, String value)
	{
		if (value == null)
		{
			uploadedIds.remove(key);
		}
		else
		{
			uploadedIds.put(key, value);
		}
	}

	/**
	 * Moves the id at from to to by swapping neighbours one step at a time. For example, from 1 to
	 * 3 swaps (1,2) and then (2,3): the id from 1 ends at 3, and the ids at 2 and 3 move to 1 and
	 * 2.
	 */
	@Override
	public final void swapItems(int from, int to)
	{
		if (from < to)
		{
			for (int i = from; i < to; i++)
			{
				String tempA = uploadedIds.get(i);
				String tempB = uploadedIds.get(i + 1);
				putOrRemoveId(i, tempB);
				putOrRemoveId((i + 1), tempA);
			}
		}
		else if (from > to)
		{
			for (int i = from; i > to; i--)
			{
				String tempA = uploadedIds.get(i);
				String tempB = uploadedIds.get(i - 1);
				putOrRemoveId(i, tempB);
				putOrRemoveId((i - 1), tempA);
			}
		}

		// Without this, an upload still running would later store its id at its old position. A
		// task at from moves to to, and tasks in between shift by one toward from.
		for (UploadPicTask task : pendingUploads)
		{
			if (task.index == from)
			{
				task.index = to;
			}
			else if (from < to && task.index > from && task.index <= to)
			{
				task.index--;
			}
			else if (from > to && task.index >= to && task.index < from)
			{
				task.index++;
			}
		}
	}

	/**
	 * Its codes match the ones the tasks below post through BaseActivity.
	 */
	@Override
	public final void handleMessage2(Message msg)
	{
		switch (msg.what)
		{
			case whatError:
				showShortToast(msg.obj.toString());
				break;

			// PublishNoticeTask's content_id: the notice is published.
			case whatPublished:
				showShortToast("发布成功");
				// Result code 1 tells the caller the notice was published. Request code 3 in
				// onActivityResult returns the same result code.
				setResult(1);
				finish();
				break;

			// Code 4 equals whatUploadFailed, which UploadPicTask.doInBackground posts when the
			// picture file does not exist.
			case 4:
				showShortToast("文件不存在");
				break;
		}
	}

	/**
	 * requestCode<br>
	 * 1 拍照返回<br>
	 * 2 相册选择返回<br>
	 * 3 设置结果并关闭<br>
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data)
	{
		// A result code of 0 (RESULT_CANCELED) leaves the list untouched, for example when the
		// camera or the album is backed out of.
		if (resultCode != 0)
		{
			String localPicPath;

			switch (requestCode)
			{
				case 1:
				{
					GridImageItem image = new GridImageItem();
					localPicPath = FileUtils.externalRoot + photoDir
							+ File.separator
							+ photoFileName;
					image.imagePath = localPicPath;

					// The size is read before the add, so it includes the placeholder and equals
					// the new page number. With two pictures and the placeholder, cur is 3, the
					// label is "第3页", and the upload index cur - 1 is 2, the picture's zero-based
					// position.
					int cur = dataList.size();
					image.label = "第" + cur + "页";
					dataList.add(image);

					// 图片列表
					ArrayList<String> picPathList = new ArrayList<>();

					GridImageItem tmpItem = null;

					for (int i = 0; i < dataList.size(); i++)
					{
						GridImageItem item = dataList.get(i);

						if (item.imagePath.equals("gp_addimg"))
						{
							tmpItem = item;
						}
					}

					// The placeholder is removed and then added again so that it stays last,
					// behind the new picture.
					if (tmpItem != null)
					{
						dataList.remove(tmpItem);
					}

					// 图片数量不足九张，显示添加照片按钮
					if (dataList.size() < maxSize)
					{
						GridImageItem addImage = new GridImageItem();
						addImage.imagePath = "gp_addimg";
						addImage.label = "";
						dataList.add(addImage);
					}

					adapter.images = dataList;
					adapter.notifyDataSetChanged();
					updateAvailableCount();

					// 上传图片
					picPathList.add(image.imagePath);
					new UploadPicTask(picPathList, cur - 1)
							.execute(new String[] {});
					break;
				}

				case 2:
				{
					// The album returns the whole list, which replaces the current one.
					dataList = (ArrayList<GridImageItem>) data
							.getSerializableExtra("dataList");

					// 待上传图片path列表
					ArrayList<String> paths = new ArrayList<>();

					for (GridImageItem item : dataList)
					{
						paths.add(item.imagePath);
					}

					ArrayList<String> needRemoveList = new ArrayList<>();

					// 已上传
					for (String str1 : uploadedUrls)
					{
						for (String str2 : paths)
						{
							if (str2.equals(str1))
							{
								needRemoveList.add(str2);
							}
						}
					}

					// 移除已上传的
					paths.removeAll(needRemoveList);

					// 当前图片张数
					int cur = dataList.size();

					// 添加"添加"按钮
					if (cur < maxSize)
					{
						GridImageItem addImage = new GridImageItem();
						addImage.imagePath = "gp_addimg";
						addImage.label = "";
						dataList.add(addImage);
					}

					adapter.images = dataList;
					adapter.notifyDataSetChanged();

					updateAvailableCount();

					// 开始上传
					for (int i = 0; i < cur; i++)
					{
						for (String addPath : paths)
						{
							if (dataList.get(i).imagePath.equals(addPath))
							{
								ArrayList<String> tmpPaths = new ArrayList<>();
								tmpPaths.add(addPath);
								new UploadPicTask(tmpPaths, i)
										.execute(new String[] {});
							}
						}
					}

					break;
				}

				case 3:
					setResult(1);
					finish();
					break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();

		if (id == R.id.backIcon)
		{
			finish();
		}
		else if (id == R.id.rightTv)
		{
			try
			{
				// 头部信息：1|页数|0|0|0
				String info1 = "1" + "|" + uploadedIds.size() + "" + "|"
						+ "0" + "|" + "0" + "|" + "0";

				// 分段记录内容
				String info2 = noticeContent;

				// 分段记录图片
				String picInfo = buildPicInfo();
				// For example, "a#640#480|b#800#600|" becomes "a#640#480|b#800#600", and an empty
				// result gives "".
				String pictures = picInfo.contains("|") ? picInfo
						.substring(0, picInfo.lastIndexOf("|")) : "";

				// The body has three tab-separated fields: the header, the notice text, and the
				// picture list.
				StringBuffer result = new StringBuffer();
				result.append(info1).append("\t")
						.append(info2).append("\t")
						.append(pictures);

				// The body is form-encoded, and the content is URL-encoded as UTF-8.
				String content = "content="
						+ URLEncoder.encode(result.toString(), "UTF-8")
						+ "&content_type=INFORM";

				new PublishNoticeTask()
						.execute(new String[] {
								"http://" + AppContext.serverHost("203.0.113.10") + ":8081"
										+ "/BOC/UploadContent",
								content });
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
		}
		else if (id == R.id.album)
		{
			// 打开相册选择图片
			Intent intent = new Intent(this, GetAlbumActivity.class);
			intent.putExtra("dataSourceList", dataList);
			intent.putExtra("totalSize", maxSize);
			// The picked list comes back in onActivityResult under request code 2.
			startActivityForResult(intent, 2);

			popupWindow.dismiss();
		}
		else if (id == R.id.phone)
		{
			if (FileUtils.isExternalStorageAvailable())
			{
				// The directory must exist before the camera writes into it.
				FileUtils.ensureExternalDir(photoDir);
				// The timestamp name is kept in photoFileName so that case 1 rebuilds the same
				// path given here as EXTRA_OUTPUT.
				photoFileName = Long.toString(System.currentTimeMillis())
						+ ".jpeg";
				Intent i = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				i.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new File(
								FileUtils.externalRoot + photoDir
										+ File.separator
										+ photoFileName)));
				startActivityForResult(i, 1);
			}
			else
			{
				showLongToast("未找到存储卡，无法存储照片！");
			}

			// The popup closes whether or not storage was available.
			popupWindow.dismiss();
		}
		else if (id == R.id.cancel)
		{
			popupWindow.dismiss();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gp_activity_add_notice_pic);
		backIcon = (ImageView) findViewById(R.id.backIcon);
		titleName = (TextView) findViewById(R.id.titleName);
		rightTv = (TextView) findViewById(R.id.rightTv);
		availablePage = (TextView) findViewById(R.id.availablePage);
		dragGridView = (DragGridView) findViewById(R.id.dragGridView);

		titleName.setText("添加图片");
		rightTv.setText(getResources().getString(R.string.gp_next));
		noticeTitle = getIntent().getStringExtra("NoticeTitle");
		noticeContent = getIntent().getStringExtra("NoticeContent");

		backIcon.setOnClickListener(this);
		rightTv.setOnClickListener(this);

		dragGridView.setOnItemClickListener(this);
		dragGridView.setExchangeListener(this);

		// The grid starts with only the placeholder, so the add button shows and the label reads
		// 9.
		GridImageItem addImage = new GridImageItem();
		addImage.imagePath = "gp_addimg";
		addImage.label = "";
		dataList.add(addImage);

		adapter = new DragGridAdapter(this, dataList);
		dragGridView.setAdapter(adapter);

		updateAvailableCount();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{
		// The placeholder opens the picture-source popup. Any other item is uploaded again, but
		// only while its reUpload view is shown.
		if (dataList.get(position).imagePath.equals("gp_addimg"))
		{
			LayoutInflater inflater = (LayoutInflater) appContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			sourceView = inflater.inflate(R.layout.gp_picture_source, null);

			TextView albumTextView = (TextView) sourceView
					.findViewById(R.id.album);
			TextView phoneTextView = (TextView) sourceView
					.findViewById(R.id.phone);
			TextView cancelTextView = (TextView) sourceView
					.findViewById(R.id.cancel);
			albumTextView.setOnClickListener(this);
			phoneTextView.setOnClickListener(this);
			cancelTextView.setOnClickListener(this);

			popupWindow = new PopupWindow(sourceView, LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			popupWindow.setFocusable(true);

			// Any touch on the popup content closes it, and returning false does not consume the
			// event.
			OnTouchListener otl = new OnTouchListener()
			{
				@Override
				public final boolean onTouch(View v, MotionEvent event)
				{
					popupWindow.setFocusable(false);
					popupWindow.dismiss();
					return false;
				}
			};

			popupWindow.getContentView().setOnTouchListener(otl);
			popupWindow.setOutsideTouchable(true);
			// A background drawable is set so that touches outside the popup can close it.
			popupWindow.setBackgroundDrawable(new ColorDrawable(0));
			popupWindow.update();
			// The popup is placed at the bottom centre of the window, anchored on the R.id.menu
			// view.
			popupWindow.showAtLocation((View) findViewById(R.id.menu),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
					0,
					0);
		}
		else
		{
			ImageView reUploadView = (ImageView) DragGridAdapter
					.findViewAtPosition(
							position, dragGridView, R.id.reUpload);
			boolean enableReUpload = reUploadView.isShown();

			// 上传
			if (enableReUpload)
			{
				ArrayList<String> picPathList = new ArrayList<>();
				picPathList.add(dataList.get(position).imagePath);
				new UploadPicTask(picPathList, position).execute(new String[] {});
			}
		}
	}

	/**
	 * Posts the form body to the URL on a background thread, then reads the server's JSON reply on
	 * the UI thread.
	 */
	final class PublishNoticeTask extends android.os.AsyncTask<Object, Void, Object>
	{
		@Override
		protected final Object doInBackground(Object[] params)
		{
			// params
			// 0:url
			// 1:content
			new HttpUtils();
			// params[0] is the URL and params[1] is the form body; the cast to String[] works
			// because onClick passes a String[].
			String result = HttpUtils.postForm(((String[]) params)[0],
					(String) ((String[]) params)[1]);
			return result;
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			String retInfo = (String) result;
			super.onPostExecute(result);

			try
			{
				// Expects the reply {"uploadContent_response": {"result", "content_id" or
				// "reason"}}. A reply that cannot be parsed shows "发布失败".
				JSONObject obj = new JSONObject(retInfo);
				obj = obj.getJSONObject("uploadContent_response");
				String initResult = obj.getString("result");

				// 成功发表
				if (initResult.equals("success"))
				{
					String contentId = obj.getString("content_id");

					// Success is posted as whatPublished, not handled here, so handleMessage2 does
					// the finishing.
					Message msg = Message.obtain();
					msg.what = whatPublished;
					msg.obj = contentId;
					BaseActivity.enqueueMessage(msg);
				}
				else
				{
					String reason = obj.optString("reason");
					showLongToast("失败原因：" + reason);
				}
			}
			catch (JSONException e)
			{
				showLongToast("发布失败");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Uploads one picture and reports progress and the outcome for grid position index. index is
	 * mutable so that swapItems can move it while the upload runs. The constructor adds the task
	 * to pendingUploads, and onPostExecute removes it.
	 */
	final class UploadPicTask extends AsyncTask
	{
		private ArrayList<String> filePaths;
		private ArrayList<String> resultUrls = new ArrayList<>();

		private int index;

		public UploadPicTask(ArrayList<String> filePaths, int index)
		{
			this.filePaths = filePaths;
			this.index = index;
			pendingUploads.add(this);
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Boolean result = true;

			// 文件是否存在
			boolean fileExists = new File(filePaths.get(0)).exists();

			// 本文件存在
			HttpUploader uploader;
			if (fileExists)
			{
				uploader = new HttpUploader(new ProgressListener()
				{
					@Override
					public final void onProgress(long transferred, long fileSize)
					{
						// For example, 512 of 2048 bytes gives 0.25, which is sent as 25.
						float total = (float) transferred / (float) fileSize;

						int percentage = (int) (total * 100);
						publishProgress(new Integer[] { percentage });
					}
				});

				resultUrls = uploader.uploadFiles("http://" + AppContext.serverHost("203.0.113.11") + ":8081"
						+ "/BOC/UploadFile", filePaths);

				// The upload counts as successful when the server returns at least one URL.
				result = resultUrls.size() > 0 ? true : false;
			}
			else
			{
				BaseActivity.sendMessage(whatUploadFailed);
				result = false;
			}

			return result;
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean tmp = (Boolean) result;
			pendingUploads.remove(this);

			// 上传成功
			if (tmp)
			{
				// 记录上传结果的id
				uploadedIds.put(index, resultUrls.get(0));

				// Recording the local path stops a later album pick from uploading the same file
				// again.
				uploadedUrls.addAll(filePaths);

				// 更新列表缩略图
				Message msg = adapter.handler.obtainMessage();
				msg.arg1 = index;
				msg.obj = dragGridView;
				// 上传结果.上传成功
				msg.what = whatUploaded;
				adapter.handler.sendMessage(msg);
			}
			else
			{
				// 上传失败
				BaseActivity.sendTextMessage(whatError, filePaths.get(0) + "上传失败");

				// 更新按钮
				Message m = adapter.handler.obtainMessage();
				m.arg1 = index;
				m.obj = dragGridView;
				m.what = whatUploadFailed;
				adapter.handler.sendMessage(m);
			}

			// Code 2 is sent after every upload, whether it succeeded or failed.
			Message msg = adapter.handler.obtainMessage();
			msg.arg1 = index;
			msg.obj = dragGridView;
			msg.what = 2;
			adapter.handler.sendMessage(msg);

			super.onPostExecute(result);
		}

		@Override
		protected final void onProgressUpdate(Object[] progress)
		{
			Integer[] tmp = (Integer[]) progress;

			// arg1 carries the current index, which may have changed through a drag, and arg2
			// carries the percentage.
			Message m = adapter.handler.obtainMessage();
			m.arg1 = index;
			m.arg2 = ((Integer) tmp[0]).intValue();
			m.obj = dragGridView;
			m.what = 1;
			adapter.handler.sendMessage(m);
		}
	}
}
