/*
 * Tests the started-order screen, OrderDetailStartFragment, against data seeded in
 * LeanCloudServer. startedOrder saves an order as Calling with three enrolments, then updates it
 * to Start with a paid deposit and, on request, a paid balance and gather info. openFromPush opens
 * the order through navSubject. alert, shown and press find and answer AlertDialogs by their
 * message, and until polls while advancing the main looper. late holds the server lock so answers
 * arrive after the user has moved on, and it fails on any error reaching RxJava's handler.
 */
package com.misarex.carclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PaidAlipay;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import cn.leancloud.AVUser;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;
import io.reactivex.plugins.RxJavaPlugins;
import standin.leancloud.LeanCloudServer;
import standin.leancloud.StartedOrderFunctions;

/** O4-O9: a started order (deposit paid), opened from its push notification. */
public class StartedOrderTest extends JobTest {
    /**
     * Ids of driver users that already exist in LeanCloudServer; the tests read their gps and
     * DriverInfo without saving them first.
     */
    private static final String D1 = "du0000000000000000000001", D2 = "du0000000000000000000002", D3 = "du0000000000000000000003";
    /**
     * Counter appended to orderId so orders created within the same second still differ: 1001,
     * then 1002, and so on. Being static, it keeps counting across the tests in one run.
     */
    private static int orders = 0;

    /** An order as FullAddressFragment saves it, deposit paid for drivers 1 and 2 (driver 3 enrolled, not chosen). */
    private String startedOrder(AVUser owner, int daysToWedding, boolean balancePaid, boolean gather) {
        // The creation date is today's midnight. The wedding day is that plus daysToWedding, so 0
        // puts the wedding today and 3 puts it within seven days.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        Date created = day.getTime();
        day.add(Calendar.DAY_OF_MONTH, daysToWedding);
        JSONObject o = new JSONObject();
        o.put("mainOrderId", "张三13700000001" + new SimpleDateFormat("yyyyMMdd").format(day.getTime()));
        // orderId is the first two characters of the owner id, then the current time to the
        // second, then the counter.
        o.put("orderId", owner.getObjectId().substring(0, 2) + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + (1001 + orders++));
        o.put("weddingDate", date(day.getTime()));
        o.put("ownerId", owner.getObjectId());
        o.put("isFirstCar", "yes");
        o.put("seriesName", "奔驰S级");
        put(o, "man", "人民广场", 31.231706, 121.472644);
        put(o, "lady", "新天地", 31.219285, 121.475018);
        put(o, "hotel", "和平饭店", 31.240543, 121.487924);
        o.put("gps", JSONObject.parseObject("{\"__type\":\"GeoPoint\",\"latitude\":31.231706,\"longitude\":121.472644}"));
        o.put("needDuration", 5);
        o.put("needDistance", 50);
        o.put("needCount", 2);
        o.put("manName", "张三");
        o.put("manPhone", "13700000001");
        o.put("ladyName", "李四");
        o.put("ladyPhone", "13700000002");
        o.put("note", "");
        o.put("enrollCount", 0);
        o.put("status", "Calling");
        o.put("province", "上海市");
        o.put("city", "上海市");
        o.put("district", "黄浦区");
        o.put("orderCreatDate", date(created));
        o.put("ownerPointer", LeanCloudServer.pointer("_User", owner.getObjectId()));
        o.put("remind", "no");
        // The first save creates the order and returns the objectId that the enrolments and the
        // second save use.
        String id = LeanCloudServer.save("Orders", o).getString("objectId");
        for (String driver : new String[]{D1, D2, D3}) {
            JSONObject enroll = LeanCloudServer.enrolDriver(id, driver);
            // Chosen drivers get status select and D3 gets lose, which is why only two driver rows
            // are expected.
            enroll.put("status", driver.equals(D3) ? "lose" : "select");
            LeanCloudServer.save("Enroll", enroll);
        }
        // This second save, keyed by objectId, updates the same row to Start. The deposit is
        // firstRate 0.1 × 3000 = 300. The balance is 3000 − 300 = 2700, less the 0.1 discount of
        // 270, giving 2430.
        JSONObject paid = new JSONObject();
        paid.put("objectId", id);
        paid.put("status", "Start");
        paid.put("gatherCount", 0);
        paid.put("arriveCount", 0);
        paid.put("firstPointer", payment("FirstPay", "{\"preEnrollPrice\":3000,\"firstRate\":0.1,\"discountRate\":0.1,\"price\":300,\"status\":\"paid\"}"));
        if (balancePaid) paid.put("secondPointer", payment("SecondPay", "{\"price\":2430,\"status\":\"paid\"}"));
        // These gather fields are what the wedding-day test expects on screen.
        if (gather) {
            paid.put("gatherTime", "上午 08时00分");
            paid.put("gatherAddress", "人民广场");
            paid.put("gatherHouseNumber", "1号门");
            paid.put("gatherName", "王五");
            paid.put("gatherPhone", "13700000003");
            paid.put("gatherLatitude", 31.231706);
            paid.put("gatherLongitude", 121.472644);
        }
        LeanCloudServer.save("Orders", paid);
        return id;
    }

    private static void put(JSONObject o, String who, String address, double lat, double lng) {
        o.put(who + "Address", address);
        o.put(who + "Latitude", lat);
        o.put(who + "Longitude", lng);
    }

    /**
     * Wraps a Date in LeanCloud's typed JSON form: __type Date plus an ISO string from
     * LeanCloudServer.iso.
     */
    private static JSONObject date(Date d) {
        return JSONObject.parseObject("{\"__type\":\"Date\",\"iso\":\"" + LeanCloudServer.iso(d) + "\"}");
    }

    /**
     * Saves a payment row of class cls and returns a pointer to it, for use as firstPointer or
     * secondPointer.
     */
    private static JSONObject payment(String cls, String json) {
        return LeanCloudServer.pointer(cls, LeanCloudServer.save(cls, JSONObject.parseObject(json)).getString("objectId"));
    }

    /** The user taps the order's push notification (MyNotificationReceiver hands it to MainActivity). */
    private void openFromPush(String id) {
        // Feeds the payload straight into navSubject, skipping the broadcast and notification, so
        // only the navigation path is exercised.
        App.getInstance().navSubject.onNext("{\"vc\":\"StartOrderVC\",\"alert\":\"订单已开始\",\"objectId\":\"" + id + "\"}");
        waitForScreen(OrderDetailStartFragment.class);
        String orderId = LeanCloudServer.find("Orders", id).getString("orderId");
        // The screen is ready once the label shows the stored orderId and the drivers' list has a
        // row.
        until(() -> text(R.id.orderIdLbl).equals("订单号：" + orderId) && list(R.id.listView).getChildCount() > 0);
    }

    private RecyclerView list(int id) {
        return (RecyclerView) view(id);
    }

    /**
     * Waits for an alert with exactly this message and returns it.
     */
    private AlertDialog alert(String message) {
        waitFor(() -> shown(message) != null);
        return shown(message);
    }

    private AlertDialog shown(String message) {
        // Skips dialogs that are no longer showing, since getShownDialogs also keeps dismissed
        // ones. A null return lets tests assert that an alert is absent.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) return (AlertDialog) d;
        return null;
    }

    private void press(AlertDialog dialog, int button) {
        // idle is called after the click so the button's listener has acted before the next step.
        dialog.getButton(button).performClick();
        idle();
    }

    private void until(BooleanSupplier condition) {
        waitFor(() -> {
            // Each poll advances the main looper by 500 ms of virtual time before testing the
            // condition, so delayed main-thread work can run while waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return condition.getAsBoolean();
        });
    }

    /** The server answers only after the steps (its requests wait for this lock); what the callbacks then throw would crash the app. */
    private void late(Runnable steps) {
        // The handler gathers errors that RxJava could not deliver. The finally block restores
        // default handling even if steps or the assertion fail.
        List<Throwable> crashes = new ArrayList<>();
        RxJavaPlugins.setErrorHandler(crashes::add);
        try {
            // steps run on the main thread inside the lock, so every tap and back press happens
            // before the server can answer.
            synchronized (LeanCloudServer.class) {
                steps.run();
            }
            // Gives 1.5 s of wall time, with the looper moving, for the held-back answers to
            // arrive and their callbacks to run before crashes is checked.
            long answered = System.currentTimeMillis() + 1500;
            until(() -> System.currentTimeMillis() > answered);
            assertTrue(crashes.toString(), crashes.isEmpty());
        } finally {
            RxJavaPlugins.reset();
        }
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // a phone's text sizes: the drivers' list starts on screen
    public void startedOrderShowsDetailsPaymentDriversAndShareCard() {
        // Wedding 30 days away, balance unpaid and no gather info, so the seven-day alert must not
        // appear and commentBtn stays disabled.
        String id = startedOrder(signIn("13711110001"), 30, false, false);
        openFromPush(id);
        assertEquals("张三", text(R.id.manNameLbl));
        assertEquals("5小时", text(R.id.durationLbl));
        assertEquals("上海市 黄浦区", text(R.id.gatherDistrictLbl));
        assertEquals("无", text(R.id.noteLbl));
        assertEquals("无", text(R.id.gatherTimeLbl));
        assertTrue(text(R.id.remindLbl).contains("200元/小时 10元/公里"));
        // only the two drivers paid for, not the third who enrolled
        RecyclerView drivers = list(R.id.listView);
        assertEquals(2, drivers.getAdapter().getItemCount());
        View row = drivers.getChildAt(0);
        assertEquals("张师傅", ((TextView) row.findViewById(R.id.nicknameLbl)).getText().toString());
        // The phone button of each driver row is disabled for this order.
        assertEquals("¥1500.00", ((TextView) row.findViewById(R.id.priceLbl)).getText().toString());
        assertEquals("未确认", ((TextView) row.findViewById(R.id.statusLbl1)).getText().toString());
        assertFalse(row.findViewById(R.id.phoneBtn).isEnabled());
        assertEquals(2, drivers.getChildCount()); // every row laid out on a phone-sized screen
        assertEquals("李师傅", ((TextView) drivers.getChildAt(1).findViewById(R.id.nicknameLbl)).getText().toString());
        // payment panel: deposit 10% of 3000 paid, balance 2700 less the 10% discount
        tap(R.id.payDetailBtn);
        // The panel counts as open by a non-zero layout height, not by its visibility.
        assertTrue(view(R.id.payBgView).getLayoutParams().height != 0);
        assertEquals("￥3000.00", text(R.id.priceLbl1));
        assertEquals("￥300.00", text(R.id.priceLbl4));
        assertEquals("￥2700.00", text(R.id.priceLbl5));
        assertEquals("-￥270.00", text(R.id.priceLbl6));
        // With the balance unpaid, only the 300 deposit counts as paid. With it paid, the total
        // becomes 2730, as the wedding-day test checks.
        assertEquals("实付总计：￥300.00", text(R.id.priceLbl8));
        assertFalse(view(R.id.commentBtn).isEnabled());
        assertTrue(shown("尚未填写集合信息，请务必在婚礼日期前填写。") == null);

        // share card: WeChat missing, then installed
        tap(R.id.shareBtn);
        // The share card is a PopupWindow, read back as the application's latest popup.
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View card = pop.getContentView();
        assertEquals("5小时50公里", ((TextView) card.findViewById(R.id.durationLbl)).getText().toString());
        assertEquals("无", ((TextView) card.findViewById(R.id.gatherTimeLbl)).getText().toString());
        // idle lets the card's list lay out its rows before they are counted.
        idle();
        assertEquals(2, ((RecyclerView) card.findViewById(R.id.listView)).getChildCount()); // both cars on the card
        card.findViewById(R.id.wechatBgView).performClick();
        // Without the com.tencent.mm package installed, tapping WeChat shows an alert instead of
        // sharing.
        press(alert("您尚未安装微信"), AlertDialog.BUTTON_POSITIVE);
        android.content.pm.PackageInfo wechat = new android.content.pm.PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // Registering a PackageInfo with that package name makes WeChat appear installed to the
        // app.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
        boolean[] shared = new boolean[1];
        // Only a completed ACTION_SHARE sets shared[0]. onError and onCancel leave it false, so
        // the wait below does not end on them.
        ShareSDK.getPlatform(Wechat.NAME).setPlatformActionListener(new PlatformActionListener() {
            public void onComplete(Platform p, int action, HashMap<String, Object> res) { shared[0] = action == Platform.ACTION_SHARE; }
            public void onError(Platform p, int action, Throwable t) { }
            public void onCancel(Platform p, int action) { }
        });
        card.findViewById(R.id.wechatBgView).performClick();
        waitFor(() -> shared[0]);
        // A tap on the card itself dismisses the popup.
        card.performClick();
        assertFalse(pop.isShowing());
    }

    @Test
    public void cancelSevenDayAlertAndWeddingDayRules() {
        AVUser user = signIn("13711110002");
        // within 7 days and no gather info: the alert, once; cancelling keeps the deposit and ends the order
        String soon = startedOrder(user, 3, false, false);
        openFromPush(soon);
        // The alert shows because the wedding is 3 days away and no gather fields were saved. It
        // is dismissed before cancelBtn is used.
        press(alert("尚未填写集合信息，请务必在婚礼日期前填写。"), AlertDialog.BUTTON_POSITIVE);
        tap(R.id.cancelBtn);
        press(alert("已支付的定金不予退还，操作无法撤销，请确认"), AlertDialog.BUTTON_POSITIVE);
        // Confirmed cancelling sets status Over, with remark clientCancel on the server.
        waitFor(() -> "Over".equals(LeanCloudServer.find("Orders", soon).getString("status")));
        assertEquals("clientCancel", LeanCloudServer.find("Orders", soon).getString("remark"));

        // the wedding day, balance paid, gather info set: no alert, no cancel, no editing; finishing is open
        ShadowDialog.reset();
        // Wedding today (0 days), with balance paid and gather info saved.
        String today = startedOrder(user, 0, true, true);
        openFromPush(today);
        assertTrue(shown("尚未填写集合信息，请务必在婚礼日期前填写。") == null);
        assertEquals("上午 08时00分", text(R.id.gatherTimeLbl));
        // The address label joins gatherAddress and gatherHouseNumber with no separator.
        assertEquals("人民广场1号门", text(R.id.gatherAddressLbl));
        assertTrue(list(R.id.listView).getChildAt(0).findViewById(R.id.phoneBtn).isEnabled());
        tap(R.id.cancelBtn);
        press(alert("婚礼当天不能取消订单"), AlertDialog.BUTTON_POSITIVE);
        // A refused cancel leaves the status at Start.
        assertEquals("Start", LeanCloudServer.find("Orders", today).getString("status"));
        tap(R.id.editGatherBtn);
        press(alert("婚礼当天不能修改集合信息"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(view(R.id.commentBtn).isEnabled());
        tap(R.id.payDetailBtn);
        assertEquals("-￥270.00", text(R.id.priceLbl6));
        // Total paid is the 300 deposit plus the 2430 balance, 2730. The discount row still shows
        // −270.
        assertEquals("实付总计：￥2730.00", text(R.id.priceLbl8));
    }

    @Test
    public void gatherInfoIsPickedOnTheMapAndSaved() {
        // Balance paid and wedding 10 days out, so editGatherBtn leads to the editor after the
        // caution alert instead of to payment.
        String id = startedOrder(signIn("13711110003"), 10, true, false);
        openFromPush(id);
        tap(R.id.editGatherBtn);
        press(alert("集合信息为重要信息，为避免车主混淆，请谨慎填写或修改。"), AlertDialog.BUTTON_POSITIVE);
        waitForScreen(EditGatherInfoFragment.class);
        tap(R.id.timeBtn);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The picker set to 9:30 must be shown as the morning text in the time button.
        picker.updateTime(9, 30);
        press(picker, AlertDialog.BUTTON_POSITIVE);
        assertEquals("上午 09时30分", text(R.id.timeBtn));
        ((EditText) view(R.id.nameTxt)).setText("王五");
        ((EditText) view(R.id.phoneTxt)).setText("13700000003");
        tap(R.id.okBtn);
        // Without an address, saving is refused with an alert.
        press(alert("所有信息均要填写"), AlertDialog.BUTTON_POSITIVE);

        tap(R.id.addressBtn);
        waitForScreen(MapFragment.class);
        AMap map = ((TextureMapView) view(R.id.mapView)).getMap();
        // A long press on the map picks the point. Once the list has results, okBtn carries the
        // choice back, and its text must contain the expected road name.
        map.simulateLongPress(new LatLng(31.240010, 121.490317));
        until(() -> list(R.id.listView).getChildCount() > 0);
        tap(R.id.okBtn);
        waitForScreen(EditGatherInfoFragment.class);
        String address = text(R.id.addressBtn);
        assertTrue(address, address.contains("中山东一路"));
        ((EditText) view(R.id.houseNumberTxt)).setText("2号门");
        tap(R.id.okBtn);
        waitForScreen(OrderDetailStartFragment.class);
        until(() -> text(R.id.gatherTimeLbl).equals("上午 09时30分"));
        // The detail label is the picked address followed directly by the house number.
        assertEquals(address + "2号门", text(R.id.gatherAddressLbl));
        assertEquals("13700000003", text(R.id.gatherPhoneLbl));
        JSONObject order = LeanCloudServer.find("Orders", id);
        // The saved latitude is the long-pressed point itself, within 1e-6.
        assertEquals(31.240010, order.getDoubleValue("gatherLatitude"), 1e-6);

        // saved again, and the user leaves before the server answers
        tap(R.id.editGatherBtn);
        press(alert("集合信息为重要信息，为避免车主混淆，请谨慎填写或修改。"), AlertDialog.BUTTON_POSITIVE);
        waitForScreen(EditGatherInfoFragment.class);
        tap(R.id.timeBtn);
        // The picker is confirmed with its current time. Only the phone number changes this time.
        press((TimePickerDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        ((EditText) view(R.id.nameTxt)).setText("王五");
        ((EditText) view(R.id.phoneTxt)).setText("13700000004");
        tap(R.id.addressBtn);
        waitForScreen(MapFragment.class);
        ((TextureMapView) view(R.id.mapView)).getMap().simulateLongPress(new LatLng(31.240010, 121.490317));
        until(() -> list(R.id.listView).getChildCount() > 0);
        tap(R.id.okBtn);
        waitForScreen(EditGatherInfoFragment.class);
        // Save is tapped and the editor is left while the server is held back. The save must still
        // reach the server, and its late callback must raise no error.
        late(() -> {
            tap(R.id.okBtn);
            activity.getSupportFragmentManager().popBackStackImmediate();
        });
        // The new phone number is stored even though the screen that sent it is gone.
        assertEquals("13700000004", LeanCloudServer.find("Orders", id).getString("gatherPhone"));
    }

    @Test
    public void balanceIsPaidThroughAlipay() {
        // Balance unpaid, so editGatherBtn sends the user to SecondPayFragment first.
        String id = startedOrder(signIn("13711110004"), 10, false, false);
        openFromPush(id);
        tap(R.id.editGatherBtn);
        press(alert("余款尚未支付，请先支付余款再填写集合信息"), AlertDialog.BUTTON_POSITIVE);
        waitForScreen(SecondPayFragment.class);
        // After loading, the screen shows a 2430 balance, 3000 total, 2 cars, a 90% remaining
        // rate, a 300 deposit, 2700 before discount and a 270 discount.
        waitFor(() -> text(R.id.priceLbl4).equals("¥2430.00"));
        assertEquals("¥3000.00", text(R.id.label1));
        assertEquals("2辆", text(R.id.label2));
        assertEquals("车辆余款90%", text(R.id.secondRateLbl));
        assertEquals("¥300.00", text(R.id.priceLbl1));
        assertEquals("¥2700.00", text(R.id.priceLbl2));
        assertEquals("¥270.00", text(R.id.priceLbl3));
        tap(R.id.alipayBtn);
        // Paying before the order is confirmed is refused with an alert.
        press(alert("请先确认订单"), AlertDialog.BUTTON_POSITIVE);
        tap(R.id.confirmBtn);
        waitForScreen(ContractFragment.class);
        assertEquals("2辆", text(R.id.label6));
        tap(R.id.confirmBtn);
        waitForScreen(SecondPayFragment.class);
        sleep(1100);
        tap(R.id.alipayBtn);
        waitForScreen(PayResultFragment.class);
        // Before the hook below is installed, the Alipay call ends in the failure result.
        assertEquals("余款支付失败", text(R.id.statusLbl));

        // a paid answer (test hook, with Alipay's notification to the server) is shown as paid, and gather info opens
        androidx.arch.core.util.Function<String, java.util.Map<String, String>> unpaid = PaidAlipay.answerPaid(StartedOrderFunctions::secondPayNotify);
        try {
            tap(R.id.goBtn);
            waitForScreen(OrderDetailStartFragment.class);
            // Waits for the order to load so the balance state is current before editGatherBtn is
            // tapped.
            until(() -> text(R.id.orderIdLbl).startsWith("订单号："));
            tap(R.id.editGatherBtn);
            press(alert("余款尚未支付，请先支付余款再填写集合信息"), AlertDialog.BUTTON_POSITIVE);
            waitForScreen(SecondPayFragment.class);
            tap(R.id.confirmBtn);
            waitForScreen(ContractFragment.class);
            tap(R.id.confirmBtn);
            waitForScreen(SecondPayFragment.class);
            tap(R.id.alipayBtn);
            waitForScreen(PayResultFragment.class);
            assertEquals("余款支付成功", text(R.id.statusLbl));
            tap(R.id.goBtn);
            waitForScreen(OrderDetailStartFragment.class);
            // After payment the total reaches 2730, and editGatherBtn now opens the editor after
            // the caution alert.
            until(() -> text(R.id.priceLbl8).equals("实付总计：￥2730.00"));
            tap(R.id.editGatherBtn);
            press(alert("集合信息为重要信息，为避免车主混淆，请谨慎填写或修改。"), AlertDialog.BUTTON_POSITIVE);
            waitForScreen(EditGatherInfoFragment.class);
        } finally {
            PaidAlipay.restore(unpaid);
        }
    }

    @Test
    public void driverLocationsFollowTheServer() {
        String id = startedOrder(signIn("13711110005"), 0, true, true);
        late(() -> { // a tap on the map, then back, before the order has loaded
            App.getInstance().navSubject.onNext("{\"vc\":\"StartOrderVC\",\"alert\":\"订单已开始\",\"objectId\":\"" + id + "\"}");
            waitForScreen(OrderDetailStartFragment.class);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000)); // the order is asked for
            ((TextureMapView) view(R.id.mapView)).getMap().simulateClick(new LatLng(31.23, 121.47));
            idle();
            // A map click before the order has loaded must leave the order screen on top.
            assertTrue(top() instanceof OrderDetailStartFragment);
            tap(R.id.backBtn);
        });
        openFromPush(id);
        tap(R.id.viewLocationBtn);
        waitForScreen(ViewLocationFragment.class);
        AMap map = ((TextureMapView) view(R.id.mapView)).getMap();
        map.moveCamera(CameraUpdateFactory.zoomTo(12)); // the user zooms out to see the cars
        // Markers are found by their title. D1's marker starts at the seeded latitude 31.2304.
        waitFor(() -> marker(map, "沪A12345") != null);
        assertEquals(31.2304, marker(map, "沪A12345").getPosition().latitude, 1e-6);
        // Lets at least a second pass, with the looper moving, so the screen has polled once
        // before D1's position changes.
        long polled = System.currentTimeMillis() + 1000;
        until(() -> System.currentTimeMillis() > polled);
        JSONObject seeded = LeanCloudServer.find("_User", D1);
        JSONObject moved = new JSONObject();
        moved.put("objectId", D1);
        moved.put("gps", JSONObject.parseObject("{\"__type\":\"GeoPoint\",\"latitude\":31.2355,\"longitude\":121.4801}"));
        LeanCloudServer.save("_User", moved);
        // D1's marker follows the new position once the screen polls again, while D2's marker
        // stays at 31.22.
        until(() -> marker(map, "沪A12345").getPosition().latitude == 31.2355);
        assertEquals(31.22, marker(map, "沪B23456").getPosition().latitude, 1e-6);
        // once left, the map is no longer updated; a driver with no position yet shows up when the server has one
        JSONObject noGps = new JSONObject();
        noGps.put("objectId", D2);
        noGps.put("gps", null);
        // D2's current gps is kept to put back later. Saving gps as null removes D2's position.
        Object gps2 = LeanCloudServer.find("_User", D2).get("gps");
        LeanCloudServer.save("_User", noGps);
        // The screen is left, then D1 is moved back to its seeded position. After 3.5 s the old
        // map's marker must still be at 31.2355, showing that polling stopped.
        activity.getSupportFragmentManager().popBackStackImmediate();
        moved.put("gps", seeded.get("gps"));
        LeanCloudServer.save("_User", moved);
        long left = System.currentTimeMillis() + 3500;
        until(() -> System.currentTimeMillis() > left);
        assertEquals(31.2355, marker(map, "沪A12345").getPosition().latitude, 1e-6);
        tap(R.id.viewLocationBtn);
        waitForScreen(ViewLocationFragment.class);
        AMap again = ((TextureMapView) view(R.id.mapView)).getMap();
        again.moveCamera(CameraUpdateFactory.zoomTo(12));
        waitFor(() -> marker(again, "沪A12345") != null);
        // Reopened while D2 has no position, the new map shows no marker for D2 until its gps is
        // restored.
        assertTrue(marker(again, "沪B23456") == null);
        long polledAgain = System.currentTimeMillis() + 1000;
        until(() -> System.currentTimeMillis() > polledAgain);
        noGps.put("gps", gps2);
        LeanCloudServer.save("_User", noGps);
        until(() -> marker(again, "沪B23456") != null);
    }

    /**
     * Scans the on-screen markers for one whose options title equals the given title. It returns
     * null if none matches, which the tests use to check absence.
     */
    private static Marker marker(AMap map, String title) {
        for (Marker m : map.getMapScreenMarkers()) if (title.equals(m.getOptions().getTitle())) return m;
        return null;
    }

    @Test
    public void driverCentreAndPhotoPreview() {
        String id = startedOrder(signIn("13711110006"), 30, false, false);
        openFromPush(id);
        // Clicking the second row opens the centre of the second chosen driver.
        list(R.id.listView).getChildAt(1).performClick();
        idle();
        waitForScreen(DriverCenterFragment.class);
        waitFor(() -> text(R.id.nameLbl).equals("李师傅"));
        JSONObject info = LeanCloudServer.find("DriverInfo", "di0000000000000000000002");
        int count = 0;
        // The finished count shown is the sum of star1 to star5 in that driver's DriverInfo row.
        for (int i = 1; i <= 5; i++) count += info.getIntValue("star" + i);
        assertEquals(count + "单", text(R.id.finishCountLbl));
        assertEquals("沪B23456", text(R.id.plateNumberLbl));
        tap(R.id.picImg2);
        waitForScreen(ImagePreviewFragment.class);
        ViewPager pager = (ViewPager) view(R.id.viewPager);
        waitFor(() -> pager.getCurrentItem() == 1);
        // The preview opens on the tapped slot, index 1 for picImg2, and holds six photos for this
        // driver.
        assertEquals(6, pager.getAdapter().getCount());
        BigImageFragment page = (BigImageFragment) ((androidx.fragment.app.FragmentStatePagerAdapter) pager.getAdapter()).getItem(1);
        // A tap on the full-size page closes the preview.
        page.getView().performClick();
        waitForScreen(DriverCenterFragment.class);

        // the driver has no front photo now; back before the driver has loaded, then each slot previews its own photo
        JSONObject photos = new JSONObject();
        photos.put("objectId", "dp0000000000000000000002");
        photos.put("carPic001", null);
        LeanCloudServer.save("DriverCarPic", photos);
        activity.getSupportFragmentManager().popBackStackImmediate();
        // Opening the driver and leaving before the server answers must not raise errors when the
        // answers arrive.
        late(() -> {
            list(R.id.listView).getChildAt(1).performClick();
            waitForScreen(DriverCenterFragment.class);
            activity.getSupportFragmentManager().popBackStackImmediate();
        });
        list(R.id.listView).getChildAt(1).performClick();
        waitForScreen(DriverCenterFragment.class);
        waitFor(() -> text(R.id.nameLbl).equals("李师傅"));
        // picImg1 no longer has a photo, so tapping it opens nothing. picImg3's photo then sits at
        // index 1 of the five.
        tap(R.id.picImg1);
        assertTrue(top() instanceof DriverCenterFragment);
        tap(R.id.picImg3);
        ViewPager shown = (ViewPager) waitForScreen(ImagePreviewFragment.class).getView().findViewById(R.id.viewPager);
        assertEquals(5, shown.getAdapter().getCount());
        assertEquals(1, shown.getCurrentItem());
    }

    @Test
    public void everyDriverIsRatedBeforeFinishing() {
        String id = startedOrder(signIn("13711110007"), 0, true, true);
        // Reads star5 of the first driver before rating so the increase by one can be checked.
        int star5 = LeanCloudServer.find("DriverInfo", "di0000000000000000000001").getIntValue("star5");
        openFromPush(id);
        tap(R.id.commentBtn);
        waitForScreen(AppraiseFragment.class);
        until(() -> list(R.id.listView).getChildCount() == 2);
        RecyclerView rows = list(R.id.listView);
        assertEquals("张师傅", ((TextView) rows.getChildAt(0).findViewById(R.id.nameLbl)).getText().toString());
        rows.getChildAt(0).findViewById(R.id.starBtn5).performClick();
        tap(R.id.appraiseBtn);
        // Rating only one of the two drivers is rejected with an alert, and the order stays Start.
        press(alert("请对所有车主进行评价"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Start", LeanCloudServer.find("Orders", id).getString("status"));
        rows.getChildAt(1).findViewById(R.id.starBtn3).performClick();
        LeanCloudServer.failNext("finishOrder"); // the network fails once: told, and the screen is free to try again
        tap(R.id.appraiseBtn);
        press(alert("评价失败"), AlertDialog.BUTTON_POSITIVE);
        // After the failure alert is dismissed, no dialog remains open to block the retry.
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d.isShowing());
        assertEquals("Start", LeanCloudServer.find("Orders", id).getString("status"));
        tap(R.id.appraiseBtn);
        waitForScreen(OrderDetailStartFragment.class);
        // Finishing hides the share button and disables commentBtn.
        until(() -> view(R.id.shareBtn).getVisibility() == View.INVISIBLE);
        assertFalse(view(R.id.commentBtn).isEnabled());
        JSONObject order = LeanCloudServer.find("Orders", id);
        assertEquals("Finish", order.getString("status"));
        assertEquals("yes", order.getString("appraise"));
        // The five-star rating raised the first driver's star5 by one, and the order is now Finish
        // with appraise yes.
        assertEquals(star5 + 1, LeanCloudServer.find("DriverInfo", "di0000000000000000000001").getIntValue("star5"));
    }

    /**
     * Blocks the test thread for real time. An interrupt is rethrown unchecked so the test fails.
     */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
