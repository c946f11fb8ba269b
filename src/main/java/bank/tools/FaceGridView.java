/*
 * A LinearLayout that inflates a grid layout into itself and shows one group's face items in its
 * GridView. setPageView builds an ImageGridAdapter over the group's faces and attaches the shared
 * click listener. A tap looks up the FaceItem at that position and hands it to whatever
 * FaceItemListener is set at that moment, so the listener may be set before or after the page.
 */
package bank.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import bank.data.model.ChannelGroup;
import bank.data.model.FaceItem;
import bank.custom.adapter.ImageGridAdapter;
import cn.velnonia.workgroup.R;

import java.util.List;

/**
 * 纯表情GridView
 * 
 */
public final class FaceGridView extends LinearLayout
{

	private ImageGridAdapter adapter;

	private GridView gridView;
	private FaceItemListener faceItemListener;
	/**
	 * GridView点击事件监听器
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id)
		{
			// The item comes from the grid's own adapter, so that adapter must hold FaceItem
			// objects or this cast throws.
			FaceItem faceItem = (FaceItem) parent.getAdapter().getItem(position);

			if (faceItemListener != null)
			{
				faceItemListener.onFaceItemSelected(faceItem);
			}
		}

	};

	public FaceGridView(Context context)
	{
		this(context, null);
	}

	private FaceGridView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// Inflating with this as root adds the layout's views as children here, which is why
		// findViewById on the next line can find the grid.
		this.inflate(getContext(), R.layout.gp_face_base_layout, this);

		this.gridView = ((GridView) findViewById(R.id.gridView1));
	}

	public final void setFaceItemListener(FaceItemListener listener)
	{
		this.faceItemListener = listener;
	}

	public final void setPageView(ChannelGroup channelGroup)
	{
		List<FaceItem> faceItems = channelGroup.faces;

		// Each call replaces the previous adapter, so the grid shows only the latest group.
		this.adapter = new ImageGridAdapter(getContext(), faceItems);

		this.gridView.setAdapter(this.adapter);
		this.gridView.setOnItemClickListener(this.itemClickListener);
	}

	public static abstract interface FaceItemListener
	{
		public abstract void onFaceItemSelected(FaceItem faceItem);
	}
}
