/*
 * Covers the start of the app and the life of a session. Welcome chooses between Login and
 * UserCenter, and Login checks its fields and saves a Ticket that holds the backend's session.
 * Auto-login logs in again at the next launch, Login's version check can offer an update,
 * UserCenter shows its tiles, and About logs out. Each test checks both the screens and
 * backend.sessions(). Utility.ticket is set to null before a relaunch so that the new start does
 * not reuse the static ticket left by the earlier login.
 */
package talvabex.QNK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.GridView;

import cn.dravovia.qnk.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import talvabex.QNK.activity.About;
import talvabex.QNK.activity.Login;
import talvabex.QNK.activity.UserCenter;
import talvabex.QNK.activity.Welcome;
import talvabex.QNK.entity.Ticket;
import talvabex.QNK.util.Utility;

/** The start: Welcome, Login, the version check, UserCenter and logging out. */
public class StartTest extends AppTest {

    /**
     * Logs in through the form. chkAutoLogin is clicked only when auto is set, because a click
     * toggles the box.
     */
    UserCenter login(String user, String password, boolean auto) {
        Login login = start(Login.class);
        type(login, R.id.txtUserName, user);
        type(login, R.id.txtPwd, password);
        if (auto) {
            click(login, R.id.chkAutoLogin);
        }
        click(login, R.id.btnComfirm);
        return next(UserCenter.class);
    }

    @Test
    public void welcomeOpensLoginWithoutSavedTicket() {
        Welcome welcome = (Welcome) launch();
        next(Login.class);
        // Welcome finishes itself once it has moved on to Login.
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void loginSavesTicketWithSessionAndAutoLoginLogsInAtNextStart() {
        login("zhangsan", "123456", true);
        Ticket ticket = Utility.getTicket(app);
        assertEquals("张三", ticket.Name);
        // The saved ticket holds a session id that the backend knows.
        assertTrue(backend.sessions().containsKey(ticket.SessionId));
        assertTrue(ticket.chkAutoLogin);

        // Clears the static ticket so the relaunch has to work from what was saved.
        Utility.ticket = null;
        launch();
        next(UserCenter.class);
        assertTrue(backend.sessions().containsKey(Utility.getTicket(app).SessionId));
        // Auto-login opened a new session instead of reusing the saved one.
        assertFalse(ticket.SessionId.equals(Utility.getTicket(app).SessionId));
    }

    @Test
    public void aRefusedAutoLoginOpensLoginAndAClosedSplashOpensNothing() throws Exception {
        login("zhangsan", "123456", true);
        // Changes the password on the backend, so the saved credentials are refused at the next
        // auto-login.
        backend.accounts.account("zhangsan").put("password", "changed");
        Utility.ticket = null;
        Welcome welcome = (Welcome) launch();
        next(Login.class);
        assertTrue(welcome.isFinishing());

        // A second Welcome is set up and then destroyed at once.
        org.robolectric.android.controller.ActivityController<Welcome> closed =
                org.robolectric.Robolectric.buildActivity(Welcome.class).setup();
        closed.pause().stop().destroy();
        // Waits 1.5 s and runs whatever the main looper has queued. No activity may have been
        // started, so a splash that is gone opens nothing.
        Thread.sleep(1500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void loginChecksItsFieldsAndShowsBackendMessage() {
        Login login = start(Login.class);
        // Empty fields are caught locally, the user name first and then the password, and no
        // session is opened.
        click(login, R.id.btnComfirm);
        assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
        type(login, R.id.txtUserName, "zhangsan");
        click(login, R.id.btnComfirm);
        assertEquals("请输入登录密码", ShadowToast.getTextOfLatestToast());
        assertTrue(backend.sessions().isEmpty());

        // A wrong password does reach the backend. Its refusal message is shown, and still no
        // session exists.
        type(login, R.id.txtPwd, "wrong");
        click(login, R.id.btnComfirm);
        waitForToast("用户名或密码错误");
        assertTrue(backend.sessions().isEmpty());
    }

    @Test
    public void versionCheckOffersDownloadWhenNotLatest() {
        // versionCheck answers isLatest only when the app's version is at least latestVersion.
        // Setting 2 relies on the app's version being below that.
        backend.accounts.latestVersion = 2;
        start(Login.class);
        waitFor("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("检查到新版本，是否现在下载更新版本？", shadowOf((AlertDialog) dialog).getMessage().toString());
    }

    @Test
    public void userCenterShowsRefreshedTicketTilesAndApplyRow() {
        Login login = start(Login.class);
        type(login, R.id.txtUserName, "lisi");
        type(login, R.id.txtPwd, "abcdef");
        click(login, R.id.btnComfirm);
        // The Intent is captured before UserCenter starts, so the profile can change in between.
        // The screen must show the name it refreshes, not the one from login.
        android.content.Intent opened = nextIntent();
        backend.accounts.account("lisi").put("name", "李四");
        UserCenter center = start(opened);
        waitFor("the refreshed name", () -> "李四".equals(text(center, R.id.txtRealName)));
        GridView grid = (GridView) center.findViewById(R.id.gridview);
        // Seven tiles are expected, each found by its label below.
        assertEquals(7, grid.getAdapter().getCount());
        assertEquals(View.VISIBLE, center.findViewById(R.id.linearApply).getVisibility());
        String texts = visibleTexts(grid);
        for (String label : new String[] {"团务", "个人信息", "安全设置", "消息", "意见反馈", "关于", "摇一摇"}) {
            assertTrue(label, texts.contains(label));
        }
    }

    @Test
    public void anUnreadableReplyIsShownAsAServerError() {
        // Replaces the /member/userget action with a Raw reply that is not JSON. The app must
        // report that reply as a server error.
        backend.on("/member/userget", call -> new stub.backend.Backend.Raw("<html>", null));
        login("zhangsan", "123456", false);
        waitForToast("服务器错误，请稍后再试");
    }

    @Test
    public void aboutLogsOutEndingTheSession() {
        login("zhangsan", "123456", true);
        String session = Utility.getTicket(app).SessionId;
        About about = start(About.class);
        // Logging out must end the session on the backend and clear both auto-login and the saved
        // password.
        click(about, R.id.btnQuit);
        next(Login.class);
        assertFalse(backend.sessions().containsKey(session));
        assertFalse(Utility.getTicket(app).chkAutoLogin);
        assertEquals("", Utility.getTicket(app).PassWord);
    }
}
