/*
 * Registers the account and password-recovery routes on the backend as soon as it is built, so the
 * backend's accounts must already be set. /registercode sends a six-digit code stored under
 * "field:target", and /register consumes it under the same key. /validtype and /boundValid check
 * the picture captcha that /random issued for the session. A successful /boundValid or
 * /safeQuestionValid replaces the password with eight digits through resetPassword. The new
 * password goes to the target given, or for the questions route to the phone, falling back to the
 * e-mail.
 */
package stub.backend;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import stub.backend.Backend.Call;
import stub.backend.Backend.Failure;

/**
 * Registering by phone or e-mail, and recovering a password by the picture captcha and then the
 * bound phone, the bound e-mail or the security questions: a new password is sent there.
 */
public class Registration {
    final Backend backend;
    final Accounts accounts;
    public final Captcha captcha = new Captcha();
    final Codes codes = new Codes();
    final AtomicInteger nextUserId = new AtomicInteger(1000);

    Registration(Backend backend) {
        this.backend = backend;
        this.accounts = backend.accounts;
        backend.on("/registercode", this::registerCode);
        backend.on("/register", this::register);
        backend.on("/random", call -> {
            String[] issued = captcha.issue();
            return new Backend.Raw(issued[1], issued[0]);
        });
        backend.on("/validtype", this::validType);
        backend.on("/boundValid", this::boundValid);
        backend.on("/settedSafeQuestions", call -> questions(user(call.text("username"))));
        backend.on("/safeQuestionValid", this::safeQuestionValid);
    }

    /** The account field a means of type T or E is bound in. */
    static String field(String type) throws Failure {
        if ("T".equals(type)) {
            return "telephone";
        }
        if ("E".equals(type)) {
            return "email";
        }
        throw new Failure("验证方式有误");
    }

    JSONObject user(String username) throws Failure {
        JSONObject user = accounts.account(username);
        if (user == null) {
            throw new Failure("用户不存在");
        }
        return user;
    }

    Object registerCode(Call call) throws Failure {
        String field = field(call.text("type"));
        String target = call.text("target");
        if (target.isEmpty()) {
            throw new Failure("请输入手机号码或邮箱");
        }
        if (accounts.boundTo(field, target) != null) {
            throw new Failure("该手机号码或邮箱已被注册");
        }
        backend.outbox.send(target, "您的注册验证码是 " + codes.issue(field + ":" + target, 6));
        return null;
    }

    @SuppressWarnings("unchecked")
    Object register(Call call) throws Failure {
        String field = field(call.text("type"));
        String target = call.text("target");
        String username = call.text("username");
        if (username.isEmpty() || call.text("password").isEmpty()) {
            throw new Failure("请输入用户名和密码");
        }
        if (!codes.check(field + ":" + target, call.text("verifyCode"))) {
            throw new Failure("验证码错误或已失效");
        }
        if (accounts.account(username) != null) {
            throw new Failure("用户名已存在");
        }
        JSONObject user = new JSONObject();
        user.put("userId", nextUserId.incrementAndGet());
        user.put("username", username);
        user.put("password", call.text("password"));
        user.put("grade", "普通用户");
        user.put(field, target);
        accounts.add(user);
        return null;
    }

    /** The recovery means an account has: Q questions, T phone, E e-mail. */
    @SuppressWarnings("unchecked")
    static JSONArray means(JSONObject user) {
        JSONArray means = new JSONArray();
        if (user.get("questions") != null && !((JSONArray) user.get("questions")).isEmpty()) {
            means.add("Q");
        }
        for (String[] pair : new String[][] {{"T", "telephone"}, {"E", "email"}}) {
            if (user.get(pair[1]) != null && !user.get(pair[1]).toString().isEmpty()) {
                means.add(pair[0]);
            }
        }
        return means;
    }

    @SuppressWarnings("unchecked")
    Object validType(Call call) throws Failure {
        if (!captcha.known(call.session)) {
            throw new Failure("3000", "验证码已失效，请重新获取");
        }
        JSONObject data = new JSONObject();
        JSONObject user = accounts.account(call.text("username"));
        if (!captcha.check(call.session, call.query.get("code"))) {
            data.put("toNextPage", false);
            data.put("message", "图片验证码错误");
        } else if (user == null) {
            data.put("toNextPage", false);
            data.put("message", "用户不存在");
        } else {
            data.put("toNextPage", true);
            data.put("means", means(user));
        }
        return data;
    }

    /** Gives the account a new password and sends it to the phone or address given. */
    void resetPassword(JSONObject user, String to) {
        String password = Codes.digits(8);
        accounts.setPassword(user, password);
        backend.outbox.send(to, "您的新密码是 " + password);
    }

    Object boundValid(Call call) throws Failure {
        if (!captcha.check(call.session, call.query.get("code"))) {
            throw new Failure("图片验证码错误或已失效");
        }
        JSONObject user = user(call.text("username"));
        String target = call.text("target");
        Object bound = user.get(field(call.text("type")));
        if (target.isEmpty() || bound == null || !bound.toString().equals(target)) {
            throw new Failure("与该用户绑定的信息不符");
        }
        resetPassword(user, target);
        return null;
    }

    @SuppressWarnings("unchecked")
    static JSONArray questions(JSONObject user) throws Failure {
        JSONArray set = (JSONArray) user.get("questions");
        if (set == null || set.isEmpty()) {
            throw new Failure("该用户未设置安全问题");
        }
        JSONArray questions = new JSONArray();
        for (Object item : set) {
            JSONObject question = new JSONObject();
            question.put("sn", ((JSONObject) item).get("sn"));
            question.put("question", ((JSONObject) item).get("question"));
            questions.add(question);
        }
        return questions;
    }

    /** Whether every answer given matches the one set under its sn. */
    static boolean answersMatch(JSONObject user, Object given) throws Failure {
        JSONArray set = (JSONArray) user.get("questions");
        if (set == null || set.isEmpty() || !(given instanceof JSONArray) || ((JSONArray) given).size() != set.size()) {
            return false;
        }
        for (Object item : (JSONArray) given) {
            JSONObject answer = (JSONObject) item;
            boolean matched = false;
            for (Object stored : set) {
                JSONObject question = (JSONObject) stored;
                if (question.get("sn").toString().equals(String.valueOf(answer.get("sn")))) {
                    matched = question.get("answer").toString().equals(String.valueOf(answer.get("answer")).trim());
                }
            }
            if (!matched) {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    Object safeQuestionValid(Call call) throws Failure {
        JSONObject user = user(call.text("username"));
        boolean right = answersMatch(user, call.body.get("questions"));
        if (right) {
            String phone = String.valueOf(user.get("telephone"));
            resetPassword(user, phone.isEmpty() || "null".equals(phone) ? String.valueOf(user.get("email")) : phone);
        }
        JSONObject data = new JSONObject();
        data.put("allright", String.valueOf(right));
        return data;
    }
}
