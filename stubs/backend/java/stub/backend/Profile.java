package stub.backend;

import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import stub.backend.Backend.Call;
import stub.backend.Backend.Failure;

/**
 * The member's own profile and security: profile fields, pictures, the password, proving who one
 * is (by a code sent to the bound phone or e-mail, or by the security answers) for an authCode,
 * and with that authCode binding a new phone or e-mail or setting the security questions.
 */
public class Profile {
    /** The profile fields a member may change directly. */
    static final String[] EDITABLE = {"name", "nickname", "gender", "headUrl"};

    final Backend backend;
    final Accounts accounts;
    final Codes codes = new Codes();
    /** The authCode each member holds after a passed check, good for one change. */
    final Map<String, String> authCodes = new ConcurrentHashMap<String, String>();
    final JSONObject questionOptions;

    Profile(Backend backend, JSONObject seed) {
        this.backend = backend;
        this.accounts = backend.accounts;
        this.questionOptions = (JSONObject) seed.get("questionOptions");
        backend.on("/member/userUpdate", this::userUpdate);
        backend.on("/imgupload", this::imgUpload);
        backend.on("/member/passwordChange", this::passwordChange);
        backend.on("/member/validType", this::validType);
        backend.on("/member/validCode", this::validCode);
        backend.on("/member/boundValid", this::boundValid);
        backend.on("/member/bindCode", this::bindCode);
        backend.on("/member/bindcode", this::bindCode);
        backend.on("/member/bind", this::bind);
        backend.on("/safequestionoptions", this::questionOptions);
        backend.on("/member/safeQuestionValid", this::safeQuestionValid);
        backend.on("/member/safequestionset", this::safeQuestionSet);
    }

    static String name(JSONObject user) {
        return user.get("username").toString();
    }

    @SuppressWarnings("unchecked")
    Object userUpdate(Call call) throws Failure {
        boolean changed = false;
        for (String key : EDITABLE) {
            if (call.body.containsKey(key)) {
                String value = call.text(key);
                if (key.equals("gender") && !value.equals("M") && !value.equals("F")) {
                    throw new Failure("性别有误");
                }
                call.user.put(key, value);
                changed = true;
            }
        }
        if (!changed) {
            throw new Failure("没有要修改的信息");
        }
        return null;
    }

    /** Stores the picture sent as Base64 text and answers the path it is served under. */
    Object imgUpload(Call call) throws Failure {
        if (call.user == null) {
            throw new Failure(Backend.NO_SESSION, "请重新登录");
        }
        byte[] picture;
        try {
            picture = Base64.getMimeDecoder().decode(call.raw.trim());
        } catch (IllegalArgumentException e) {
            throw new Failure("图片数据有误");
        }
        if (picture.length == 0) {
            throw new Failure("图片数据有误");
        }
        String path = "/" + name(call.user) + "/" + UUID.randomUUID() + ".png";
        accounts.uploads.put(path, picture);
        return path;
    }

    Object passwordChange(Call call) throws Failure {
        if (!call.user.get("password").equals(call.text("oldPwd"))) {
            throw new Failure("原密码错误");
        }
        if (call.text("newPwd").isEmpty()) {
            throw new Failure("请输入新密码");
        }
        accounts.setPassword(call.user, call.text("newPwd"));
        return null;
    }

    @SuppressWarnings("unchecked")
    Object validType(Call call) {
        JSONObject data = new JSONObject();
        data.put("means", Registration.means(call.user));
        return data;
    }

    /** The member's bound phone or e-mail of that type, which must be the target given. */
    static String bound(Call call) throws Failure {
        Object bound = call.user.get(Registration.field(call.text("type")));
        if (bound == null || bound.toString().isEmpty() || !bound.toString().equals(call.text("target"))) {
            throw new Failure("与您绑定的手机或邮箱不符");
        }
        return bound.toString();
    }

    Object validCode(Call call) throws Failure {
        String target = bound(call);
        backend.outbox.send(target, "您的身份验证码是 " + codes.issue("valid:" + name(call.user) + ":" + target, 6));
        return null;
    }

    String issueAuthCode(JSONObject user) {
        String authCode = UUID.randomUUID().toString();
        authCodes.put(name(user), authCode);
        return authCode;
    }

    Object boundValid(Call call) throws Failure {
        String target = bound(call);
        if (!codes.check("valid:" + name(call.user) + ":" + target, call.text("verifyCode"))) {
            throw new Failure("验证码错误或已失效");
        }
        return issueAuthCode(call.user);
    }

    @SuppressWarnings("unchecked")
    Object safeQuestionValid(Call call) throws Failure {
        boolean right = Registration.answersMatch(call.user, call.body.get("questions"));
        JSONObject data = new JSONObject();
        data.put("allright", String.valueOf(right));
        data.put("authCode", right ? issueAuthCode(call.user) : "");
        return data;
    }

    void checkAuthCode(Call call) throws Failure {
        String held = authCodes.get(name(call.user));
        if (held == null || !held.equals(call.text("authCode"))) {
            throw new Failure("身份验证已失效，请重新验证");
        }
    }

    Object bindCode(Call call) throws Failure {
        checkAuthCode(call);
        String field = Registration.field(call.text("type"));
        String target = call.text("target");
        JSONObject other = accounts.boundTo(field, target);
        if (target.isEmpty() || (other != null && other != call.user)) {
            throw new Failure("该手机号码或邮箱已被绑定");
        }
        backend.outbox.send(target, "您的绑定验证码是 " + codes.issue("bind:" + name(call.user) + ":" + field + ":" + target, 6));
        return null;
    }

    @SuppressWarnings("unchecked")
    Object bind(Call call) throws Failure {
        String field = Registration.field(call.text("type"));
        String target = call.text("target");
        if (!codes.check("bind:" + name(call.user) + ":" + field + ":" + target, call.text("verifyCode"))) {
            throw new Failure("验证码错误或已失效");
        }
        authCodes.remove(name(call.user));
        call.user.put(field, target);
        return null;
    }

    @SuppressWarnings("unchecked")
    Object questionOptions(Call call) throws Failure {
        Object options = questionOptions.get(call.text("sn"));
        if (options == null) {
            throw new Failure("问题序号有误");
        }
        return options;
    }

    @SuppressWarnings("unchecked")
    Object safeQuestionSet(Call call) throws Failure {
        checkAuthCode(call);
        Object given = call.body.get("questions");
        if (!(given instanceof JSONArray) || ((JSONArray) given).size() != 3) {
            throw new Failure("请设置三个安全问题");
        }
        JSONArray questions = new JSONArray();
        for (Object item : (JSONArray) given) {
            JSONObject question = (JSONObject) item;
            String answer = String.valueOf(question.get("answer")).trim();
            if (answer.isEmpty() || "null".equals(answer)) {
                throw new Failure("请输入答案");
            }
            JSONObject stored = new JSONObject();
            stored.put("sn", question.get("sn"));
            stored.put("question", question.get("question"));
            stored.put("answer", answer);
            questions.add(stored);
        }
        authCodes.remove(name(call.user));
        call.user.put("questions", questions);
        return null;
    }
}
