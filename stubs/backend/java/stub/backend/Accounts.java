package stub.backend;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import stub.backend.Backend.Failure;

/**
 * Accounts, sessions and profiles: login, logout, the version check and the member's profile.
 */
public class Accounts {
    /** The fields of an account that the app sees, those that are set; the password and answers stay here. */
    static final String[] PROFILE = {"userId", "username", "nickname", "name", "email", "grade", "gender", "headUrl", "telephone", "leagueMemberId"};

    final Backend backend;
    final Map<String, JSONObject> byName = new ConcurrentHashMap<String, JSONObject>();
    final Map<String, byte[]> uploads = new ConcurrentHashMap<String, byte[]>();
    public volatile int latestVersion;
    final String downloadUrl;

    Accounts(Backend backend, JSONObject seed) {
        this.backend = backend;
        for (Object account : (JSONArray) seed.get("accounts")) {
            JSONObject user = (JSONObject) account;
            byName.put(user.get("username").toString(), user);
        }
        latestVersion = Integer.parseInt(seed.get("latestVersion").toString());
        downloadUrl = seed.get("downloadUrl").toString();

        backend.on("/login", this::login);
        backend.on("/logout", this::logout);
        backend.on("/versionCheck", this::versionCheck);
        backend.on("/member/userget", call -> profile(call.user));
    }

    public JSONObject account(String username) {
        return byName.get(username);
    }

    void add(JSONObject user) {
        byName.put(user.get("username").toString(), user);
    }

    /** The account whose field (telephone or email) holds value, or null. */
    JSONObject boundTo(String field, String value) {
        for (JSONObject user : byName.values()) {
            if (value.equals(user.get(field))) {
                return user;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    void setPassword(JSONObject user, String password) {
        user.put("password", password);
    }

    @SuppressWarnings("unchecked")
    static JSONObject profile(JSONObject user) {
        JSONObject profile = new JSONObject();
        for (String key : PROFILE) {
            Object value = user.get(key);
            if (value != null && !value.toString().isEmpty()) {
                profile.put(key, value);
            }
        }
        return profile;
    }

    Object login(Backend.Call call) throws Failure {
        JSONObject user = byName.get(call.text("username"));
        if (user == null || !user.get("password").equals(call.text("password"))) {
            throw new Failure("用户名或密码错误");
        }
        return new Backend.WithSession(profile(user), backend.openSession(user));
    }

    Object logout(Backend.Call call) throws Failure {
        if (call.session == null || backend.sessions.remove(call.session) == null) {
            throw new Failure(Backend.NO_SESSION, "请重新登录");
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    Object versionCheck(Backend.Call call) {
        int version;
        try {
            version = Integer.parseInt(call.text("version"));
        } catch (NumberFormatException e) {
            version = 0;
        }
        JSONObject data = new JSONObject();
        data.put("isLatest", version >= latestVersion);
        data.put("downloadUrl", downloadUrl);
        return data;
    }
}
