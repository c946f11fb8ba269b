/*
 * Feeds a list view of contacts or groups, where each row shows a name and a head image. When
 * displayMode is 9, the item's avatar string goes straight to the image loader. Otherwise each
 * item is treated as a GroupInfo, and its image is a URL, a placeholder, or a composite built from
 * several member images. A composite is looked up first in the loader's memory cache, then in its
 * disk cache, and only then assembled by loadImageArray, which merges the member images, stores
 * the result in both caches and shows it if the row still expects it. The ImageView tag under
 * R.id.iv_head holds the cache key that the row expects.
 */
package bank.custom.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import bank.data.model.SessionInfo;
import bank.tools.BitmapUtils;
import bank.tools.ImageOptions;

import cn.velnonia.workgroup.R;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class ContactAdapter extends BaseAdapter {

	private Context context = null;
	private List<SessionInfo> contacts = null;
	/**
	 * Chooses how getView draws the head image: 9 takes the single-avatar path, and any other
	 * value requires every item to be a GroupInfo.
	 */
	public int displayMode = 9;
	
	/**
	 * Holds the child views of one row and is stored as the row view's tag, so a recycled row
	 * skips findViewById.
	 */
	private static final class ContactViewHolder {
		//分割线id通讯录的字母索引
		TextView catalogView;
		TextView nameView;
		ImageView headView;
	}
	
	public ContactAdapter(Context context) {
		this.context = context;
		this.contacts = null;
	}

	public final void setContacts(List<SessionInfo> contacts) {
		this.contacts = contacts;
		this.notifyDataSetChanged();
	}
	
	/**
	 * Loads urlArray[index], appends it to bitmaps and, from the completion callback, calls itself
	 * with index + 1, so the images are added in list order. With three URLs, index 0 starts index
	 * 1, index 1 starts index 2, and index 2 (size - 1) triggers the merge. A null image ends the
	 * chain with no merge and no caching.
	 */
	public final void loadImageArray(final List<String> urlArray, final ImageView headImgView, final int index, final ArrayList<Bitmap> bitmaps, final String cacheKey){
		ImageLoader.getInstance().loadImage(urlArray.get(index),ImageOptions.memberOptions, new SimpleImageLoadingListener() {

			@Override
			public final void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				super.onLoadingComplete(imageUri, view, loadedImage);
				if(loadedImage != null){
					bitmaps.add(loadedImage);
					if(index == urlArray.size() - 1){
						Bitmap mergedBitmap = BitmapUtils.mergeBitmap(headImgView,bitmaps);
						try {
							// Storing the composite under cacheKey lets later getView calls find
							// it in memory or on disk instead of rebuilding it.
							ImageLoader.getInstance().getMemoryCache().put(cacheKey, mergedBitmap);
							ImageLoader.getInstance().getDiskCache().save(cacheKey, mergedBitmap);
						} catch (IOException e) {
							e.printStackTrace();
						}
						// The row may have been recycled for another item while the images loaded,
						// so the bitmap is applied only if the view's tag still holds this
						// cacheKey.
						if(cacheKey.equals(headImgView.getTag(R.id.iv_head))){
							headImgView.setImageBitmap(mergedBitmap);
						}
					}else{
						loadImageArray(urlArray, headImgView, index + 1, bitmaps, cacheKey);
					}
				}
			}
		});
	}	
	
	@Override
	public final int getCount() {
		// A list that was never set counts as empty.
		return contacts == null ? 0 : contacts.size();
	}

	@Override
	public final Object getItem(int position) {
		return contacts.get(position);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		ContactViewHolder holder = null;
		if (convertView == null) {
			holder = new ContactViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.gp_item_contacts_listview, null);
			holder.catalogView = (TextView) convertView.findViewById(R.id.catalog);
			holder.catalogView.setVisibility(View.GONE);
			holder.nameView = (TextView) convertView.findViewById(R.id.tv_name_contacts);
			holder.headView = (ImageView) convertView.findViewById(R.id.iv_head);
			
			convertView.setTag(holder);
		}else{
			holder = (ContactViewHolder) convertView.getTag();
		}
		
		holder.nameView.setText(contacts.get(position).getName());
		// Clears the expected key, so a composite still loading for this view's previous item is
		// not drawn into it.
		holder.headView.setTag(R.id.iv_head, null);
		
		if(displayMode == 9){
			ImageLoader.getInstance().displayImage(contacts.get(position).getAvatar(), holder.headView,ImageOptions.headOptions, null);
		}else{
			final String groupName = contacts.get(position).getAvatar();
			
			// Groups with groupType "C" always get the group image options, whatever their avatar holds.
			if(((bank.data.model.GroupInfo) contacts.get(position)).groupType.equals("C")){
				ImageLoader.getInstance().displayImage(null, holder.headView, ImageOptions.groupOptions);
			}else{
				final String groupId = contacts.get(position).getId();
				// An avatar string containing "http" is loaded as a URL; any other string falls
				// through to the composite path keyed by the group id.
				if(groupName.contains("http")){
					ImageLoader.getInstance().displayImage(groupName, holder.headView,ImageOptions.headOptions);
				}else{
					// Shows the placeholder first, so a recycled row does not keep the previous
					// item's image while the caches are checked.
					holder.headView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),R.drawable.gp_groups));
					String cacheKey = BitmapUtils.getCacheKey(groupId);
					Bitmap bitmap = ImageLoader.getInstance().getMemoryCache().get(cacheKey);
					if(bitmap != null){
						holder.headView.setImageBitmap(bitmap);
					}else{
						File bitmapFile = ImageLoader.getInstance().getDiskCache().get(cacheKey);
						// A missing or empty cache file counts as a miss.
						if(bitmapFile != null && bitmapFile.exists() && bitmapFile.length()>0){
							bitmap = BitmapFactory.decodeFile(bitmapFile.getPath());
							
							holder.headView.setImageBitmap(bitmap);
						}else{
							ArrayList<String> urlArray = BitmapUtils.listImages(groupId);
							// With no member images, the placeholder stays.
							if(urlArray.size() == 0){
								holder.headView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),R.drawable.gp_groups));
							}else{
								ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
								// The tag is set before the chain starts, so the final callback in
								// loadImageArray accepts the merged image.
								holder.headView.setTag(R.id.iv_head, cacheKey);
								loadImageArray(urlArray, holder.headView, 0, bitmaps,cacheKey);
							}
						}
					}
				}
			}
		}
		return convertView;
	}
}
