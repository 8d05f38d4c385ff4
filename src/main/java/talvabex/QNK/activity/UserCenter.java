/*
 * Personal centre screen that draws the user's avatar, name and grade from the cached Ticket,
 * offers a grid of seven function tiles, and refreshes the ticket from the server. BindView sets
 * up the views and grid, calls BindUserInfo to show cached data at once, then calls UserGet;
 * onResume calls UserGet again. AsyncTaskUserGet posts an empty request to the user-get action,
 * copies the returned fields into the ticket, saves it and calls BindUserInfo again. The screen
 * therefore shows cached values first and server values after. Both the apply link and the league
 * tile send a user without a bound telephone to MemberValidType.
 */
package talvabex.QNK.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dravovia.qnk.R;

import com.umeng.update.UmengUpdateAgent;

import java.util.HashMap;
import java.util.Map;

import talvabex.QNK.entity.ResponseError;
import talvabex.QNK.entity.Ticket;
import talvabex.QNK.trans.RequestPacket;
import talvabex.QNK.trans.ResponseHandler;
import talvabex.QNK.trans.ResponsePacket;
import talvabex.QNK.trans.ServerException;
import talvabex.QNK.trans.TransServer;
import talvabex.QNK.util.MaskImage;
import talvabex.QNK.util.Utility;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/*
 * 个人中心界面
 */
public class UserCenter extends BaseActivity implements View.OnClickListener {

    private TextView txtRealName;
    private TextView txtGrade;
    private LinearLayout linearApply;
    private TextView tvApply;
    private MaskImage userPic;


    // 功能按钮对应的图片
    private Integer[] mFunctionPics = {
            R.drawable.ico_tuanwu, R.drawable.ico_userinfo,
            R.drawable.ico_save, R.drawable.ico_msg,
            R.drawable.ico_feedback, R.drawable.ico_about,
            R.drawable.ico_shake};
    /**
     * Labels in the same order as mFunctionPics. The adapter reads both arrays at one position, so
     * an entry added to one must go at the same index in the other, or getView reads past the end
     * of the shorter one.
     */
    private Integer[] mFunctionName = {
            R.string.btn_string_tuanwu, R.string.btn_string_userinfo,
            R.string.btn_string_save, R.string.btn_string_message,
            R.string.btn_string_feedback, R.string.btn_string_about,
            R.string.btn_string_shake};


    /**
     * Last user-get task, kept for the busy check in UserGet.
     */
    AsyncTaskUserGet taskUserGet = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.usercenter);
        UmengUpdateAgent.update(this);
        BindView();
    }


    void BindView() {
        txtRealName = (TextView) findViewById(R.id.txtRealName);
        txtGrade = (TextView) findViewById(R.id.txtGrade);
        linearApply = (LinearLayout) findViewById(R.id.linearApply);
        userPic = (MaskImage) findViewById(R.id.userPic);
        userPic.setOnClickListener(this);
        GridView girdview = (GridView) findViewById(R.id.gridview);
        // The adapter takes its count from mFunctionPics, giving seven tiles.
        girdview.setAdapter(new ImageAdapter(this));
        girdview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The ticket is read on each click rather than once, so the checks below see its
                // current fields.
                Ticket ticket = Utility.getTicket(UserCenter.this);
                // Dispatch keys on the picture id at the clicked position, not on the position
                // itself, so reordering both arrays together keeps each tile opening its own
                // screen.
                switch (mFunctionPics[position]) {
                    case R.drawable.ico_tuanwu:// 团务
                        // A user with a leagueMemberId goes to organisation management. Otherwise
                        // a bound telephone opens Orgs_Add, and no telephone opens MemberValidType
                        // with bindType "T". For example, an empty leagueMemberId with a telephone
                        // set opens Orgs_Add.
                        if (ticket.leagueMemberId != null && ticket.leagueMemberId.length() > 0) {
                            startActivity(new Intent(UserCenter.this,
                                    Orgs_Managers.class));
                        } else //先判断是否绑定手机
                        {
                            if (ticket.Telephone != null && ticket.Telephone.length() > 0) {
                                startActivity(new Intent(UserCenter.this,
                                        Orgs_Add.class));
                            } else {
                                Intent intent = new Intent(UserCenter.this,
                                        MemberValidType.class);
                                intent.putExtra("bindType", "T");
                                startActivity(intent);
                            }
                        }
                        break;
                    case R.drawable.ico_userinfo:// 个人信息
                        startActivity(new Intent(UserCenter.this,
                                UserInfo.class));
                        break;
                    case R.drawable.ico_save:// 安全设置
                        startActivity(new Intent(UserCenter.this,
                                UserSafe.class));
                        break;
                    case R.drawable.ico_msg:
                        startActivity(new Intent(UserCenter.this,
                                Message_List.class));
                        break;
                    case R.drawable.ico_feedback:
                        startActivity(new Intent(UserCenter.this,
                                FeedBack.class));
                        break;
                    case R.drawable.ico_about:// 关于工具
                        startActivity(new Intent(UserCenter.this, About.class));
                        break;
                    case R.drawable.ico_shake://摇一摇
                        startActivity(new Intent(UserCenter.this, ShakeActivity.class));
                        break;
                    default:
                        break;
                }
            }
        });
        tvApply = (TextView) findViewById(R.id.tvApply);
        tvApply.setOnClickListener(this);

        // Cached ticket values appear first; UserGet then fetches fresh ones and rebinds through
        // its onPostExecute.
        BindUserInfo();
        UserGet();
    }
    //用户数据绑定 和服务器读取后绑定
    void BindUserInfo() {
        Ticket ticket = Utility.getTicket(this);
        if (ticket.HeadUrl != null && ticket.HeadUrl.length() > 0) {
            userPic.setUrl("http://"
                    + Utility.getHttpServerHost(this) + "/upload"
                    + ticket.HeadUrl);
            // Called after setUrl so the fetch uses the URL just built.
            userPic.autoDownload();
        } else {
            // Without a picture, "F" picks the female icon, while "m" and every other value,
            // including "M", pick the male icon.
            if (ticket.Gender.equals("F")) {
                userPic.setImageResource(R.drawable.ico_user_f);
            } else if (ticket.Gender.equals("m")) {
                userPic.setImageResource(R.drawable.ico_user_m);
            } else {
                userPic.setImageResource(R.drawable.ico_user_m);
            }
        }
        // An empty name shows the not-set text instead.
        if (ticket.Name.length() > 0) {
            txtRealName.setText(ticket.Name);
        } else {
            txtRealName.setText("未设置");
        }
        // A league member has no use for the apply link, so it is hidden when leagueMemberId is
        // set.
        if (ticket.leagueMemberId != null && ticket.leagueMemberId.length() > 0) {//是否为团员
            linearApply.setVisibility(View.GONE);
        }
        txtGrade.setText(ticket.Grade);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen. At start-up onResume follows onCreate, whose
        // BindView has already started a request, so this call only logs while that task is
        // RUNNING.
        UserGet();
    }

    /**
     * Fills the grid from the outer class's two arrays, one tile per entry in mFunctionPics.
     */
    public class ImageAdapter extends BaseAdapter {

        private Context mContext;
        private LayoutInflater inflater;

        public ImageAdapter(Context c) {
            mContext = c;
            inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mFunctionPics.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself; the click handler reads the picture array directly
            // rather than this value.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder temp = null;
            // A recycled row reuses the ViewHolder stored in its tag, so findViewById runs only
            // when a row is first inflated.
            if (convertView == null) {
                // Inflated with a null parent, so the inflater does not apply the root layout
                // params of usercenter_item.
                convertView = inflater.inflate(R.layout.usercenter_item, null);
                temp = new ViewHolder();
                temp.phone_function_pic = (ImageView) convertView
                        .findViewById(R.id.function_view);
                temp.phone_function_name = (TextView) convertView
                        .findViewById(R.id.function_name);
                convertView.setTag(temp);
            } else {
                temp = (ViewHolder) convertView.getTag();
            }
            // Picture and label are set on every call because a recycled row still holds the
            // previous position's content.
            temp.phone_function_pic.setImageResource(mFunctionPics[position]);
            // The label is passed as a string resource id, which setText resolves.
            temp.phone_function_name.setText(mFunctionName[position]);
            return convertView;
        }

        private class ViewHolder {
            ImageView phone_function_pic;
            TextView phone_function_name;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only logs the request code; super is not called.
        Utility.println("onActivityResult:" + requestCode);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.userPic:
                startActivity(new Intent(this, UserInfo.class));
                break;
            case R.id.tvApply:// 申请加入
                Ticket ticket = Utility.getTicket(this);
                // Same telephone check as the league tile in the grid, but here a toast tells the
                // user to bind a phone before MemberValidType opens.
                if (ticket.Telephone != null && ticket.Telephone.length() > 0) {
                    startActivity(new Intent(this, Orgs_Add.class));
                } else {

                    Utility.showToast(this, "加入团组织前请先绑定手机！", Toast.LENGTH_LONG);
                    //先转跳到绑定手机界面
                    Intent intent = new Intent(this, MemberValidType.class);
                    intent.putExtra("bindType", "T");
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }


    void UserGet() {
        if (taskUserGet != null
                && taskUserGet.getStatus().equals(AsyncTask.Status.RUNNING)) {
            Utility.println("taskUserGet is busy");
        } else {
            // 设置参数
            Map<String, String> jsonMap = new HashMap<String, String>();

            // An empty map serialises to {}, so the request carries no parameters beyond the
            // session id.
            String jsonData = JSONObject.toJSONString(jsonMap);

            RequestPacket request = new RequestPacket();
            request.action = getString(R.string.action_member_userget);
            request.body = jsonData;
            request.sessionId = Utility.getTicket(this).SessionId;

            taskUserGet = (AsyncTaskUserGet) AsyncTaskPool
                    .addTask(new AsyncTaskUserGet());
            // The dialog is shown before the null check, so when the pool hands back null it is
            // dismissed right away and no request starts.
            Utility.showWaitDialog(this, R.string.alert_wait, taskUserGet);
            if (taskUserGet == null) {
                Utility.cancelWaitDialog();
            } else {
                taskUserGet.execute(request);
            }
        }
    }

    class AsyncTaskUserGet extends AsyncTask<RequestPacket, Void, ResponsePacket> {

        @Override
        protected ResponsePacket doInBackground(RequestPacket... args) {

            RequestPacket request = args[0];
            // Final so the handler can fill it; whatever the handler has set when request returns
            // is what onPostExecute receives.
            final ResponsePacket response = new ResponsePacket();

            TransServer server = new TransServer(
                    Utility.getHttpServerHost(UserCenter.this));
            server.request(request, new ResponseHandler() {

                @Override
                public void onError(Object source, RequestPacket request,
                                    Exception e) {
                    response.Error = new ResponseError();
                    // Exact class match: only ServerException itself counts as a server error, and
                    // anything else, including its subclasses, as a network error.
                    if (e.getClass().equals(ServerException.class)) {
                        response.Error.Code = R.string.error_ServerErr;
                        response.Error.Message = getString(R.string.error_ServerErr);
                    } else {
                        response.Error.Code = R.string.error_NetWorkErr;
                        response.Error.Message = getString(R.string.error_NetWorkErr);
                    }
                }

                @Override
                public void onReceive(Object source, RequestPacket request,
                                      String responseHtml, String sessionId) {

                    // A null from parseJson means no error, and only then are the body and session
                    // id kept.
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

            if (response.Error != null) {
                Utility.showToast(UserCenter.this, response.Error.Message,
                        Toast.LENGTH_LONG);
            } else {
                Object json = null;
                JSONParser parser = new JSONParser();
                try {
                    json = parser.parse(response.ResponseHTML);
                    JSONObject result = (JSONObject) json;
                    // Compared as text with the success-code resource, so a numeric or string code
                    // with the same digits matches.
                    if (result.get("code").toString()
                            .equals(getString(R.string.Response_Code_Success))) {

                        parser = new JSONParser();
                        // data is re-parsed from its text, which yields the same object whether
                        // the server sent it nested or as a JSON string.
                        json = parser.parse(result.get("data").toString());
                        JSONObject entity = (JSONObject) json;


                        // Only these seven fields are overwritten; other ticket fields such as
                        // Gender and SessionId keep their cached values.
                        Ticket ticket = Utility.getTicket(UserCenter.this);
                        // An absent key becomes an empty string, which the length checks in
                        // BindUserInfo and the click handlers treat as not set.
                        ticket.UserName = entity.get("username") != null ? entity
                                .get("username").toString() : "";
                        ticket.Grade = entity.get("grade") != null ? entity
                                .get("grade").toString() : "";
                        ticket.Name = entity.get("name") != null ? entity
                                .get("name").toString() : "";
                        ticket.HeadUrl = entity.get("headUrl") != null ? entity
                                .get("headUrl").toString() : "";
                        ticket.Email = entity.get("email") != null ? entity
                                .get("email").toString() : "";
                        ticket.Telephone = entity.get("telephone") != null ? entity
                                .get("telephone").toString() : "";
                        ticket.leagueMemberId = entity.get("leagueMemberId") != null ? entity
                                .get("leagueMemberId").toString() : "";

                        // Saved before BindUserInfo, which reads the ticket again through
                        // getTicket to redraw the header.
                        Utility.saveTicket(UserCenter.this, ticket, true);
                        BindUserInfo();
                    } else {
                        // 跳转到错误界面
                        if (result.get("code").toString().equals("2001"))
                            finish();
                        // For code "2001" finish() was called above, but it only schedules the
                        // close, so this error screen and the toast still follow.
                        Utility.gotoError(UserCenter.this, result.get("code")
                                .toString());
                        Utility.showToast(UserCenter.this, result.get("msg")
                                .toString(), Toast.LENGTH_LONG);
                    }

                } catch (ParseException e) {
                    // A body that fails to parse is shown as a server error.
                    Utility.showToast(UserCenter.this, R.string.error_ServerErr, Toast.LENGTH_LONG);
                    e.printStackTrace();

                }
            }

            // Reached after every branch, closing the wait dialog shown in UserGet and releasing
            // the task from the pool.
            Utility.cancelWaitDialog();
            AsyncTaskPool.finishTask(this);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Only logs; AsyncTask calls this instead of onPostExecute when the task is cancelled.
            Utility.println("AsyncTaskNews Canceled");
        }

    }
}
