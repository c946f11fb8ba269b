/*
 * Lets the user pick images from the device's MediaStore, starting from a selection passed in
 * through the intent. A background task builds one album per image folder and fills the list.
 * Tapping an album posts an EventBus event that this same activity receives in onEvent, which
 * fills the grid with that folder's images and toggles selection up to totalSize. The event only
 * arrives while the activity is registered, which happens in onCreate and onRestart and is undone
 * in onStop. showingAlbumList tells the back icon and Back key whether to leave or return from
 * grid to list, and the confirm text returns the selection as "dataList" with RESULT_OK.
 */
package cn.velnonia.workgroup;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import bank.data.model.Album;
import bank.data.model.GridImageItem;
import bank.data.model.MessageEvent;
import bank.custom.adapter.AlbumListAdapter;
import bank.custom.ui.PathUtils;
import bank.tools.ImageHelper;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

public class GetAlbumActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener{
	
	
	private ImageView backButton;//返回
	private TextView titleView;//标题
	
	private TextView rightTextView;//确定
	
	private ListView listView;//相册列表
	private GridView gridView;//相册内容列表
	
	private ArrayList<Album> albums;//相册集合
	/**
	 * Replaced in onCreate by the intent's "dataSourceList" extra, so this initial list is never
	 * used for selection.
	 */
	private ArrayList<GridImageItem> selectedList = new ArrayList<GridImageItem>();//已经选中的图片
	
	private ProgressBar progressBar;
	
	/**
	 * Upper limit on selected images, read from the "totalSize" extra; it defaults to 0, which
	 * makes every new pick hit the limit toast.
	 */
	private int totalSize;
	
	private AlbumListAdapter albumAdapter;
	
	/**
	 * True while the album list is visible and false while an album's grid is shown; both back
	 * paths branch on it.
	 */
	private boolean showingAlbumList = true;

	private EventBus eventBus;

	private MessageEvent pendingEvent;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gp_activity_get_album);
		
		backButton = (ImageView)findViewById(R.id.backIcon);
		titleView = (TextView)findViewById(R.id.titleName);
		rightTextView = (TextView)findViewById(R.id.rightTv);
		listView = (ListView)findViewById(R.id.list_view);
		gridView = (GridView)findViewById(R.id.grid_view);
		
		progressBar = (ProgressBar)findViewById(R.id.progressbar);
		titleView.setText("相册");
		
		eventBus = EventBus.getDefault();
		//注册当前页面的事件订阅方法
		eventBus.register(this);

		progressBar.setVisibility(View.GONE);
		
		backButton.setOnClickListener(this);
		rightTextView.setOnClickListener(this);
		
		listView.setOnItemClickListener(this);
		
		Intent intent = getIntent();
		// The extra must be present, since the loop below calls size() on it; the cast expects an
		// ArrayList of GridImageItem.
		selectedList = (ArrayList<GridImageItem>)intent.getSerializableExtra("dataSourceList");
		totalSize = intent.getIntExtra("totalSize", 0);
		
		GridImageItem removeItem = null;
		
		// Finds the entry whose imagePath is "gp_addimg" so it is not counted or returned; if
		// several match, only the last one found is removed.
		for (int i = 0; i < selectedList.size(); i++) {
			
			GridImageItem item = selectedList.get(i);
			
			if (item.imagePath.equals("gp_addimg")) {
				removeItem = item;
			}
			
		}
		if (removeItem != null) {
			selectedList.remove(removeItem);
		}
		// For example, 2 kept images with a limit of 9 shows "确定(2/9)".
		rightTextView.setText("确定"+"("+selectedList.size()+"/"+totalSize+")");
		
		new LoadAlbumsTask().execute();
		
	
	}
	
	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.backIcon:
			
			// From the album list, back finishes without setting a result; from the grid it only
			// swaps views back and keeps the current selection.
			if (showingAlbumList) {
				finish();
			}
			else {
				
                showingAlbumList = true;
                listView.setVisibility(View.VISIBLE);
                gridView.setVisibility(View.INVISIBLE);
                
                titleView.setText("相册");
			}
			
			break;
			
		case R.id.rightTv:
			
			// Returns the selection as edited in the grid, with the "gp_addimg" entry already
			// stripped in onCreate.
			Intent data = new Intent();
			data.putExtra("dataList", selectedList);
			setResult(Activity.RESULT_OK, data);
			finish();
			
			break;	
			
		default:
			break;
		}
		
	}
	
	
	
	//加载并添加所有相册数据
	final class LoadAlbumsTask extends AsyncTask
	{

		/**
		 * One query lists every image path sorted by bucket_display_name; the first path seen for
		 * each folder becomes that album's cover. Each new folder also calls countImages, which
		 * runs its own full query, so F folders cost F+1 queries.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			GetAlbumActivity activity = GetAlbumActivity.this;
			ArrayList<Album> albumList = new ArrayList<Album>();
			ContentResolver cr = activity.getContentResolver();
			Cursor cursor = cr.query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Images.ImageColumns.DATA },
					null, null, "bucket_display_name");
			// With zero rows the count is 0 and the loop body never runs, leaving an empty album
			// list.
			cursor.moveToFirst();
			int count = cursor.getCount();
			for (int i = 0; i < count; i++) {
				String path = cursor.getString(cursor
						.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
				String folderName = PathUtils.getFolderName(path);
				//同一文件夹只添加一个相册
				boolean exists = false;
				// Linear search over albums built so far keeps one album per folder name.
				for (Album album : albumList) {
					if (album.folderName.equals(folderName)) {
						exists = true;
						break;
					}
				}
				if (!exists) {
					Album album = new Album();
					album.folderName = PathUtils.getFolderName(path);
					// A folder holding 12 images gets the text "(12)".
					album.countText = "(" + activity.countImages(album.folderName) + ")";
					album.imagePath = path;
					albumList.add(album);
				}
				cursor.moveToNext();
			}
			cursor.close();
			// Stored on the activity because onEvent indexes this list by the tapped list
			// position, which lines up since the adapter gets the same order.
			albums = albumList;
			return albums;
		}
		@Override
		protected final void onPostExecute(Object paramObject) {
			
			ArrayList<Album> dataList = (ArrayList<Album>)paramObject;
			
			// A new adapter is built each load and filled with the albums before the list is
			// attached.
			albumAdapter = new AlbumListAdapter(GetAlbumActivity.this.getApplicationContext());
			albumAdapter.albums.clear();
			albumAdapter.albums.addAll(dataList);
			albumAdapter.notifyDataSetChanged();
			
			listView.setAdapter(albumAdapter);
			
			progressBar.setVisibility(View.GONE);
			
			super.onPostExecute(paramObject);
			
		}
		@Override
		protected final void onPreExecute() {
			
			// Runs on the main thread before the query; onPostExecute hides the bar again.
			progressBar.setVisibility(View.VISIBLE);
			
			super.onPreExecute();
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// Set before posting so back handling already treats the grid as shown when onEvent swaps
		// the views.
		showingAlbumList = false;
        pendingEvent = new MessageEvent("list_view_item_click");
        Bundle gridBundle = new Bundle();
        // The bundle carries the tapped position and the current selection to onEvent.
        gridBundle.putInt("position", position);
        gridBundle.putSerializable("dataList", selectedList);
        pendingEvent.data = gridBundle;
        eventBus.post(pendingEvent);
        
	}
   
	
	/**
	 * 相册点击事件（onItemClick 发出）：网格显示该相册的图片；点一张图片选中或取消，最多选 totalSize 张，
	 * 选中的按顺序标为“第N页”。
	 */
	public void onEvent(MessageEvent event) {
		// The position matches the albums list because the adapter was filled from it in the same
		// order.
		String folderName = albums.get(event.data.getInt("position")).folderName;
		final List<String> paths = new ArrayList<String>();
		// Re-queries all images and keeps only those whose folder name equals the chosen album's.
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, "bucket_display_name");
		while (cursor.moveToNext()) {
			if (folderName.equals(PathUtils.getFolderName(cursor.getString(0)))) {
				paths.add(cursor.getString(0));
			}
		}
		cursor.close();
		final ArrayAdapter<String> gridAdapter = new ArrayAdapter<String>(this, R.layout.gp_grid_picker_item, paths) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = convertView != null ? convertView
						: getLayoutInflater().inflate(R.layout.gp_grid_picker_item, parent, false);
				ImageView picture = (ImageView) view.findViewById(R.id.id_item_image_picker);
				// The placeholder is set first so a recycled view does not show its previous
				// picture while ImageHelper loads the new one.
				picture.setImageResource(R.drawable.gp_pictures_no);
				ImageHelper.getInstance().display(picture, paths.get(position));
				((ImageView) view.findViewById(R.id.id_item_select)).setImageResource(
						indexOfSelected(paths.get(position)) >= 0 ? R.drawable.gp_pictures_selected : R.drawable.gp_picture_unselected);
				return view;
			}
		};
		gridView.setAdapter(gridAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Toggle rule: a selected path is removed; an unselected one is added only while
				// below totalSize; otherwise a toast reports the limit.
				int index = indexOfSelected(paths.get(position));
				if (index >= 0) {
					selectedList.remove(index);
				} else if (selectedList.size() < totalSize) {
					GridImageItem item = new GridImageItem();
					item.imagePath = paths.get(position);
					selectedList.add(item);
				} else {
					showShortToast("最多选择" + totalSize + "张图片");
				}
				// Labels are renumbered after every tap, so picking A, B, C and then removing B
				// leaves A as "第1页" and C as "第2页".
				for (int i = 0; i < selectedList.size(); i++) {
					selectedList.get(i).label = "第" + (i + 1) + "页";
				}
				rightTextView.setText("确定"+"("+selectedList.size()+"/"+totalSize+")");
				// Redraws the grid so each cell's selected icon follows the updated list.
				gridAdapter.notifyDataSetChanged();
			}
		});
		listView.setVisibility(View.INVISIBLE);
		gridView.setVisibility(View.VISIBLE);
		titleView.setText(folderName);
	}

	/**
	 * Matches by exact imagePath string and returns the first matching index, or -1 when the path
	 * is not selected.
	 */
	private int indexOfSelected(String path) {
		for (int i = 0; i < selectedList.size(); i++) {
			if (selectedList.get(i).imagePath.equals(path)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back mirrors the back icon in onClick, and super receives the key only while the album
		// list is shown.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (showingAlbumList) {
				finish();
			}
			else {
				
                showingAlbumList = true;
                listView.setVisibility(View.VISIBLE);
                gridView.setVisibility(View.INVISIBLE);
                
                titleView.setText("相册");
                return true;
			}
			
		}
		return super.onKeyDown(keyCode, event);
		
	}
	
	@Override
	public void handleMessage2(Message message) {
		
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Pairs with the unregister in onStop, since onRestart follows onStop; the first
		// registration happens in onCreate.
		eventBus.register(this);
	}

	protected void onStop()
	{
		super.onStop();
		EventBus.getDefault().unregister(this);
	}
	
	/**
	 * Runs a full image query and counts paths whose folder name equals str, returning 0 when none
	 * match.
	 */
	public final int countImages(String str)
	{
		ContentResolver cr = getContentResolver();
		Cursor cursor = cr.query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,                         
		        new String[] { MediaStore.Images.ImageColumns.DATA },
		        null ,null , "bucket_display_name");
		cursor.moveToFirst();
		
		int k = 0;		
		int j =cursor.getCount();
		
		for (int i = 0; i < j; i++) {
			String temp = cursor.getString(cursor
				.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
			if (str.equals(PathUtils.getFolderName(temp))) {
				k++;
			}
			cursor.moveToNext();
		}
		
		cursor.close();
		
		return k;
	}
}
