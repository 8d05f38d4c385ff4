package stub.backend;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import stub.backend.Backend.Call;
import stub.backend.Backend.Failure;

/**
 * League fees and membership transfers. A fee is unpaid (status 0) or paid (1); an order is made
 * for some of the member's unpaid fees, and only markPaid(), which tests call, settles it: the
 * payment services themselves are not rebuilt. Transfers are in progress (status 0) or done (1).
 */
public class Fees {
    final Map<String, List<JSONObject>> fees = new ConcurrentHashMap<String, List<JSONObject>>();
    final Map<String, List<JSONObject>> transfers = new ConcurrentHashMap<String, List<JSONObject>>();
    /** Orders by trade number: the trade and the fee ids it pays. */
    final Map<String, JSONObject> trades = new ConcurrentHashMap<String, JSONObject>();
    final AtomicInteger nextTrade = new AtomicInteger(1);
    /** The trades whose prepay parameters have been asked for. */
    public final java.util.Set<String> prepaid = ConcurrentHashMap.newKeySet();

    Fees(Backend backend, JSONObject seed) {
        load((JSONObject) seed.get("fees"), fees);
        load((JSONObject) seed.get("transfers"), transfers);
        backend.on("/member/payRecords", call -> byStatus(fees, call));
        backend.on("/member/alipayOrder", this::order);
        backend.on("/member/wxpayOrder", this::order);
        backend.on("/wxpay_params", this::prepay);
        backend.on("/member/transferRecords", call -> byStatus(transfers, call));
        backend.on("/member/transferRecordGet", this::transfer);
    }

    static void load(JSONObject seeded, Map<String, List<JSONObject>> into) {
        for (Object user : seeded.keySet()) {
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (Object item : (JSONArray) seeded.get(user)) {
                list.add((JSONObject) item);
            }
            into.put(user.toString(), list);
        }
    }

    static List<JSONObject> of(Map<String, List<JSONObject>> records, JSONObject user) {
        return records.getOrDefault(Profile.name(user), new ArrayList<JSONObject>());
    }

    /**
     * The member's records with status 1 for {"status":"true"}, 0 otherwise; no data at all for
     * a member who has none of them.
     */
    @SuppressWarnings("unchecked")
    static JSONArray byStatus(Map<String, List<JSONObject>> records, Call call) {
        if (of(records, call.user).isEmpty()) {
            return null;
        }
        String wanted = "true".equals(call.text("status")) ? "1" : "0";
        JSONArray rows = new JSONArray();
        for (JSONObject record : of(records, call.user)) {
            if (wanted.equals(record.get("status"))) {
                rows.add(record);
            }
        }
        return rows;
    }

    @SuppressWarnings("unchecked")
    Object order(Call call) throws Failure {
        List<String> ids = new ArrayList<String>();
        BigDecimal total = BigDecimal.ZERO;
        StringBuilder body = new StringBuilder();
        for (String id : call.text("ids").split(",")) {
            JSONObject fee = null;
            for (JSONObject record : of(fees, call.user)) {
                if (record.get("id").equals(id.trim())) {
                    fee = record;
                }
            }
            if (fee == null || !"0".equals(fee.get("status"))) {
                throw new Failure("缴费项不存在或已缴纳：" + id);
            }
            ids.add(id.trim());
            total = total.add(new BigDecimal(fee.get("amount").toString()));
            body.append(body.length() > 0 ? "，" : "").append(fee.get("content"));
        }
        JSONObject trade = new JSONObject();
        trade.put("out_trade_no", String.format("QNK%08d", nextTrade.getAndIncrement()));
        trade.put("subject", "团费缴纳");
        trade.put("body", body.toString());
        trade.put("total_fee", total.setScale(2).toPlainString());
        JSONObject order = new JSONObject();
        order.put("trade", trade);
        order.put("ids", ids);
        order.put("user", Profile.name(call.user));
        trades.put(trade.get("out_trade_no").toString(), order);
        return trade;
    }

    @SuppressWarnings("unchecked")
    Object prepay(Call call) throws Failure {
        JSONObject order = trades.get(call.text("out_trade_no"));
        if (order == null) {
            throw new Failure("订单不存在");
        }
        prepaid.add(call.text("out_trade_no"));
        JSONObject params = new JSONObject();
        params.put("out_trade_no", call.text("out_trade_no"));
        params.put("prepay_id", "wx" + UUID.randomUUID().toString().replace("-", ""));
        params.put("nonce_str", UUID.randomUUID().toString().replace("-", "").substring(0, 16));
        params.put("total_fee", ((JSONObject) order.get("trade")).get("total_fee"));
        return params;
    }

    Object transfer(Call call) throws Failure {
        for (JSONObject record : of(transfers, call.user)) {
            if (record.get("id").equals(call.text("id"))) {
                return record;
            }
        }
        throw new Failure("关系转移记录不存在");
    }

    /** Settles an order, as the payment service's notice would: its fees become paid. */
    @SuppressWarnings("unchecked")
    public void markPaid(String tradeNo) {
        JSONObject order = trades.get(tradeNo);
        for (Object id : (List<?>) order.get("ids")) {
            for (List<JSONObject> list : fees.values()) {
                for (JSONObject fee : list) {
                    if (fee.get("id").equals(id)) {
                        fee.put("status", "1");
                    }
                }
            }
        }
    }

    public JSONObject order(String tradeNo) {
        return trades.get(tradeNo);
    }

    public List<JSONObject> feesOf(String username) {
        return fees.get(username);
    }
}
