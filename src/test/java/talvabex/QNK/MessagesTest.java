/*
 * Drives the messages, feedback and shake screens opened from UserCenter tiles, and checks what
 * each screen shows and what the local backend keeps. Each test logs in, taps a tile and follows
 * the next started activity. The shake tests need the shake service and an accelerometer
 * registered before each test, and the service is stopped after it. A request can be held at a
 * path so that a wait dialog can be cancelled while the call is still open.
 */
package talvabex.QNK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.ListView;

import cn.dravovia.qnk.R;

import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import stub.backend.Backend;
import stub.backend.ShakeService;
import talvabex.QNK.activity.FeedBack;
import talvabex.QNK.activity.Message_List;
import talvabex.QNK.activity.ShakeActivity;
import talvabex.QNK.util.Utility;

/** Messages, feedback and shake, from UserCenter's tiles. */
public class MessagesTest extends AppTest {
    /**
     * Tile positions handed to tile() with the logged-in screen. Each test confirms its tile by
     * the activity class it expects to start next.
     */
    static final int TILE_MESSAGES = 3;
    static final int TILE_FEEDBACK = 4;
    static final int TILE_SHAKE = 6;
    ShakeService shake;
    Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

    /** The shake service, and a phone with an accelerometer. */
    @Before
    public void startShakeService() throws Exception {
        // A new shake service for every test, started before it and stopped again in
        // stopShakeService.
        shake = backend.startShakeService(18081, Backend.defaultSeed());
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
    }

    @After
    public void stopShakeService() {
        shake.stop();
    }

    @Test
    public void messagesAreListed() {
        tile(login("wangfang", "member1"), TILE_MESSAGES);
        Message_List list = next(Message_List.class);
        ListView rows = (ListView) list.findViewById(R.id.main_item_list);
        // The adapter fills only after a network call, so rows are read once it holds four
        // entries. Rows 1 and 2 are then rendered and their visible texts joined with a newline.
        waitFor("the messages", () -> rows.getAdapter().getCount() == 4);
        String texts = visibleTexts(rowView(rows, 1)) + "\n" + visibleTexts(rowView(rows, 2));
        // Each row gives its title, date and body on separate lines, so two rows give six lines.
        assertEquals("团费缴纳通知\n2025-3-1\n请于本月底前缴纳2025年团费。\n五四表彰\n2025-5-4\n您的表彰申请已通过审核。", texts);
    }

    @Test
    public void noMessagesIsToldSo() {
        tile(login("zhangsan", "123456"), TILE_MESSAGES);
        next(Message_List.class);
        waitForToast("没有消息记录!");
    }

    @Test
    public void feedbackIsCheckedThenKeptForTheMember() {
        tile(login("zhangsan", "123456"), TILE_FEEDBACK);
        FeedBack feedback = next(FeedBack.class);
        click(feedback, R.id.btnSubmit);
        // Checks run in the order type, content, then length. Each failure is a toast shown at
        // once, with no wait.
        assertEquals("请选择反馈类型", ShadowToast.getTextOfLatestToast());
        choose(feedback, R.id.linearfeedbackType, "页面意见");
        click(feedback, R.id.btnSubmit);
        assertEquals("请输入您的意见", ShadowToast.getTextOfLatestToast());
        // 141 characters is one over the limit, and the counter shows it as 141/140.
        type(feedback, R.id.txtValue, "好".repeat(141));
        assertEquals("141/140", text(feedback, R.id.tvNumber));
        click(feedback, R.id.btnSubmit);
        assertEquals("请输入您的意见字数太多，请不要超过140个字符！", ShadowToast.getTextOfLatestToast());
        // The over-long text was refused before any request, so the backend holds no feedback yet.
        assertTrue(backend.messages.feedbackOf("zhangsan").isEmpty());
        type(feedback, R.id.txtValue, "登录页希望能记住密码");
        click(feedback, R.id.btnSubmit);
        waitFor("the screen to close", feedback::isFinishing);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        JSONObject kept = backend.messages.feedbackOf("zhangsan").get(0);
        assertEquals("页面意见", kept.get("feedbackType"));
        assertEquals("登录页希望能记住密码", kept.get("content"));
    }

    @Test
    public void cancellingTheWaitDialogStopsTheFeedback() throws Exception {
        tile(login("zhangsan", "123456"), TILE_FEEDBACK);
        FeedBack feedback = next(FeedBack.class);
        // The feedback request is held so the wait dialog is still showing when it is cancelled.
        // The screen must then stay open.
        java.util.concurrent.CountDownLatch held = hold("/feedback");
        choose(feedback, R.id.linearfeedbackType, "页面意见");
        type(feedback, R.id.txtValue, "登录页希望能记住密码");
        click(feedback, R.id.btnSubmit);
        cancelWaitWhileHeld(held);
        assertFalse(feedback.isFinishing());
    }

    /** Shakes the phone: two accelerometer readings 60 ms apart, far enough apart to count. */
    void shakePhone() throws InterruptedException {
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        // 0 and then 30 on every axis make one large jump between the two readings. The sleep
        // after each send keeps them at least 60 ms apart in real time.
        for (float value : new float[] {0f, 30f}) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {value, value, value}).build());
            Thread.sleep(60);
        }
    }

    @Test
    public void aShakeSendsTheMembersDetailsToTheShakeService() throws Exception {
        tile(login("wangfang", "member1"), TILE_SHAKE);
        next(ShakeActivity.class);
        shakePhone();
        waitFor("the shake to be taken", () -> shake.shakes() == 1);
    }

    @Test
    public void theShakeServiceRefusesDetailsThatAreNotTheMembers() throws Exception {
        login("wangfang", "member1");
        // Changes the stored ticket's user id after login, so the details the screen sends no
        // longer match the member. The screen is started directly, not from a tile.
        Utility.getTicket(app).UserId = 1;
        start(ShakeActivity.class);
        shakePhone();
        waitFor("the refusal", () -> "用户信息不符".equals(ShadowToast.getTextOfLatestToast()));
        // The refusal leaves the service's shake count at zero.
        assertEquals(0, shake.shakes());
    }
}
