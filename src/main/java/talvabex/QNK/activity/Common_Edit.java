/*
 * Edits one text value passed in by the caller as the "title", "value" and "requestcode" extras.
 * Submit returns the text in the "value" extra, with requestcode as the result code. Without a
 * title, a toast is shown and the screen closes.
 */
package talvabex.QNK.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.dravovia.qnk.R;

import talvabex.QNK.util.Utility;

public class Common_Edit extends BaseActivity implements View.OnClickListener{
	private Button btnBack,btnCancel,btnSubmit;
	private TextView tvTitle;
	private EditText txtValue;
	private int requestcode=0;
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_edit);
        BindView();
        getParameters();
    }

	@Override
	void BindView() {
		btnBack=(Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		btnSubmit=(Button)findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(this);
		txtValue=(EditText)findViewById(R.id.txtValue);
		btnCancel=(Button)findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);
		tvTitle=(TextView)findViewById(R.id.tvTitle);
	}
	private void getParameters()
	{
		Intent from = getIntent();
		final String title = from.getStringExtra("title");
		final String value = from.getStringExtra("value");
		// Defaults to 0 when absent; it is echoed back as the result code.
		this.requestcode = from.getIntExtra("requestcode", 0);
		if (title != null && title.length()>0) {
			tvTitle.setText(title);
			txtValue.setHint(title);
			if(value!=null)
				txtValue.setText(value);
		} else {
			Utility.showToast(this, "请输入参数", Toast.LENGTH_LONG);
			this.finish();
		}
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btnBack:
			finish();
			break;
		case R.id.btnCancel:
			txtValue.setText("");
			break;
		case R.id.btnSubmit:
			// Only under the ID-card title is the text checked with isIdentityNum; failing the
			// check keeps the screen open.
			if(tvTitle.getText().toString().equals("身份证")&&!Utility.isIdentityNum(txtValue.getText().toString())){
				Utility.showToast(this, "身份证格式不正确！", Toast.LENGTH_LONG);
			}else{
				Intent intent=new Intent();
				intent.putExtra("value", txtValue.getText().toString());
				// The result code is requestcode, not RESULT_OK, so a caller passing 3 receives
				// resultCode 3.
				setResult(requestcode, intent);
				finish();
			}
			break;
		}
	}
}
