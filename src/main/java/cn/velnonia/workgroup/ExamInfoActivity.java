/*
 * Shows an exam paper in a WebView. The Notice passed as "GeneralInit" supplies the exam id, and
 * the current user supplies the user id. Both the back icon and the back key finish with
 * RESULT_OK.
 */
package cn.velnonia.workgroup;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import bank.app.AppContext;
import bank.data.model.GroupMember;
import bank.data.model.Notice;
import bank.userdb.SqliteUserStore;

public class ExamInfoActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backIcon;
    private TextView titleView;
    private WebView webView;

    private SqliteUserStore dataManager;
    private GroupMember currentUser;
    private Notice examInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gp_activity_exam_info);

        backIcon = (ImageView) findViewById(R.id.backIcon);
        titleView = (TextView) findViewById(R.id.titleName);
        webView = (WebView) findViewById(R.id.webview);

        titleView.setText(getResources().getString(R.string.gp_exam_info));

        dataManager = SqliteUserStore.getInstance(appContext);
        currentUser = AppContext.CurrentUser;

        backIcon.setOnClickListener(this);
        // JavaScript is enabled because the paper page is loaded as a live web page, not as static
        // text.
        webView.setBackgroundColor(Color.parseColor("#FAFAFA"));
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);

        examInfo = (Notice) getIntent().getSerializableExtra(
                "GeneralInit");
        // The exam_id and user_id query parameters come from the Notice's contentId and the
        // logged-in user's id.
        String url = "http://" + AppContext.serverHost("203.0.113.10") + ":8081/EXAM_ADM/PaperServlet?exam_id="
                + examInfo.contentId + "&user_id=" + currentUser.getId();

        webView.loadUrl(url);
    }

    @Override
    public final void handleMessage2(Message msg) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backIcon:
                // -1 is Activity.RESULT_OK, so the caller sees a successful return however the
                // screen is left.
                setResult(-1);
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Same result as the back icon, so both exits report RESULT_OK to the caller.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(-1);
            finish();
        }
        return false;
    }

}
