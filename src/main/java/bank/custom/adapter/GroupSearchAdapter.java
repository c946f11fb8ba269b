/*
 * Shows group search results: the group name, the matched member names and a group avatar. The
 * avatar is a custom image, a plain URL, or a composite built from member images. For the
 * composite, getView tries the ImageLoader memory cache, then its disk cache. Only if both miss
 * does it start loadAvatarGrid, which loads member images one at a time, merges them and caches
 * the result under the group's cache key. The icon's tag holds that key, so a late result can
 * check whether the row still shows the same group.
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

import cn.velnonia.workgroup.R;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 群组或讨论组搜索适配器
 */
public final class GroupSearchAdapter extends BaseAdapter {

    private Context context;
    private List<bank.data.model.GroupInfo> groups;

    // --------------- 构造器 ------------------------

    public GroupSearchAdapter(Context context, List<bank.data.model.GroupInfo> groups) {

        this.context = context;
        this.groups = groups;
    }

    public final bank.data.model.SessionInfo getItemAt(int position) {

        return groups.get(position);
    }

    /**
     * Each call loads urls[index], and its completion callback appends the bitmap and calls the
     * next index. Loads therefore run strictly in sequence, and bitmaps keep url order. With three
     * urls, the merge happens in the callback for index 2, once bitmaps holds three images. Only
     * onLoadingComplete is overridden, so a failed or cancelled load ends the chain and nothing is
     * merged or cached.
     */
    public final void loadAvatarGrid(final List<String> urls, final ImageView imageView,
                                     final int index, final ArrayList<Bitmap> bitmaps,
                                     final String cacheKey) {

        // Precondition: urls is non-empty and bitmaps starts empty. getView checks the size before
        // the first call and passes a fresh list.
        ImageLoader.getInstance().loadImage(urls.get(index),
                bank.tools.ImageOptions.gridImageOptions, new SimpleImageLoadingListener() {

                    @Override
                    public void onLoadingComplete(String bur,
                                                  View view, Bitmap bitmap) {

                        super.onLoadingComplete(bur, view, bitmap);

                        bitmaps.add(bitmap);
                        if (index == (urls.size() - 1)) {

                            Bitmap result = bank.tools.BitmapUtils.mergeBitmap(
                                    imageView, bitmaps);
                            try {

                                // Caching under cacheKey lets later getView calls find the
                                // composite through the memory or disk lookup without reloading.
                                ImageLoader.getInstance().getMemoryCache()
                                        .put(cacheKey, result);

                                ImageLoader.getInstance().getDiskCache()
                                        .save(cacheKey, result);

                            } catch (IOException e) {

                                e.printStackTrace();
                            }

                            // Only show the result if the view still belongs to this group.
                            Object tag = imageView.getTag();
                            if (tag == null || cacheKey.equals(tag)) {
                                imageView.setImageBitmap(result);
                            }

                        } else {

                            loadAvatarGrid(urls, imageView, index + 1,
                                    bitmaps, cacheKey);
                        }
                    }
                });
    }

    @Override
    public int getCount() {

        return groups == null ? 0 : groups.size();
    }

    @Override
    public Object getItem(int position) {

        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {

        return 0;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {

            convertView = LayoutInflater.from(context).inflate(
                    R.layout.gp_searchsession, null);
        }

        ImageView groupAvatar = (ImageView) convertView.findViewById(R.id.icon);
        TextView groupNameText = (TextView) convertView.findViewById(R.id.text1);
        TextView groupMemberText = (TextView) convertView
                .findViewById(R.id.text2);

        bank.data.model.GroupInfo group = (bank.data.model.GroupInfo) getItemAt(position);

        groupNameText.setText(group.getName());
        // Only an empty string blanks the line. Any other value is prefixed with the "包含：" label.
        if ("".equals(group.matchedMembers)) {
            groupMemberText.setText("");
        } else {
            groupMemberText.setText("包含：" + group.matchedMembers);
        }

        /**
         * 设置群组头像
         */
        groupAvatar.setTag(bank.tools.BitmapUtils.getCacheKey(group.getId()));
        //有自定义头像
        if (group.groupType.equals("C")) {
            ImageLoader.getInstance().displayImage(group.getAvatar(),
                    groupAvatar, bank.tools.ImageOptions.customGroupAvatarOptions);
        } else {
            // Any avatar string containing "http" is loaded directly as a URL with the group
            // options. Group type "C" has already been handled above.
            if (group.getAvatar().contains("http")) {
                ImageLoader.getInstance().displayImage(group.getAvatar(),
                        groupAvatar, bank.tools.ImageOptions.groupAvatarOptions);
            } else {
                //无自定义头像,先加载默认头像再在缓存中拼接
                groupAvatar.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.gp_groups));
                final String cacheKey = bank.tools.BitmapUtils.getCacheKey(group.getId());
                Bitmap bitmap = ImageLoader.getInstance().getMemoryCache()
                        .get(cacheKey);

                if (bitmap != null) {
                    groupAvatar.setImageBitmap(bitmap);

                } else {

                    File file = ImageLoader.getInstance().getDiskCache()
                            .get(cacheKey);
                    // A zero-length cached file counts as a miss, and the composite is rebuilt.
                    if (file != null && file.exists() && file.length() > 0) {

                        groupAvatar.setImageBitmap(BitmapFactory
                                .decodeFile(file.getPath()));
                    } else {

                        List<String> urls = bank.tools.BitmapUtils.listImages(group.getId());
                        // With no member images, the row keeps the default group drawable.
                        if (urls.size() == 0) {
                            groupAvatar.setImageBitmap(BitmapFactory
                                    .decodeResource(context.getResources(),
                                            R.drawable.gp_groups));
                        } else {
                            ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
                            loadAvatarGrid(urls, groupAvatar, 0, bitmaps,
                                    cacheKey);
                        }
                    }
                }
            }
        }
        return convertView;
    }
}
