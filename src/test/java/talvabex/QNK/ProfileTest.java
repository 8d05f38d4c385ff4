/*
 * Exercises the member's profile and security screens opened from UserCenter tiles, and checks
 * both what each screen shows and what the local backend stores afterwards. fromTile logs in, taps
 * a tile and waits until the member's user name appears; profile and safe build on it. Changes
 * that need proof of identity go through MemberValidType first. Either proveByPhone or the
 * security answers lead to an edit screen, which refuses to send codes without a valid authCode.
 * Pickers, camera and crop are answered by hand with activity results, and held requests let a
 * test cancel a wait dialog mid-call.
 */
package talvabex.QNK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import cn.dravovia.qnk.R;

import java.io.InputStream;
import java.net.URL;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import talvabex.QNK.activity.MemberValidType;
import talvabex.QNK.activity.UserCenter;
import talvabex.QNK.activity.UserInfo;
import talvabex.QNK.activity.UserInfo_EditEmail;
import talvabex.QNK.activity.UserInfo_EditName;
import talvabex.QNK.activity.UserInfo_EditPhone;
import talvabex.QNK.activity.UserInfo_EditPwd;
import talvabex.QNK.activity.UserInfo_Valid;
import talvabex.QNK.activity.UserSafe;
import talvabex.QNK.activity.UserSecurity;
import talvabex.QNK.activity.UserSecurity_Valid;
import talvabex.QNK.util.MaskImage;

/** Profile, binding, password and security questions, from UserCenter's tiles. */
public class ProfileTest extends AppTest {
    static final int TILE_USERINFO = 1;
    static final int TILE_SAFE = 2;

    /** Logs in and opens the screen behind a tile, once it shows the member's user name. */
    <T extends Activity> T fromTile(String user, String password, int tile, Class<T> type) {
        tile(login(user, password), tile);
        T screen = next(type);
        // Waiting on the user name means the details have arrived, so callers can read the other
        // fields straight away.
        waitFor("the member's details", () -> text(screen, R.id.txtUserName).equals(user));
        return screen;
    }

    UserInfo profile(String user, String password) {
        return fromTile(user, password, TILE_USERINFO, UserInfo.class);
    }

    @Test
    public void profileShowsTheMembersDetails() {
        UserInfo info = profile("zhangsan", "123456");
        assertEquals("张三", text(info, R.id.txtName));
        assertEquals("小张", text(info, R.id.txtNickName));
        assertEquals("男", text(info, R.id.txtGender));
        assertEquals("普通用户", text(info, R.id.txtGrade));
        // The grade is removed from the stored account, and the screen is reopened to show an
        // account without one.
        backend.accounts.account("zhangsan").remove("grade");
        UserInfo again = start(UserInfo.class);
        // The test waits on the name and not the grade, because an empty grade looks the same
        // before and after loading.
        waitFor("the details without a grade", () -> "张三".equals(text(again, R.id.txtName)));
        assertEquals("", text(again, R.id.txtGrade));
    }

    @Test
    public void genderChangeIsShownAtTheNextOpen() {
        UserInfo info = profile("zhangsan", "123456");
        choose(info, R.id.linearGender, "女");
        waitForToast("修改成功!");
        // The screen shows 女, but the backend stores the gender as F.
        assertEquals("F", backend.accounts.account("zhangsan").get("gender"));
        UserInfo again = start(UserInfo.class);
        waitFor("the gender", () -> "女".equals(text(again, R.id.txtGender)));
    }

    @Test
    public void avatarFromTheGalleryIsCroppedUploadedAndServed() throws Exception {
        UserInfo info = profile("zhangsan", "123456");
        choose(info, R.id.layoutSelectPic, "拍照");
        // The camera choice is answered as cancelled, and the screen must start nothing after it.
        shadowOf(info).receiveResult(nextIntent(), Activity.RESULT_CANCELED, null);
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        choose(info, R.id.layoutSelectPic, "从手机相册选择");
        answer(info, Intent.ACTION_PICK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // This first crop result carries only a scale extra and no data bitmap. Only the second
        // crop below returns a 20 by 20 bitmap under data.
        answer(info, "com.android.camera.action.CROP", new Intent().putExtra("scale", true));
        choose(info, R.id.layoutSelectPic, "从手机相册选择");
        answer(info, Intent.ACTION_PICK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent cropped = new Intent();
        cropped.putExtra("data", Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
        answer(info, "com.android.camera.action.CROP", cropped);
        // Waits until the account's headUrl is set and not empty. Reading it with a default of
        // empty also covers an account that has no headUrl yet.
        waitFor("the new avatar", () -> !"".equals(String.valueOf(backend.accounts.account("zhangsan").getOrDefault("headUrl", ""))));
        String path = backend.accounts.account("zhangsan").get("headUrl").toString();
        UserInfo again = start(UserInfo.class);
        // A freshly opened screen must load the avatar from the backend's /upload path followed by
        // the stored headUrl. The URL is then fetched to prove the backend serves bytes there.
        String url = "http://localhost:" + backend.port() + "/upload" + path;
        waitFor("the avatar url", () -> url.equals(((MaskImage) again.findViewById(R.id.userPic)).getUrl()));
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(in.readAllBytes().length > 0);
        }
    }

    @Test
    public void realNameIsChangedAndAnEmptyOneRefused() {
        UserInfo info = profile("zhangsan", "123456");
        click(info, R.id.linearName);
        UserInfo_EditName edit = next(UserInfo_EditName.class);
        assertEquals("张三", text(edit, R.id.txtName));
        type(edit, R.id.txtName, "");
        click(edit, R.id.btnSubmit);
        // An empty name is refused with an immediate toast, before any request.
        assertEquals("请输入姓名", ShadowToast.getTextOfLatestToast());
        type(edit, R.id.txtName, "张三丰");
        click(edit, R.id.btnSubmit);
        waitFor("the screen to close", edit::isFinishing);
        assertEquals("张三丰", backend.accounts.account("zhangsan").get("name"));
    }

    @Test
    public void cancellingTheWaitDialogStopsTheNameChange() throws Exception {
        UserInfo info = profile("zhangsan", "123456");
        click(info, R.id.linearName);
        UserInfo_EditName edit = next(UserInfo_EditName.class);
        // The update request is held so the wait dialog can be cancelled mid-call. The edit screen
        // must then stay open.
        java.util.concurrent.CountDownLatch held = hold("/member/userUpdate");
        type(edit, R.id.txtName, "张三丰");
        click(edit, R.id.btnSubmit);
        cancelWaitWhileHeld(held);
        assertFalse(edit.isFinishing());
    }

    UserSafe safe(String user, String password) {
        return fromTile(user, password, TILE_SAFE, UserSafe.class);
    }

    @Test
    public void securitySettingsShowUnboundPhone() {
        UserSafe safe = safe("lisi", "abcdef");
        assertEquals("lisi@example.com", text(safe, R.id.txtEmail));
        // lisi has an email but no phone, so the phone row reads 未绑定.
        assertEquals("未绑定", text(safe, R.id.txtPhone));
        click(safe, R.id.linearPhone);
        // Tapping the unbound phone row starts the next screen with a bindType extra of T.
        assertEquals("T", nextIntent().getStringExtra("bindType"));
    }

    @Test
    public void passwordChangeChecksOldPasswordAndConfirmation() {
        UserSafe safe = safe("zhangsan", "123456");
        click(safe, R.id.linearPwd);
        UserInfo_EditPwd edit = next(UserInfo_EditPwd.class);
        type(edit, R.id.txtPwd0, "123456");
        type(edit, R.id.txtPwd1, "newpass");
        type(edit, R.id.txtPwd2, "other");
        click(edit, R.id.btnSubmit);
        // The mismatch is caught on the device, so its toast is already there without waiting.
        assertEquals("输入的确认新密码与新密码不一致！", ShadowToast.getTextOfLatestToast());
        type(edit, R.id.txtPwd0, "wrong");
        // Only the old password and the confirmation are retyped; the new password field still
        // holds newpass.
        type(edit, R.id.txtPwd2, "newpass");
        click(edit, R.id.btnSubmit);
        // A wrong old password is caught by the backend, so this toast needs a wait.
        waitForToast("原密码错误");
        type(edit, R.id.txtPwd0, "123456");
        click(edit, R.id.btnSubmit);
        waitFor("the screen to close", edit::isFinishing);
        // Logging in with the new password proves the backend stored it.
        login("zhangsan", "newpass");
    }

    /** MemberValidType for that bindType, with the means the member has shown. */
    MemberValidType validType(UserSafe safe, int row, int means) {
        click(safe, row);
        MemberValidType type = next(MemberValidType.class);
        // The means are shown only after the screen has loaded, so the test waits until the wanted
        // one is visible.
        waitFor("the means", () -> type.findViewById(means).getVisibility() == View.VISIBLE);
        return type;
    }

    /** Proves who zhangsan is by a code sent to the bound phone: the screen that comes next. */
    Intent proveByPhone(UserSafe safe, int row, boolean rightCode) {
        MemberValidType type = validType(safe, row, R.id.linearPhone);
        click(type, R.id.linearPhone);
        UserInfo_Valid valid = next(UserInfo_Valid.class);
        type(valid, R.id.txtTarget, "13800000001");
        click(valid, R.id.btnGetCode);
        waitForToast("验证码发送成功!");
        String code = backend.outbox.lastSecret("13800000001");
        // A wrong code is built to always differ from the one sent. If the real code is 000000 it
        // uses 111111, otherwise 000000.
        type(valid, R.id.txtCode, rightCode ? code : code.equals("000000") ? "111111" : "000000");
        click(valid, R.id.btnSubmit);
        if (!rightCode) {
            waitForToast("验证码错误或已失效");
            return null;
        }
        // On success, the intent for the next screen is returned, and the caller starts it.
        return nextIntent();
    }

    @Test
    public void bindAnEmailAfterProvingByPhone() {
        Intent next = proveByPhone(safe("zhangsan", "123456"), R.id.linearEmail, true);
        UserInfo_EditEmail edit = start(next);
        type(edit, R.id.txtEmail, "zs@example.org");
        click(edit, R.id.btnGetCode);
        waitForToast("验证码发送成功!");
        type(edit, R.id.txtCode, backend.outbox.lastSecret("zs@example.org"));
        click(edit, R.id.btnSubmit);
        next(UserCenter.class);
        assertEquals("zs@example.org", backend.accounts.account("zhangsan").get("email"));
    }

    @Test
    public void aWrongCodeGivesNoAuthCodeAndNoCodeGoesOutWithoutOne() {
        assertEquals(null, proveByPhone(safe("zhangsan", "123456"), R.id.linearEmail, false));
        // A made-up authCode goes to the email screen, which must refuse to send a code.
        Intent forged = new Intent(app, UserInfo_EditEmail.class).putExtra("authCode", "forged");
        UserInfo_EditEmail edit = start(forged);
        type(edit, R.id.txtEmail, "zs@example.org");
        click(edit, R.id.btnGetCode);
        waitForToast("身份验证已失效，请重新验证");
        // The outbox records nothing for the address, so no code left with a forged authCode.
        assertEquals(null, backend.outbox.last("zs@example.org"));
    }

    @Test
    public void bindAPhoneAfterProvingByAnswers() {
        // Waits for the security-question means on the phone row's screen; zhangsan's stored
        // answers are then typed in.
        MemberValidType type = validType(safe("zhangsan", "123456"), R.id.linearPhone, R.id.linearSecurity);
        click(type, R.id.linearSecurity);
        UserSecurity_Valid valid = next(UserSecurity_Valid.class);
        type(valid, R.id.txtAnswer1, "王芳");
        type(valid, R.id.txtAnswer2, "杭州");
        type(valid, R.id.txtAnswer3, "实验小学");
        click(valid, R.id.btnSubmit);
        UserInfo_EditPhone edit = next(UserInfo_EditPhone.class);
        type(edit, R.id.txtPhone, "13700000007");
        click(edit, R.id.btnGetCode);
        waitForToast("验证码发送成功!");
        type(edit, R.id.txtCode, backend.outbox.lastSecret("13700000007"));
        click(edit, R.id.btnSubmit);
        next(UserCenter.class);
        assertEquals("13700000007", backend.accounts.account("zhangsan").get("telephone"));
    }

    @Test
    public void setSecurityQuestionsWithTheAuthCode() {
        UserSecurity security = start(proveByPhone(safe("zhangsan", "123456"), R.id.linearSecurity, true));
        // The question lists load over the network. The test keeps tapping the third question row
        // until its popup shows, then dismisses the popup so it does not cover the later taps.
        waitFor("the question lists", () -> {
            click(security, R.id.linear3);
            android.widget.PopupWindow popup = shadowOf(app).getLatestPopupWindow();
            if (popup == null || !popup.isShowing()) {
                return false;
            }
            popup.dismiss();
            return true;
        });
        click(security, R.id.btnSubmit);
        assertEquals("请设置安全问题一", ShadowToast.getTextOfLatestToast());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Nothing was sent, so no wait dialog is showing.
        assertTrue(dialog == null || !dialog.isShowing());
        choose(security, R.id.linear1, "您父亲的姓名是？");
        choose(security, R.id.linear2, "您最喜欢的城市是？");
        choose(security, R.id.linear3, "您第一位老师的姓名是？");
        type(security, R.id.txtAnswer1, "张大");
        type(security, R.id.txtAnswer2, "成都");
        type(security, R.id.txtAnswer3, "李老师");
        click(security, R.id.btnSubmit);
        next(UserCenter.class);
        assertEquals("保存成功！", ShadowToast.getTextOfLatestToast());
        // Questions are stored as a list of objects with question and answer fields, kept in the
        // order they were set.
        JSONObject first = (JSONObject) ((java.util.List<?>) backend.accounts.account("zhangsan").get("questions")).get(0);
        assertEquals("您父亲的姓名是？", first.get("question"));
        assertEquals("张大", first.get("answer"));
    }
}
