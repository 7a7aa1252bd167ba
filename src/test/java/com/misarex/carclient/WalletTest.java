/*
 * Runs the wallet and invite screens end to end under Robolectric. Each test signs in with its own
 * phone number and puts users, orders, deposits and enrolments straight into LeanCloudServer
 * through the private save, order and enrol helpers. It then taps through the fragments and checks
 * labels, dialogs and list rows. Because server loads finish asynchronously, the tests wait on
 * screen text. Withdrawals are checked on screen and again as Withdraw records read back from the
 * server. Shares are observed by putting a recording listener on each ShareSDK platform.
 */
package com.misarex.carclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import cn.leancloud.AVUser;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;
import standin.leancloud.LeanCloudServer;

/** W1-W5: wallet and Alipay account, balance and withdraw, coupons, invite awards, share face to face and the app. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WalletTest extends JobTest {

    @Test
    public void walletShowsAccountBalanceCouponsAndBindsAlipay() {
        AVUser me = signIn("13700000001");
        // Over orders with a cancel remark count as refunded deposits, so this user's balance
        // comes from 300 plus 200.
        order(me, "Over", "driverCancel", 300);
        order(me, "Over", "clientCancel", 200);
        save("Coupon", "ownerId", me.getObjectId());
        openWallet();
        assertEquals("未绑定", text(R.id.label1));
        // The one Coupon owned by this user appears as one usable coupon.
        assertEquals("1张可用", text(R.id.label3));
        tap(R.id.alipayInfoBgView);
        waitForScreen(AlipayInfoFragment.class);
        tap(R.id.saveBtn);
        // Saving with both fields empty is refused with an alert, and the screen stays open.
        assertEquals("请填写支付宝账号和真实姓名", alert());
        ((EditText) view(R.id.alipayIdText)).setText("pay@example.com");
        ((EditText) view(R.id.alipayNameText)).setText("张三");
        tap(R.id.saveBtn);
        waitForScreen(WalletFragment.class);
        waitFor(() -> text(R.id.label1).equals("pay@example.com"));
        // The real name is not shown on the wallet, so it is checked on the stored user instead.
        assertEquals("张三", LeanCloudServer.find("_User", me.getObjectId()).getString("alipayName"));
    }

    @Test
    public void balanceWithdrawsToAlipayThenHasNothingLeft() {
        AVUser me = signIn("13700000002");
        save("_User", "objectId", me.getObjectId(), "alipayId", "pay2@example.com", "alipayName", "李四");
        order(me, "Over", "autoCancel", 300);
        order(me, "Start", "", 500);
        openWallet();
        tap(R.id.balanceInfoBgView);
        waitForScreen(BalanceInfoFragment.class);
        // label1 holds the withdrawable balance of 300, refunded from the autoCancel order. label2
        // holds the 500 deposit of the still Start order.
        waitFor(() -> text(R.id.label1).equals("¥300.00") && text(R.id.label2).equals("¥500.00"));
        tap(R.id.withdrawBtn);
        // confirm() accepts the dialog, so the withdrawal goes ahead to the bound account named in
        // its message.
        assertTrue(confirm().contains("pay2@example.com"));
        waitFor(() -> withdrawals(me, "balance").size() == 1);
        assertEquals(300, withdrawals(me, "balance").get(0).getDoubleValue("price"), 0);
        // The withdrawal empties the balance, and the deposit held on the Start order stays at
        // 500.
        waitFor(() -> text(R.id.label1).equals("¥0.00") && text(R.id.label2).equals("¥500.00"));
        tap(R.id.withdrawBtn);
        assertEquals("没有余额可以提现", alert());
        tap(R.id.detailBtn);
        waitForScreen(BalanceDetailFragment.class);
        waitFor(() -> rows().size() == 1);
        // This list shows the withdrawal as a negative amount.
        assertEquals("-300.00", rows().get(0)[1]);
        // back(2) pops the detail and balance screens. The wallet must then reload and show the
        // emptied balance.
        back(2);
        waitForScreen(WalletFragment.class);
        waitFor(() -> text(R.id.label2).equals("¥0.00"));
    }

    /** Withdraw needs a bound Alipay account; the entry picks the detail tab; a record opens its order. */
    @Test
    public void balanceRulesAndDetailTabs() {
        AVUser me = signIn("13700000003");
        String refunded = order(me, "Over", "driverCancel", 300);
        order(me, "Start", "", 500);
        openWallet();
        tap(R.id.balanceInfoBgView);
        waitForScreen(BalanceInfoFragment.class);
        waitFor(() -> text(R.id.label1).equals("¥300.00"));
        tap(R.id.withdrawBtn);
        // The balance is not empty, but no Alipay account is bound. The refusal must leave no
        // Withdraw record behind.
        assertEquals("请先绑定支付宝", alert());
        assertEquals(0, withdrawals(me, "balance").size());
        tap(R.id.unFinishView);
        waitForScreen(BalanceDetailFragment.class);
        waitFor(() -> rows().size() == 1);
        // The unfinished tab lists the held deposit of the Start order.
        assertEquals("订单定金", rows().get(0)[0]);
        assertEquals("500.00", rows().get(0)[1]);
        back(1);
        waitForScreen(BalanceInfoFragment.class);
        tap(R.id.finishView);
        waitForScreen(BalanceDetailFragment.class);
        waitFor(() -> rows().size() == 1);
        // The finished tab lists the refund of the driverCancel order as a positive amount.
        assertEquals("+300.00", rows().get(0)[1]);
        tapRow(0);
        waitForScreen(OrderDetailStartFragment.class);
        // Tapping the refund row opens its order, and App.orderObjectId_GV names the order that
        // was refunded.
        assertEquals(refunded, App.getInstance().orderObjectId_GV);
    }

    @Test
    public void couponsOpenFromWalletAndGoBack() {
        signIn("13700000004");
        openWallet();
        tap(R.id.couponBgView);
        waitForScreen(CouponFragment.class);
        tap(R.id.backBtn);
        waitForScreen(WalletFragment.class);
    }

    @Test
    public void inviteSharesTheCardAndShowsTheRules() {
        AVUser me = signIn("13700000005");
        // The avatar is set on the server, so the signed-in user is fetched again to pick it up
        // before the card is built.
        save("_User", "objectId", me.getObjectId(), "ava", LeanCloudServer.pointer("_File", "f00000000000000000000001"));
        AVUser.getCurrentUser().fetchInBackground().subscribe();
        waitFor(() -> AVUser.getCurrentUser().getAVFile("ava") != null);
        openInvite();
        tap(R.id.inviteBtn);
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View card = pop.getContentView();
        // The expected nickname is built from the last four digits of the phone number used to
        // sign in.
        assertEquals("用户0005", ((TextView) card.findViewById(R.id.nicknameLbl)).getText().toString());
        card.findViewById(R.id.wechatBgView).performClick();
        // No package named com.tencent.mm is installed yet, so the WeChat target only alerts.
        assertEquals("您尚未安装微信", alert());
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
        // Listeners go on once WeChat counts as installed, so only the two later taps are
        // recorded, in tap order.
        List<String> shared = listenToShares();
        card.findViewById(R.id.friendBgView).performClick();
        card.findViewById(R.id.weiboBgView).performClick();
        waitFor(() -> shared.size() == 2);
        assertEquals("[" + WechatMoments.NAME + ", " + SinaWeibo.NAME + "]", shared.toString());
        // The popup is dismissed so that the rules button beneath it can take the tap.
        pop.dismiss();
        tap(R.id.ruleBtn);
        waitForScreen(RuleFragment.class);
        assertEquals("邀请奖励规则", text(R.id.navTitle));
    }

    /** Awards: 5% of the selected cars on orders of invited users, due when finished, pending while started. */
    @Test
    public void inviteAwardsRankWithdrawAndOpenTheirOrder() {
        AVUser me = signIn("13700000006");
        Object code = LeanCloudServer.find("_User", me.getObjectId()).get("shortCode");
        // Both invitees carry this user's shortCode as superCode, which makes them this user's
        // invitees.
        String client = save("_User", "username", "invitee6a", "nickname", "新人甲", "superCode", code).getString("objectId");
        String driver = save("_User", "username", "invitee6b", "driverName", "司机乙", "superCode", code).getString("objectId");
        // Worked awards at 5%: the finished order's selected 1000 gives 50, and the lost 999
        // enrolment gives nothing.
        String finished = order(client, "Finish", 0);
        enrol(finished, "someDriver", 1000, "select");
        enrol(finished, driver, 999, "lose");
        // The Start order's selected 800 gives a pending 40.
        enrol(order(client, "Start", 0), "someDriver", 800, "select");
        // The invitee driver is selected on a stranger's finished order, giving 30. The stranger's
        // Over order at 700 gives nothing.
        enrol(order("stranger", "Finish", 0), driver, 600, "select");
        enrol(order("stranger", "Over", 0), driver, 700, "select");
        openInvite();
        tap(R.id.detailView);
        waitForScreen(InviteBonusFragment.class);
        waitFor(() -> text(R.id.label1).equals("2人"));
        // The total due is 50 plus 30, which makes 80.
        assertEquals("¥80.00", text(R.id.label2));
        assertEquals("2单", text(R.id.label3));
        waitFor(() -> ((RecyclerView) view(R.id.listView)).getChildCount() == 2);
        View first = ((RecyclerView) view(R.id.listView)).getChildAt(0);
        assertEquals("新人甲", ((TextView) first.findViewById(R.id.nicknameLbl)).getText().toString());
        // The first ranked invitee is 新人甲, with the 50 award.
        assertEquals("¥50.00", ((TextView) first.findViewById(R.id.priceLbl)).getText().toString());
        tap(R.id.withdrawBtn);
        waitForScreen(InviteBalanceFragment.class);
        // label1 shows the 80 that can be withdrawn, and label2 shows the 40 still pending.
        waitFor(() -> text(R.id.label1).equals("¥80.00") && text(R.id.label2).equals("¥40.00"));
        tap(R.id.withdrawBtn);
        assertEquals("请先绑定支付宝", alert());
        // Alipay is bound on the server while the balance screen is open. Leaving and returning
        // must reload it.
        save("_User", "objectId", me.getObjectId(), "alipayId", "pay6@example.com", "alipayName", "王五");
        TextView withdrawable = (TextView) view(R.id.label1);
        tap(R.id.unFinishView);
        waitForScreen(InviteDetailFragment.class);
        // The label is cleared here, so the later wait for ¥80.00 can only pass once the screen
        // reloads after back(1).
        withdrawable.setText("");
        waitFor(() -> rows().size() == 1);
        // The pending tab lists only the 40 from the Start order.
        assertEquals("+40.00", rows().get(0)[1]);
        back(1);
        waitForScreen(InviteBalanceFragment.class);
        waitFor(() -> text(R.id.label1).equals("¥80.00"));
        tap(R.id.withdrawBtn);
        assertTrue(confirm().contains("pay6@example.com"));
        waitFor(() -> withdrawals(me, "award").size() == 1);
        assertEquals(80, withdrawals(me, "award").get(0).getDoubleValue("price"), 0);
        waitFor(() -> text(R.id.label1).equals("¥0.00"));
        tap(R.id.detailBtn);
        waitForScreen(InviteDetailFragment.class);
        waitFor(() -> rows().size() == 3);
        // The withdrawal row comes first. The two awards (+50.00 and +30.00) follow in no order
        // the test depends on.
        assertEquals("-80.00", rows().get(0)[1]);
        // This picks whichever row belongs to 新人甲, whose award came from the finished order.
        int row = rows().get(1)[0].equals("邀请奖励-新人甲") ? 1 : 2;
        tapRow(row);
        waitForScreen(OrderDetailStartFragment.class);
        assertEquals(finished, App.getInstance().orderObjectId_GV);
    }

    /** A ranking row reused while scrolling shows its own driver's avatar; a failed award balance load says why. */
    @Test
    public void rankingRowsKeepTheirOwnAvatarAndAFailedAwardBalanceIsShown() {
        AVUser me = signIn("13700000008");
        Object code = LeanCloudServer.find("_User", me.getObjectId()).get("shortCode");
        save("_User", "username", "invitee8", "nickname", "有头像", "superCode", code, "ava", LeanCloudServer.pointer("_File", "f00000000000000000000001"));
        // Twelve invitees have no avatar, so the list runs past one screen and rows get reused
        // while scrolling.
        for (int i = 0; i < 12; i++) save("_User", "username", "invitee8" + i, "nickname", "无头像" + i, "superCode", code);
        openInvite();
        tap(R.id.detailView);
        waitForScreen(InviteBonusFragment.class);
        RecyclerView list = (RecyclerView) view(R.id.listView);
        // The wait goes on until the first row, the only invitee with an avatar, shows a bitmap
        // narrower than 96 pixels.
        waitFor(() -> list.getChildCount() > 0 && avatar(list.getChildAt(0)) instanceof BitmapDrawable
                && ((BitmapDrawable) avatar(list.getChildAt(0))).getBitmap().getWidth() < 96);
        Drawable first = avatar(list.getChildAt(0));
        // The list scrolls in small steps with idle between them, so rows are recycled and rebound
        // on the way down.
        while (list.canScrollVertically(1)) {
            list.scrollBy(0, 20);
            idle();
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            assertTrue(((TextView) list.getChildAt(i).findViewById(R.id.nicknameLbl)).getText().toString().startsWith("无头像"));
            // No reused row may keep the first row's avatar drawable.
            assertTrue(avatar(list.getChildAt(i)) != first);
        }
        // The next getAwardBalance call fails, so opening the balance screen must put the server's
        // error message in an alert.
        LeanCloudServer.failNext("getAwardBalance");
        tap(R.id.withdrawBtn);
        waitForScreen(InviteBalanceFragment.class);
        // The wait passes once the latest dialog has been dismissed or is showing a message.
        waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing() || !alert().isEmpty());
        assertEquals("Service unavailable.", alert());
    }

    private static Drawable avatar(View row) {
        return ((ImageView) row.findViewById(R.id.avaImg)).getDrawable();
    }

    @Test
    public void faceToFaceShowsTheInviteLinkAsQrCode() throws Exception {
        AVUser me = signIn("13700000007");
        String code = LeanCloudServer.find("_User", me.getObjectId()).getString("shortCode");
        openInvite();
        tap(R.id.faceToFaceBtn);
        waitForScreen(ShareFaceToFaceFragment.class);
        assertEquals("专属邀请码：" + code, text(R.id.shortCodeLbl));
        waitFor(() -> ((ImageView) view(R.id.qrCodeImg)).getDrawable() instanceof BitmapDrawable);
        Bitmap qr = ((BitmapDrawable) ((ImageView) view(R.id.qrCodeImg)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // ZXing decodes the rendered QR pixels. The text must be the app's web URL with the user's
        // shortCode appended.
        String decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        assertEquals(App.getInstance().webURL_GV + code, decoded);
    }

    @Test
    public void shareTheAppToEachTargetAndSaveTheImage() {
        tap(R.id.shareBtn);
        waitForScreen(ShareFragment.class);
        List<String> shared = listenToShares();
        // There is no sign-in here. The home screen's share button is tapped and each target is
        // tapped once, in the order the recorded list is checked.
        for (int id : new int[]{R.id.wechatBgView, R.id.friendBgView, R.id.qqBgView, R.id.weiboBgView}) tap(id);
        waitFor(() -> shared.size() == 4);
        assertEquals("[" + Wechat.NAME + ", " + WechatMoments.NAME + ", " + QQ.NAME + ", " + SinaWeibo.NAME + "]", shared.toString());
        tap(R.id.saveBtn);
        assertEquals("图片保存成功", alert());
        // The saved image is found by name pattern in external storage and must not be empty.
        File[] saved = android.os.Environment.getExternalStorageDirectory().listFiles((d, n) -> n.startsWith("share") && n.endsWith(".jpg"));
        assertTrue(saved.length > 0 && saved[0].length() > 0);
        tap(R.id.cancelBtn);
        waitForScreen(HomeFragment.class);
    }

    private void openWallet() {
        tap(R.id.myCenterBtn);
        waitForScreen(MyCenterFragment.class);
        tap(R.id.walletBgView);
        waitForScreen(WalletFragment.class);
        // The wallet label starts with ¥ only after its balance has loaded.
        waitFor(() -> text(R.id.label2).startsWith("¥"));
    }

    private void openInvite() {
        tap(R.id.myCenterBtn);
        waitForScreen(MyCenterFragment.class);
        tap(R.id.inviteBgView);
        waitForScreen(InviteFragment.class);
    }

    private String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private void back(int times) {
        // Each pop runs at once. idle then lets the uncovered fragment finish its work.
        for (int i = 0; i < times; i++) activity.getSupportFragmentManager().popBackStackImmediate();
        idle();
    }

    /** Confirms the latest alert and returns its message. */
    private String confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message is read before the positive button is clicked, while the dialog still holds
        // it.
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return message;
    }

    /** name and price of each row of the shown list. */
    private List<String[]> rows() {
        RecyclerView list = (RecyclerView) view(R.id.listView);
        List<String[]> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(new String[]{((TextView) row.findViewById(R.id.nameLbl)).getText().toString(),
                    ((TextView) row.findViewById(R.id.priceLbl)).getText().toString()});
        }
        return rows;
    }

    private void tapRow(int i) {
        ((RecyclerView) view(R.id.listView)).getChildAt(i).performClick();
        idle();
    }

    private List<String> listenToShares() {
        List<String> shared = new ArrayList<>();
        // The listener on each of the four platforms is replaced, so a listener set by the app is
        // lost for the rest of the test.
        for (String name : new String[]{Wechat.NAME, WechatMoments.NAME, QQ.NAME, SinaWeibo.NAME}) {
            ShareSDK.getPlatform(name).setPlatformActionListener(new PlatformActionListener() {
                public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
                    // Only completed shares are recorded, and only in the order their callbacks
                    // arrive. Sign-in results are ignored.
                    if (action == Platform.ACTION_SHARE) shared.add(name);
                }

                public void onError(Platform platform, int action, Throwable t) { }

                public void onCancel(Platform platform, int action) { }
            });
        }
        return shared;
    }

    /**
     * All Withdraw records are scanned and only those with this owner and this kind are kept. The
     * tests use "balance" and "award".
     */
    private List<JSONObject> withdrawals(AVUser user, String kind) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject w : LeanCloudServer.all("Withdraw"))
            if (user.getObjectId().equals(w.getString("ownerId")) && kind.equals(w.getString("kind"))) list.add(w);
        return list;
    }

    private static JSONObject save(String cls, Object... keyValues) {
        JSONObject o = new JSONObject();
        // The arguments are read as key and value pairs. The tests pass objectId to change fields
        // of an existing object.
        for (int i = 0; i < keyValues.length; i += 2) o.put((String) keyValues[i], keyValues[i + 1]);
        return LeanCloudServer.save(cls, o);
    }

    /** An order of the user as FullAddressFragment saves it, with its paid deposit. */
    private String order(AVUser owner, String status, String remark, double deposit) {
        String id = order(owner.getObjectId(), status, deposit);
        save("Orders", "objectId", id, "remark", remark);
        return id;
    }

    private String order(String ownerId, String status, double deposit) {
        JSONObject date = new JSONObject();
        // The wedding date is written as a LeanCloud Date object, an ISO string tagged with
        // __type.
        date.put("__type", "Date");
        date.put("iso", "2030-05-20T02:00:00.000Z");
        // Each orderId is made unique with System.nanoTime, so several orders in one test do not
        // clash.
        JSONObject o = save("Orders", "orderId", "OR" + System.nanoTime(), "ownerId", ownerId, "weddingDate", date,
                "seriesName", "奔驰S级", "manName", "新郎", "status", status, "remind", "no", "isFirstCar", "yes");
        // A deposit of 0 creates no FirstPay and leaves the order without a firstPointer.
        if (deposit > 0) {
            String pay = save("FirstPay", "orderObjectId", o.getString("objectId"), "price", deposit).getString("objectId");
            save("Orders", "objectId", o.getString("objectId"), "firstPointer", LeanCloudServer.pointer("FirstPay", pay));
        }
        return o.getString("objectId");
    }

    private void enrol(String orderId, String driverId, double price, String status) {
        // The status is stored as given. The tests use "select" for a chosen driver and "lose" for
        // one passed over.
        save("Enroll", "orderObjectId", orderId, "driverId", driverId, "price", price, "status", status);
    }
}
