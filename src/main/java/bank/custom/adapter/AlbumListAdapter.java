/*
 * Displays albums as rows of cover image, folder name and count text, read from the public albums
 * list, which starts empty and is filled by the caller.
 */
package bank.custom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import bank.data.model.Album;
import bank.tools.ImageHelper;

import cn.velnonia.workgroup.R;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class AlbumListAdapter extends BaseAdapter {

    private String tag = AlbumListAdapter.class.getSimpleName();

    private Context context;

    /**
     * Public and held by reference, so callers fill or replace it and then call
     * notifyDataSetChanged for rows to appear.
     */
    public List<Album> albums;

    private LayoutInflater inflater;

    protected ImageLoader imageLoader = ImageLoader.getInstance();

    public AlbumListAdapter(Context context) {
        this.context = context;
        this.albums = new ArrayList<Album>(0);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return this.albums.size();
    }

    public Object getItem(int position) {
        Object object = null;
        // An index at or past the end, or any index on an empty list, returns null instead of
        // throwing.
        if (!this.albums.isEmpty() && position < this.albums.size()) {
            object = this.albums.get(position);
        }
        return object;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Inflates a row only when no recycled view is offered, caching its three views in an
     * AlbumViewHolder tag; every bind then overwrites name, count and cover, so a recycled row
     * shows nothing from its previous album.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        AlbumViewHolder holder;

        if (convertView == null) {

            convertView = this.inflater.inflate(R.layout.gp_album_list_item, null);

            holder = new AlbumViewHolder();

            holder.cover = (ImageView) convertView.findViewById(R.id.album_cover);
            holder.nameText = (TextView) convertView.findViewById(R.id.album_name);
            holder.countText = (TextView) convertView.findViewById(R.id.album_num);

            convertView.setTag(holder);
        } else {
            holder = (AlbumViewHolder) convertView.getTag();
        }

        String.format(" poistion = %d", position);
        Album album = this.albums.get(position);

        holder.nameText.setText(album.folderName);
        holder.countText.setText(album.countText);

        // The cover is loaded by ImageHelper from the album's image path rather than decoded here.
        ImageHelper.getInstance().display(holder.cover, album.imagePath);

        return convertView;
    }

    public final class AlbumViewHolder {
        ImageView cover;
        TextView nameText;
        TextView countText;
    }
}
