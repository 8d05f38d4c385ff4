/*
 * Tapping the select row starts Orgs_List for a result. When it returns OK with data, the chosen
 * name is shown, OrgsInfo is started with the organisation's id and name, and this screen
 * finishes. The audit status read in onCreate is passed through only when it was given.
 */
package talvabex.QNK.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dravovia.qnk.R;

/**
 * Applying to join: the member picks an organisation in Orgs_List, then fills the member record
 * in OrgsInfo. Started with "auditstatus" when a returned record is being corrected.
 */
public class Orgs_Add extends BaseActivity implements View.OnClickListener {
	private static final int REQUEST_ORGS = 1;

	private Button btnBack;
	private LinearLayout linearSelect;
	private TextView txtOrgs;
	private String auditStatus;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.orgs_add);
		auditStatus = getIntent().getStringExtra("auditstatus");
		BindView();
	}

	@Override
	void BindView() {
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		linearSelect = (LinearLayout) findViewById(R.id.linearSelect);
		linearSelect.setOnClickListener(this);
		txtOrgs = (TextView) findViewById(R.id.txtOrgs);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.linearSelect:
			startActivityForResult(new Intent(this, Orgs_List.class), REQUEST_ORGS);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancel or a missing result leaves the screen open so the member can pick again.
		if (requestCode == REQUEST_ORGS && resultCode == RESULT_OK && data != null) {
			txtOrgs.setText(data.getStringExtra("orgName"));
			Intent intent = new Intent(this, OrgsInfo.class);
			// The keys change on the way: Id becomes id, orgName becomes text, and auditstatus
			// becomes auditStatus.
			intent.putExtra("id", data.getStringExtra("Id"));
			intent.putExtra("text", data.getStringExtra("orgName"));
			if (auditStatus != null) {
				intent.putExtra("auditStatus", auditStatus);
			}
			startActivity(intent);
			// Finished so that going back from OrgsInfo skips this screen.
			finish();
		}
	}
}
