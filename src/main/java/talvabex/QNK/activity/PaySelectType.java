/*
 * Lets the user pay the fees whose ids arrive in the Ids extra, through either the linearAliPay
 * row or the linearWeixin row. getParameters reads Ids and money from the launching intent and
 * shows the total. A tap on either row calls getPayOrder with 0 or 1, which records the choice in
 * the static PAYTYPE and sends the ids to the matching order action through an
 * AsyncTaskAlipayOrdert. When the reply carries order data, onPostExecute copies its four trade
 * fields into a TradeEntity and starts Pay_AliPay or Pay_WXPay, according to PAYTYPE. Only one
 * order request runs at a time.
 */
package talvabex.QNK.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dravovia.qnk.R;

import java.util.HashMap;
import java.util.Map;

import talvabex.QNK.entity.ResponseError;
import talvabex.QNK.entity.TradeEntity;
import talvabex.QNK.trans.RequestPacket;
import talvabex.QNK.trans.ResponseHandler;
import talvabex.QNK.trans.ResponsePacket;
import talvabex.QNK.trans.ServerException;
import talvabex.QNK.trans.TransServer;
import talvabex.QNK.util.Utility;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * 功能：支付类别选择
 * <p/>
 */
public class PaySelectType extends BaseActivity implements View.OnClickListener {

    private Button btnBack;
    private LinearLayout linearWeixin;
    private LinearLayout linearAliPay;
    private TextView tvMoney;

    /**
     * Fee ids as given by the caller, sent unchanged as ids.
     */
    private String Ids = "";
    /**
     * Static, so every instance shares it. It holds the choice from the last getPayOrder call and
     * is read when the reply arrives.
     */
    static int PAYTYPE = 0;

    /**
     * Last task handed out by the pool; its status blocks a second order request while one is
     * running.
     */
    AsyncTaskAlipayOrdert taskAlipayOrdert = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payselecttype);
        BindView();
        getParameters();
    }

    @Override
    void BindView() {
        linearWeixin = findViewById(R.id.linearWeixin);
        linearWeixin.setOnClickListener(this);

        linearAliPay = (LinearLayout) findViewById(R.id.linearAliPay);
        linearAliPay.setOnClickListener(this);

        btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        tvMoney = (TextView) findViewById(R.id.tvMoney);
    }

    private void getParameters() {
        Intent rIntent = this.getIntent();
        Ids = rIntent.getStringExtra("Ids");

        String money = rIntent.getStringExtra("money");

        // A missing or empty Ids closes the screen with a toast. finish() does not return, so the
        // amount text below is still set.
        if (Ids == null || Ids.length() <= 0) {
            Utility.showToast(this, "未选择缴费项！", Toast.LENGTH_LONG);
            finish();
        }
        // The amount is placed as given inside a red font tag and rendered through Html.fromHtml.
        tvMoney.setText(Html.fromHtml("您一共需要缴纳团费<font color='red'>" + money + "元</font>，请选择支付方式:"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results from started activities are only logged.
        Utility.println("onActivityResult:" + requestCode);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.linearAliPay:
                getPayOrder(0);
                break;
            case R.id.linearWeixin:
                getPayOrder(1);
                break;
            default:
                break;
        }
    }

    /*获取支付参数
     * payType:0支付宝，1微信
     * */
    void getPayOrder(final int payType) {
        // 检查任务是否执行中
        if (taskAlipayOrdert != null && taskAlipayOrdert.getStatus().equals(AsyncTask.Status.RUNNING)) {
            Utility.println("taskAlipayOrdert is busy");
        } else {
            // Stored before the request is built, so onPostExecute can tell which payment screen
            // to start.
            PaySelectType.PAYTYPE = payType;

            Map<String, String> jsonMap = new HashMap<>();
            jsonMap.put("ids", Ids);

            String jsonData = JSONObject.toJSONString(jsonMap);
            Utility.println(jsonData);

            RequestPacket request = new RequestPacket();
            // onClick passes only 0 or 1, and each maps to its own order action.
            if (payType == 0) {
                request.action = getString(R.string.action_member_alipayOrder);
            } else if (payType == 1) {
                request.action = getString(R.string.action_member_wxpayOrder);
            }
            request.body = jsonData;
            request.sessionId = Utility.getTicket(PaySelectType.this).SessionId;
            // A null task from the pool means no request is sent; the wait dialog is closed
            // instead.
            taskAlipayOrdert = (AsyncTaskAlipayOrdert) AsyncTaskPool.addTask(new AsyncTaskAlipayOrdert());

            if (taskAlipayOrdert == null) {
                Utility.cancelWaitDialog();
            } else {
                taskAlipayOrdert.execute(request);
            }

        }
    }

    /**
     * 用户请求方式异步处理类
     *
     * @see AsyncTask
     */
    class AsyncTaskAlipayOrdert extends AsyncTask<RequestPacket, Void, ResponsePacket> {

        @Override
        protected ResponsePacket doInBackground(RequestPacket... args) {
            final RequestPacket request = args[0];
            final ResponsePacket response = new ResponsePacket();
            // 获取当前应用选择的服务器域名
            String host = Utility.getHttpServerHost(PaySelectType.this);
            TransServer server = new TransServer(host);
            server.request(request, new ResponseHandler() {
                @Override
                public void onError(Object source, RequestPacket request, Exception e) {
                    response.Error = new ResponseError();
                    // Only the exact ServerException class counts as a server error; every other
                    // exception, subclasses included, is shown as a network error.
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
                    // An error body is kept only as Error; otherwise the raw body and session id
                    // are stored for onPostExecute.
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
                Utility.showToast(PaySelectType.this, response.Error.Message, Toast.LENGTH_LONG);
            } else {
                try {
                    Object obj = new JSONParser().parse(response.ResponseHTML);
                    JSONObject result = (JSONObject) obj;
                    if (result.get("code").toString().equals(getString(R.string.Response_Code_Success))) {
                        // A success code with no data shows a no-record toast instead of starting
                        // a payment.
                        if (result.get("data") != null) {
                            JSONObject item = (JSONObject) result.get("data");
                            TradeEntity entity = new TradeEntity();
                            // All four trade fields are read as text and passed on as extras under
                            // the same names.
                            entity.out_trade_no = item.get("out_trade_no").toString();
                            entity.subject = item.get("subject").toString();
                            entity.body = item.get("body").toString();
                            entity.total_fee = item.get("total_fee").toString();
                            //支付宝支付
                            if (PaySelectType.PAYTYPE == 0) {
                                Intent intent = new Intent(PaySelectType.this, Pay_AliPay.class);
                                intent.putExtra("out_trade_no", entity.out_trade_no);
                                intent.putExtra("subject", entity.subject);
                                intent.putExtra("body", entity.body);
                                intent.putExtra("total_fee", entity.total_fee);
                                startActivity(intent);
                            }
                            //微信支付
                            if (PaySelectType.PAYTYPE == 1) {
                                Intent intent = new Intent(PaySelectType.this, Pay_WXPay.class);
                                intent.putExtra("out_trade_no", entity.out_trade_no);
                                intent.putExtra("subject", entity.subject);
                                intent.putExtra("body", entity.body);
                                intent.putExtra("total_fee", entity.total_fee);
                                startActivity(intent);
                            }
                        } else {
                            Utility.showToast(PaySelectType.this, "没有关系缴费记录!", Toast.LENGTH_LONG);
                        }
                    } else {
                        // Any other code is passed to Utility.gotoError, and then the server's msg
                        // is shown.
                        Utility.gotoError(PaySelectType.this, result.get("code").toString());
                        Utility.showToast(PaySelectType.this, result.get("msg").toString(), Toast.LENGTH_LONG);
                    }
                } catch (ParseException e) {
                    // A body that is not valid JSON shows the generic server error.
                    Utility.showToast(PaySelectType.this, R.string.error_ServerErr, Toast.LENGTH_LONG);
                    e.printStackTrace();
                }
            }

            // The dialog is closed on every path, errors included.
            Utility.cancelWaitDialog();

            // Returns the task to the pool once the reply has been handled.
            AsyncTaskPool.finishTask(this);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Utility.println("AsyncTaskAlipayOrdert Canceled");
        }
    }
}
