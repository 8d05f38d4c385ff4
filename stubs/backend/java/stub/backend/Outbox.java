package stub.backend;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the SMS and e-mail services the backend sends codes and new passwords through:
 * they can't be reached here, so each message is recorded (tests read the code or password that
 * was sent) and printed.
 */
public class Outbox {
    /** One message: to a phone number or an e-mail address. */
    public static class Message {
        public final String to;
        public final String text;

        Message(String to, String text) {
            this.to = to;
            this.text = text;
        }
    }

    private final List<Message> sent = new CopyOnWriteArrayList<Message>();

    public void send(String to, String text) {
        sent.add(new Message(to, text));
        System.out.println("[outbox] to " + to + ": " + text);
    }

    /** The last message sent to that phone or address, or null. */
    public Message last(String to) {
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).to.equals(to)) {
                return sent.get(i);
            }
        }
        return null;
    }

    /** The digits of the last message to that phone or address: the code or password it carried. */
    public String lastSecret(String to) {
        Message message = last(to);
        return message == null ? null : message.text.replaceAll("\\D", "");
    }
}
