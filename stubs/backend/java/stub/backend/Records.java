package stub.backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import stub.backend.Backend.Call;
import stub.backend.Backend.Failure;

/**
 * One kind of member record (commendations, punishments, certificates), owned by the member who
 * added it: list, get, add and update. New and changed records wait for the league office (D);
 * a record that is approved (Y) or waiting (D) can't be changed; audit() is the office's call,
 * made only by tests.
 */
public class Records {
    final String[] fields;
    /** For a field that holds an option's sid, the option list its text comes from. */
    final Map<String, String> optionFields = new ConcurrentHashMap<String, String>();
    final JSONObject options;
    final Map<String, List<JSONObject>> byUser = new ConcurrentHashMap<String, List<JSONObject>>();
    final AtomicInteger nextId = new AtomicInteger(1);
    final String prefix;

    /**
     * Serves /member/{plural}, /member/{singular}Get, Add and Update. optionTypes pairs a field with
     * the option list it names, as {"grade", "commendGrade"}.
     */
    @SuppressWarnings("unchecked")
    Records(Backend backend, JSONObject seed, String plural, String singular, String[] fields, String[][] optionTypes) {
        this.fields = fields;
        this.options = (JSONObject) seed.get("options");
        this.prefix = singular.substring(0, 1).toUpperCase();
        for (String[] pair : optionTypes) {
            optionFields.put(pair[0], pair[1]);
        }
        JSONObject seeded = (JSONObject) seed.get(plural);
        for (Object user : seeded.keySet()) {
            for (Object item : (JSONArray) seeded.get(user)) {
                JSONObject record = (JSONObject) item;
                record.put("id", prefix + nextId.getAndIncrement());
                texts(record);
                list(user.toString()).add(record);
            }
        }
        backend.on("/member/" + plural, call -> {
            JSONArray rows = new JSONArray();
            rows.addAll(list(Profile.name(call.user)));
            return rows;
        });
        backend.on("/member/" + singular + "Get", call -> own(call));
        backend.on("/member/" + singular + "Add", this::add);
        backend.on("/member/" + singular + "Update", this::update);
    }

    List<JSONObject> list(String user) {
        return byUser.computeIfAbsent(user, name -> new ArrayList<JSONObject>());
    }

    JSONObject own(Call call) throws Failure {
        for (JSONObject record : list(Profile.name(call.user))) {
            if (record.get("id").equals(call.text("id"))) {
                return record;
            }
        }
        throw new Failure("记录不存在");
    }

    /** The name of the option with that sid in the list, or null. */
    String optionName(String type, String sid) {
        for (Object option : (JSONArray) options.get(type)) {
            if (((JSONObject) option).get("sid").toString().equals(sid)) {
                return ((JSONObject) option).get("name").toString();
            }
        }
        return null;
    }

    /** Sets gradeText and contentText from the option lists. */
    @SuppressWarnings("unchecked")
    void texts(JSONObject record) {
        for (Map.Entry<String, String> pair : optionFields.entrySet()) {
            record.put(pair.getKey() + "Text", optionName(pair.getValue(), String.valueOf(record.get(pair.getKey()))));
        }
    }

    @SuppressWarnings("unchecked")
    JSONObject fill(JSONObject record, Call call) throws Failure {
        for (String field : fields) {
            if (call.text(field).isEmpty()) {
                throw new Failure("信息不完整：" + field);
            }
            String type = optionFields.get(field);
            if (type != null && optionName(type, call.text(field)) == null) {
                throw new Failure("选项不存在：" + field);
            }
        }
        for (String field : fields) {
            record.put(field, call.text(field));
        }
        record.put("imgUrls", call.text("imgUrls"));
        record.put("auditStatus", "D");
        texts(record);
        return record;
    }

    @SuppressWarnings("unchecked")
    Object add(Call call) throws Failure {
        JSONObject record = fill(new JSONObject(), call);
        record.put("id", prefix + nextId.getAndIncrement());
        list(Profile.name(call.user)).add(record);
        return null;
    }

    Object update(Call call) throws Failure {
        JSONObject record = own(call);
        Object status = record.get("auditStatus");
        if ("Y".equals(status) || "D".equals(status)) {
            throw new Failure("已审核或待审核的记录不能修改");
        }
        fill(record, call);
        return null;
    }

    /** The league office's decision on one record. */
    @SuppressWarnings("unchecked")
    public void audit(String username, String id, String status) {
        for (JSONObject record : list(username)) {
            if (record.get("id").equals(id)) {
                record.put("auditStatus", status);
            }
        }
    }

    public List<JSONObject> of(String username) {
        return list(username);
    }
}
