/*
 * Starts its own HTTP server on localhost in the constructor, serving /shake until stop() is
 * called. The seq counter grows only on accepted requests, and shakes() reads it. An account
 * without a telephone matches only when mobile is an empty string, because a missing mobile reads
 * as "null".
 */
package stub.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Stand-in for the shake service, another server than the backend: it takes {"encString": …},
 * the member's details DES-encrypted (ECB, PKCS5) with the shared key and Base64-encoded,
 * decrypts them, checks them against the accounts and answers {errno, errmsg, seq}: 201 with
 * errno 0 and a running seq, or 400 with errno -1 (can't be read) or -3 (not this member).
 */
public class ShakeService {
    private final HttpServer server;
    private final Accounts accounts;
    private final String key;
    private final AtomicInteger seq = new AtomicInteger();

    public ShakeService(int port, String key, Accounts accounts) throws IOException {
        this.accounts = accounts;
        this.key = key;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/shake", this::serve);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The member's details, or null when the text doesn't decrypt. */
    JSONObject decrypt(Object encString) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
            byte[] plain = cipher.doFinal(Base64.getDecoder().decode(String.valueOf(encString)));
            Object details = JSONValue.parse(new String(plain, StandardCharsets.UTF_8));
            return details instanceof JSONObject ? (JSONObject) details : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Whether the details name an account with that id and, where it has one, that phone. */
    boolean matches(JSONObject details) {
        JSONObject user = accounts.account(String.valueOf(details.get("userName")));
        return user != null && String.valueOf(user.get("userId")).equals(String.valueOf(details.get("userId")))
                && String.valueOf(user.getOrDefault("telephone", "")).equals(String.valueOf(details.get("mobile")));
    }

    @SuppressWarnings("unchecked")
    private void serve(HttpExchange exchange) throws IOException {
        Object body = JSONValue.parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONObject details = body instanceof JSONObject ? decrypt(((JSONObject) body).get("encString")) : null;
        JSONObject answer = new JSONObject();
        int status;
        if (details == null) {
            status = 400;
            answer.put("errno", "-1");
            answer.put("errmsg", "请求无法解密");
        } else if (!matches(details)) {
            status = 400;
            answer.put("errno", "-3");
            answer.put("errmsg", "用户信息不符");
        } else {
            status = 201;
            answer.put("errno", "0");
            answer.put("errmsg", "");
            answer.put("seq", String.valueOf(seq.incrementAndGet()));
        }
        Backend.send(exchange, status, answer.toJSONString().getBytes(StandardCharsets.UTF_8), null);
    }

    /** How many shakes have been taken. */
    public int shakes() {
        return seq.get();
    }
}
