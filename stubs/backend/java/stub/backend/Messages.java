package stub.backend;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import stub.backend.Backend.Call;
import stub.backend.Backend.Failure;

/**
 * The member's messages from the league office, and the feedback members send it.
 */
public class Messages {
    final JSONObject messages;
    /** Feedback by user name, in the order it came. */
    final Map<String, List<JSONObject>> feedback = new ConcurrentHashMap<String, List<JSONObject>>();

    Messages(Backend backend, JSONObject seed) {
        this.messages = (JSONObject) seed.get("messages");
        backend.on("/member/msgs", call -> {
            Object list = messages.get(Profile.name(call.user));
            return list == null ? new JSONArray() : list;
        });
        backend.on("/feedback", this::feedback);
    }

    @SuppressWarnings("unchecked")
    Object feedback(Call call) throws Failure {
        if (call.user == null) {
            throw new Failure(Backend.NO_SESSION, "请重新登录");
        }
        if (call.text("feedbackType").isEmpty() || call.text("content").isEmpty()) {
            throw new Failure("请选择反馈类型并输入意见");
        }
        if (call.text("content").length() > 140) {
            throw new Failure("意见不能超过140个字符");
        }
        JSONObject item = new JSONObject();
        item.put("feedbackType", call.text("feedbackType"));
        item.put("content", call.text("content"));
        feedbackOf(Profile.name(call.user)).add(item);
        return null;
    }

    public List<JSONObject> feedbackOf(String username) {
        return feedback.computeIfAbsent(username, name -> new CopyOnWriteArrayList<JSONObject>());
    }
}
