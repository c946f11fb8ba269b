/*
 * Lets the user join a group with a six-character invite code. Text typed into an EditText is
 * copied one character per box into six TextViews. When the text reaches six characters,
 * afterTextChanged resets SharedData, starts QueryGroupTask with the code and shows a progress
 * dialog. handleMessage2 handles code 2010 by opening Gp_GroupInfometionsActivity with
 * SharedData.currentContact, and handles code 566 by clearing the code and showing a toast. A
 * result of 8 from that screen leads this one to finishActivity().
 */
package cn.velnonia.workgroup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import bank.app.AppContext;
import bank.custom.ui.TimeoutProgressDialog;
import bank.data.model.GroupInfo;
import bank.data.task.QueryGroupTask;
import bank.tools.SharedData;

import java.util.ArrayList;

public class Gp_QryGpByKey extends BaseActivity implements View.OnClickListener, TextWatcher {

	/**成员变量*/
	private ImageView backIcon;
	private TextView titleView;
	private TextView digitOne;
	private TextView digitTwo;
	private TextView digitThree;
	private TextView digitFour;
	private TextView digitFive;
	private TextView digitSix;
	private EditText queryEdit;
	private String query;
	/**
	 * Length from the previous afterTextChanged call; comparing it with the new length tells
	 * typing from deleting.
	 */
	private int lastLength=0;
	private TimeoutProgressDialog progressDialog;
	/**
	 * Set in onResume and cleared on the first 2010 message, so each resume opens at most one info
	 * screen.
	 */
	private boolean flag2=false;

	@Override
	public void handleMessage2(Message message) {
		switch (message.what) {
			// 2010 means the query found a group. The info screen opens only if flag2 is set and
			// AppContext.groupPageOpen is not already true.
			case 2010:
				// The dialog is dismissed on both answers.
				progressDialog.dismiss();

				if (flag2) {
					flag2=false;
					// AppContext.groupPageOpen is a global flag, set here before the info screen
					// starts, so a second open is skipped while it is true.
					if(!AppContext.groupPageOpen ){
						AppContext.groupPageOpen=true;
						Intent intent=new Intent(Gp_QryGpByKey.this,Gp_GroupInfometionsActivity.class);

						new GroupInfo();
						intent.putExtra("group", SharedData.currentContact);
						intent.putExtra("GP_HEADID", SharedData.currentContact.headUrl);

						// Request code 9 is the one onActivityResult checks for.
						startActivityForResult(intent, 9);
					}
				}
			break;
			case 566:
				progressDialog.dismiss();

				digitOne.setText("");
				digitTwo.setText("");
				digitThree.setText("");
				digitFour.setText("");
				digitFive.setText("");
				digitSix.setText("");
				// Clearing the edit text fires afterTextChanged with length 0, which clears box
				// one and resets lastLength.
				queryEdit.setText("");
				showShortToast("该群不存在！");
				break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 9:
			switch (resultCode) {
			case 8:
				finishActivity();
				break;
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backIcon:
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gp_qrygpbykey);
		progressDialog = new TimeoutProgressDialog(this);
		backIcon = (ImageView) findViewById(R.id.backIcon);
		backIcon.setOnClickListener(this);
		digitOne = (TextView) findViewById(R.id.gp_qry_one);
		digitTwo = (TextView) findViewById(R.id.gp_qry_two);
		digitThree = (TextView) findViewById(R.id.gp_qry_three);
		digitFour = (TextView) findViewById(R.id.gp_qry_four);
		digitFive = (TextView) findViewById(R.id.gp_qry_five);
		digitSix = (TextView) findViewById(R.id.gp_qry_six);
		titleView = (TextView) findViewById(R.id.titleName);
		titleView.setText("邀请码加群 ");
		queryEdit = (EditText) findViewById(R.id.gp_qry);
		queryEdit.addTextChangedListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Clears the boxes and text, so the code is gone when the screen comes back.
		digitOne.setText("");
		digitTwo.setText("");
		digitThree.setText("");
		digitFour.setText("");
		digitFive.setText("");
		digitSix.setText("");
		queryEdit.setText("");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-arms opening of the info screen for the next 2010 message.
		flag2=true;
		digitOne.setText("");
		digitTwo.setText("");
		digitThree.setText("");
		digitFour.setText("");
		digitFive.setText("");
		digitSix.setText("");
		queryEdit.setText("");
	}

	@Override
	public void afterTextChanged(Editable arg0) {
		// lastLength is the previous length. Growing to n fills box n with the new last character,
		// and growing to six fills all six boxes; shrinking to n clears box n+1. For example,
		// going from 3 to 2 clears digitThree.
		int lenth=arg0.toString().length();
		// Lengths above six reach default and do nothing, so a seventh character starts no query.
		// When the length jumps by more than one, only the box for the new length is filled,
		// except at six.
		switch (lenth) {
		case 0:
			if (lastLength >lenth) {
				digitOne.setText("");
				lastLength=lenth;
			}
			query=queryEdit.getText().toString().trim();
			break;
		case 1:
			if (lastLength<lenth) {
				digitOne.setText(String.valueOf(arg0.toString().charAt(lenth-1)));
				lastLength=lenth;
			}else if (lastLength >lenth) {
				digitTwo.setText("");
				lastLength=lenth;
			}
			query=queryEdit.getText().toString().trim();
			break;
		case 2:
			if (lastLength<lenth) {
				digitTwo.setText(String.valueOf(arg0.toString().charAt(lenth-1)));
				lastLength=lenth;
			}else if (lastLength >lenth) {
				digitThree.setText("");
				lastLength=lenth;
			}
			query=queryEdit.getText().toString().trim();
			break;
		case 3:
			if (lastLength<lenth) {
				digitThree.setText(String.valueOf(arg0.toString().charAt(lenth-1)));
				lastLength=lenth;
			}else if (lastLength >lenth) {
				digitFour.setText("");
				lastLength=lenth;
			}
			query=queryEdit.getText().toString().trim();
			break;
		case 4:
			if (lastLength<lenth) {
				digitFour.setText(String.valueOf(arg0.toString().charAt(lenth-1)));
				lastLength=lenth;
			}else if (lastLength >lenth) {
				digitFive.setText("");
				lastLength=lenth;
			}
			query=queryEdit.getText().toString().trim();
			break;
		case 5:
			if (lastLength<lenth) {
				digitFive.setText(String.valueOf(arg0.toString().charAt(lenth-1)));
				lastLength=lenth;
			}else if (lastLength >lenth) {
				digitSix.setText("");
				lastLength=lenth;
			}
			query=queryEdit.getText().toString().trim();
			break;
		case 6:
			// All six boxes are filled from the text, so pasting "123456" into an empty field
			// fills every box in one call.
			if (lastLength<lenth) {
				String full=arg0.toString();
				digitOne.setText(String.valueOf(full.charAt(0)));
				digitTwo.setText(String.valueOf(full.charAt(1)));
				digitThree.setText(String.valueOf(full.charAt(2)));
				digitFour.setText(String.valueOf(full.charAt(3)));
				digitFive.setText(String.valueOf(full.charAt(4)));
				digitSix.setText(String.valueOf(full.charAt(5)));
				lastLength=lenth;
			}
			query=queryEdit.getText().toString().trim();
			// Shared results are reset before the task starts, so the 2010 handler reads what this
			// query produces.
			SharedData.currentContact = null;
			SharedData.contacts = null;
			SharedData.currentContact = new GroupInfo();
			SharedData.contacts = new ArrayList<>();
			// The code is built from the six boxes, not from query, and a query runs whenever the
			// length is six, even if it did not grow.
			String qryCodes=""+digitOne.getText()+digitTwo.getText()+digitThree.getText()+digitFour.getText()+digitFive.getText()+digitSix.getText();
			new QueryGroupTask(qryCodes).execute();
			progressDialog.setMessage("正在搜索群，请稍后...");
			progressDialog.show();
			break;
		default:
			break;
		}

	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
			int arg3) {

	}

	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

	}



}
