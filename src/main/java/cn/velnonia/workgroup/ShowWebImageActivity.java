/*
 * Shows web images full screen in a ViewPager. The "imgs" URL list is downloaded one at a time on
 * a background thread. Each bitmap is posted to loadHandler on the main thread, which wraps it in
 * a FullScreenImageView, appends it as a page and refreshes the adapter. When the view is laid
 * out, it receives the screen size minus the status bar. The back key, or a tap on a selected
 * page, closes the screen.
 */
package cn.velnonia.workgroup;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import bank.custom.adapter.ViewPagerAdapter;
import bank.custom.ui.FullScreenImageView;
import bank.tools.NetworkUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class ShowWebImageActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
    private ViewPager viewPager;
    private ViewPagerAdapter pagerAdapter;

    private ArrayList<View> pageViews;
    private int screenWidth, screenHeight;
    private ArrayList<String> imageUrls;

    /**
     * Zero until the first layout pass measures it; measured only once and then reused for every
     * image.
     */
    private int statusBarHeight;

    private ViewTreeObserver layoutObserver;

    /**
     * This screen uses no base-class messages, so all are ignored.
     */
    @Override
    public final void handleMessage2(Message msg) {
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 去除标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.gp_activity_show_web_image);

        viewPager = (ViewPager) findViewById(R.id.viewpager);

        WindowManager wm = getWindowManager();
        screenWidth = wm.getDefaultDisplay().getWidth();
        screenHeight = wm.getDefaultDisplay().getHeight();

        imageUrls = getIntent().getStringArrayListExtra("imgs");
        pageViews = new ArrayList<View>();
        // The download thread starts only when a network connection is reported. An exception
        // while starting hides the progress indicator again.
        try {
            showProgress();
            if (NetworkUtil.isNetworkConnected(getApplicationContext())) {
                ImageLoadThread imageLoad = new ImageLoadThread();
                imageLoad.start();
            }
        } catch (Exception e) {
            hideProgress();
        }
        // The adapter wraps pageViews, the same list the handler appends to, so pages appear as
        // each download finishes.
        pagerAdapter = new ViewPagerAdapter(pageViews);

        viewPager.setAdapter(pagerAdapter);
    }

    // 线程加载网络图片
    public final class ImageLoadThread extends Thread {

        @SuppressWarnings("unchecked")
        @Override
        public final void run() {
            URL imageUrl = null;
            Bitmap bitmap = null;
            // Downloads run sequentially in list order. An exception skips only that image. A null
            // bitmap from an undecodable stream is still posted as a page.
            for (int i = 0; i < imageUrls.size(); i++) {
                try {
                    String img = imageUrls.get(i);
                    imageUrl = new URL(img);
                    bitmap = BitmapFactory.decodeStream((InputStream) imageUrl
                            .getContent(), null, null);
                    Message msg = loadHandler.obtainMessage(0, bitmap);
                    loadHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Created during activity construction on the main thread, so handleMessage runs there and may
     * touch views.
     */
    private Handler loadHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            // Called for every message, so the first image to arrive dismisses the progress
            // indicator.
            hideProgress();
            final FullScreenImageView imageView = new FullScreenImageView(
                    ShowWebImageActivity.this);
            imageView.setmActivity(ShowWebImageActivity.this);
            imageView.setImageBitmap((Bitmap) msg.obj);

            pageViews.add(imageView);
            pagerAdapter.notifyDataSetChanged();

            layoutObserver = imageView.getViewTreeObserver();
            // Added once per image and never removed, so it runs on every layout pass. For
            // example, a height of 1920 with a frame top of 72 gives each view 1848.
            layoutObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public final void onGlobalLayout() {
                    if (statusBarHeight == 0) {
                        Rect localRect = new Rect();
                        getWindow().getDecorView().getWindowVisibleDisplayFrame(localRect);
                        // 状态栏高度
                        statusBarHeight = localRect.top;
                    }
                    imageView.setScreen_H(screenHeight - statusBarHeight);
                    imageView.setScreen_W(screenWidth);
                }
            });
        }
    };

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    /**
     * Attaches a finish-on-tap listener to the selected page.
     */
    @Override
    public void onPageSelected(int page) {
        pageViews.get(page).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ShowWebImageActivity.this.finish();
            }
        });
    }

    /**
     * Back finishes the screen. False is returned for every key, including back.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                this.finish();
                break;
        }
        return false;
    }

}
