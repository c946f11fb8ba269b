/*
 * Supplies a grid of photo thumbnails from a list of path strings. Each cell is a plain ImageView
 * with a fixed height of 65 density-independent pixels, converted using display metrics read once
 * in the constructor. The path "gp_camera_default" is a marker that shows the bundled camera
 * drawable instead of loading an image. Every other path is passed to ImageHelper.
 */
package bank.custom.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.velnonia.workgroup.R;

import java.util.ArrayList;

public final class PhotoGridAdapter extends BaseAdapter {

    private Context context;
    /**
     * Public, and read directly by getCount and getView, so outside changes show on the next
     * refresh.
     */
    public ArrayList<String> paths;
    private DisplayMetrics metrics;

    public PhotoGridAdapter(Context context, ArrayList<String> paths) {
        this.context = context;
        this.paths = paths;

        // The context must be an Activity, because the constructor casts it to reach the window
        // manager.
        metrics = new DisplayMetrics();
        ((Activity) this.context).getWindowManager().getDefaultDisplay()
                .getMetrics(metrics);
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public Object getItem(int position) {
        return (String) paths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView == null) {
            imageView = new ImageView(context);
            AbsListView.LayoutParams imageParams = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    (int) (65 * metrics.density + 0.5f));
            imageView.setLayoutParams(imageParams);
            imageView.setAdjustViewBounds(true);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        } else {
            imageView = (ImageView) convertView;
        }

        String path = "gp_camera_default";
        // A position past the end of paths, or a null list, falls back to the camera marker.
        if (paths != null && position < paths.size())
            path = paths.get(position);
        if ("gp_camera_default".equals(path))
            imageView.setImageResource(R.drawable.gp_camera_default);
        else
            bank.tools.ImageHelper.getInstance().loadImage(imageView, path);
        return imageView;
    }
}
