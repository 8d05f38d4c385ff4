/*
 * Hosts two tabs that both show Pay_List, and keeps the chosen tab in the static PayStatus that
 * Pay_List.loadData sends to the server and uses to show or hide its buy controls. onCreate stores
 * this activity in the static instance and opens the list on the first tab. Each tab click
 * restyles both buttons, sets PayStatus, clears the stack and adds Pay_List again, so the list
 * loads with the new status.
 */
package talvabex.QNK.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.dravovia.qnk.R;

import talvabex.QNK.util.Utility;

public class Paytab extends ActivityStack implements View.OnClickListener {

	private Button btnTab1, btnTab2, btnBack;
	/**
	 * Shared with Pay_List: false for the first tab and true for the second. It is set before
	 * Pay_List is added, so that list's loadData sends the new value.
	 */
	public static Boolean PayStatus = false;

	public static Paytab instance;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.paytab);

		instance = this;
		// The tabs open on the first one, whatever tab an earlier visit left.
		PayStatus = false;

		BindView();
		// 添加到 Activity 栈中
		instance.addView(this, Pay_List.class);
	}

	void BindView() {
		btnTab1 = (Button) this.findViewById(R.id.btnTab1);
		btnTab1.setOnClickListener(this);
		btnTab2 = (Button) this.findViewById(R.id.btnTab2);
		btnTab2.setOnClickListener(this);

		btnBack = (Button) this.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		Utility.println("onActivityResult:" + requestCode);

	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.btnTab1:
			btnTab1.setBackgroundResource(R.drawable.bg_tab_0);
			btnTab2.setBackgroundResource(R.drawable.bg_tab_1);
			btnTab1.setTextColor(getResources().getColor(R.color.font_white2));
			btnTab2.setTextColor(getResources().getColor(R.color.font_black));

			PayStatus = false;
			instance.clearStack();
			instance.addView(this, Pay_List.class);
			break;
		case R.id.btnTab2:
			btnTab1.setBackgroundResource(R.drawable.bg_tab_1_1);
			btnTab2.setBackgroundResource(R.drawable.bg_tab_0_1);
			btnTab1.setTextColor(getResources().getColor(R.color.font_black));
			btnTab2.setTextColor(getResources().getColor(R.color.font_white2));

			PayStatus = true;
			instance.clearStack();
			instance.addView(this, Pay_List.class);
			break;
		}
	}

	@Override
	LinearLayout getMainView() {
		return (LinearLayout) findViewById(R.id.mainframe);
	}

}
