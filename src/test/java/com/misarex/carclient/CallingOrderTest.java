/*
 * Drives the client app through Robolectric against LeanCloudServer. Each test signs in a new
 * user, writes Orders rows and driver enrolments straight into the server, then taps through my
 * orders, the calling-order detail, the deposit and the contract screens. It checks both the
 * labels shown and the rows the server ends up holding. Steps that another phone or the driver
 * side would take, such as paying a deposit or cancelling, are run by calling
 * CallingOrderFunctions and StartedOrderFunctions directly. The field me must be set before order
 * is called, because order uses it as owner and orderId prefix.
 */
package com.misarex.carclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PaidAlipay;
import com.scwang.smart.refresh.layout.api.RefreshLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import standin.leancloud.CallingOrderFunctions;
import standin.leancloud.LeanCloudServer;
import standin.leancloud.StartedOrderFunctions;

/** O1 my orders, O2 the calling order, O3 the deposit, and the rules they rest on. */
public class CallingOrderTest extends JobTest {
    /**
     * Driver user ids given to LeanCloudServer.enrolDriver; where both are enrolled the tests
     * expect the first in row 0 and the second in row 1.
     */
    static final String ZHANG = "du0000000000000000000001", LI = "du0000000000000000000002";
    /**
     * Shared by every test in the run; added to 1001 it gives each orderId a distinct tail even
     * within one second, e.g. the first order ends in 1001, the next in 1002.
     */
    private static int serial;
    /**
     * Object id of the user that order writes rows for; it is switched to another user where a
     * second client is needed.
     */
    private String me;

    /** O1: four tabs with their red dots and summaries, load more, and opening an order clears its dot. */
    @Test
    public void myOrdersTabsDotsPagingAndOpen() {
        // Eleven calling orders plus newest make twelve in the calling tab, so a first page of ten
        // and twelve after load more check the paging.
        me = signIn("13800000101").getObjectId();
        for (int i = 0; i < 11; i++) order(30, "Calling");
        // A real pause so newest is saved after the eleven; the test expects it as row 0, where
        // its enrolment count and dot are read.
        sleep(5);
        String newest = order(30, "Calling");
        LeanCloudServer.enrolDriver(newest, ZHANG);
        JSONObject user = LeanCloudServer.find("_User", me);
        // This one is enrolled and paid, so it leaves the calling tab for the started tab.
        String started = order(30, "Calling");
        LeanCloudServer.enrolDriver(started, LI);
        pay(started, LI, user);
        JSONObject remind = new JSONObject();
        remind.put("objectId", started);
        remind.put("remind", "yes"); // as the driver side leaves it
        LeanCloudServer.save("Orders", remind);
        JSONObject cancel = new JSONObject();
        // Cancelled by the client, so it lands in the over tab with the own-cancel summary.
        cancel.put("orderObjectId", order(30, "Calling"));
        CallingOrderFunctions.cancelCallingOrder_client(cancel, user);
        order(30, "Finish", "appraise", "no"); // as the finish (O9) leaves it

        openMyOrders();
        waitFor(() -> list().getAdapter().getItemCount() == 10);
        assertEquals("已报名：1辆", rowText(0, R.id.rightLbl));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.redDot).getVisibility());
        // Dots are expected on the calling and started tabs; the finished order was written with
        // remind no, so its tab's dot stays hidden.
        assertEquals(View.VISIBLE, view(R.id.redDot1).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.redDot2).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.redDot3).getVisibility());
        ((RefreshLayout) view(R.id.refreshLayout)).autoLoadMore();
        waitFor(() -> list().getAdapter().getItemCount() == 12);

        int[] tabs = {R.id.startBtn, R.id.finishBtn, R.id.overBtn};
        String[] summaries = {"请添加集合信息", "未评价", "自己取消"};
        for (int i = 0; i < 3; i++) {
            // Copied to a local because the lambda below may only capture an effectively final
            // value, not the changing index.
            String summary = summaries[i];
            tap(tabs[i]);
            // The count alone is not enough, since the tab left behind also held one row; the
            // summary tells the new tab's row apart.
            waitFor(() -> list().getAdapter().getItemCount() == 1 && summary.equals(rowText(0, R.id.rightLbl)));
        }
        tap(R.id.callingBtn);
        waitFor(() -> list().getAdapter().getItemCount() > 1);
        // Location permission is granted before any order detail is opened, as in every test here.
        grantLocation();
        // Row 0 is newest, so opening it should turn its remind to no and hide the calling tab's
        // dot once my orders shows again.
        row(0).findViewById(R.id.cellBgView).performClick();
        waitForScreen(OrderDetailCallingFragment.class);
        waitFor(() -> text(R.id.rightLbl).equals("已报名：1辆"));
        activity.getSupportFragmentManager().popBackStackImmediate();
        waitForScreen(MyOrderFragment.class);
        waitFor(() -> view(R.id.redDot1).getVisibility() == View.INVISIBLE);
        assertEquals("no", LeanCloudServer.find("Orders", newest).getString("remind"));
        tap(R.id.startBtn); // a started order's dot goes the same way
        waitFor(() -> list().getAdapter().getItemCount() == 1);
        row(0).findViewById(R.id.cellBgView).performClick();
        waitForScreen(OrderDetailStartFragment.class);
        waitFor(() -> text(R.id.seriesNameLbl).equals("奔驰S级"));
        activity.getSupportFragmentManager().popBackStackImmediate();
        waitForScreen(MyOrderFragment.class);
        waitFor(() -> view(R.id.redDot2).getVisibility() == View.INVISIBLE);
    }

    /** A calling order unpaid 3 days after it was placed is cancelled by the system, seen from its screen or from my orders. */
    @Test
    public void unpaidCallingOrderExpiresAfterThreeDays() {
        me = signIn("13800000105").getObjectId();
        // This order stays within the limit and is the only one left in the calling tab
        // afterwards.
        String placedToday = order(30, "Calling");
        String[] expired = {order(30, "Calling"), order(30, "Calling")};
        Calendar placed = Calendar.getInstance();
        // Three days back from now; written as orderCreatDate on both orders so they are past the
        // payment limit.
        placed.add(Calendar.DATE, -3);
        for (String id : expired) {
            JSONObject o = new JSONObject();
            o.put("objectId", id);
            o.put("orderCreatDate", date(placed.getTime()));
            LeanCloudServer.save("Orders", o);
        }
        grantLocation();
        // Pushes the same payload a tapped notification gives, which opens the first expired
        // order's detail directly rather than through my orders.
        App.getInstance().navSubject.onNext("{\"vc\":\"OrderDetailVC\",\"alert\":\"新的报名\",\"objectId\":\"" + expired[0] + "\"}");
        waitForScreen(OrderDetailCallingFragment.class);
        waitFor(() -> "订单支付超时，已被系统自动取消".equals(dialogText()));
        // Opening the detail is enough to mark that order autoCancel; the second expired one is
        // left for my orders to cancel when it loads.
        assertEquals("autoCancel", LeanCloudServer.find("Orders", expired[0]).getString("remark"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForScreen(HomeFragment.class);

        openMyOrders();
        waitFor(() -> list().getAdapter().getItemCount() == 1);
        assertEquals("订单号：" + LeanCloudServer.find("Orders", placedToday).getString("orderId"), rowText(0, R.id.orderIdLbl));
        tap(R.id.overBtn);
        // Both expired orders are now in the over tab, one cancelled by the detail screen and one
        // by my orders.
        waitFor(() -> list().getAdapter().getItemCount() == 2);
        assertEquals("系统取消", rowText(0, R.id.rightLbl));
        assertEquals("系统取消", rowText(1, R.id.rightLbl));
    }

    /** O2: details, countdown, drivers, colour filter, select, share card, help image, and cancel. */
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void callingOrderDriversFilterShareHelpAndCancel() {
        me = signIn("13800000102").getObjectId();
        JSONObject ava = new JSONObject();
        ava.put("objectId", me);
        ava.put("ava", JSONObject.parseObject("{\"__type\":\"File\",\"objectId\":\"f00000000000000000000019\"}"));
        LeanCloudServer.save("_User", ava);
        String order = order(30, "Calling");
        LeanCloudServer.enrolDriver(order, ZHANG);
        LeanCloudServer.enrolDriver(order, LI);
        openCallingOrder();

        assertEquals("平均价：¥1500.00", text(R.id.leftLbl));
        assertEquals("已报名：2辆", text(R.id.rightLbl));
        assertEquals("奔驰S级", text(R.id.seriesNameLbl));
        assertTrue(text(R.id.timeLbl).startsWith("选车剩余时间："));
        assertEquals("张师傅", rowText(0, R.id.nicknameLbl));
        assertEquals("1.1km", rowText(0, R.id.spaceLbl));
        assertEquals("4.8", rowText(0, R.id.scoreLbl));
        // The qualifiers give a phone-sized screen; getChildCount counts laid-out row views, not
        // adapter items, so this checks both rows fit.
        assertEquals(2, list().getChildCount()); // every row laid out on a phone-sized screen
        assertEquals("李师傅", rowText(1, R.id.nicknameLbl));

        tap(R.id.colorBtn);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.blackBtn).performClick();
        idle();
        assertEquals("筛选颜色：黑色", text(R.id.colorBtn));
        // Only the second driver remains under the black filter and moves to row 0.
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("李师傅", rowText(0, R.id.nicknameLbl));
        row(0).findViewById(R.id.selectBtn).performClick();
        assertEquals("已选1辆    ¥1500.00", text(R.id.selectLbl));
        tap(R.id.colorBtn); // a new filter clears the ticks with the count
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.allBtn).performClick();
        idle();
        // Choosing the all filter resets both the count and the price to zero.
        assertEquals("已选0辆    ¥0.00", text(R.id.selectLbl));
        row(1).findViewById(R.id.selectBtn).performClick();
        assertEquals("已选1辆    ¥1500.00", text(R.id.selectLbl));

        // A one-element array, because the anonymous listener can only write to a final reference.
        boolean[] shared = {false};
        ShareSDK.getPlatform(SinaWeibo.NAME).setPlatformActionListener(new PlatformActionListener() {
            // Only a completed share action sets the flag; errors and cancels leave it false.
            public void onComplete(Platform p, int action, HashMap<String, Object> info) { shared[0] = action == Platform.ACTION_SHARE; }
            public void onError(Platform p, int action, Throwable t) { }
            public void onCancel(Platform p, int action) { }
        });
        tap(R.id.shareBtn);
        PopupWindow card = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals("用户0102", ((TextView) card.getContentView().findViewById(R.id.nicknameLbl)).getText().toString());
        card.getContentView().findViewById(R.id.weiboBgView).performClick();
        waitFor(() -> shared[0]);
        card.dismiss();

        tap(R.id.helpGuideBtn);
        waitForScreen(ImagePreviewFragment.class);
        // The help button opens the image preview on page index 4, not the first page.
        assertEquals(4, ((ViewPager) view(R.id.viewPager)).getCurrentItem());
        activity.getSupportFragmentManager().popBackStackImmediate();
        waitForScreen(OrderDetailCallingFragment.class);

        tap(R.id.cancelBtn);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming cancel returns to my orders, and the order is then stored as Over with remark
        // clientCancel.
        waitForScreen(MyOrderFragment.class);
        assertEquals("Over", LeanCloudServer.find("Orders", order).getString("status"));
        assertEquals("clientCancel", LeanCloudServer.find("Orders", order).getString("remark"));
    }

    /** O3: the chosen driver's deposit, the contract of the chosen cars, Alipay unpaid, then paid. */
    @Test
    public void payDepositUnpaidThenPaid() {
        me = signIn("13800000103").getObjectId();
        String order = order(30, "Calling");
        LeanCloudServer.enrolDriver(order, ZHANG);
        LeanCloudServer.enrolDriver(order, LI);
        openCallingOrder();
        // Row 0 is the first driver, which the check at the end expects as the only one marked
        // select.
        row(0).findViewById(R.id.selectBtn).performClick();
        tap(R.id.payBtn);
        waitForScreen(FirstPayFragment.class);
        waitFor(() -> text(R.id.label1).equals("¥1500.00"));
        assertEquals("1辆", text(R.id.label2));
        assertEquals("车辆定金10%", text(R.id.firstRateLbl));
        // The deposit is 10% of ¥1500.00, i.e. ¥150.00; with no coupon the total equals the
        // deposit.
        assertEquals("¥150.00", text(R.id.priceLbl1));
        assertEquals("暂无可用", text(R.id.priceLbl2));
        assertEquals("¥150.00", text(R.id.priceLbl3));
        tap(R.id.alipayBtn);
        // Alipay is refused with this dialog until the contract has been confirmed.
        assertEquals("请先确认订单", dialogText());

        confirmContract();
        // With the SDK's default answer the payment is not made, so the result screen shows
        // failure and the order stays Calling.
        payAndSee("定金支付失败");
        assertEquals("Calling", LeanCloudServer.find("Orders", order).getString("status"));
        tap(R.id.goBtn);
        waitForScreen(OrderDetailCallingFragment.class);

        // Makes the SDK answer as paid by running firstPayNotify; the returned function goes to
        // PaidAlipay.restore in finally, so a failed assertion still puts the earlier answer back.
        androidx.arch.core.util.Function<String, Map<String, String>> unpaid = PaidAlipay.answerPaid(CallingOrderFunctions::firstPayNotify);
        try {
            tap(R.id.payBtn);
            waitForScreen(FirstPayFragment.class);
            waitFor(() -> text(R.id.label2).equals("1辆"));
            confirmContract();
            payAndSee("定金支付成功");
        } finally {
            PaidAlipay.restore(unpaid);
        }
        JSONObject started = LeanCloudServer.find("Orders", order);
        assertEquals("Start", started.getString("status"));
        // The deposit row pointed to by firstPointer records the ¥150.00 paid.
        assertEquals(150.0, LeanCloudServer.deref(started.get("firstPointer")).getDoubleValue("price"), 0.001);
        // Every enrolment on this order is settled: the chosen driver becomes select, every other
        // lose.
        for (JSONObject e : LeanCloudServer.all("Enroll"))
            if (order.equals(e.getString("orderObjectId"))) assertEquals(e.getString("driverId").equals(ZHANG) ? "select" : "lose", e.getString("status"));
    }

    /** Paying needs a selection; a driver booked by another order that day is refused; a paid order can't be cancelled. */
    @Test
    public void noSelectionLockedDriverAndRefusedCancel() {
        // A second client written straight into _User without signing in, standing for another
        // phone.
        JSONObject other = new JSONObject();
        other.put("username", "13800000199");
        other.put("password", "123456");
        other = LeanCloudServer.save("_User", other);
        me = other.getString("objectId");
        // Twenty days ahead, the same wedding day as the order below, so the second driver is
        // booked for that day.
        String booked = order(20, "Calling");
        LeanCloudServer.enrolDriver(booked, LI);
        pay(booked, LI, other);

        me = signIn("13800000104").getObjectId();
        String order = order(20, "Calling");
        LeanCloudServer.enrolDriver(order, ZHANG);
        LeanCloudServer.enrolDriver(order, LI);
        openCallingOrder();
        // The second driver's row shows the lock because of the other order's paid deposit on the
        // same day.
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.lockView).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.lockView).getVisibility());

        tap(R.id.payBtn);
        assertEquals("至少要选择一辆车", dialogText());
        // The locked driver can still be ticked; the refusal comes from the server when paying.
        row(1).findViewById(R.id.selectBtn).performClick();
        tap(R.id.payBtn);
        waitFor(() -> "您选择的车辆中有部分已被别人预定，请重新选择".equals(dialogText()));
        assertTrue(top() instanceof OrderDetailCallingFragment);
        // After the refusal the list reloads and all ticks are cleared.
        waitFor(() -> text(R.id.selectLbl).equals("已选0辆    ¥0.00")); // reloaded
        JSONObject cancel = new JSONObject(); // the other client cancels its started order: 李师傅 is free that day again
        cancel.put("orderObjectId", booked);
        StartedOrderFunctions.clientCancelOrder(cancel, other);
        row(1).findViewById(R.id.selectBtn).performClick();
        tap(R.id.payBtn);
        waitForScreen(FirstPayFragment.class);
        // Back out without paying, so the order is still Calling for the step below.
        activity.getSupportFragmentManager().popBackStackImmediate();
        waitForScreen(OrderDetailCallingFragment.class);

        // Paid from outside while the detail is still open, so the screen still shows a calling
        // order that the server now holds as Start.
        pay(order, ZHANG, LeanCloudServer.find("_User", me));
        tap(R.id.cancelBtn);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The server refuses the cancel, the screen stays and the status stays Start.
        waitFor(() -> "订单已不在选车中，无法取消".equals(dialogText()));
        assertTrue(top() instanceof OrderDetailCallingFragment);
        assertEquals("Start", LeanCloudServer.find("Orders", order).getString("status"));
    }

    /** As on a phone, the clock runs while waiting (refresh animations, timers). */
    @Override
    protected void waitFor(BooleanSupplier condition) {
        // Each poll moves the main looper's clock forward 20 ms, so delayed tasks such as timers
        // and refresh animations run; the base waitFor only runs tasks already due.
        super.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    /** Another phone pays the deposit for one driver: the server side of Alipay's notification. */
    private void pay(String order, String driver, JSONObject user) {
        // Runs the server side of a deposit payment: it builds the request the client sends for
        // one driver, takes the payString, cuts out the out_trade_no value and passes it to
        // firstPayNotify.
        JSONObject params = new JSONObject();
        params.put("orderObjectId", order);
        params.put("selectDriverIdArray", new com.alibaba.fastjson.JSONArray(java.util.Collections.singletonList(driver)));
        String payString = ((Map<?, ?>) CallingOrderFunctions.alipay_initOrder_first_client(params, user)).get("payString").toString();
        // "out_trade_no=X&rest" becomes "X"; a string not starting with out_trade_no is not
        // matched and is passed on whole.
        CallingOrderFunctions.firstPayNotify(payString.replaceAll("^out_trade_no=([^&]*).*$", "$1"));
    }

    private void confirmContract() {
        // Checks the contract shows the chosen car's total, count and plate, then confirms and
        // returns to the pay screen.
        tap(R.id.confirmBtn);
        waitForScreen(ContractFragment.class);
        assertEquals("¥1500.00", text(R.id.label2));
        assertEquals("1辆", text(R.id.label6));
        assertEquals("沪A12345 (白色)", text(R.id.label7));
        tap(R.id.confirmBtn);
        waitForScreen(FirstPayFragment.class);
    }

    private void payAndSee(String result) {
        sleep(1100); // the pay button takes one tap a second
        tap(R.id.alipayBtn);
        waitForScreen(PayResultFragment.class);
        assertEquals(result, text(R.id.statusLbl));
    }

    /** An Orders row as FullAddressFragment saves it (one car series), wedding in `days` days. */
    private String order(int days, String status, String... more) {
        // Today at midnight, used as orderCreatDate; adding days gives the wedding date, so two
        // orders with the same days share a wedding day.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        Date today = c.getTime();
        c.add(Calendar.DATE, days);
        JSONObject o = new JSONObject();
        // The wedding day is formatted as yyyyMMdd at the end of mainOrderId.
        o.put("mainOrderId", "王先生13800000000" + new java.text.SimpleDateFormat("yyyyMMdd").format(c.getTime()));
        // The first two characters of the owner's id, the current time to the second, then the
        // counter.
        o.put("orderId", me.substring(0, 2) + new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + (1001 + serial++));
        o.put("weddingDate", date(c.getTime()));
        o.put("ownerId", me);
        o.put("isFirstCar", "yes");
        o.put("seriesName", "奔驰S级");
        String[] places = {"man", "上海市黄浦区人民大道200号", "lady", "上海市静安区南京西路1000号", "hotel", "上海市黄浦区外滩18号"};
        for (int i = 0; i < 6; i += 2) {
            o.put(places[i] + "Address", places[i + 1]);
            // i steps 0, 2, 4, giving latitudes 31.2404, 31.2604 and 31.2804 for the man, lady and
            // hotel places.
            o.put(places[i] + "Latitude", 31.2404 + i / 100.0);
            o.put(places[i] + "Longitude", 121.4737);
        }
        o.put("gps", JSONObject.parseObject("{\"__type\":\"GeoPoint\",\"latitude\":31.2404,\"longitude\":121.4737}"));
        o.put("needDuration", 5);
        o.put("needDistance", 60);
        o.put("needCount", 1);
        o.put("manName", "王先生");
        o.put("manPhone", "13800000000");
        o.put("ladyName", "");
        o.put("ladyPhone", "");
        o.put("note", "");
        o.put("enrollCount", 0);
        o.put("status", status);
        o.put("province", "上海市");
        o.put("city", "上海市");
        o.put("district", "黄浦区");
        o.put("orderCreatDate", date(today));
        o.put("ownerPointer", LeanCloudServer.pointer("_User", me));
        o.put("remind", "no");
        // Extra fields as key, value pairs that override the defaults above; an odd count throws
        // on the missing value.
        for (int i = 0; i < more.length; i += 2) o.put(more[i], more[i + 1]);
        return LeanCloudServer.save("Orders", o).getString("objectId");
    }

    /**
     * Wraps a date in the typed Date object LeanCloud stores, with the time as an iso string.
     */
    private static JSONObject date(Date d) {
        JSONObject j = new JSONObject();
        j.put("__type", "Date");
        j.put("iso", LeanCloudServer.iso(d));
        return j;
    }

    private void openMyOrders() {
        // Needs the home screen on top, since it starts from the my centre button there.
        waitForScreen(HomeFragment.class);
        tap(R.id.myCenterBtn);
        waitForScreen(MyCenterFragment.class);
        tap(R.id.orderBgView);
        waitForScreen(MyOrderFragment.class);
    }

    private void openCallingOrder() {
        openMyOrders();
        // Expects exactly one calling order with two enrolled drivers, as each caller writes.
        waitFor(() -> list().getAdapter().getItemCount() == 1);
        grantLocation();
        row(0).findViewById(R.id.cellBgView).performClick();
        waitForScreen(OrderDetailCallingFragment.class);
        waitFor(() -> list().getAdapter().getItemCount() == 2);
    }

    /**
     * Real wall-clock time, not the looper's clock; used where saved times must differ or a button
     * accepts one tap a second.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private RecyclerView list() {
        return (RecyclerView) view(R.id.listView);
    }

    private View row(int i) {
        RecyclerView list = list();
        // A holder is null until its row is laid out, so this waits for it before reading the
        // view.
        waitFor(() -> list.findViewHolderForAdapterPosition(i) != null);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    private String rowText(int i, int id) {
        return ((TextView) row(i).findViewById(id)).getText().toString();
    }

    private String dialogText() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Null when there is no dialog, it has been dismissed or it has no message, so the waits
        // compare with a constant on the left.
        return d == null || !d.isShowing() || shadowOf(d).getMessage() == null ? null : shadowOf(d).getMessage().toString();
    }
}
