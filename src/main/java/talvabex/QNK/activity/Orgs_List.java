/*
 * Shows a searchable, paged list of organisations and returns the one the user taps to the screen
 * that started it. loadData builds a JSON body from the keyword box, pageIndex and PAGE_SIZE, and
 * runs it through an AsyncTaskOrgs. onPostExecute parses the reply, hands the rows to bindData,
 * and then either advances pageIndex or turns off pull-load, depending on the server's hasNext
 * flag. Pull-to-refresh, load-more, the search button and a tap on the last row all lead back into
 * loadData, and isRefresh carries the refresh state from the listener to the reply handling. Only
 * one request runs at a time: a call made while the task is running is logged and dropped.
 */
package talvabex.QNK.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.dravovia.qnk.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import talvabex.QNK.entity.OrgsEntity;
import talvabex.QNK.entity.ResponseError;
import talvabex.QNK.trans.RequestPacket;
import talvabex.QNK.trans.ResponseHandler;
import talvabex.QNK.trans.ResponsePacket;
import talvabex.QNK.trans.ServerException;
import talvabex.QNK.trans.TransServer;
import talvabex.QNK.util.LayersLayout;
import talvabex.QNK.util.Utility;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * 功能：团组织浏览
 */
public class Orgs_List extends BaseActivity implements View.OnClickListener {

    private EditText txtKeyWord;
    private Button btnSearch;
    private Button btnBack;
    private XListView list;
    private LayersLayout layersLayout;

    /**
     * Sent as pageSize on every request.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * Backing list for the adapter. bindData refills it with each reply and the adapter is given
     * this same object, so clearing it here also empties what the adapter reads.
     */
    private ArrayList<OrgsEntity> orgsList = new ArrayList<OrgsEntity>();
    /**
     * Stays null until the first reply reaches bindData. Until then the list holds a separate
     * placeholder adapter over a null list.
     */
    private OrgsAdapter orgsAdapter;
    /**
     * Set only by onRefresh and cleared once that reply is handled, so only a pull-to-refresh
     * makes the reply stop the refresh indicator.
     */
    private boolean isRefresh = false;
    /**
     * 1-based page number sent as pageNo. Refresh and search reset it to 1, and each reply whose
     * hasNext is true raises it by one.
     */
    private int pageIndex = 1;

    /**
     * Last task handed out by the pool; loadData checks its status to avoid a second request
     * running at the same time.
     */
    AsyncTaskOrgs taskOrgs = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.orgs_list);
        BindView();
        loadData();

    }


    @Override
    void BindView() {
        txtKeyWord = findViewById(R.id.txtKeyWord);
        btnSearch = findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(this);
        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        list = findViewById(R.id.main_item_list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View itemView, int position, long arg3) {
                // Every position before the last one the list counts is an organisation row; the
                // last position asks for the next page instead.
                if (position < (list.getCount() - 1)) {
                    // The header count is subtracted because the list's positions include its
                    // header rows while the adapter's do not. For example, with one header,
                    // position 1 maps to adapter item 0.
                    OrgsEntity item =
                            (OrgsEntity) orgsAdapter.getItem(position - list.getHeaderViewsCount());
                    Intent intent = new Intent();
                    intent.putExtra("Id", item.id);
                    intent.putExtra("orgName", item.orgName);
                    // The chosen id and orgName go back to the activity that started this one for
                    // a result.
                    setResult(RESULT_OK, intent);
                    finish();

                } else {
                    loadData();
                }
            }
        });

        // Placeholder adapter over null, so the list reports zero rows before data arrives;
        // bindData later swaps in orgsAdapter.
        list.setAdapter(new OrgsAdapter(null));
        list.setXListViewListener(new XListView.IXListViewListener() {

            @Override
            public void onRefresh() {
                Date now = new Date();
                // A pull is ignored while the list is hidden.
                if (list.getVisibility() == View.VISIBLE) {
                    // Because orgsList is the adapter's own list, notifying right after clearing
                    // keeps the shown rows in step before page 1 is fetched again.
                    orgsList.clear();
                    if (orgsAdapter != null) {
                        orgsAdapter.notifyDataSetChanged();
                    }
                    list.setPullLoadEnable(true);
                    pageIndex = 1;
                    isRefresh = true;
                    loadData();
                    // The time shown is when the refresh started, not when its reply arrived.
                    list.setRefreshTime(now.toLocaleString());
                }
            }

            @Override
            public void onLoadMore() {
                // Requests the page held in pageIndex, which the previous reply already advanced.
                loadData();
            }
        });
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
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.linearSelect:
                Intent intent = new Intent(this, UserInfo_EditName.class);
                startActivity(intent);
                break;
            case R.id.btnSearch:
                // A new keyword search starts again from the first page, with pull-load back on.
                pageIndex = 1;
                list.setPullLoadEnable(true);
                loadData();
                break;
            default:
                break;
        }
    }

    /**
     * Replaces the shown rows with sList rather than appending, so after a load-more the list
     * holds only the newest page.
     */
    private void bindData(ArrayList<OrgsEntity> sList) {
        Utility.cancelWaitDialog();
        list.setVisibility(View.VISIBLE);

        orgsList.clear();
        orgsList.addAll(sList);
        // When the reply came from a pull-to-refresh, both indicators stop here and the flag is
        // cleared, so the later check in onPostExecute finds it false.
        if (isRefresh) {
            isRefresh = false;
            list.stopRefresh();
            list.stopLoadMore();
        }
        // On the first data, create the adapter over orgsList and replace the placeholder; after
        // that, only point the existing adapter at the list and notify it.
        if (orgsAdapter == null) {
            orgsAdapter = new OrgsAdapter(orgsList);
            list.setAdapter(orgsAdapter);
        } else {
            orgsAdapter.reload(orgsList);
            orgsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 请求当前页的团组织列表
     */
    private void loadData() {
        // 检查任务是否执行中
        if (taskOrgs != null && taskOrgs.getStatus().equals(AsyncTask.Status.RUNNING)) {
            Utility.println("taskOrgs is busy");
        } else {

            // Example: keyword "abc" on the second page gives orgName abc, pageNo 2 and pageSize
            // 20.
            Map<String, Object> jsonMap = new HashMap<>();

            jsonMap.put("orgName", txtKeyWord.getText().toString());
            jsonMap.put("pageNo", pageIndex);
            jsonMap.put("pageSize", PAGE_SIZE);

            String jsonData = JSONObject.toJSONString(jsonMap);
            Utility.println(jsonData);

            RequestPacket request = new RequestPacket();
            request.action = getString(R.string.action_leagueOrgs);
            request.body = jsonData;
            request.sessionId = Utility.getTicket(Orgs_List.this).SessionId;
            // The pool may return null, in which case no dialog is shown and nothing is sent.
            taskOrgs = (AsyncTaskOrgs) AsyncTaskPool.addTask(new AsyncTaskOrgs());
            if (taskOrgs != null) {
                // The wait dialog is tied to this task; it is closed in bindData or at the end of
                // onPostExecute.
                Utility.showWaitDialog(Orgs_List.this, R.string.alert_wait, taskOrgs);
                taskOrgs.execute(request);
            }
        }
    }

    /**
     * 用户请求方式异步处理类
     *
     * @see AsyncTask
     */
    class AsyncTaskOrgs extends AsyncTask<RequestPacket, Void, ResponsePacket> {

        @Override
        protected ResponsePacket doInBackground(RequestPacket... args) {
            final RequestPacket request = args[0];
            // Final so the anonymous handler can write into it; it is returned once server.request
            // returns, holding whatever the callbacks set.
            final ResponsePacket response = new ResponsePacket();
            // 获取当前应用选择的服务器域名
            String host = Utility.getHttpServerHost(Orgs_List.this);
            TransServer server = new TransServer(host);
            server.request(request, new ResponseHandler() {
                @Override
                public void onError(Object source, RequestPacket request, Exception e) {
                    response.Error = new ResponseError();
                    // Exact class comparison: only a ServerException itself maps to the server
                    // error, and any other exception, a subclass included, is reported as a
                    // network error.
                    if (e.getClass().equals(ServerException.class)) {
                        response.Error.Code = R.string.error_ServerErr;
                        response.Error.Message = getString(R.string.error_ServerErr);
                    } else {
                        response.Error.Code = R.string.error_NetWorkErr;
                        response.Error.Message = getString(R.string.error_NetWorkErr);
                    }
                }

                @Override
                public void onReceive(Object source, RequestPacket request, String responseHtml,
                                      String sessionId) {
                    // A body that parses as an error is kept only as Error; otherwise the raw body
                    // and session id are stored for onPostExecute.
                    response.Error = ResponseError.parseJson(responseHtml);
                    if (response.Error == null) {
                        response.ResponseHTML = responseHtml;
                        response.SessionId = sessionId;
                    }
                }
            });
            return response;
        }

        @Override
        protected void onPostExecute(ResponsePacket response) {
            // A transport failure or an error body only shows a toast; the rows are left as they
            // are.
            if (response.Error != null) {
                Utility.showToast(Orgs_List.this, response.Error.Message, Toast.LENGTH_LONG);
            } else {
                try {
                    Object obj = new JSONParser().parse(response.ResponseHTML);
                    JSONObject result = (JSONObject) obj;
                    // The code is compared as text with the success string resource, so its JSON
                    // type does not matter as long as its text matches.
                    if (result.get("code").toString().equals(getString(R.string.Response_Code_Success))) {
                        JSONObject resultPage = (JSONObject) result.get("data");
                        // When rows is absent, an empty list is bound and the screen shows no
                        // rows.
                        JSONArray array = (JSONArray) resultPage.get("rows");

                        ArrayList<OrgsEntity> items = new ArrayList<>();
                        if (array != null) {
                            for (int i = 0; i < array.size(); i++) {
                                JSONObject itemList = (JSONObject) array.get(i);
                                String Id = itemList.get("id").toString();
                                String orgName = itemList.get("orgName").toString();
                                OrgsEntity entity = new OrgsEntity(Id, orgName);
                                items.add(entity);
                            }
                        }

                        // 绑定数据
                        bindData(items);

                        // Example: page 1 with hasNext true moves pageIndex to 2, so the next
                        // load-more sends pageNo 2. With hasNext false, pageIndex stays and
                        // load-more is switched off.
                        boolean hasNext = Boolean.parseBoolean(resultPage.get("hasNext").toString());
                        if (hasNext) {
                            pageIndex++;
                        } else {
                            list.setPullLoadEnable(false);
                        }
                    } else if (result.get("code").toString().equals("2000")) {
                        Utility.showToast(Orgs_List.this,"该操作必须先绑定手机才能进行",Toast.LENGTH_LONG);
                        Orgs_List.this.startActivity(new Intent(Orgs_List.this, UserSafe.class));
                    } else {
                        // Any other code is passed to Utility.gotoError, and then the server's msg
                        // is shown.
                        Utility.gotoError(Orgs_List.this, result.get("code").toString());
                        Utility.showToast(Orgs_List.this, result.get("msg").toString(),Toast.LENGTH_LONG);
                    }
                } catch (ParseException e) {
                    // A body that is not valid JSON shows the generic server error.
                    Utility.showToast(Orgs_List.this, R.string.error_ServerErr, Toast.LENGTH_LONG);
                    e.printStackTrace();
                }
            }

            // A failed or unreadable reply also ends a pull, and every reply ends a load-more.
            if (isRefresh) {
                isRefresh = false;
                list.stopRefresh();
            }
            list.stopLoadMore();
            Utility.cancelWaitDialog();

            // Returns the task to the pool only after all UI work for this reply is done.
            AsyncTaskPool.finishTask(this);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Utility.println("AsyncTaskOrgs Canceled");
        }
    }

    /**
     * Renders each organisation's name in an orgs_item row, reading from whichever list the
     * constructor or reload last gave it.
     */
    public class OrgsAdapter extends BaseAdapter {

        BitmapDrawable iconReaded = null;
        BitmapDrawable iconNew = null;
        private int currentPosition = 0;
        private LayoutInflater inflater;
        private ArrayList<OrgsEntity> list;

        public OrgsAdapter(ArrayList<OrgsEntity> list) {
            this.inflater = getLayoutInflater();
            this.list = list;
        }

        public int getCurrentPosition() {
            return currentPosition;
        }

        public void setCurrentPosition(int currentPosition) {
            this.currentPosition = currentPosition;
        }

        @Override
        public int getCount() {
            // A null list counts as empty, which is what lets the placeholder adapter exist before
            // any data.
            return list == null ? 0 : list.size();
        }

        @Override
        public Object getItem(int position) {
            // A position past the end returns null instead of throwing.
            return position < list.size() ? list.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Keeps the list by reference without copying it; the caller must call
         * notifyDataSetChanged afterwards.
         */
        public void reload(ArrayList<OrgsEntity> list) {
            this.list = list;
        }

        public void addItem(OrgsEntity obj) {
            list.add(obj);
        }

        public void removeItem(int position) {
            list.remove(position);
        }

        public ArrayList<OrgsEntity> getAllItem() {
            return list;
        }

        public void clear() {
            list.clear();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are reused: a row is inflated and its TextView cached in a ViewHolder tag only
            // when convertView is null.
            ViewHolder holder = null;
            OrgsEntity entity = list.get(position);

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.orgs_item, null);
                holder = new ViewHolder();
                holder.tvName = (TextView) convertView.findViewById(R.id.txtName);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // 绑定数据
            holder.tvName.setText(entity.orgName);
            return convertView;
        }

        private class ViewHolder {
            TextView tvName;
        }
    }
}
