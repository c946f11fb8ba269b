/*
 * Shows message search results: the session name, the matched content rendered from HTML with
 * emoji images, and an avatar. Sessions whose name starts with "G" get a group avatar, chosen in
 * this order: custom image, URL, memory cache, disk cache, or a composite that loadAvatarGrid
 * builds from member images. Other sessions get a contact avatar. The icon's tag is cleared on
 * every bind and set to the cache key only when a composite load starts. loadAvatarGrid shows its
 * result only while the tag still matches.
 */
package bank.custom.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import bank.tools.EmojiParser;
import cn.velnonia.workgroup.R;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 消息搜索适配器
 */
public final class MessageSearchAdapter extends BaseAdapter {

    /**
     * Resolves img tags in message HTML. A source that is not a decimal number or has no matching
     * resource yields no drawable. The drawable is bounded to half its intrinsic width and height.
     */
    private Html.ImageGetter imageGetter = new Html.ImageGetter() {

        @Override
        public Drawable getDrawable(String source) {

            Drawable drawable = EmojiParser.drawable(context.getResources(), source);
            if (drawable != null) {
                drawable.setBounds(0, 0,
                        drawable.getIntrinsicWidth() / 2, drawable.getIntrinsicHeight() / 2);
            }
            return drawable;
        }
    };
    private Context context;
    private List<bank.data.model.SessionInfo> items;

    public MessageSearchAdapter(Context context,
                                List<bank.data.model.SessionInfo> items) {

        this.context = context;
        this.items = items;
    }

    public final bank.data.model.SessionInfo getItemAt(int position) {

        return items.get(position);
    }

    /**
     * Loads urlArray[deep], appends the bitmap, then recurses with deep + 1 from the callback, so
     * member images load one after another in list order. With two urls, the merge runs in the
     * callback for deep 1. A null bitmap, a failed load or a cancelled load ends the chain without
     * merging or caching.
     */
    public final void loadAvatarGrid(final List<String> urlArray,
                                     final ImageView imageView,
                                     final int deep, final ArrayList<Bitmap> bitmapArray,
                                     final String cacheImageKey) {

        // Precondition: deep is a valid index, so urlArray must be non-empty. getView checks this
        // before the first call.
        String bur = urlArray.get(deep);

        ImageLoader.getInstance().loadImage(bur, bank.tools.ImageOptions.gridImageOptions,
                new SimpleImageLoadingListener() {

                    @Override
                    public void onLoadingComplete(String imageUri,
                                                  View view, Bitmap loadedImage) {

                        super.onLoadingComplete(imageUri, view, loadedImage);
                        if (loadedImage != null) {
                            bitmapArray.add(loadedImage);
                            if (deep == (urlArray.size() - 1)) {
                                Bitmap result = bank.tools.BitmapUtils.mergeBitmap(
                                        imageView, bitmapArray);

                                try {
                                    // Both caches use the same key that getView checks first, so
                                    // later binds reuse the merged image without reloading.
                                    ImageLoader.getInstance().getMemoryCache()
                                            .put(cacheImageKey, result);
                                    /**
                                     * 在磁盘中重新加载群图标
                                     */
                                    ImageLoader.getInstance().getDiskCache()
                                            .save(cacheImageKey, result);

                                } catch (IOException e) {

                                    e.printStackTrace();
                                }
                                // This is a strict match. getView clears the tag on every bind, so
                                // if the row has since been rebound, even to a session that sets
                                // no tag, the result is cached but not displayed.
                                if (cacheImageKey.equals(imageView.getTag())) {
                                    imageView.setImageBitmap(result);
                                }
                            } else {
                                loadAvatarGrid(urlArray, imageView,
                                        deep + 1, bitmapArray, cacheImageKey);
                            }
                        }
                    }
                });
    }

    @Override
    public int getCount() {

        return items == null ? 0 : items.size();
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

        ImageView iconView = (ImageView) convertView.findViewById(R.id.icon);
        // Cleared first, so a composite still loading for whatever this view showed before cannot
        // replace the icon.
        iconView.setTag(null);
        TextView nameText = (TextView) convertView.findViewById(R.id.text1);
        TextView messageText = (TextView) convertView.findViewById(R.id.text2);

        bank.data.model.SessionInfo message = getItemAt(position);

        nameText.setText(message.getName());

        // content is parsed as HTML. Its img tags resolve through imageGetter, so emoji appear
        // inline at half their intrinsic size.
        messageText.setText(Html.fromHtml(message.content, imageGetter, null));

        // A type starting with "G" is treated as a group. The group is looked up for the current
        // user and must be found, or the groupType check fails.
        if (message.getSessionName().startsWith("G")) {
            // 群组
            if (bank.userdb.ChatManager.getInstance().getGroup(bank.app.AppContext.CurrentUser.getId(), message.getId()).groupType.equals("C")) {
                // 自定义头像
                ImageLoader.getInstance().displayImage(message.getAvatar(), iconView, bank.tools.ImageOptions.customGroupAvatarOptions);
            } else {
                if (message.getAvatar().contains("http")) {
                    ImageLoader.getInstance().displayImage(message.getAvatar(), iconView, bank.tools.ImageOptions.groupAvatarOptions);
                } else {

                    // The default group icon shows while the lookups below run, and it stays if
                    // none of them succeeds.
                    iconView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.gp_groups));
                    final String cacheImageKey = bank.tools.BitmapUtils.getCacheKey(message.getId());
                    Bitmap bitmap = ImageLoader.getInstance().getMemoryCache().get(cacheImageKey);
                    if (bitmap != null) {
                        // 先去内存缓存里找群图标
                        iconView.setImageBitmap(bitmap);
                    } else {
                        File file = ImageLoader.getInstance().getDiskCache().get(cacheImageKey);
                        // A zero-length cached file counts as a miss.
                        if (file != null && file.exists() && file.length() > 0) {
                            // 缓存中没有,再去存储卡里找群图标
                            iconView.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
                        } else {
                            List<String> urlArray = bank.tools.BitmapUtils.listImages(message.getId());
                            if (urlArray.size() == 0) {
                                iconView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.gp_groups));
                            } else {
                                final ArrayList<Bitmap> bitmapArray = new ArrayList<Bitmap>();
                                // The tag is set just before the first load, so the final callback
                                // can check that the row still shows this session.
                                iconView.setTag(cacheImageKey);
                                loadAvatarGrid(urlArray, iconView, 0, bitmapArray, cacheImageKey);
                            }
                        }
                    }
                }
            }
        } else {
            // 联系人
            ImageLoader.getInstance().displayImage(message.getAvatar(), iconView, bank.tools.ImageOptions.avatarOptions);
        }
        return convertView;
    }
}
