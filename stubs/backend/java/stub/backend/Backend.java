package stub.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Stand-in for the app's HTTP backend, which can't be had here: a small working replacement on
 * loopback. Each action is a path the app posts to; bodies are JSON in, and the answer is the
 * envelope {"code","msg","data"}. Sessions travel in the x-auth-token header: login issues one,
 * and every /member/ action needs a live one (code 2001 otherwise). State is kept in memory,
 * seeded from seed.json.
 *
 * Start: java stub.backend.Backend [port] [shake port] [seed.json] (ports 1080 and 18081 by
 * default).
 */
public class Backend {
    public static final String OK = "1000";
    public static final String FAIL = "1001";
    public static final String NO_SESSION = "2001";

    /** What an action is given: the caller, the body and the query. */
    public static class Call {
        public final String path;
        public final String raw;
        public final JSONObject body;
        public final Map<String, String> query;
        public final String session;
        public final JSONObject user;

        Call(String path, String raw, JSONObject body, Map<String, String> query, String session, JSONObject user) {
            this.path = path;
            this.raw = raw;
            this.body = body;
            this.query = query;
            this.session = session;
            this.user = user;
        }

        /** A body field as text, "" when absent. */
        public String text(String key) {
            Object value = body.get(key);
            return value == null ? "" : value.toString().trim();
        }
    }

    /** Refuses a call: the app shows msg, and acts on some codes. */
    public static class Failure extends Exception {
        final String code;

        public Failure(String code, String msg) {
            super(msg);
            this.code = code;
        }

        public Failure(String msg) {
            this(FAIL, msg);
        }
    }

    public interface Action {
        Object handle(Call call) throws Failure;
    }

    /** The answer of an action that sets its own session header (login, captcha). */
    public static class WithSession {
        final Object data;
        final String session;

        public WithSession(Object data, String session) {
            this.data = data;
            this.session = session;
        }
    }

    /** The answer of an action that is not the envelope: plain text, with a session header. */
    public static class Raw {
        final String text;
        final String session;

        public Raw(String text, String session) {
            this.text = text;
            this.session = session;
        }
    }

    private final HttpServer server;
    private final Map<String, Action> actions = new HashMap<String, Action>();
    final Map<String, JSONObject> sessions = new ConcurrentHashMap<String, JSONObject>();
    public final Outbox outbox = new Outbox();
    public final Accounts accounts;
    public final Registration registration;
    public final Profile profile;
    public final League league;
    public final Records commends;
    public final Records punishes;
    public final Records certificates;
    public final Fees fees;
    public final Messages messages;

    public Backend(int port, JSONObject seed) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::serve);
        accounts = new Accounts(this, seed);
        registration = new Registration(this);
        profile = new Profile(this, seed);
        league = new League(this, seed);
        on("/options", call -> {
            Object options = ((JSONObject) seed.get("options")).get(call.text("optionType"));
            if (options == null) {
                throw new Failure("选项类型不存在");
            }
            return options;
        });
        commends = new Records(this, seed, "commends", "commend", new String[] {"grade", "org", "content", "commendTime"},
                new String[][] {{"grade", "commendGrade"}, {"content", "commendContent"}});
        punishes = new Records(this, seed, "punishes", "punish", new String[] {"grade", "org", "content", "punishTime"},
                new String[][] {{"grade", "punishGrade"}, {"content", "punishContent"}});
        certificates = new Records(this, seed, "certificates", "certificate", new String[] {"name", "issueOrg", "issueTime"}, new String[0][]);
        fees = new Fees(this, seed);
        messages = new Messages(this, seed);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The live sessions and their accounts. */
    public Map<String, JSONObject> sessions() {
        return sessions;
    }

    public void on(String path, Action action) {
        actions.put(path, action);
    }

    public String openSession(JSONObject user) {
        String session = UUID.randomUUID().toString();
        sessions.put(session, user);
        return session;
    }

    public static JSONObject readSeed(InputStream in) throws IOException {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return (JSONObject) JSONValue.parse(reader);
        }
    }

    /** The seed data shipped beside this class. */
    public static JSONObject defaultSeed() throws IOException {
        return readSeed(Files.newInputStream(Paths.get("stubs/backend/seed.json")));
    }

    static Map<String, String> query(String text) {
        Map<String, String> query = new HashMap<String, String>();
        if (text != null) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    @SuppressWarnings("unchecked")
    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            String raw = bytes.toString(StandardCharsets.UTF_8);
            Action action = actions.get(path);
            if (action == null) {
                byte[] file = path.startsWith("/upload/") ? accounts.uploads.get(path.substring("/upload".length())) : null;
                send(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file, null);
                return;
            }
            Object parsed = raw.trim().startsWith("{") ? JSONValue.parse(raw) : null;
            JSONObject body = parsed instanceof JSONObject ? (JSONObject) parsed : new JSONObject();
            String session = exchange.getRequestHeaders().getFirst("x-auth-token");
            JSONObject user = session == null ? null : sessions.get(session);
            JSONObject envelope = new JSONObject();
            String header = null;
            if (path.startsWith("/member/") && user == null) {
                envelope.put("code", NO_SESSION);
                envelope.put("msg", "请重新登录");
            } else {
                try {
                    Object data = action.handle(new Call(path, raw, body, query(exchange.getRequestURI().getRawQuery()), session, user));
                    if (data instanceof Raw) {
                        send(exchange, 200, ((Raw) data).text.getBytes(StandardCharsets.UTF_8), ((Raw) data).session);
                        return;
                    }
                    if (data instanceof WithSession) {
                        header = ((WithSession) data).session;
                        data = ((WithSession) data).data;
                    }
                    envelope.put("code", OK);
                    envelope.put("msg", "成功");
                    envelope.put("data", data);
                } catch (Failure failure) {
                    envelope.put("code", failure.code);
                    envelope.put("msg", failure.getMessage());
                }
            }
            send(exchange, 200, envelope.toJSONString().getBytes(StandardCharsets.UTF_8), header);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, new byte[0], null);
        }
    }

    static void send(HttpExchange exchange, int status, byte[] body, String session) throws IOException {
        if (session != null) {
            exchange.getResponseHeaders().add("x-auth-token", session);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The shake service for this backend's accounts, on the port the app's action_shake names. */
    public ShakeService startShakeService(int port, JSONObject seed) throws IOException {
        return new ShakeService(port, seed.get("shakeKey").toString(), accounts);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1080;
        int shakePort = args.length > 1 ? Integer.parseInt(args[1]) : 18081;
        JSONObject seed = args.length > 2 ? readSeed(Files.newInputStream(Paths.get(args[2]))) : defaultSeed();
        Backend backend = new Backend(port, seed);
        backend.startShakeService(shakePort, seed);
        System.out.println("Stand-in backend on http://localhost:" + backend.port() + ", shake service on port " + shakePort);
    }
}
