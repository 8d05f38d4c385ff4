/*
 * Starts the launcher screen and keeps following every screen the app opens, until three seconds
 * of wall-clock time pass with nothing new started. It then prints the class name and visible
 * texts of the last screen. Each new screen starts the quiet period again.
 */
package talvabex.QNK;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

/**
 * The start, as the README runs it: the launcher activity of the manifest under Robolectric,
 * talking to the stand-in backend; every screen the app opens is opened in turn, and the texts of
 * the screen it comes to rest on are printed. Run with: mvn -q test -Dtest=Launch
 */
public class Launch extends AppTest {
    @Test
    public void launchAndShowScreen() throws InterruptedException {
        Activity screen = launch();
        long quietUntil = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < quietUntil) {
            // idle runs only work that is already due. The looper's clock is not moved on here, so
            // delayed posts keep waiting.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                screen = start(next);
                quietUntil = System.currentTimeMillis() + 3000;
            }
            Thread.sleep(50);
        }
        System.out.println("== " + screen.getClass().getSimpleName() + " ==");
        System.out.println(visibleTexts(screen.getWindow().getDecorView()));
    }
}
