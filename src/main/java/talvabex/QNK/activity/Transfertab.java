/*
 * Hosts the transfer list under two tab buttons, adding Transfer_List through the view stack
 * inherited from ActivityStack into the mainframe layout that getMainView returns. The public
 * static Status flag is false for the first tab and true for the second. Apart from button
 * styling, it is the only thing that differs between the two tab presses. Each press clears the
 * stack and adds Transfer_List again.
 */
package talvabex.QNK.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.dravovia.qnk.R;

import talvabex.QNK.util.Utility;

public class Transfertab  extends ActivityStack implements View.OnClickListener{
	/**
	 * Points at the most recently created Transfertab; the stack calls below go through it.
	 */
	public static Transfertab instance = null;
	private Button btnTab1,btnTab2,btnBack;
	public static Boolean Status =  false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transfertab);
		instance = this;
		// The tabs open on the first one, whatever tab an earlier visit left.
		Status = false;
		BindView();
		instance.addView(this, Transfer_List.class);
	}

	void BindView() {
		btnBack=(Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		btnTab1=(Button)findViewById(R.id.btnTab1);
		btnTab1.setOnClickListener(this);
		btnTab2=(Button)findViewById(R.id.btnTab2);
		btnTab2.setOnClickListener(this);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only logs the request code; super is not called.
		Utility.println("onActivityResult:" + requestCode);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.btnTab1:
			btnTab1.setBackgroundResource(R.drawable.bg_tab_0);
			btnTab2.setBackgroundResource(R.drawable.bg_tab_1);
			btnTab1.setTextColor(getResources().getColor(R.color.font_white2));
			btnTab2.setTextColor(getResources().getColor(R.color.font_black));
			// Set before clearStack and addView, so the flag already holds the new tab when
			// Transfer_List is added.
			Status =false;
			instance.clearStack(); //清空
			instance.addView(this,Transfer_List.class); 
			break;
		case R.id.btnTab2:
			btnTab1.setBackgroundResource(R.drawable.bg_tab_1_1);
			btnTab2.setBackgroundResource(R.drawable.bg_tab_0_1);
			btnTab1.setTextColor(getResources().getColor(R.color.font_black)); 
			btnTab2.setTextColor(getResources().getColor(R.color.font_white2));
			Status =true;
			instance.clearStack(); //清空
			instance.addView(this,Transfer_List.class); 
			break;
		}
	}

	@Override
	LinearLayout getMainView() {
		// Supplies the container that ActivityStack is given through this override.
		return (LinearLayout) findViewById(R.id.mainframe);
	}

}
