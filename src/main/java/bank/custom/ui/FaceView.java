/*
 * Emoji panel. Starting from the constructor, a background task resolves 101 drawable ids by
 * reflection from the names in EmojiNames. It groups them into three pages, each ending with a
 * delete item. Back on the UI thread it builds the pager adapter and one indicator dot per page,
 * and links page changes to the dot highlight. A face tapped in the pager goes through
 * adapterListener to whatever listener setActfaceItemListener has stored at that moment.
 */
package bank.custom.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import bank.custom.adapter.FaceListAdapter;
import bank.net.EmojiNames;
import bank.data.model.ChannelGroup;
import bank.data.model.FaceItem;
import bank.tools.FaceGridView;

import cn.velnonia.workgroup.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * 表情面板<br>
 * 显示块和滚动条
 * 
 */
public class FaceView extends LinearLayout {

	LinearLayout dotsLayout;
	BusinessView pager;
	private List<ChannelGroup> channelData;
	private FaceListAdapter adapter;

	/**
	 * Total emoji count. With pageSize 35 the panel pages hold 35, 35 and 31 faces.
	 */
	private final int totalCount = 101;
	private final int pageSize = 35;
	private int[] imageIds;
	private String[] emojiNames;
	List<DotView> dots = new ArrayList<DotView>();
	int currentPage = 0;

	
	public FaceView(Context context){
    	
    	this(context,null);
    }
	
    public FaceView(Context context, AttributeSet attrs){
    	
    	super(context, attrs);

		LayoutInflater layoutinflater = LayoutInflater.from(context);
		layoutinflater.inflate(R.layout.gp_face_business_workspace, this);

		this.pager = (BusinessView) findViewById(R.id.businessView);
		this.dotsLayout = (LinearLayout) findViewById(R.id.dots_layout);
		
		new ChannelLoader().execute();
    }

    
    /**
     * 表情数据
     */
	private List<ChannelGroup> getChannelData() {
		
		List<ChannelGroup> result;
		// Reuses the pages already built. Only the first call, or a call after an empty result,
		// rebuilds them.
		if (channelData != null && channelData.size() > 0) {
			result = channelData;
		} else {
			int[] imgIds = getImgIds();
			// One delete item instance is shared as the last entry of every page.
			FaceItem faceDel = new FaceItem();
			faceDel.resId = R.drawable.gp_btn_del_selector;
			faceDel.type = FaceItem.TYPE_DELETE;
			
			result = new ArrayList<ChannelGroup>();
			// 表情
			for (int i = 0; i < 3; i++) {
				if (i == 2){
					// Last page takes the remainder: 101 - 2 * 35 = 31 faces, indexes 70..100,
					// plus the delete item, 32 entries.
					int itemCount = (imgIds.length-(pageSize*2));
					ChannelGroup channel = new ChannelGroup();
					List<FaceItem> rows = new ArrayList<FaceItem>();
					for (int j = 0; j < itemCount; j++) {
						FaceItem item = new FaceItem();
						item.resId = imgIds[i * pageSize + j];
						item.name = emojiNames[i * pageSize + j];
						rows.add(item);
					}
					rows.add(faceDel);
					channel.faces = rows;
					result.add(channel);
				}else{
					ChannelGroup channel = new ChannelGroup();
					List<FaceItem> rows = new ArrayList<FaceItem>();
					for (int j = 0; j < pageSize; j++) {
						FaceItem item = new FaceItem();
						item.resId = imgIds[i * pageSize + j];
						item.name = emojiNames[i * pageSize + j];
						rows.add(item);
					}
					rows.add(faceDel);
					channel.faces = rows;
					result.add(channel);
				}
			}
		}
		return result;
	}

	/**
	 * 通过反射按表情名取得各表情的资源id
	 */
	private int[] getImgIds() {
		
		int[] resultValue;
		// Ids and names are resolved once and cached. Later calls return the same array.
		if (imageIds != null && imageIds.length == totalCount) {
			resultValue = imageIds;
		} else {
			imageIds = new int[totalCount];
			emojiNames =new String[totalCount];
			for (int i = 0; i < totalCount; i++) {
				try {
					if (i<pageSize){
					Class emojiDrawable = R.drawable.class;
					// The drawable field name is "emoji_" plus the entry with its square brackets
					// removed, lowercased, and read as a static field of R.drawable. A name with
					// no such field is only logged; its id stays 0 and its name null.
					String emojiName="emoji_"+EmojiNames.firstPage[i].replace("[", "").replace("]", "").toLowerCase();
					Field f = emojiDrawable.getDeclaredField(emojiName);
					int resourceId = Integer.parseInt(f.get(null).toString());
					imageIds[i] = resourceId;
					emojiNames[i] =emojiName;
					} else if (i>=pageSize&& i<71){
						// 第二组取到下标70为止，第三组从下标71开始
						Class emojiDrawable = R.drawable.class;
						// Index shift for the second group: i = 35 reads secondPage[0], i = 70
						// reads secondPage[35].
						String emojiName="emoji_"+EmojiNames.secondPage[i-pageSize].replace("[", "").replace("]", "").toLowerCase();
						Field f = emojiDrawable.getDeclaredField(emojiName);
						int resourceId = Integer.parseInt(f.get(null).toString());
						imageIds[i] = resourceId;
						emojiNames[i] =emojiName;
					} else if (i>=71&&i<totalCount){
						Class emojiDrawable = R.drawable.class;
						// Third group: i = 71 reads thirdPage[0], i = 100 reads thirdPage[29].
						String emojiName="emoji_"+EmojiNames.thirdPage[i-71].replace("[", "").replace("]", "").toLowerCase();
						Field f = emojiDrawable.getDeclaredField(emojiName);
						int resourceId = Integer.parseInt(f.get(null).toString());
						imageIds[i] = resourceId;
						emojiNames[i] =emojiName;
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} 
			}
			resultValue = imageIds;
		}
		return resultValue;
	}

	FaceGridView.FaceItemListener itemListener;
	/**
	 * 监听面板消息项<br>
	 * 监听表情(触发、选中)，单击表情后，执行监听对象(FaceItemListener)里的接口。
	 */
	public void setActfaceItemListener(FaceGridView.FaceItemListener listener) {
		itemListener = listener;
	}

	/**
	 * Fixed forwarder handed to the adapter, so a listener set after loading still receives taps.
	 * Taps made while no listener is set are dropped.
	 */
	private FaceGridView.FaceItemListener adapterListener = new FaceGridView.FaceItemListener() {

		@Override
		public void onFaceItemSelected(FaceItem item) {
			if (itemListener != null) {
				itemListener.onFaceItemSelected(item);
			}
		}
	};
	
    /**
     * 后台加载表情数据，完成后建立表情页和页码指示点
     */
    final class ChannelLoader extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			// The reflection and page building run off the UI thread, and the result is stored in
			// channelData.
			channelData = getChannelData();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs on the UI thread. Because channelData is already filled, this returns the
			// cached pages without rebuilding.
			channelData = getChannelData();
			pager.removeAllViews();
			adapter = new FaceListAdapter(getContext(), channelData,
					adapterListener);
			int dot_size = channelData.size();
			
			if (dots == null) {
				dots = new ArrayList<DotView>();
			} else {
				dots.clear();
			}
			
			for (int i = 0; i < dot_size; i++) {
				DotView dotView = new DotView(getContext());
				LayoutParams la = new LayoutParams(
						LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				la.leftMargin = 2;
				la.rightMargin = 2;
				// The first dot starts white, matching currentPage 0.
				if (i == 0) {
					dotView.setDotBackground(R.drawable.gp_dot_white);
				} else {
					dotView.setDotBackground(R.drawable.gp_dot_gray);
				}
				dots.add(dotView);
				dotsLayout.addView(dotView, la);
			}
			
			pager.setAdapter(adapter);
			pager.setFlowIndicator(new OnPageSelectedListener() {

				@Override
				public void onPageSelected(int page) {
					// Example: moving from page 0 to 1 turns dot 0 gray and dot 1 white, then
					// records 1 as current.
					dots.get(currentPage).setDotBackground(R.drawable.gp_dot_gray);
					dots.get(page).setDotBackground(R.drawable.gp_dot_white);
					currentPage = page;
				}
			});
		}
    }
}
