/*
 * Base class for the screen tests. Each test gets a new backend and an app whose shared static
 * state from earlier tests is cleared, and helpers drive screens the way a person would.
 * Robolectric only records the activities the app starts, so tests move on by taking the next
 * recorded Intent and starting it themselves through start. Requests answer in the background, so
 * checks go through waitFor, which turns the main looper and sleeps until a condition holds or ten
 * seconds pass. After each test, stopBackend lets pending tasks drain before the backend stops.
 */
package talvabex.QNK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.backend.Backend;
import talvabex.QNK.activity.AsyncTaskPool;
import talvabex.QNK.util.Utility;

/**
 * Runs the app's screens under Robolectric against the stand-in backend, started in-process on a
 * free port that the HttpServerHost setting points at.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTest {
    protected Backend backend;
    protected Application app;

    @Before
    public void startBackend() throws Exception {
        // online must come after this line, since it reads backend.port() into the host setting.
        backend = new Backend(0, Backend.defaultSeed());
        app = RuntimeEnvironment.getApplication();
        online();
        // Static state in Utility and AsyncTaskPool outlives a test in the same JVM, so the cached
        // ticket and the task pool are reset before every test.
        Utility.ticket = null;
        AsyncTaskPool.clearAll();
        // The wait dialog and toast Utility keeps belong to the windows of an earlier test.
        for (String name : new String[] {"progressDialog", "toast"}) {
            // getDeclaredField throws if either name is missing, which fails every test during
            // setup. These names must therefore follow the field names in Utility.
            java.lang.reflect.Field field = Utility.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        hostChildActivities();
    }

    /**
     * LocalActivityManager, which starts the child activities of an ActivityGroup (Paytab,
     * Transfertab), asks the system context whether each is an SDK sandbox activity. Robolectric's
     * ActivityThread has no system context, so the sandbox-activity flag behind that question is
     * turned off, as on the devices the app was written for.
     */
    static void hostChildActivities() throws ReflectiveOperationException {
        // FEATURE_FLAGS is read and written as a static field. The fake is built on the current
        // instance, and only the sandbox-activity flag is set on it.
        java.lang.reflect.Field field = com.android.sdksandbox.flags.Flags.class.getDeclaredField("FEATURE_FLAGS");
        field.setAccessible(true);
        com.android.sdksandbox.flags.FakeFeatureFlagsImpl flags =
                new com.android.sdksandbox.flags.FakeFeatureFlagsImpl((com.android.sdksandbox.flags.FeatureFlags) field.get(null));
        flags.setFlag(com.android.sdksandbox.flags.Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
        field.set(null, flags);
    }

    /** Lets the requests a test leaves running have their answers before the backend goes. */
    @After
    public void stopBackend() throws InterruptedException {
        // Runs at most 50 rounds of 20 ms of looper time plus a 20 ms sleep, which is about a
        // second of waiting. The backend then stops whether or not tasks remain.
        for (int i = 0; i < 50 && AsyncTaskPool.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
        backend.stop();
    }

    /**
     * Runs the main looper until the condition holds, while background requests finish; the
     * looper's clock moves on as the time passes, so delayed work (animations) comes due.
     */
    protected void waitFor(String what, BooleanSupplier condition) {
        // The ten-second deadline is wall-clock time. Looper time moves separately, by 20 ms per
        // round, and delayed posts fire as it reaches them.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            // The condition is checked after idling, so even a condition that is already true
            // costs one 20 ms looper step. fail throws, so the loop never runs past the deadline.
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the activity an intent names, as the system would. */
    protected <T extends Activity> T start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup takes the activity through create, start, resume and visible, so the activity
            // returned is already on screen.
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected <T extends Activity> T start(Class<T> type) {
        return start(new Intent(app, type));
    }

    /** The launcher activity of the manifest, started as the home screen starts it. */
    protected Activity launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Waits for the app to start another screen, and starts it. */
    protected <T extends Activity> T next(Class<T> expected) {
        Intent intent = nextIntent();
        // Comparing class names makes a test stop right here when the app opens a different screen
        // than expected, rather than at some later check.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return start(intent);
    }

    protected Intent nextIntent() {
        Intent[] intent = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each started screen is handed
        // out only once. The one-element array lets the lambda pass that intent out.
        waitFor("a screen to start", () -> (intent[0] = shadowOf(app).getNextStartedActivity()) != null);
        return intent[0];
    }

    /** Starts the app, logs in through Login and comes to UserCenter. */
    protected talvabex.QNK.activity.UserCenter login(String user, String password) {
        // The launcher screen is expected to move on to Login by itself, and next waits for that.
        launch();
        talvabex.QNK.activity.Login login = next(talvabex.QNK.activity.Login.class);
        type(login, cn.dravovia.qnk.R.id.txtUserName, user);
        type(login, cn.dravovia.qnk.R.id.txtPwd, password);
        click(login, cn.dravovia.qnk.R.id.btnComfirm);
        return next(talvabex.QNK.activity.UserCenter.class);
    }

    /** Logs in as a member and opens the membership menu from UserCenter's first tile. */
    protected talvabex.QNK.activity.Orgs_Managers memberMenu(String user, String password) {
        // Relies on the membership entry being the first tile of the grid.
        tile(login(user, password), 0);
        return next(talvabex.QNK.activity.Orgs_Managers.class);
    }

    /** Picks a date in the date picker that tapping a row opens. */
    protected static void pickDate(Activity screen, int row, int year, int month, int day) {
        click(screen, row);
        // The latest recorded dialog is taken, so the row's click must open the picker
        // synchronously.
        android.app.DatePickerDialog dialog = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The month is zero-based, as DatePicker counts it, so 4 means the fifth month.
        dialog.updateDate(year, month, day);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets work that the button posted run before the caller reads the row.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the tile at that position of UserCenter's grid. */
    protected static void tile(Activity center, int position) {
        android.widget.GridView grid = (android.widget.GridView) center.findViewById(cn.dravovia.qnk.R.id.gridview);
        // The grid's own adapter builds a fresh view for the tile, and the position is passed as
        // both position and id.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    /** The view of the row at that position: the one on screen, else a new one from the adapter. */
    protected static View rowView(android.widget.ListView list, int position) {
        // getChildAt counts only the children on screen, starting from the first visible row. For
        // example, position 3 with first visible 2 is child 1. A row that is off screen gives
        // null, and a new view that is not attached to the list is used instead.
        View shown = list.getChildAt(position - list.getFirstVisiblePosition());
        return shown != null ? shown : list.getAdapter().getView(position, null, list);
    }

    /** Taps the row at that position of a list. */
    protected static void row(android.widget.ListView list, int position) {
        list.performItemClick(rowView(list, position), position, position);
    }

    /** Opens a PopupButton and taps the row of its popup list with that text. */
    protected void choose(Activity screen, int popupButton, String item) {
        click(screen, popupButton);
        // The latest popup window in the app is used, so the PopupButton must show its popup
        // during the click.
        android.widget.PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertNotNull(popup);
        android.widget.ListView list = (android.widget.ListView) popup.getContentView().findViewById(cn.dravovia.qnk.R.id.lv);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View view = list.getAdapter().getView(i, null, list);
            // A row matches on all its visible texts joined by newlines. A row with more than one
            // text therefore needs the whole joined string.
            if (visibleTexts(view).equals(item)) {
                // The new row view built here is what the item listener receives, with i as both
                // its position and its id.
                list.performItemClick(view, i, i);
                return;
            }
        }
        fail("no row " + item);
    }

    /** Answers the outside activity (gallery, camera, crop) a screen started for a result. */
    protected Intent answer(Activity screen, String action, Intent data) {
        // The screen must have just started the outside activity. receiveResult then delivers
        // RESULT_OK with data to it, as the system would.
        Intent started = nextIntent();
        assertEquals(action, started.getAction());
        shadowOf(screen).receiveResult(started, Activity.RESULT_OK, data);
        return started;
    }

    /** A small PNG file, as a gallery or camera would leave one. */
    protected static void writePicture(String path) {
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(path)) {
            out.write(java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGM4oaEBRAwQCgAhLgRhHuBtwgAAAABJRU5ErkJggg=="));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Picks a picture from the gallery behind a PopupButton, and answers the crop it starts. */
    protected void pickPhoto(Activity screen, int popupButton) {
        choose(screen, popupButton, "从手机相册选择");
        java.io.File picked = new java.io.File(app.getCacheDir(), "picked.png");
        writePicture(picked.getPath());
        // The file is written before the answer, so the screen can read the picked uri. The crop
        // that the screen starts next is answered by cropPhoto.
        cropPhoto(screen, answer(screen, Intent.ACTION_PICK, new Intent().setData(android.net.Uri.fromFile(picked))));
    }

    /** Answers the crop that follows a picked or taken picture, writing its output as a crop does. */
    protected void cropPhoto(Activity screen, Intent unused) {
        Intent crop = nextIntent();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop may ask for a file through the output extra, and when it does, a picture is
        // written there. The bitmap is also returned as data, so a screen that reads either one
        // finds a picture.
        android.net.Uri output = crop.getParcelableExtra("output");
        if (output != null) {
            writePicture(output.getPath());
        }
        android.graphics.Bitmap cropped = android.graphics.Bitmap.createBitmap(20, 20, android.graphics.Bitmap.Config.ARGB_8888);
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
    }

    /** Drags a list down from its top (dy > 0) or up from its end (dy < 0) and lets go. */
    protected static void pull(android.widget.ListView rows, int dy) {
        long now = android.os.SystemClock.uptimeMillis();
        // Example: with dy 390 the drag goes from y 10 to 400, and with dy -390 it goes from 400
        // to 10. Both cover the same distance in opposite directions.
        int from = dy > 0 ? 10 : 10 - dy;
        // The three events share the same down time and are 50 ms apart. They go straight to the
        // list's onTouchEvent, with no dispatch through parent views.
        rows.onTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 10, from, 0));
        rows.onTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_MOVE, 10, from + dy, 0));
        rows.onTouchEvent(android.view.MotionEvent.obtain(now, now + 100, android.view.MotionEvent.ACTION_UP, 10, from + dy, 0));
    }

    /** Points the app at a port where no backend listens, as when the network is down. */
    protected void offline() {
        // commit writes synchronously, so the next request already reads the new host.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("HttpServerHost", "localhost:1").commit();
    }

    protected void online() {
        // backend must already exist, which is why startBackend creates it first.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("HttpServerHost", "localhost:" + backend.port()).commit();
    }

    /** Makes the backend keep each request to that path until the latch opens, then answer it with success. */
    protected java.util.concurrent.CountDownLatch hold(String path) {
        java.util.concurrent.CountDownLatch held = new java.util.concurrent.CountDownLatch(1);
        // The handler blocks in await until the latch opens. One latch serves every request to the
        // path, so a single countDown releases all of them at once.
        backend.on(path, call -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return null;
        });
        return held;
    }

    /** Cancels the wait dialog while the request is held, then lets the answer come. */
    protected static void cancelWaitWhileHeld(java.util.concurrent.CountDownLatch held) throws InterruptedException {
        // The latest dialog must be the wait dialog that the held request opened. The first idle
        // runs the cancel before the answer is released.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        held.countDown();
        // A fixed 300 ms lets the answer get back to the background task before the last idle
        // delivers it. No condition is awaited here.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void waitForToast(String text) {
        // Only the latest toast is compared, so a toast shown afterwards hides an earlier match.
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        view.performClick();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts of the views a person sees on the screen, in layout order. */
    public static String visibleTexts(View view) {
        StringBuilder texts = new StringBuilder();
        collect(view, texts);
        // trim removes the final newline, so views with texts a and b give "a\nb".
        return texts.toString().trim();
    }

    private static void collect(View view, StringBuilder texts) {
        // A view that is not visible hides its whole subtree, since its children are never
        // visited. INVISIBLE and GONE are treated alike.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts add nothing, so blank labels leave no empty lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
