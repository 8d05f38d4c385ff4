package stub.backend;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One-use codes: each is issued for a key (a phone, an address, a captcha session) and is gone
 * once it has been checked, right or wrong.
 */
public class Codes {
    static final SecureRandom RANDOM = new SecureRandom();
    private final Map<String, String> issued = new ConcurrentHashMap<String, String>();

    static String digits(int length) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < length; i++) {
            code.append(RANDOM.nextInt(10));
        }
        return code.toString();
    }

    public String issue(String key, int length) {
        String code = digits(length);
        issued.put(key, code);
        return code;
    }

    public boolean has(String key) {
        return issued.containsKey(key);
    }

    /** Whether code is the one issued for key, compared without case; the code is used up. */
    public boolean check(String key, String code) {
        String expected = key == null ? null : issued.remove(key);
        return expected != null && expected.equalsIgnoreCase(code);
    }
}
