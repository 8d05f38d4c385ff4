package stub.backend;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import stub.backend.Backend.Call;
import stub.backend.Backend.Failure;

/**
 * League organisations and member records: finding an organisation, submitting the member record
 * (pending, D), correcting one sent back (R), and the league office's audit, which only a test
 * makes through audit().
 */
public class League {
    /** The fields of a member record the app sends. */
    static final String[] RECORD = {"leagueOrgId", "realname", "gender", "idNo", "leagueMemberNo", "nation", "nativePlace",
        "birthday", "joinDate", "joinPlace", "signDate", "headUrl", "idFrontUrl", "idBackUrl"};
    static final String NO_PHONE = "2000";

    final Backend backend;
    final JSONArray orgs;
    /** Member records by user name. */
    final Map<String, JSONObject> records = new ConcurrentHashMap<String, JSONObject>();

    @SuppressWarnings("unchecked")
    League(Backend backend, JSONObject seed) {
        this.backend = backend;
        this.orgs = (JSONArray) seed.get("orgs");
        for (Object name : ((JSONObject) seed.get("records")).keySet()) {
            JSONObject record = (JSONObject) ((JSONObject) seed.get("records")).get(name);
            records.put(name.toString(), record);
            backend.accounts.account(name.toString()).put("leagueMemberId", record.get("id"));
        }
        backend.on("/leagueOrgs", this::leagueOrgs);
        backend.on("/member/leagueMemberGet", call -> records.get(Profile.name(call.user)));
        backend.on("/member/realnameAuth", this::realnameAuth);
        backend.on("/member/leagueMemberGetUpdate", this::leagueMemberGetUpdate);
    }

    @SuppressWarnings("unchecked")
    Object leagueOrgs(Call call) throws Failure {
        if (call.user == null) {
            throw new Failure(Backend.NO_SESSION, "请重新登录");
        }
        Object phone = call.user.get("telephone");
        if (phone == null || phone.toString().isEmpty()) {
            throw new Failure(NO_PHONE, "请先绑定手机");
        }
        int pageNo = Math.max(1, Integer.parseInt(call.text("pageNo").isEmpty() ? "1" : call.text("pageNo")));
        int pageSize = Math.max(1, Integer.parseInt(call.text("pageSize").isEmpty() ? "20" : call.text("pageSize")));
        JSONArray matched = new JSONArray();
        for (Object org : orgs) {
            if (((JSONObject) org).get("orgName").toString().contains(call.text("orgName"))) {
                matched.add(org);
            }
        }
        JSONObject page = new JSONObject();
        int from = Math.min((pageNo - 1) * pageSize, matched.size());
        int to = Math.min(from + pageSize, matched.size());
        JSONArray rows = new JSONArray();
        rows.addAll(matched.subList(from, to));
        page.put("rows", rows);
        page.put("hasNext", to < matched.size());
        return page;
    }

    JSONObject org(String id) {
        for (Object org : orgs) {
            if (((JSONObject) org).get("id").toString().equals(id)) {
                return (JSONObject) org;
            }
        }
        return null;
    }

    /** The record's fields from the body, all of them required. */
    @SuppressWarnings("unchecked")
    JSONObject fill(JSONObject record, Call call) throws Failure {
        for (String key : RECORD) {
            if (call.text(key).isEmpty()) {
                throw new Failure("团员信息不完整：" + key);
            }
        }
        JSONObject org = org(call.text("leagueOrgId"));
        if (org == null) {
            throw new Failure("团组织不存在");
        }
        for (String key : RECORD) {
            record.put(key, call.text(key));
        }
        record.put("leagueOrg", org.get("orgName"));
        record.put("auditStatus", "D");
        return record;
    }

    @SuppressWarnings("unchecked")
    Object realnameAuth(Call call) throws Failure {
        String name = Profile.name(call.user);
        JSONObject record = records.get(name);
        if (record != null && !"N".equals(record.get("auditStatus"))) {
            throw new Failure("您已提交过团员信息");
        }
        record = fill(new JSONObject(), call);
        String id = "LM" + call.user.get("userId");
        record.put("id", id);
        records.put(name, record);
        call.user.put("leagueMemberId", id);
        return null;
    }

    Object leagueMemberGetUpdate(Call call) throws Failure {
        JSONObject record = records.get(Profile.name(call.user));
        if (record == null || !"R".equals(record.get("auditStatus"))) {
            throw new Failure("只有退回重填的团员信息可以修改");
        }
        fill(record, call);
        return null;
    }

    /** The league office's decision on a member's record: Y, D, R or N. */
    @SuppressWarnings("unchecked")
    public void audit(String username, String status) {
        records.get(username).put("auditStatus", status);
    }

    public JSONObject record(String username) {
        return records.get(username);
    }
}
