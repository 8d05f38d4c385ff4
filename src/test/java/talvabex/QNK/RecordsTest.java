/*
 * Tests the commendation, punishment and certificate lists opened from the membership menu for
 * wangfang, and the add and edit screens behind them. list() logs in, opens a menu row and waits
 * for the rows to show; open() then starts the record at a zero-based index. Pictures are managed
 * in ManagerPic, whose result is passed back by hand to the screen that opened it. Most tests
 * submit a form and then read wangfang's records in the backend to check what was stored,
 * including the audit status each submit sets.
 */
package talvabex.QNK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import cn.dravovia.qnk.R;

import java.util.List;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import talvabex.QNK.activity.CertificatesAdd;
import talvabex.QNK.activity.Certificates_List;
import talvabex.QNK.activity.CommendAdd;
import talvabex.QNK.activity.Commends_List;
import talvabex.QNK.activity.Common_Edit;
import talvabex.QNK.activity.ManagerPic;
import talvabex.QNK.activity.Orgs_Managers;
import talvabex.QNK.activity.PunishesAdd;
import talvabex.QNK.activity.Punishes_List;
import talvabex.QNK.util.Utility;

/** Commendations, punishments, certificates and their pictures, from the membership menu. */
public class RecordsTest extends AppTest {

    <T extends Activity> T list(Class<T> type, int menuRow) {
        Orgs_Managers menu = memberMenu("wangfang", "member1");
        click(menu, menuRow);
        T list = next(type);
        // The list view is waited on until visible, which marks the first load as done.
        waitFor("the rows", () -> list.findViewById(R.id.main_item_list).getVisibility() == View.VISIBLE);
        return list;
    }

    /**
     * Requires a non-empty list, because an empty one makes the index -1 and get throws.
     */
    static JSONObject last(List<JSONObject> records) {
        return records.get(records.size() - 1);
    }

    /** Opens the record in that row of a list. */
    static void open(Activity list, int position) {
        // Adapter position 0 is not a record here. Record 0 is at position 1, as shown by
        // open(list, 0) giving id C1.
        row((ListView) list.findViewById(R.id.main_item_list), position + 1);
    }

    @Test
    public void aFailedPullToRefreshStopsItsIndicatorAndTellsWhy() {
        Class<?>[] screens = {Commends_List.class, Punishes_List.class, Certificates_List.class};
        int[] menuRows = {R.id.linearCommends, R.id.linearPunishes, R.id.linearCertificates};
        for (int i = 0; i < screens.length; i++) {
            Activity list = list(screens[i].asSubclass(Activity.class), menuRows[i]);
            ListView rows = (ListView) list.findViewById(R.id.main_item_list);
            // The app goes offline after the list has loaded, so only the refresh fails. online()
            // at the end of each pass lets the next screen load normally.
            offline();
            pull(rows, 390);
            // Measuring and laying out the list at 480 by 800 gives the pulled header a size to
            // work with.
            rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            rows.layout(0, 0, 480, 800);
            waitForToast("网络连接失败，请检查网络");
            // After the failure, the header's hint must go back to 下拉刷新. The screen's class name
            // in the message tells which of the three failed.
            assertEquals(screens[i].getSimpleName(), "下拉刷新", text(list, R.id.xlistview_header_hint_textview));
            online();
        }
    }

    @Test
    public void commendationsListShowsTheMembersRecords() {
        Commends_List list = list(Commends_List.class, R.id.linearCommends);
        String texts = visibleTexts(list.findViewById(R.id.main_item_list));
        assertTrue(texts, texts.contains("优秀共青团员\n共青团浙江省委\n2016-5-4\n审核通过"));
        assertTrue(texts, texts.contains("优秀共青团干部\n共青团杭州市委\n2017-5-4\n退回重填"));
        open(list, 0);
        assertEquals("C1", nextIntent().getStringExtra("id"));
    }

    /** Adds a picture by the camera in ManagerPic, and returns to the screen with the list. */
    void addPictureByCamera(Activity screen) {
        click(screen, R.id.btnManagerPic);
        Intent opened = nextIntent();
        ManagerPic pictures = start(opened);
        // External storage is reported as mounted before the add button is tapped.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        click(pictures, R.id.btnAdd);
        android.widget.PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        // Row 0 of the popup is the camera choice, as the ACTION_IMAGE_CAPTURE check on the next
        // intent confirms.
        row((ListView) popup.getContentView().findViewById(R.id.lv), 0);
        Intent camera = nextIntent();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The picture is written to the camera's output path before RESULT_OK is delivered, so the
        // screen finds a file to crop.
        writePicture(((android.net.Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        shadowOf(pictures).receiveResult(camera, Activity.RESULT_OK, null);
        cropPhoto(pictures, camera);
        ListView rows = (ListView) pictures.findViewById(R.id.main_item_list);
        // The upload is finished once the adapter holds three entries.
        waitFor("the uploaded picture", () -> rows.getAdapter().getCount() == 3);
        click(pictures, R.id.btnSubmit);
        // ManagerPic's result code and intent are passed by hand to the screen that started it, as
        // that screen's own result.
        shadowOf(screen).receiveResult(opened, shadowOf(pictures).getResultCode(), shadowOf(pictures).getResultIntent());
    }

    @Test
    public void addACommendationWithAPicture() {
        Commends_List list = list(Commends_List.class, R.id.linearCommends);
        click(list, R.id.btnAdd);
        CommendAdd add = next(CommendAdd.class);
        click(add, R.id.btnSubmit);
        // Form checks run in order: unit first, then grade. Each failure is an immediate toast.
        assertEquals("请输入表彰单位", ShadowToast.getTextOfLatestToast());
        type(add, R.id.txtOrgs, "共青团西湖区委");
        click(add, R.id.btnSubmit);
        assertEquals("请选择表彰层次", ShadowToast.getTextOfLatestToast());
        // The content options load over the network. The test taps until their popup shows, then
        // dismisses it before choosing.
        waitFor("the options", () -> {
            click(add, R.id.linearContent);
            android.widget.PopupWindow popup = shadowOf(app).getLatestPopupWindow();
            boolean shown = popup != null && popup.isShowing();
            if (shown) {
                popup.dismiss();
            }
            return shown;
        });
        choose(add, R.id.linearGrade, "市级");
        choose(add, R.id.linearContent, "五四青年奖章");
        // The month passed is zero-based: 2019, 4, 4 is stored as 2019-5-4.
        pickDate(add, R.id.linearCommendTime, 2019, 4, 4);
        addPictureByCamera(add);
        assertEquals(View.VISIBLE, add.findViewById(R.id.vPager).getVisibility());
        // Adding a picture creates no record, so wangfang still has two commendations before the
        // submit.
        assertEquals(2, backend.commends.of("wangfang").size());
        click(add, R.id.btnSubmit);
        waitFor("the screen to close", add::isFinishing);
        JSONObject record = last(backend.commends.of("wangfang"));
        // A new record is stored with auditStatus D.
        assertEquals("D", record.get("auditStatus"));
        assertEquals("市级", record.get("gradeText"));
        assertEquals("五四青年奖章", record.get("contentText"));
        assertEquals("2019-5-4", record.get("commendTime"));
        assertTrue(record.get("imgUrls").toString().startsWith("/wangfang/"));
    }

    CommendAdd commendation(int position) {
        Commends_List list = list(Commends_List.class, R.id.linearCommends);
        open(list, position);
        CommendAdd edit = next(CommendAdd.class);
        // Waits for the status notice, which appears once the record has loaded.
        waitFor("the record", () -> text(edit, R.id.tvMsg).startsWith("当前状态为："));
        return edit;
    }

    @Test
    public void anApprovedCommendationIsLockedAndItsNoticeRemembersBeingClosed() {
        CommendAdd approved = commendation(0);
        assertEquals(View.GONE, approved.findViewById(R.id.btnSubmit).getVisibility());
        assertFalse(approved.findViewById(R.id.txtOrgs).isEnabled());
        assertEquals(View.VISIBLE, approved.findViewById(R.id.vPager).getVisibility());
        click(approved, R.id.ivCloseMsg);
        // Closing the notice on an approved record sets the commends tip status in local storage.
        assertTrue(Utility.getTipCommendsStatus(app));
    }

    @Test
    public void aCommendationSentBackIsEditedAndPendingAgain() {
        // Record 1 is the one marked 退回重填 in the list.
        CommendAdd edit = commendation(1);
        assertEquals("优秀共青团干部", text(edit, R.id.txtContent));
        type(edit, R.id.txtOrgs, "共青团浙江省委");
        click(edit, R.id.btnSubmit);
        waitFor("the screen to close", edit::isFinishing);
        JSONObject record = backend.commends.of("wangfang").get(1);
        assertEquals("D", record.get("auditStatus"));
        assertEquals("共青团浙江省委", record.get("org"));
        // Editing replaces the record: it goes back to status D and the count stays two.
        assertEquals(2, backend.commends.of("wangfang").size());
    }

    @Test
    public void aPunishmentsUnitIsEditedInCommonEdit() {
        Punishes_List list = list(Punishes_List.class, R.id.linearPunishes);
        open(list, 0);
        PunishesAdd edit = next(PunishesAdd.class);
        waitFor("the record", () -> "西湖区第一中学团委".equals(text(edit, R.id.txtOrgs)));
        click(edit, R.id.linearOrg);
        Intent opened = nextIntent();
        assertEquals("处罚单位", opened.getStringExtra("title"));
        // The unit editor is opened with a title of 处罚单位 and a request code of 1.
        assertEquals(1, opened.getIntExtra("requestcode", 0));
        Common_Edit unit = start(opened);
        assertEquals("西湖区第一中学团委", text(unit, R.id.txtValue));
        type(unit, R.id.txtValue, "西湖区团委");
        click(unit, R.id.btnSubmit);
        // Common_Edit's result is delivered by hand, the same way as ManagerPic's.
        shadowOf(edit).receiveResult(opened, shadowOf(unit).getResultCode(), shadowOf(unit).getResultIntent());
        assertEquals("西湖区团委", text(edit, R.id.txtOrgs));
        click(edit, R.id.btnSubmit);
        waitFor("the screen to close", edit::isFinishing);
        JSONObject record = backend.punishes.of("wangfang").get(0);
        assertEquals("西湖区团委", record.get("org"));
        assertEquals("警告", record.get("contentText"));
        assertEquals("D", record.get("auditStatus"));
    }

    @Test
    public void addACertificate() {
        Certificates_List list = list(Certificates_List.class, R.id.linearCertificates);
        assertTrue(visibleTexts(list.findViewById(R.id.main_item_list)).contains("志愿者证"));
        click(list, R.id.btnAdd);
        CertificatesAdd add = next(CertificatesAdd.class);
        type(add, R.id.txtName, "急救证");
        click(add, R.id.btnSubmit);
        assertEquals("请输入颁发单位", ShadowToast.getTextOfLatestToast());
        type(add, R.id.txtIssueOrg, "杭州市红十字会");
        // With the month zero-based, 2020, 8, 9 is stored as 2020-9-9.
        pickDate(add, R.id.linearIssueTime, 2020, 8, 9);
        click(add, R.id.btnSubmit);
        waitFor("the screen to close", add::isFinishing);
        JSONObject record = last(backend.certificates.of("wangfang"));
        assertEquals("急救证", record.get("name"));
        assertEquals("2020-9-9", record.get("issueTime"));
        assertEquals("D", record.get("auditStatus"));
    }

    @Test
    public void cancellingTheWaitDialogStopsTheCertificate() throws Exception {
        click(list(Certificates_List.class, R.id.linearCertificates), R.id.btnAdd);
        CertificatesAdd add = next(CertificatesAdd.class);
        // The add request is held so the wait dialog can be cancelled mid-call. The screen must
        // then stay open.
        java.util.concurrent.CountDownLatch held = hold("/member/certificateAdd");
        type(add, R.id.txtName, "急救证");
        type(add, R.id.txtIssueOrg, "杭州市红十字会");
        pickDate(add, R.id.linearIssueTime, 2020, 8, 9);
        click(add, R.id.btnSubmit);
        cancelWaitWhileHeld(held);
        assertFalse(add.isFinishing());
    }

    @Test
    public void aPictureIsDeletedFromTheList() {
        // Picture paths go in as one comma-separated imgurls extra.
        ManagerPic pictures = start(new Intent(app, ManagerPic.class).putExtra("imgurls", "/wangfang/a.png,/wangfang/b.png"));
        ListView rows = (ListView) pictures.findViewById(R.id.main_item_list);
        // Position 1 holds a.png, because after the delete only b.png is left.
        View first = rows.getAdapter().getView(1, null, rows);
        first.findViewById(R.id.ivDel).performClick();
        click(pictures, R.id.btnSubmit);
        // Submitting returns result code 5, with the remaining paths joined the same
        // comma-separated way.
        assertEquals(5, shadowOf(pictures).getResultCode());
        assertEquals("/wangfang/b.png", shadowOf(pictures).getResultIntent().getStringExtra("imgurls"));
    }
}
