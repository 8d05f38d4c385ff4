/*
 * Covers applying to the league and the member record, using the backend's seeded accounts. Tests
 * choose an organisation through a paged, searchable list, fill in the record with dates and three
 * photos, and check how the record screen behaves for each audit status set on the backend.
 * Results of the screens the app starts for itself are delivered by hand with receiveResult. The
 * record the backend stored is read to check what was sent.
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

import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import talvabex.QNK.activity.Member_certificate;
import talvabex.QNK.activity.MemberValidType;
import talvabex.QNK.activity.OrgsInfo;
import talvabex.QNK.activity.Orgs_Add;
import talvabex.QNK.activity.Orgs_List;
import talvabex.QNK.activity.Orgs_Managers;
import talvabex.QNK.activity.UserCenter;
import talvabex.QNK.activity.UserSafe;
import talvabex.QNK.activity.XListView;
import talvabex.QNK.util.Utility;

/** League membership: applying, the member record, the membership menu and the certificate. */
public class LeagueTest extends AppTest {
    /**
     * Grid position of the tile that starts an application.
     */
    static final int TILE_LEAGUE = 0;

    Orgs_List orgsList() {
        Orgs_List list = next(Orgs_List.class);
        XListView rows = (XListView) list.findViewById(R.id.main_item_list);
        // The wait treats the list becoming visible as its first rows having come.
        waitFor("the organisations", () -> rows.getVisibility() == View.VISIBLE);
        return list;
    }

    /** The organisation names the list shows. */
    static String names(Orgs_List list) {
        ListView rows = (ListView) list.findViewById(R.id.main_item_list);
        StringBuilder names = new StringBuilder();
        // Only OrgsEntity items are counted, and every name ends with a newline. Example: two
        // names give "A\nB\n", which split("\n") counts as 2 because the trailing empty part is
        // dropped.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Object item = rows.getAdapter().getItem(i);
            if (item instanceof talvabex.QNK.entity.OrgsEntity) {
                names.append(((talvabex.QNK.entity.OrgsEntity) item).orgName).append('\n');
            }
        }
        return names.toString();
    }

    /** Applies from UserCenter's tile and chooses the organisation; the OrgsInfo it opens. */
    OrgsInfo apply(String user, String password, String org) {
        tile(login(user, password), TILE_LEAGUE);
        Orgs_Add add = next(Orgs_Add.class);
        click(add, R.id.linearSelect);
        Orgs_List list = orgsList();
        type(list, R.id.txtKeyWord, org);
        click(list, R.id.btnSearch);
        // The search counts as done when the chosen name is the only one left, so the keyword must
        // match exactly one organisation.
        waitFor("the search", () -> names(list).equals(org + "\n"));
        // Position 1 holds that single result, and tapping it makes the list finish with its
        // result.
        row((ListView) list.findViewById(R.id.main_item_list), 1);
        assertTrue(list.isFinishing());
        // The list's result is handed to Orgs_Add as the system would hand it on when the list
        // closes. The new intent names the list, so it is matched to the request Orgs_Add made.
        shadowOf(add).receiveResult(new Intent(add, Orgs_List.class), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        OrgsInfo info = next(OrgsInfo.class);
        assertEquals(org, text(info, R.id.tvOrgsName));
        return info;
    }

    void fillRecord(OrgsInfo info) {
        type(info, R.id.txtName, "张三");
        choose(info, R.id.linearGender, "男");
        type(info, R.id.txtId, "330106199901011234");
        type(info, R.id.txtCode, "3301069901");
        type(info, R.id.txtNation, "汉族");
        type(info, R.id.txtPlace, "浙江杭州");
        // The month is zero-based, and the record later stores month 0 as 1 with no zero padding.
        pickDate(info, R.id.txtBirth, 1999, 0, 1);
        pickDate(info, R.id.linearJoinDate, 2013, 4, 4);
        type(info, R.id.txtJoinAddress, "杭州");
        pickPhoto(info, R.id.layoutSelectPic1);
        // A tag on the photo view is taken to mean that the upload has answered.
        waitFor("the head photo", () -> info.findViewById(R.id.userPic).getTag() != null);
        android.app.Dialog upload = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("正在上传图片...", ((android.widget.TextView) upload.findViewById(R.id.id_tv_loadingmsg)).getText().toString());
        pickPhoto(info, R.id.layoutSelectPic2);
        waitFor("the front photo", () -> info.findViewById(R.id.idPic1).getTag() != null);
        // The third photo goes through the camera. A cancelled capture must start nothing further.
        // A second capture writes the file at the EXTRA_OUTPUT path before answering, and then the
        // crop is answered.
        choose(info, R.id.layoutSelectPic3, "拍照");
        shadowOf(info).receiveResult(nextIntent(), Activity.RESULT_CANCELED, null);
        // null means that no further screen, and in particular no crop, was started after the
        // cancel.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        choose(info, R.id.layoutSelectPic3, "拍照");
        Intent camera = nextIntent();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        writePicture(((android.net.Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        shadowOf(info).receiveResult(camera, Activity.RESULT_OK, null);
        cropPhoto(info, camera);
        waitFor("the back photo", () -> info.findViewById(R.id.idPic2).getTag() != null);
    }

    @Test
    public void applyAndSubmitTheMemberRecord() {
        OrgsInfo info = apply("zhangsan", "123456", "滨江区团委");
        fillRecord(info);
        click(info, R.id.btnSubmit);
        waitFor("the screen to close", info::isFinishing);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        JSONObject record = backend.league.record("zhangsan");
        // After submitting, the backend holds audit status D, and gender is stored as M.
        assertEquals("D", record.get("auditStatus"));
        assertEquals("滨江区团委", record.get("leagueOrg"));
        assertEquals("1999-1-1", record.get("birthday"));
        assertEquals("M", record.get("gender"));
        // A back-photo url in the record shows that the camera path uploaded too.
        assertFalse(record.get("idBackUrl").toString().isEmpty());
    }

    @Test
    public void aMissingFieldIsRefusedBeforeSending() {
        OrgsInfo info = apply("zhangsan", "123456", "滨江区团委");
        type(info, R.id.txtName, "张三");
        choose(info, R.id.linearGender, "男");
        // Only name and gender are filled in. The ID number check stops the submit before anything
        // is sent, so the backend has no record.
        click(info, R.id.btnSubmit);
        assertEquals("请输入身份证!", ShadowToast.getTextOfLatestToast());
        assertEquals(null, backend.league.record("zhangsan"));
    }

    @Test
    public void applyingWithoutAPhoneGoesToBindingIt() {
        UserCenter center = login("lisi", "abcdef");
        click(center, R.id.tvApply);
        assertEquals("加入团组织前请先绑定手机！", ShadowToast.getTextOfLatestToast());
        Intent intent = nextIntent();
        assertEquals(MemberValidType.class.getName(), intent.getComponent().getClassName());
        // This account has no bound phone. The intent for the binding screen carries bindType T.
        assertEquals("T", intent.getStringExtra("bindType"));
    }

    @Test
    public void organisationsArePagedAndPullToRefreshStartsAgain() {
        login("zhangsan", "123456");
        Orgs_List list = start(Orgs_List.class);
        XListView rows = (XListView) list.findViewById(R.id.main_item_list);
        // A full page is 20 names. Tapping the last position asks for the next page, after which
        // the count is 3.
        waitFor("the first page", () -> names(list).split("\n").length == 20);
        row(rows, rows.getCount() - 1);
        waitFor("the last page", () -> names(list).split("\n").length == 3);
        // With no further page, the footer's content is hidden. A refresh makes it visible again.
        assertEquals(View.GONE, list.findViewById(R.id.xlistview_footer_content).getVisibility());
        // Dragging down 390 from the top refreshes the list, and it reloads from the first page.
        pull(rows, 390);
        waitFor("the first page again", () -> names(list).startsWith("西湖区团委\n") && names(list).split("\n").length == 20);
        assertEquals(View.VISIBLE, list.findViewById(R.id.xlistview_footer_content).getVisibility());
    }

    @Test
    public void loadMoreWorksAgainAfterAPageAndAfterANewSearch() {
        login("zhangsan", "123456");
        Orgs_List list = start(Orgs_List.class);
        XListView rows = (XListView) list.findViewById(R.id.main_item_list);
        waitFor("the first page", () -> names(list).split("\n").length == 20);
        for (int search = 0; search < 2; search++) {
            // Each round scrolls to the end and drags up to load more, then runs a new search.
            // That search must reset paging so that loading more works again in the next round.
            rows.setSelection(rows.getCount() - 1);
            waitFor("the end of the list", () -> rows.getLastVisiblePosition() == rows.getCount() - 1);
            pull(rows, -390);
            waitFor("the last page", () -> names(list).split("\n").length == 3);
            assertEquals(View.GONE, list.findViewById(R.id.xlistview_footer_content).getVisibility());
            click(list, R.id.btnSearch);
            waitFor("the first page again", () -> names(list).split("\n").length == 20);
            assertEquals(View.VISIBLE, list.findViewById(R.id.xlistview_footer_content).getVisibility());
        }
    }

    @Test
    public void aRecordWithoutItsOrganisationIdStillOpens() {
        // The backend record loses its organisation id before login, and the record screen must
        // still open and show it.
        backend.league.record("wangfang").remove("leagueOrgId");
        OrgsInfo info = record(memberMenu("wangfang", "member1"));
        assertEquals("王芳", text(info, R.id.txtName));
    }

    @Test
    public void findingAnOrganisationWithoutAPhoneOpensSecuritySettings() {
        login("lisi", "abcdef");
        start(Orgs_List.class);
        // Without a bound phone, opening the list leads to the security settings, with a toast.
        next(UserSafe.class);
        assertEquals("该操作必须先绑定手机才能进行", ShadowToast.getTextOfLatestToast());
    }

    OrgsInfo record(Orgs_Managers menu) {
        click(menu, R.id.linearPerson);
        OrgsInfo info = next(OrgsInfo.class);
        // The status line is filled in once the record answers, so its prefix marks the end of
        // loading.
        waitFor("the record", () -> text(info, R.id.tvMsg).startsWith("当前状态为："));
        return info;
    }

    @Test
    public void anApprovedRecordIsLockedAndItsNoticeRemembersBeingClosed() {
        OrgsInfo info = record(memberMenu("wangfang", "member1"));
        assertEquals("当前状态为：审核通过", text(info, R.id.tvMsg));
        assertEquals("王芳", text(info, R.id.txtName));
        assertEquals(View.GONE, info.findViewById(R.id.btnSubmit).getVisibility());
        assertFalse(info.findViewById(R.id.txtName).isEnabled());
        click(info, R.id.ivCloseMsg);
        // Closing the notice stores a flag, which Utility reads back through getTipOranInfoStatus.
        assertTrue(Utility.getTipOranInfoStatus(app));
    }

    @Test
    public void aRecordSentBackIsCorrectedThenLockedWhilePending() {
        // Status R leaves the fields editable. Resubmitting sets status D and locks the record.
        backend.league.audit("wangfang", "R");
        Orgs_Managers menu = memberMenu("wangfang", "member1");
        OrgsInfo info = record(menu);
        assertEquals("当前状态为：退回重填", text(info, R.id.tvMsg));
        assertTrue(info.findViewById(R.id.txtName).isEnabled());
        type(info, R.id.txtNation, "回族");
        click(info, R.id.btnSubmit);
        waitFor("the screen to close", info::isFinishing);
        assertEquals("D", backend.league.record("wangfang").get("auditStatus"));
        assertEquals("回族", backend.league.record("wangfang").get("nation"));
        OrgsInfo pending = record(menu);
        assertEquals("当前状态为：待审核", text(pending, R.id.tvMsg));
        assertEquals(View.GONE, pending.findViewById(R.id.btnSubmit).getVisibility());
        assertFalse(pending.findViewById(R.id.txtNation).isEnabled());
    }

    @Test
    public void aRecordToRedoGoesBackThroughChoosingTheOrganisation() {
        // Status N shows the exit-edit link, which leads back through choosing an organisation.
        backend.league.audit("wangfang", "N");
        OrgsInfo info = record(memberMenu("wangfang", "member1"));
        assertEquals(View.VISIBLE, info.findViewById(R.id.tvExitEdit).getVisibility());
        click(info, R.id.tvExitEdit);
        Orgs_Add add = next(Orgs_Add.class);
        click(add, R.id.linearSelect);
        // The chooser's result is given by hand with Id and orgName. The next intent carries that
        // id along with auditStatus N.
        shadowOf(add).receiveResult(nextIntent(), Activity.RESULT_OK,
                new Intent().putExtra("Id", "122").putExtra("orgName", "滨江区团委"));
        Intent redo = nextIntent();
        assertEquals("N", redo.getStringExtra("auditStatus"));
        assertEquals("122", redo.getStringExtra("id"));
    }

    @Test
    public void theMenuOpensEachRecordScreen() {
        Orgs_Managers menu = memberMenu("wangfang", "member1");
        // rows and screens are paired by index. Each click's intent is taken by nextIntent, so
        // none of the screens is actually started.
        int[] rows = {R.id.linearCommends, R.id.linearPunishes, R.id.linearCertificates, R.id.linearTransferRecords, R.id.linearPayRecords, R.id.linearGetCertificates};
        String[] screens = {"Commends_List", "Punishes_List", "Certificates_List", "Transfertab", "Paytab", "Member_certificate"};
        for (int i = 0; i < rows.length; i++) {
            click(menu, rows[i]);
            assertEquals("talvabex.QNK.activity." + screens[i], nextIntent().getComponent().getClassName());
        }
    }

    @Test
    public void theCertificateShowsTheRecord() {
        Orgs_Managers menu = memberMenu("wangfang", "member1");
        click(menu, R.id.linearGetCertificates);
        Member_certificate certificate = next(Member_certificate.class);
        // The certificate fills in after its request answers, and the name field is the marker
        // that it has.
        waitFor("the certificate", () -> "王芳".equals(text(certificate, R.id.txtName)));
        assertEquals("女", text(certificate, R.id.txtGender));
        assertEquals("3301060001", text(certificate, R.id.txtCode));
        assertEquals("西湖区第一中学团委", text(certificate, R.id.txtOrg));
        assertEquals("2014-5-4", text(certificate, R.id.txtJoinDate));
    }

    @Test
    public void aMemberStaysAMemberAfterARestart() {
        login("wangfang", "member1");
        // Clearing the ticket held in memory makes getTicket rebuild it through the app's context,
        // and the rebuilt ticket must still carry the member id.
        Utility.ticket = null;
        assertEquals("LM3", Utility.getTicket(app).leagueMemberId);
    }
}
