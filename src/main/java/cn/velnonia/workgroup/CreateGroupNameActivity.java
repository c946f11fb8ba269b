/*
 * Collects a new group's name and passes it to UploadGroupHeadActivity under the extra
 * "groupName". As the user types, it strips characters other than ASCII letters, digits and CJK
 * ideographs from U+4E00 to U+9FA5, and it shows a count out of 10. Only a trimmed name of 2 to 10
 * characters is passed on.
 */
package cn.velnonia.workgroup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import bank.tools.TextFilter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CreateGroupNameActivity extends BaseActivity implements
		TextWatcher, OnClickListener {
	private TextView nextButton;
	private EditText nameEditText;
	private TextView countText;
	private TextView titleText;
	private ImageView backButton;

	@Override
	public void handleMessage2(Message msg) {
	}

	@Override
	public void afterTextChanged(Editable s) {

		// The toast appears as soon as the text reaches 10 characters.
		if (s.length() >= 10) {
			showShortToast("群名称不能超过10个字哦");
		}
		// Text that TextFilter flags is replaced with its filtered form and the cursor moves to
		// the end. setText runs this watcher again with the filtered text.
		if (TextFilter.needsFilter(s)) {

			String text = TextFilter.filter(s);
			nameEditText.setText(text);
			nameEditText.setSelection(text.length());

			text.length();
		}

		// The counter reads the field after any replacement, for example "4/10" for four
		// characters.
		countText.setText(nameEditText.getText().toString().length() + "/10");
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backIcon:
			finish();
			break;
		case R.id.rightTv:
			String groupName = nameEditText.getText().toString().trim();
			// Length is checked after trimming, so "  ab  " passes as "ab", while one character or
			// eleven are refused.
			if (2 <= groupName.length() && groupName.length() <= 10) {
				Intent intent = new Intent(this, UploadGroupHeadActivity.class);
				intent.putExtra("groupName", groupName);
				startActivity(intent);
			} else {
				showShortToast("群名称须在2-10个字之间");
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.gp_creat_group_name);

		backButton = (ImageView) findViewById(R.id.backIcon);
		titleText = (TextView) findViewById(R.id.titleName);
		titleText.setText("填写群名称");

		nameEditText = (EditText) findViewById(R.id.gp_name_set);
		countText = (TextView) findViewById(R.id.gp_count_name);
		nextButton = (TextView) findViewById(R.id.rightTv);
		nextButton.setText("下一步");

		backButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		nameEditText.addTextChangedListener(this);

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		// Anything outside a-z, A-Z, 0-9 and U+4E00 to U+9FA5 is removed and the result trimmed,
		// so "a b!" becomes "ab". The text is reset only when it changed, which keeps the nested
		// call from setText from repeating.
		String editable = nameEditText.getText().toString();
		String str = editable.toString();
		String regEx = "[^a-zA-Z0-9\u4E00-\u9FA5]";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(str);
		String all = m.replaceAll("").trim();
		if (!editable.equals(all)) {
			nameEditText.setText(all);
			nameEditText.setSelection(all.length());
		}

	}
}
