/*
 * Drives the registration and password-recovery screens end to end, as a user would. Each test
 * starts from Login, types into fields, taps buttons, and then checks the toasts, the screen that
 * opens next and the state of backend. Any code a user would receive, whether a sent secret or a
 * captcha, is read back from backend only after the step that issues it. That is why each test
 * waits for the issuing toast or picture before reading. The helpers build the shared paths:
 * openRegistration and forgetPwd reach the first form, phoneScreen and securityScreen stop once a
 * verification screen has loaded, and logsIn proves a credential by reaching UserCenter.
 */
package talvabex.QNK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import cn.dravovia.qnk.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import talvabex.QNK.activity.AutoImageView;
import talvabex.QNK.activity.ForgetPwd;
import talvabex.QNK.activity.Login;
import talvabex.QNK.activity.UserCenter;
import talvabex.QNK.activity.UserReg;
import talvabex.QNK.activity.VerificationEmail;
import talvabex.QNK.activity.VerificationMode;
import talvabex.QNK.activity.VerificationPhone;
import talvabex.QNK.activity.VerificationSecurity;

/** Registration and password recovery, from Login's links. */
public class RecoveryTest extends AppTest {

    /**
     * Starts a fresh Login and follows its tvReg link. The value returned is the UserReg screen
     * that the link opened.
     */
    UserReg openRegistration() {
        Login login = start(Login.class);
        click(login, R.id.tvReg);
        return next(UserReg.class);
    }

    /**
     * Returns nothing. A pair counts as working only if the login that follows moves on to
     * UserCenter, which next checks.
     */
    void logsIn(String user, String password) {
        Login login = start(Login.class);
        type(login, R.id.txtUserName, user);
        type(login, R.id.txtPwd, password);
        click(login, R.id.btnComfirm);
        next(UserCenter.class);
    }

    /**
     * Fills the three fields that both registration tabs share. txtPwd1 is the confirmation that
     * must match txtPwd0, and registrationChecksItsFieldsLocally relies on that.
     */
    void fill(UserReg reg, String user, String password, String confirmation) {
        type(reg, R.id.txtUserName, user);
        type(reg, R.id.txtPwd0, password);
        type(reg, R.id.txtPwd1, confirmation);
    }

    @Test
    public void registerByPhoneThenLogIn() {
        UserReg reg = openRegistration();
        fill(reg, "wangwu", "pass99", "pass99");
        // The mobile tab is the one shown without a tab click, so the phone can be typed straight
        // away.
        type(reg, R.id.txtMobile, "13900000009");
        click(reg, R.id.btnGetCode);
        // Waiting for the success toast makes sure the code has been issued before the outbox is
        // read on the next line.
        waitForToast("验证码发送成功!");
        // The code is whatever backend last sent to this number, so it must be read after, never
        // before, btnGetCode.
        type(reg, R.id.txtCode, backend.outbox.lastSecret("13900000009"));
        click(reg, R.id.btnReg);
        next(Login.class);
        // The success toast is checked only after Login has opened, since registration moves there
        // on success.
        assertEquals("用户注册成功!", ShadowToast.getTextOfLatestToast());
        logsIn("wangwu", "pass99");
    }

    @Test
    public void registerByEmailTabWithAWrongCodeFirst() {
        UserReg reg = openRegistration();
        // btnTab2 swaps the visible panel: the email fields show and the mobile ones are hidden.
        click(reg, R.id.btnTab2);
        assertEquals(View.VISIBLE, reg.findViewById(R.id.linearEmail).getVisibility());
        assertEquals(View.GONE, reg.findViewById(R.id.linearMobile).getVisibility());
        fill(reg, "zhaoliu", "pass77", "pass77");
        type(reg, R.id.txtEmail, "zhaoliu@example.com");
        click(reg, R.id.btnGetCode1);
        waitForToast("验证码发送成功!");
        String code = backend.outbox.lastSecret("zhaoliu@example.com");
        // Types a code that is sure to differ from the real one: 000000, or 111111 if the sent
        // code happens to be 000000.
        type(reg, R.id.txtCode1, code.equals("000000") ? "111111" : "000000");
        click(reg, R.id.btnReg);
        waitForToast("验证码错误或已失效");
        // Asks for a new code after the refusal.
        click(reg, R.id.btnGetCode1);
        // Polls until the latest secret for the address differs from the first code, so the
        // replacement is known to exist before it is typed.
        waitFor("a second code", () -> !code.equals(backend.outbox.lastSecret("zhaoliu@example.com")));
        type(reg, R.id.txtCode1, backend.outbox.lastSecret("zhaoliu@example.com"));
        click(reg, R.id.btnReg);
        next(Login.class);
        logsIn("zhaoliu", "pass77");
    }

    @Test
    public void registrationChecksItsFieldsLocally() {
        UserReg reg = openRegistration();
        // On an empty form the first local check, the user name, is the one that fires.
        click(reg, R.id.btnReg);
        assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
        // The passwords differ, so the confirmation check stops the submit.
        fill(reg, "wangwu", "a", "b");
        click(reg, R.id.btnReg);
        assertEquals("两次密码输入不一致，请重新输入!", ShadowToast.getTextOfLatestToast());
        fill(reg, "wangwu", "a", "a");
        // A five-digit number fails the phone-format check.
        type(reg, R.id.txtMobile, "12345");
        click(reg, R.id.btnReg);
        assertEquals("手机号码格式不正确！", ShadowToast.getTextOfLatestToast());
        // Once the email tab is active, the email address is validated instead of the phone.
        click(reg, R.id.btnTab2);
        type(reg, R.id.txtEmail, "not-an-address");
        click(reg, R.id.btnReg);
        assertEquals("邮箱格式不正确！", ShadowToast.getTextOfLatestToast());
        // None of the refused attempts may have created the account.
        assertEquals(null, backend.accounts.account("wangwu"));
    }

    /** Waits for the captcha picture, taps it, and waits for the new one to show. */
    void refreshCaptcha(android.app.Activity screen) {
        AutoImageView captcha = (AutoImageView) screen.findViewById(R.id.aivCode);
        // The captcha loads asynchronously, and a BitmapDrawable marks that the first picture has
        // arrived.
        waitFor("the captcha", () -> captcha.getDrawable() instanceof BitmapDrawable);
        // Keeps the current drawable so the next wait can compare by identity: it ends once the
        // view holds a different object.
        Object first = captcha.getDrawable();
        click(screen, R.id.aivCode);
        waitFor("a new captcha", () -> captcha.getDrawable() != first);
    }

    /** ForgetPwd with its captcha read and typed: the VerificationMode it opens. */
    Intent forgetPwd(String user, boolean rightCaptcha) {
        Login login = start(Login.class);
        click(login, R.id.tvForgetPwd);
        ForgetPwd forget = next(ForgetPwd.class);
        // Refreshing first means captcha.lastCode belongs to the picture now shown, so reading it
        // on the next line gives the matching answer.
        refreshCaptcha(forget);
        String code = backend.registration.captcha.lastCode;
        type(forget, R.id.txtUserName, user);
        // A wrong captcha is 0000, or 1111 if the real code is 0000. Either way it is sure to
        // differ.
        type(forget, R.id.txtCode, rightCaptcha ? code : code.equals("0000") ? "1111" : "0000");
        click(forget, R.id.btnNext);
        // The Intent is returned without being started, so a caller can start it more than once,
        // as the expired-captcha test does.
        Intent intent = nextIntent();
        assertEquals(VerificationMode.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void forgottenPasswordShowsOnlyTheMeansTheUserHas() {
        // lisi is expected to have only an email bound.
        VerificationMode mode = start(forgetPwd("lisi", true));
        // The email row turning visible shows that the means have loaded; only after that can the
        // hidden rows be checked.
        waitFor("the means", () -> mode.findViewById(R.id.linearEmail).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, mode.findViewById(R.id.linearPhone).getVisibility());
        assertEquals(View.GONE, mode.findViewById(R.id.linearSecurity).getVisibility());
    }

    @Test
    public void verificationModeRefusesWrongCaptchaUnknownUserAndClosesOnExpiredCaptcha() {
        // The wrong captcha is refused when VerificationMode starts with this Intent.
        Intent wrong = forgetPwd("zhangsan", false);
        start(wrong);
        waitForToast("图片验证码错误");
        // Starting the same Intent again reuses a captcha that has already been tried. The screen
        // must close with the expired message, so one captcha serves one attempt.
        VerificationMode expired = start(wrong);
        waitFor("the screen to close", expired::isFinishing);
        assertEquals("验证码已失效，请重新获取", ShadowToast.getTextOfLatestToast());
        // With a correct captcha, an unknown user name is reported by the same screen.
        start(forgetPwd("nobody", true));
        waitForToast("用户不存在");
    }

    VerificationPhone phoneScreen() {
        // zhangsan has a phone bound. The phone row is tapped only once it shows.
        VerificationMode mode = start(forgetPwd("zhangsan", true));
        waitFor("the means", () -> mode.findViewById(R.id.linearPhone).getVisibility() == View.VISIBLE);
        click(mode, R.id.linearPhone);
        return next(VerificationPhone.class);
    }

    @Test
    public void recoverByPhoneSendsANewPasswordThatLogsIn() {
        VerificationPhone phone = phoneScreen();
        // VerificationPhone loads its own captcha, and waiting for its bitmap makes lastCode the
        // code of that picture.
        waitFor("a fresh captcha", () -> ((AutoImageView) phone.findViewById(R.id.aivCode)).getDrawable() instanceof BitmapDrawable);
        type(phone, R.id.txtPhone, "13800000001");
        type(phone, R.id.txtCode, backend.registration.captcha.lastCode);
        click(phone, R.id.btnSubmit);
        waitFor("the screen to close", phone::isFinishing);
        assertEquals("提交成功，新密码已经发到您的手机！", ShadowToast.getTextOfLatestToast());
        // The new password is the last secret sent to zhangsan's phone, and logging in with it
        // shows it is now the account's password.
        logsIn("zhangsan", backend.outbox.lastSecret("13800000001"));
    }

    @Test
    public void recoverByPhoneRefusesAnotherPhone() {
        VerificationPhone phone = phoneScreen();
        waitFor("a fresh captcha", () -> ((AutoImageView) phone.findViewById(R.id.aivCode)).getDrawable() instanceof BitmapDrawable);
        // 13800000002 is not the number bound to zhangsan (13800000001 is).
        type(phone, R.id.txtPhone, "13800000002");
        type(phone, R.id.txtCode, backend.registration.captcha.lastCode);
        click(phone, R.id.btnSubmit);
        waitForToast("与该用户绑定的信息不符");
        // After that refusal the screen must stay open so the user can correct the number.
        assertFalse(phone.isFinishing());
    }

    @Test
    public void recoverByEmailWithARefreshedCaptcha() {
        VerificationMode mode = start(forgetPwd("lisi", true));
        waitFor("the means", () -> mode.findViewById(R.id.linearEmail).getVisibility() == View.VISIBLE);
        click(mode, R.id.linearEmail);
        VerificationEmail email = next(VerificationEmail.class);
        // Refreshing before typing checks that the code of the refreshed picture, not the first
        // one, is what the backend accepts.
        refreshCaptcha(email);
        type(email, R.id.txtEmail, "lisi@example.com");
        type(email, R.id.txtCode, backend.registration.captcha.lastCode);
        click(email, R.id.btnSubmit);
        waitFor("the screen to close", email::isFinishing);
        // The new password is read from what was sent to the bound address.
        logsIn("lisi", backend.outbox.lastSecret("lisi@example.com"));
    }

    VerificationSecurity securityScreen() {
        VerificationMode mode = start(forgetPwd("zhangsan", true));
        waitFor("the means", () -> mode.findViewById(R.id.linearSecurity).getVisibility() == View.VISIBLE);
        click(mode, R.id.linearSecurity);
        VerificationSecurity security = next(VerificationSecurity.class);
        // The question texts come from the backend, and the second one appearing marks that all of
        // them have loaded.
        waitFor("the questions", () -> "您的出生地是？".equals(text(security, R.id.txtQuestion2)));
        return security;
    }

    @Test
    public void recoverBySecurityQuestions() {
        VerificationSecurity security = securityScreen();
        // These three answers are the ones the account holds. recoverBySecurityQuestions passes
        // only if all of them match.
        type(security, R.id.txtAnswer1, "王芳");
        type(security, R.id.txtAnswer2, "杭州");
        type(security, R.id.txtAnswer3, "实验小学");
        click(security, R.id.btnSubmit);
        waitForToast("验证成功，新密码将发到您的手机");
        // The new password goes to zhangsan's bound phone, so it is read from that number's
        // outbox.
        logsIn("zhangsan", backend.outbox.lastSecret("13800000001"));
    }

    @Test
    public void securityQuestionsRefuseAWrongAnswerAndAMissingOneWithoutAWaitDialog() {
        VerificationSecurity security = securityScreen();
        type(security, R.id.txtAnswer1, "王芳");
        // Answer two is still empty, so a local check stops the submit and its toast is asserted
        // at once, without waiting.
        click(security, R.id.btnSubmit);
        assertEquals("请输入答案二", ShadowToast.getTextOfLatestToast());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Passes if no dialog was ever made or the latest one is not showing, so no wait dialog
        // was shown for a check that never reached the backend.
        assertTrue(dialog == null || !dialog.isShowing());
        // 上海 differs from the 杭州 that recoverBySecurityQuestions accepts, so the backend refuses
        // the answers.
        type(security, R.id.txtAnswer2, "上海");
        type(security, R.id.txtAnswer3, "实验小学");
        click(security, R.id.btnSubmit);
        waitForToast("验证不成功！");
        // A failed check must send nothing to the bound phone.
        assertEquals(null, backend.outbox.last("13800000001"));
    }
}
