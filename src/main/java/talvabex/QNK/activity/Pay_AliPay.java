/*
 * onCreate binds the views first, since getParameters writes into them. It then reads the trade,
 * shows its number, subject and amount, and passes it to PaymentService.pay at once, with no tap
 * needed. The text the service returns is shown in the message line.
 */
package talvabex.QNK.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.dravovia.qnk.R;

import stub.pay.PaymentService;
import talvabex.QNK.entity.TradeEntity;
import talvabex.QNK.util.Utility;

/**
 * Alipay payment of one trade: reads the trade details from the intent extras out_trade_no, body,
 * subject and total_fee, shows them and hands the trade to the payment service.
 */
public class Pay_AliPay extends BaseActivity implements View.OnClickListener {

	private Button btnBack;
	private TextView tvNumber;
	private TextView tvName;
	private TextView tvMoney;
	private TextView tvMsg;

	private TradeEntity entity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alipay_main);
		BindView();
		getParameters();
	}

	void BindView() {
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		tvNumber = (TextView) findViewById(R.id.tvNumber);
		tvName = (TextView) findViewById(R.id.tvName);
		tvMoney = (TextView) findViewById(R.id.tvMoney);
		tvMsg = (TextView) findViewById(R.id.tvMsg);
	}

	private void getParameters() {
		Intent from = getIntent();
		entity = new TradeEntity();
		entity.out_trade_no = from.getStringExtra("out_trade_no");
		entity.body = from.getStringExtra("body");
		entity.subject = from.getStringExtra("subject");
		entity.total_fee = from.getStringExtra("total_fee");

		// Only the trade number is checked: null or empty shows a payment-failed toast and closes
		// the screen. The other fields may be null and are shown and sent as they are.
		if ((entity.out_trade_no == null) || (entity.out_trade_no.length() <= 0)) {
			Utility.showToast(this, "支付失败，参数有误！", Toast.LENGTH_LONG);
			finish();
			return;
		}
		tvNumber.setText(entity.out_trade_no);
		tvName.setText(entity.subject);
		tvMoney.setText(entity.total_fee);
		// The amount is sent as the same text that was shown, without parsing; subject comes
		// before body here, unlike in the extras.
		pay(entity.out_trade_no, entity.subject, entity.body, entity.total_fee);
	}

	public void pay(String out_trade_no, String subject, String body, String price) {
		tvMsg.setText(PaymentService.pay(out_trade_no, subject, body, price));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnBack) {
			finish();
		}
	}
}
