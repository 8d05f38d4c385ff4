/*
 * Drives the fee and transfer screens that open from the membership menu, using the backend's
 * seeded records. The tab screens host their lists as child activities. Tests tap rows and check
 * boxes, read the total kept on the buy button, and follow the intents into the payment screens.
 * The backend's fee records are read directly to confirm what an order changed.
 */
package talvabex.QNK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import cn.dravovia.qnk.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import talvabex.QNK.activity.PaySelectType;
import talvabex.QNK.activity.Pay_AliPay;
import talvabex.QNK.activity.Pay_List;
import talvabex.QNK.activity.Pay_WXPay;
import talvabex.QNK.activity.Paytab;
import talvabex.QNK.activity.Transfer_List;
import talvabex.QNK.activity.Transfer_View;
import talvabex.QNK.activity.Transfertab;

/** Fees and membership transfers, from the membership menu. */
public class FeesTest extends AppTest {

    /** The list the tab screen hosts, once its rows have come. */
    <T extends Activity> T hosted(ActivityGroup tabs, Class<T> type) {
        Object[] list = new Object[1];
        // The child is looked up by the name of its class, so the tab screens must start their
        // lists under that id. The list becoming visible is taken to mean its rows have come. The
        // array lets the lambda pass the activity out.
        waitFor("the hosted list", () -> {
            list[0] = tabs.getLocalActivityManager().getActivity(type.getName());
            return list[0] != null && ((Activity) list[0]).findViewById(R.id.main_item_list).getVisibility() == View.VISIBLE;
        });
        return type.cast(list[0]);
    }

    Paytab fees() {
        // Logs in as the seeded member who has fees, and the menu row opens the fee tabs.
        click(memberMenu("wangfang", "member1"), R.id.linearPayRecords);
        return next(Paytab.class);
    }

    static ListView rows(Activity list) {
        return (ListView) list.findViewById(R.id.main_item_list);
    }

    @Test
    public void theTwoTabsListUnpaidAndPaidFees() {
        Paytab tabs = fees();
        Pay_List unpaid = hosted(tabs, Pay_List.class);
        String texts = visibleTexts(rows(unpaid));
        // Each unpaid row shows its name and then its amount, joined by a newline as visibleTexts
        // joins them.
        assertTrue(texts, texts.contains("2025年上半年团费\n￥12.50") && texts.contains("2025年下半年团费\n￥7.30"));
        click(tabs, R.id.btnTab2);
        // The hosted child is looked up again after the tab switch, and its rows are waited for
        // separately.
        Pay_List paid = hosted(tabs, Pay_List.class);
        waitFor("the paid fees", () -> visibleTexts(rows(paid)).contains("2024年团费"));
        // Paid rows show no check box.
        assertEquals(View.GONE, rowView(rows(paid), 1).findViewById(R.id.chkChange).getVisibility());
        click(tabs, R.id.btnBack);
        // A new Paytab lists the unpaid fees again.
        Pay_List again = hosted(start(Paytab.class), Pay_List.class);
        assertTrue(visibleTexts(rows(again)).contains("2025年上半年团费"));
    }

    @Test
    public void aMemberWithoutFeesIsToldSo() {
        login("zhangsan", "123456");
        start(Paytab.class);
        waitForToast("没有缴费记录!");
    }

    String total(Pay_List list) {
        View buy = list.findViewById(R.id.btnBuy);
        // The buy button keeps the running total in its tag. A hidden button's tag is not read, so
        // a hidden button never passes as a total.
        return buy.getVisibility() == View.VISIBLE ? buy.getTag().toString() : "hidden";
    }

    @Test
    public void tickingRowsKeepsTheTotalAndOpensPaymentWithIt() {
        Pay_List list = hosted(fees(), Pay_List.class);
        ListView rows = rows(list);
        // Trace: ticking row 1 gives 12.5, adding row 2 gives 12.5 + 7.3 = 19.8, unticking row 1
        // leaves 7.3, and ticking row 1 again brings back 19.8. That last total is the amount the
        // payment intent carries.
        row(rows, 1);
        assertEquals("12.5", total(list));
        // Clicking the check box itself must count the same as tapping the row.
        rowView(rows, 2).findViewById(R.id.chkChange).performClick();
        assertEquals("19.8", total(list));
        row(rows, 1);
        assertEquals("7.3", total(list));
        row(rows, 1);
        click(list, R.id.btnBuy);
        Intent pay = nextIntent();
        assertEquals(PaySelectType.class.getName(), pay.getComponent().getClassName());
        // Ids are joined by commas in row order, not in the order they were ticked. Here row 2
        // ended up ticked before row 1, yet F1 still comes first.
        assertEquals("F1,F2", pay.getStringExtra("Ids"));
        assertEquals("19.8", pay.getStringExtra("money"));
    }

    PaySelectType payFor(String ids, String money) {
        login("wangfang", "member1");
        return start(new Intent(app, PaySelectType.class).putExtra("Ids", ids).putExtra("money", money));
    }

    @Test
    public void aReusedRowShowsItsOwnTick() {
        Pay_List list = hosted(fees(), Pay_List.class);
        ListView rows = rows(list);
        row(rows, 1);
        // Passing row 1's ticked view as convertView for row 2 mimics recycling. The tick must
        // follow row 2's own state, not the state of the reused view.
        View reused = rows.getAdapter().getView(2, rowView(rows, 1), rows);
        android.widget.CheckBox tick = (android.widget.CheckBox) reused.findViewById(R.id.chkChange);
        assertFalse(tick.isChecked());
        tick.performClick();
        // 12.5 for row 1 plus 7.3 for row 2.
        assertEquals("19.8", total(list));
    }

    @Test
    public void alipayShowsTheTradeAnsweredUnpaid() {
        PaySelectType select = payFor("F1,F2", "19.8");
        assertTrue(text(select, R.id.tvMoney).contains("19.8元"));
        click(select, R.id.linearAliPay);
        Pay_AliPay pay = next(Pay_AliPay.class);
        // The amount is shown with two decimals, so 19.8 becomes 19.80.
        assertEquals("19.80", text(pay, R.id.tvMoney));
        assertEquals("团费缴纳", text(pay, R.id.tvName));
        assertEquals("未支付", text(pay, R.id.tvMsg));
        // The status of the member's first fee is 0 before payment and 1 after markPaid is given
        // the trade number the screen shows.
        assertEquals("0", backend.fees.feesOf("wangfang").get(0).get("status"));
        backend.fees.markPaid(text(pay, R.id.tvNumber));
        assertEquals("1", backend.fees.feesOf("wangfang").get(0).get("status"));
    }

    @Test
    public void wechatPayFetchesThePrepayParametersForTheTrade() {
        click(payFor("F2", "7.3"), R.id.linearWeixin);
        Intent opened = nextIntent();
        assertEquals(Pay_WXPay.class.getName(), opened.getComponent().getClassName());
        start(opened);
        String trade = opened.getStringExtra("out_trade_no");
        // prepaid collects the trade numbers that the backend has given prepay parameters for. The
        // wait lasts until the trade number of the opened screen appears there.
        waitFor("the prepay parameters", () -> backend.fees.prepaid.contains(trade));
    }

    @Test
    public void anOrderForAPaidFeeOrNoFeeIsRefused() {
        click(payFor("F3", "20"), R.id.linearAliPay);
        // The toast names the refused id.
        waitForToast("缴费项不存在或已缴纳：F3");
        payFor("", "0");
        // An empty id list is refused at once, so the toast is already there without any waiting.
        assertEquals("未选择缴费项！", ShadowToast.getTextOfLatestToast());
        Pay_AliPay empty = start(new Intent(app, Pay_AliPay.class));
        // Started with no extras, the payment screen finishes during setup.
        assertTrue(empty.isFinishing());
        assertEquals("支付失败，参数有误！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void transfersListByTabAndOpenOne() {
        click(memberMenu("wangfang", "member1"), R.id.linearTransferRecords);
        Transfertab tabs = next(Transfertab.class);
        Transfer_List open = hosted(tabs, Transfer_List.class);
        assertTrue(visibleTexts(rows(open)).contains("西湖区第一中学团委\n2019-9-1\n滨江区团委\n待接收"));
        click(tabs, R.id.btnTab2);
        Transfer_List done = hosted(tabs, Transfer_List.class);
        waitFor("the finished transfers", () -> visibleTexts(rows(done)).contains("2016-9-10\n同意接收"));
        row(rows(done), 1);
        Transfer_View view = next(Transfer_View.class);
        waitFor("the transfer", () -> "同意接收".equals(text(view, R.id.txtInResult)));
        assertEquals("拱墅区湖墅街道团工委", text(view, R.id.txtOutOrg));
        // Only created, with no extras, the detail screen shows its toast and finishes in
        // onCreate.
        Transfer_View missing = org.robolectric.Robolectric.buildActivity(Transfer_View.class).create().get();
        assertEquals("参数有误!", ShadowToast.getTextOfLatestToast());
        assertTrue(missing.isFinishing());
    }
}
