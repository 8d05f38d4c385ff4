package stub.backend;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * The picture captcha: a random code drawn as seven-segment digits into a PNG, handed out under a
 * session of its own.
 */
public class Captcha {
    /** Segments a to g of each digit, as bits 0 to 6. */
    static final int[] SEGMENTS = {0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f};
    final Codes codes = new Codes();
    /** The code of the last captcha drawn: what a person reads off the picture. */
    public volatile String lastCode;

    /** A new captcha: its session and the Base64 text of its picture. */
    public String[] issue() {
        String session = UUID.randomUUID().toString();
        lastCode = codes.issue(session, 4);
        return new String[] {session, draw(lastCode)};
    }

    public boolean check(String session, String code) {
        return codes.check(session, code);
    }

    public boolean known(String session) {
        return session != null && codes.has(session);
    }

    static String draw(String code) {
        BufferedImage image = new BufferedImage(24 * code.length() + 8, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(new Color(0x1565c0));
        for (int i = 0; i < code.length(); i++) {
            int bits = SEGMENTS[code.charAt(i) - '0'];
            int x = 6 + 24 * i;
            int[][] rects = {{x + 2, 4, 12, 3}, {x + 14, 6, 3, 13}, {x + 14, 21, 3, 13}, {x + 2, 33, 12, 3},
                {x, 21, 3, 13}, {x, 6, 3, 13}, {x + 2, 18, 12, 3}};
            for (int s = 0; s < 7; s++) {
                if ((bits & (1 << s)) != 0) {
                    g.fillRect(rects[s][0], rects[s][1], rects[s][2], rects[s][3]);
                }
            }
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }
}
