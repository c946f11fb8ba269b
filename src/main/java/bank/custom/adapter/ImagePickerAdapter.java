/*
 * Binds the image file names of one folder into a grid. Each cell's key is the full path folder +
 * "/" + fileName. Tapping the picture opens the image viewer with that path. Tapping the select
 * icon adds or removes the path in the static selectedImages list, which every adapter instance
 * shares and which keeps its contents until cleared. In "head" pick mode at most one image can be
 * chosen; otherwise at most nine.
 */
package bank.custom.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import bank.tools.ViewHolder;

import cn.velnonia.workgroup.ImagePickerActivity;
import cn.velnonia.workgroup.ImageShowerActivity;
import cn.velnonia.workgroup.R;

import java.util.LinkedList;
import java.util.List;

/**
 * 图片选择器适配器
 */
@SuppressLint("NewApi")
public final class ImagePickerAdapter extends BaseViewHolderAdapter {
    
    /**
     * Directory prefix joined to each file name to form the path used for loading, viewing and
     * selection.
     */
    String folder;
    Context context2;
    
    /**
     * 上次被选中的图片所在项
     */
    ViewHolder selectedHolder;
    
    /**
     * 存储被选中的图片项
     */
    public static List<String> selectedImages = new LinkedList<String>();
    
    /**
     * 存储上次被选中的图片路径
     */
    public String selectedPath = "";
    
    /**
     * 
     * @param context
     * @param data 数据源
     * @param folder 文件夹名
     */
    public ImagePickerAdapter(Context context, List<String> data, String folder) { 
        super(context, data, R.layout.gp_grid_picker_item);
        this.folder = folder;
        this.context2 = context;
    }
 
    @Override
    public final void convert(final ViewHolder holder, Object obj)
    {
        
        final String fileName = (String) obj;
        // Holders are recycled, so both images are reset to placeholders first. Otherwise a cell
        // would briefly keep the previous item's picture and selection mark.
        holder.setImageResource(R.id.id_item_image_picker, R.drawable.gp_pictures_no);
        holder.setImageResource(R.id.id_item_select, R.drawable.gp_picture_unselected);
        holder.setImageUrl(R.id.id_item_image_picker, folder + "/" + fileName);
        final ImageView picture = (ImageView) holder.findView(R.id.id_item_image_picker);
        final ImageView selectIcon = (ImageView) holder.findView(R.id.id_item_select);
        picture.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                try {                    
                    // Any exception from building or starting the viewer intent is printed and the
                    // tap is ignored.
                    Intent intent = new Intent(context2, ImageShowerActivity.class);
                    intent.putExtra("imgName", folder + "/" + fileName);
                    context2.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        selectIcon.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // A tap on an already selected path deselects it, whatever the pick mode.
                if(selectedImages.contains(folder + "/" + fileName)) {
                    selectedImages.remove(folder + "/" + fileName);
                    selectIcon.setImageResource(R.drawable.gp_picture_unselected);
                } else if(selectedImages.size() > 0) {
                   
                    // This branch runs when at least one other image is already selected.
                    String type = ImagePickerActivity.pickType;
                    
                    
                    //若为获取头像
                    if("head".equals(type)){
                        // In head mode the previous mark and the whole list are cleared, and the
                        // tapped image is not added. For example, with A selected, tapping B
                        // unmarks A and empties the list; the user must tap B again to select it.
                        if(selectedHolder != null){
                            ((ImageView) selectedHolder.findView(R.id.id_item_select)).setImageResource(R.drawable.gp_picture_unselected);
                        }
                        selectedImages.clear();
                        Toast.makeText(context2, "一次只可以选择上传一张头像", Toast.LENGTH_SHORT).show();
                    
                    }else{
                        // Example: with 8 paths selected the tap adds a ninth. With 9 already
                        // selected only the toast appears.
                        if(selectedImages.size() < 9){
                            selectedImages.add(folder + "/" + fileName);
                            selectedPath = folder + "/" + fileName;
                            selectIcon.setImageResource(R.drawable.gp_pictures_selected);
                            selectedHolder = holder;
                        } else if(selectedImages.size() >=9){
                            Toast.makeText(context2 , "最多选择九张图片", Toast.LENGTH_SHORT).show();                   
                        }
                    }
                } else {
                    // First selection from an empty list. The path is added in either mode, and it
                    // becomes the latest selectedPath and selectedHolder.
                    selectedImages.add(folder + "/" + fileName);
                    selectedPath = folder + "/" + fileName;
                    selectIcon.setImageResource(R.drawable.gp_pictures_selected);
                    selectedHolder = holder;
                }
            }
        });
        // Re-applies the selected mark after the reset above, so recycled cells show the stored
        // selection state.
        if(selectedImages.contains(folder + "/" + fileName)) {
            selectIcon.setImageResource(R.drawable.gp_pictures_selected);
        }
    }
    
}
