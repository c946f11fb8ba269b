/*
 * Shows a call dialog at the top of the screen with the caller's name, a circular avatar, and
 * enter and refuse buttons, and reports the choice to a CallDialogListener. createDialog builds
 * the Dialog and must run before show, since show only displays the dialog that createDialog
 * built. The caller must set the listener field before either button is tapped. Enter disables
 * both buttons and leaves the dialog open, while refuse dismisses it.
 */
package cn.velnonia.webrtc;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import bank.tools.DensityUtils;

import cn.velnonia.workgroup.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;

public final class VideoCallDialog {
    private Context context;
    Dialog dialog;
    Button enterButton, refuseButton;
    CallDialogListener listener;
    /**
     * Avatars are drawn as circles, show the default avatar while loading, for an empty URI and on
     * failure, and are cached in memory and on disk.
     */
    private DisplayImageOptions imageOptions  = new DisplayImageOptions.Builder()
    .displayer(new CircleBitmapDisplayer())
    .bitmapConfig(Bitmap.Config.ARGB_8888)
    .showImageOnLoading(R.drawable.gp_default_useravatar)
    .showImageForEmptyUri(R.drawable.gp_default_useravatar)
    .showImageOnFail(R.drawable.gp_default_useravatar)
    .cacheInMemory(true)
    .cacheOnDisk(true)
    .considerExifParams(true)
    .build();
    
    public VideoCallDialog(Context context) {
        super();
        this.context = context;
    }
    
    public final VideoCallDialog show(){
        dialog.show();
        return this ;
    }
    public final VideoCallDialog createDialog(String callName, String avatarUrl){
        LayoutInflater inflater = LayoutInflater.from(context); 
        View dialogView = inflater.inflate(R.layout.gp_myvideocalldialog, null); 
        // The view is at least 80% of the screen width, e.g. 864 px on a 1080 px screen.
        dialogView.setMinimumWidth((int) (DensityUtils.getScreenWidth(context)*0.8));
        enterButton = (Button)dialogView.findViewById(R.id.bt_enter);
        enterButton.setOnClickListener(new ButtonClickListener());
        refuseButton = (Button)dialogView.findViewById(R.id.bt_refuse);
        refuseButton.setOnClickListener(new ButtonClickListener());
        TextView nameTextView = (TextView)dialogView.findViewById(R.id.tv_name);
        nameTextView.setText(callName);
        ImageLoader.getInstance().displayImage(avatarUrl, (ImageView)dialogView.findViewById(R.id.iv_head),imageOptions);
        dialog = new Dialog(context, R.style.gp_VideoCallDialogStyle); 
        dialog.setContentView(dialogView); 
        Window window = dialog.getWindow(); 
        // Top gravity with zero x and y offsets pins the dialog to the top edge, centred
        // horizontally.
        window.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.x = 0; 
        lp.y = 0;  
        window.setAttributes(lp); 
        // Neither outside taps nor the back key close the dialog, so it closes only through refuse
        // or a dismiss by code; clearing FLAG_DIM_BEHIND leaves the screen behind it undimmed.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        return this;
    }
    private final class ButtonClickListener implements View.OnClickListener{
        @Override
        public final void onClick(View v) {
            int id = v.getId();
            if (id == R.id.bt_enter) {
                // After onEnter both buttons are disabled, so a second tap cannot call the
                // listener again while the dialog stays visible.
                listener.onEnter();
                enterButton.setClickable(false);
                enterButton.setEnabled(false);
                refuseButton.setClickable(false);
                refuseButton.setEnabled(false);
            } else if (id == R.id.bt_refuse) {
                listener.onRefuse();
                dialog.dismiss();
            }
        }}
    public interface CallDialogListener{
        public void onRefuse();
        public void onEnter();
    }
}
