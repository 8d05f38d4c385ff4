/*
 * Menu screen whose rows each open a related activity. BindView wires the back button and seven
 * menu rows to onClick, which reads the current ticket on every click and dispatches on the view
 * id. The personal-info row opens OrgsInfo when the ticket has a non-empty leagueMemberId, and
 * Orgs_Add otherwise. The transfer and payment rows set a static flag on their target class to
 * false before starting it. PopupAdapter is a separate list adapter for Menu entries.
 */
package talvabex.QNK.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dravovia.qnk.R;

import java.util.List;

import talvabex.QNK.entity.Menu;
import talvabex.QNK.entity.Ticket;
import talvabex.QNK.util.Utility;

/**
 * 功能：团组织管理菜单
 *
 */
public class Orgs_Managers extends BaseActivity implements View.OnClickListener {

    private Button btnBack;
    private Button btnNext;

    private LinearLayout linearPerson;
    private LinearLayout linearCommends;
    private LinearLayout linearPunishes;
    private LinearLayout linearCertificates;

    private LinearLayout linearTransferRecords;
    private LinearLayout linearPayRecords;
    private LinearLayout linearGetCertificates;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.orgs_manager);
        BindView();
    }


    @Override
    void BindView() {
        // This activity is the click listener for the back button and every menu row, so each id
        // wired here needs a case in onClick.
        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        linearPerson = findViewById(R.id.linearPerson);
        linearPerson.setOnClickListener(this);

        linearCommends = findViewById(R.id.linearCommends);
        linearCommends.setOnClickListener(this);

        linearPunishes = findViewById(R.id.linearPunishes);
        linearPunishes.setOnClickListener(this);

        linearCertificates = findViewById(R.id.linearCertificates);
        linearCertificates.setOnClickListener(this);

        linearTransferRecords = findViewById(R.id.linearTransferRecords);
        linearTransferRecords.setOnClickListener(this);

        linearPayRecords = findViewById(R.id.linearPayRecords);
        linearPayRecords.setOnClickListener(this);

        linearGetCertificates = findViewById(R.id.linearGetCertificates);
        linearGetCertificates.setOnClickListener(this);
    }

    private void getParameters() {
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Fetched before the switch on every click, including back, though only the personal-info
        // branch reads it.
        Ticket ticket = Utility.getTicket(this);
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.linearPerson:
                // A null id and an empty id both lead to Orgs_Add.
                if (ticket.leagueMemberId != null && ticket.leagueMemberId.length() > 0) {
                    intent = new Intent(Orgs_Managers.this, OrgsInfo.class);
                } else {
                    intent = new Intent(Orgs_Managers.this, Orgs_Add.class);
                }
                startActivity(intent);
                break;
            case R.id.linearCommends:
                intent = new Intent(Orgs_Managers.this, Commends_List.class);
                startActivity(intent);
                break;
            case R.id.linearPunishes:
                intent = new Intent(Orgs_Managers.this, Punishes_List.class);
                startActivity(intent);
                break;
            case R.id.linearCertificates:
                intent = new Intent(Orgs_Managers.this, Certificates_List.class);
                startActivity(intent);
                break;
            case R.id.linearTransferRecords:
                // Transfertab.Status is a static field, so this value reaches the new screen
                // without an intent extra.
                Transfertab.Status = false;
                intent = new Intent(Orgs_Managers.this, Transfertab.class);
                startActivity(intent);
                break;
            case R.id.linearPayRecords:
                // Same pattern as the transfer row, using Paytab.PayStatus.
                Paytab.PayStatus = false;
                intent = new Intent(Orgs_Managers.this, Paytab.class);
                startActivity(intent);
                break;
            case R.id.linearGetCertificates:
                intent = new Intent(Orgs_Managers.this, Member_certificate.class);
                startActivity(intent);
                break;
            // Any id not listed above does nothing.
            default:
                break;
        }
    }

    /**
     * Adapter over a list of Menu entries. For each row it inflates the layout id given as
     * resource and shows the entry's name.
     */
    public class PopupAdapter extends BaseAdapter {

        private List<Menu> list;//列表中的数据
        private int resource;
        /**
         * Starts at -1 and changes only through setPressPostion; getView does not read it.
         */
        private int selection;

        public PopupAdapter(Context cxt, int resource, List<Menu> objects) {
            this.initParams(resource, objects);
        }

        private void initParams(int resource, List<Menu> objects) {
            this.resource = resource;
            selection = -1;
            list = objects;
        }

        @Override
        public Object getItem(int position) {
            return position < list.size() ? list.get(position) : null;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The layout passed as resource must contain views with the ids tv and layout_line for
            // the holder fields to be found.
            Menu s = (Menu) getItem(position);
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(Orgs_Managers.this).inflate(resource, null);
                holder = new ViewHolder();
                holder.tv = (TextView) convertView.findViewById(R.id.tv);
                holder.layout_line = (LinearLayout) convertView.findViewById(R.id.layout_line);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.tv.setText(s.name);
            // The separator line shows only for the entry with id "cancel"; a reused row hides it
            // again.
            if (s.id.equals("cancel")) {
                holder.layout_line.setVisibility(View.VISIBLE);
            } else {
                holder.layout_line.setVisibility(View.GONE);
            }
            return convertView;
        }

        public void setPressPostion(int position) {
            selection = position;
        }

        /**
         * Cached on each row through setTag, so a reused row skips the findViewById calls.
         */
        class ViewHolder {
            TextView tv;
            LinearLayout layout_line;
        }
    }
}
