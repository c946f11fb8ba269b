/*
 * Fills a grid of emoji faces, with one ImageView per FaceItem showing that item's drawable
 * resource id. Views are recycled and keep a holder in their tag.
 */
package bank.custom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import cn.velnonia.workgroup.R;

import java.util.List;

/**
 * 表情适配器
 */
public final class ImageGridAdapter extends ArrayAdapter<bank.data.model.FaceItem> {

    LayoutInflater inflater;
    Context context;

    public ImageGridAdapter(Context context, List<bank.data.model.FaceItem> objects) {

        // The layout resource id 0 is never used, because getView inflates its own layout.
        super(context, 0, objects);
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        bank.data.model.FaceItem item = getItem(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.gp_img_grid_item, null);
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();
        // The holder is created on a view's first bind and stored again each time. A recycled view
        // already carries it.
        if (holder == null) {
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.imageView1);
        }
        holder.icon.setImageResource(item.resId);
        convertView.setTag(holder);
        return convertView;
    }

    static final class ViewHolder {

        ImageView icon;
    }

}
