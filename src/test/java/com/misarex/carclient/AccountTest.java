/*
 * Drives the account screens end to end under Robolectric against the LeanCloudServer test server.
 * Each test taps and types into the running MainActivity, waits for the expected fragment, then
 * checks both what the screens show and what the server stored. Private helpers walk from Home to
 * a screen by taps, write server rows directly to set up a case (linking or unlinking WeChat,
 * moving a user to another device), and find or close alert dialogs. Each test uses its own phone
 * number, so rows left by other tests do not collide.
 */
package com.misarex.carclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import com.alibaba.fastjson.JSONObject;

import cn.leancloud.AVInstallation;
import cn.leancloud.AVUser;
import io.reactivex.plugins.RxJavaPlugins;
import standin.leancloud.LeanCloudServer;

/** Account jobs A1-A10: login, sign-up, reset password, my centre, profile, settings, notices, help. */
public class AccountTest extends JobTest {

    /** A2: a new phone signs up with an SMS code (resent after the countdown) and lands on Home signed in. */
    @Test
    public void smsSignUp() {
        // Sign-up needs a phone unknown to the server, so this number is used by no other test.
        openLogin();
        tap(R.id.loginBtn1);
        waitForScreen(LoginCodeFragment.class);
        type(R.id.phoneTxt, "13800000001");
        assertTrue(view(R.id.nextBtn).isEnabled());
        tap(R.id.nextBtn);
        waitForScreen(LoginCodeNextFragment.class);
        assertEquals("13800000001", text(R.id.phoneLbl));
        assertFalse(view(R.id.getCodeBtn).isEnabled());
        // Idling the main looper through 61 s of fake time runs the code countdown past its end
        // without a real wait, after which the button offers a resend.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("重新获取", text(R.id.getCodeBtn));
        tap(R.id.getCodeBtn);
        // Waiting for the button to be disabled again makes sure the resend has been handled
        // before its code is read.
        waitFor(() -> !view(R.id.getCodeBtn).isEnabled());
        // The server keeps the last code sent to each phone, so this is the resent code.
        String code = LeanCloudServer.lastSmsCode("13800000001");
        assertNotNull(code);
        type(R.id.codeTxt, code);
        tap(R.id.nextBtn);
        waitForScreen(HomeFragment.class);
        // Signing in clears the whole back stack, so Home is the root again.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        JSONObject user = LeanCloudServer.find("_User", AVUser.getCurrentUser().getObjectId());
        assertEquals("13800000001", user.getString("username"));
        // The default nickname is the user prefix followed by the server-assigned shortCode.
        assertEquals("用户" + user.getIntValue("shortCode"), user.getString("nickname"));
        assertEquals("client", user.getString("app"));
        assertEquals(ANDROID_ID, user.getString("clientDeviceUUID"));
        assertEquals("全国", user.getString("city"));
        // deref must find a _File row, so a default avatar was stored for the new user.
        assertNotNull(LeanCloudServer.deref(user.get("ava")));
        // The installation row is linked to the new user by objectId and marked with the client
        // role.
        assertEquals(user.getString("objectId"), installation().getString("userId"));
        assertEquals("client", installation().getString("role"));
        assertEquals(true, installation().get("allowNewPush"));
        tap(R.id.myCenterBtn);
        waitForScreen(MyCenterFragment.class);
        // My centre loads the profile asynchronously, so the test waits for the nickname instead
        // of reading it at once.
        waitFor(() -> text(R.id.nicknameLbl).equals(user.getString("nickname")));
        assertEquals("13800000001", text(R.id.phoneLbl));
    }

    /** SMS login rules: 11 digits to ask for a code, 6 to log in; a wrong code fails; a known phone keeps its profile. */
    @Test
    public void smsRules() {
        // signIn registers the phone first, so this test goes through an existing account.
        signIn("13800000002");
        AVUser.logOut();
        openLogin();
        tap(R.id.loginBtn1);
        waitForScreen(LoginCodeFragment.class);
        // Ten digits keep next disabled; the eleven-digit number below enables it.
        type(R.id.phoneTxt, "1380000000");
        assertFalse(view(R.id.nextBtn).isEnabled());
        type(R.id.phoneTxt, "13800000002");
        tap(R.id.nextBtn);
        waitForScreen(LoginCodeNextFragment.class);
        // Five code digits keep next disabled.
        type(R.id.codeTxt, "12345");
        assertFalse(view(R.id.nextBtn).isEnabled());
        String code = LeanCloudServer.lastSmsCode("13800000002");
        // Picks a code that surely differs from the real one: "111111" when the real one is
        // "000000", otherwise "000000".
        type(R.id.codeTxt, code.equals("000000") ? "111111" : "000000");
        tap(R.id.nextBtn);
        assertEquals("验证码错误", dialogMessage());
        type(R.id.codeTxt, code);
        tap(R.id.nextBtn);
        waitForScreen(HomeFragment.class);
        // The nickname from the first sign-in is unchanged after logging in again by SMS.
        assertEquals("用户0002", AVUser.getCurrentUser().getString("nickname"));
    }


    /** A1: the login entry opens the user agreement; WeChat login without WeChat installed only shows a notice. */
    @Test
    public void loginEntryAndRules() {
        openLogin();
        tap(R.id.ruleBtn);
        waitForScreen(RuleFragment.class);
        assertEquals("用户协议", text(R.id.navTitle));
        // RuleFragment's default type is "sign", so the link on the login screen shows the
        // agreement.
        assertTrue(text(R.id.contentLbl).startsWith("1. 用户使用本应用预约婚车"));
        tap(R.id.backBtn);
        waitForScreen(LoginFragment.class);
        // This test has not installed the WeChat package in the package manager, so the tap only
        // shows a notice and the login screen stays on top.
        tap(R.id.loginBtn3);
        assertEquals("您尚未安装微信", dialogMessage());
        assertTrue(top() instanceof LoginFragment);
    }

    /** A3: password login from the login entry lands on Home with the installation bound to the user. */
    @Test
    public void passwordLogin() {
        String id = signIn("13800000003").getObjectId();
        AVUser.logOut();
        openLogin();
        tap(R.id.loginBtn2);
        waitForScreen(LoginPasswordFragment.class);
        type(R.id.phoneTxt, "13800000003");
        tap(R.id.nextBtn);
        waitForScreen(LoginPasswordNextFragment.class);
        // 123456 is the password the account got from signIn.
        type(R.id.passwordTxt, "123456");
        tap(R.id.nextBtn);
        waitForScreen(HomeFragment.class);
        assertEquals(id, AVUser.getCurrentUser().getObjectId());
        assertEquals(id, installation().getString("userId"));
    }

    /** Password login rules: 11 digits, at least 6 characters; a wrong password and an unknown phone fail. */
    @Test
    public void passwordRules() {
        signIn("13800000004");
        AVUser.logOut();
        openLogin();
        tap(R.id.loginBtn2);
        waitForScreen(LoginPasswordFragment.class);
        // Nine digits keep next disabled.
        type(R.id.phoneTxt, "138000000");
        assertFalse(view(R.id.nextBtn).isEnabled());
        type(R.id.phoneTxt, "13800000004");
        tap(R.id.nextBtn);
        waitForScreen(LoginPasswordNextFragment.class);
        // Five characters keep next disabled.
        type(R.id.passwordTxt, "12345");
        assertFalse(view(R.id.nextBtn).isEnabled());
        type(R.id.passwordTxt, "654321");
        tap(R.id.nextBtn);
        // The message matches App.getErrorMessage's wrong-password case.
        assertEquals("密码错误", dialogMessage());
        tap(R.id.backBtn);
        waitForScreen(LoginPasswordFragment.class);
        // An unknown phone still reaches the password step; the failure shows only when login is
        // tried.
        type(R.id.phoneTxt, "13899999999");
        tap(R.id.nextBtn);
        waitForScreen(LoginPasswordNextFragment.class);
        type(R.id.passwordTxt, "123456");
        tap(R.id.nextBtn);
        assertEquals("该用户不存在", dialogMessage());
        assertEquals(null, AVUser.getCurrentUser());
    }

    /** A4: WeChat login of an unknown WeChat account binds a new phone, lands on Home, and next time logs straight in. */
    @Test
    public void wechatLogin() {
        // Unlinking first makes the test WeChat account count as new, so login asks for a phone.
        unlinkWechat();
        installWechat();
        openLogin();
        tap(R.id.loginBtn3);
        waitForScreen(LoginWechatFragment.class);
        // The nickname shown comes from the WeChat profile before any user exists for it.
        assertEquals("StandinUser", text(R.id.nicknameLbl));
        type(R.id.phoneTxt, "13800000005");
        tap(R.id.nextBtn);
        waitForScreen(LoginWechatNextFragment.class);
        type(R.id.codeTxt, LeanCloudServer.lastSmsCode("13800000005"));
        tap(R.id.nextBtn);
        waitForScreen(HomeFragment.class);
        String id = AVUser.getCurrentUser().getObjectId();
        JSONObject user = LeanCloudServer.find("_User", id);
        assertEquals("StandinUser", user.getString("nickname"));
        assertEquals("男", user.getString("gender"));
        // Second round: the WeChat account is now linked, so the tap logs straight in without the
        // phone step.
        AVUser.logOut();
        openLogin();
        tap(R.id.loginBtn3);
        // Both conditions are awaited together, because the screen and the current user change at
        // different moments.
        waitFor(() -> AVUser.getCurrentUser() != null && top() instanceof HomeFragment);
        assertEquals(id, AVUser.getCurrentUser().getObjectId());
    }

    /** WeChat login binding a phone that already has an account links WeChat to it; a wrong code fails. */
    @Test
    public void wechatBindsExistingPhone() {
        // The test WeChat account must be free, so that binding it to this phone's existing user
        // is what gets tested.
        unlinkWechat();
        installWechat();
        String id = signIn("13800000006").getObjectId();
        AVUser.logOut();
        openLogin();
        tap(R.id.loginBtn3);
        waitForScreen(LoginWechatFragment.class);
        type(R.id.phoneTxt, "13800000006");
        tap(R.id.nextBtn);
        waitForScreen(LoginWechatNextFragment.class);
        String code = LeanCloudServer.lastSmsCode("13800000006");
        // Picks a code that surely differs from the real one, as in smsRules.
        type(R.id.codeTxt, code.equals("000000") ? "111111" : "000000");
        tap(R.id.nextBtn);
        assertEquals("验证码错误", dialogMessage());
        type(R.id.codeTxt, code);
        tap(R.id.nextBtn);
        waitForScreen(HomeFragment.class);
        assertEquals(id, AVUser.getCurrentUser().getObjectId());
        JSONObject user = LeanCloudServer.find("_User", id);
        // The existing user gains the weixin_client auth entry instead of a new user being made.
        assertEquals("standin-openid-0001", user.getJSONObject("authData").getJSONObject("weixin_client").getString("openid"));
        assertEquals("StandinUser", user.getString("weixinName_client"));
    }

    /** A5 signed out: both password-login screens open the reset; its login records this phone and binds the installation. */
    @Test
    public void resetPasswordSignedOut() {
        String id = signIn("13800000007").getObjectId();
        AVUser.logOut();
        // Marks the account as last used on another device, so the test can show that the reset
        // login moves it back to this phone.
        JSONObject elsewhere = new JSONObject();
        elsewhere.put("objectId", id);
        elsewhere.put("clientDeviceUUID", "another-phone");
        LeanCloudServer.save("_User", elsewhere);
        openLogin();
        tap(R.id.loginBtn2);
        waitForScreen(LoginPasswordFragment.class);
        type(R.id.phoneTxt, "13800000007");
        tap(R.id.nextBtn);
        waitForScreen(LoginPasswordNextFragment.class);
        // Reset is reachable from both password screens; the back taps check that each one returns
        // to where it was.
        tap(R.id.resetPasswordBtn);
        waitForScreen(ResetPasswordFragment.class);
        tap(R.id.backBtn);
        waitForScreen(LoginPasswordNextFragment.class);
        tap(R.id.backBtn);
        waitForScreen(LoginPasswordFragment.class);
        tap(R.id.resetPasswordBtn);
        waitForScreen(ResetPasswordFragment.class);
        type(R.id.phoneTxt, "13800000007");
        tap(R.id.nextBtn);
        waitForScreen(ResetPasswordNextFragment.class);
        type(R.id.codeTxt, LeanCloudServer.lastSmsCode("13800000007"));
        tap(R.id.nextBtn);
        waitForScreen(ResetPasswordLoginFragment.class);
        type(R.id.passwordTxt, "abcdef");
        tap(R.id.nextBtn);
        waitForScreen(HomeFragment.class);
        assertEquals(id, AVUser.getCurrentUser().getObjectId());
        JSONObject user = LeanCloudServer.find("_User", id);
        // The server stores the password as given, so the new one can be read back.
        assertEquals("abcdef", user.getString("password"));
        assertEquals(ANDROID_ID, user.getString("clientDeviceUUID"));
        assertEquals(id, installation().getString("userId"));
    }

    /** Signed-out reset checks: 11 digits, an unknown phone, a 6-character code, 6-character password, a wrong code. */
    @Test
    public void resetPasswordRules() {
        signIn("13800000009");
        AVUser.logOut();
        openLogin();
        tap(R.id.loginBtn2);
        waitForScreen(LoginPasswordFragment.class);
        tap(R.id.resetPasswordBtn);
        waitForScreen(ResetPasswordFragment.class);
        type(R.id.phoneTxt, "1380000000");
        assertFalse(view(R.id.nextBtn).isEnabled());
        // A well-formed but unknown phone is refused at the first step.
        type(R.id.phoneTxt, "13811111111");
        tap(R.id.nextBtn);
        assertEquals("该用户不存在", dialogMessage());
        type(R.id.phoneTxt, "13800000009");
        tap(R.id.nextBtn);
        waitForScreen(ResetPasswordNextFragment.class);
        type(R.id.codeTxt, "12345");
        assertFalse(view(R.id.nextBtn).isEnabled());
        String code = LeanCloudServer.lastSmsCode("13800000009");
        // A wrong code is checked only when the new password is submitted, so the flow still
        // reaches the password screen.
        type(R.id.codeTxt, code.equals("000000") ? "111111" : "000000");
        tap(R.id.nextBtn);
        waitForScreen(ResetPasswordLoginFragment.class);
        type(R.id.passwordTxt, "abcde");
        assertFalse(view(R.id.nextBtn).isEnabled());
        type(R.id.passwordTxt, "abcdef");
        tap(R.id.nextBtn);
        assertEquals("验证码错误", dialogMessage());
        // A failed reset leaves no one signed in.
        assertEquals(null, AVUser.getCurrentUser());
    }

    /** A5 signed in: settings -> reset password (own phone) -> code -> new password -> logged in again on Home. */
    @Test
    public void resetPasswordSignedIn() {
        String id = signIn("13800000008").getObjectId();
        openSettings();
        tap(R.id.forgotPasswordBgView);
        waitForScreen(ResetPasswordFragment.class);
        // Signed in, the phone field holds the user's own number and cannot be edited.
        assertEquals("13800000008", text(R.id.phoneTxt));
        assertFalse(view(R.id.phoneTxt).isEnabled());
        tap(R.id.nextBtn);
        waitForScreen(ResetPasswordNextFragment.class);
        assertEquals("13800000008", text(R.id.phoneLbl));
        type(R.id.codeTxt, LeanCloudServer.lastSmsCode("13800000008"));
        tap(R.id.nextBtn);
        waitForScreen(ResetPasswordLoginFragment.class);
        type(R.id.passwordTxt, "newpass1");
        tap(R.id.nextBtn);
        waitForScreen(HomeFragment.class);
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(id, AVUser.getCurrentUser().getObjectId());
        assertEquals("newpass1", LeanCloudServer.find("_User", id).getString("password"));
    }

    /** A6: signed out, every account entry asks for login; signed in, each opens its screen. */
    @Test
    public void myCentreEntries() {
        // entries and screens are matched by index; the last entry, the profile header, opens
        // login when signed out and EditInfoFragment when signed in.
        int[] entries = {R.id.orderBgView, R.id.walletBgView, R.id.inviteBgView, R.id.csBgView, R.id.downloadBgView, R.id.settingBgView, R.id.signInView};
        waitForScreen(HomeFragment.class);
        tap(R.id.myCenterBtn);
        waitForScreen(MyCenterFragment.class);
        assertEquals("点击登录", text(R.id.phoneLbl));
        // Signed out, every entry goes to login, and back returns to my centre.
        for (int entry : entries) {
            tap(entry);
            waitForScreen(LoginFragment.class);
            tap(R.id.backBtn);
            waitForScreen(MyCenterFragment.class);
        }
        signIn("13800000010");
        // Granted before the loop, which also opens EditInfoFragment.
        grantPhotoPermissions();
        Class<?>[] screens = {MyOrderFragment.class, WalletFragment.class, InviteFragment.class, ConversationFragment.class,
                DownloadFragment.class, SettingFragment.class, EditInfoFragment.class};
        for (int i = 0; i < entries.length; i++) {
            // Returns to Home before each pass. After the first pass the stack is already empty,
            // so this pop does nothing.
            activity.getSupportFragmentManager().popBackStackImmediate();
            tap(R.id.myCenterBtn);
            waitForScreen(MyCenterFragment.class);
            // Waits until the profile shows the signed-in nickname, so each entry acts as signed
            // in.
            waitFor(() -> text(R.id.nicknameLbl).equals("用户0010"));
            tap(entries[i]);
            // asSubclass turns the Class<?> from the array into the Fragment class type that
            // waitForScreen takes.
            waitForScreen(screens[i].asSubclass(androidx.fragment.app.Fragment.class));
            // Pops every entry inclusively, so the next pass starts from Home.
            activity.getSupportFragmentManager().popBackStackImmediate(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
            waitForScreen(HomeFragment.class);
        }
    }

    /** A6: the avatar opens its preview; a sign-in on another phone logs this one out back to Home. */
    @Test
    public void myCentreAvatarAndOtherDevice() {
        String id = signIn("13800000011").getObjectId();
        JSONObject change = new JSONObject();
        change.put("objectId", id);
        // Points the user's avatar at the first stored file, so the avatar has a URL to preview.
        change.put("ava", LeanCloudServer.pointer("_File", LeanCloudServer.all("_File").get(0).getString("objectId")));
        LeanCloudServer.save("_User", change);
        waitForScreen(HomeFragment.class);
        tap(R.id.myCenterBtn);
        waitForScreen(MyCenterFragment.class);
        waitFor(() -> text(R.id.nicknameLbl).equals("用户0011"));
        tap(R.id.avaImg);
        waitForScreen(ImagePreviewFragment.class);
        // The preview reads its URLs from App.imageUrlArray_GV, which holds the avatar's URL here.
        assertEquals(LeanCloudServer.all("_File").get(0).getString("url"), App.getInstance().imageUrlArray_GV.get(0));
        // A new clientDeviceUUID on the server acts like a sign-in on another phone; my centre
        // shows the notice once it is back on top after the pop below.
        change.put("clientDeviceUUID", "another-phone");
        LeanCloudServer.save("_User", change);
        activity.getSupportFragmentManager().popBackStackImmediate();
        waitForScreen(MyCenterFragment.class);
        AlertDialog d = waitForDialog();
        assertEquals("您的账号已在别的设备上登录", shadowOf(d).getMessage().toString());
        // Confirming the notice signs out and clears the back stack.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForScreen(HomeFragment.class);
        assertEquals(null, AVUser.getCurrentUser());
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    /** A7: nickname, gender and an avatar picked from the gallery are saved and shown again; invite code and QR show. */
    @Test
    public void editProfile() throws Exception {
        String id = signIn("13800000012").getObjectId();
        grantPhotoPermissions();
        openEditInfo();
        assertEquals("用户0012", text(R.id.nicknameTxt));
        assertEquals("13800000012", text(R.id.phoneLbl));
        String shortCode = String.valueOf(LeanCloudServer.find("_User", id).get("shortCode"));
        assertEquals(shortCode, text(R.id.shortCodeLbl));
        waitFor(() -> ((ImageView) view(R.id.qrCodeImg)).getDrawable() != null);
        // A nickname of only spaces counts as empty.
        type(R.id.nicknameTxt, "  ");
        tap(R.id.okBtn);
        assertEquals("请输入昵称", dialogMessage());
        type(R.id.nicknameTxt, "小明");
        // okBtn's clicks are throttled to one a second, and the last tap was less than a second
        // ago.
        tapLater(R.id.okBtn);
        assertEquals("请上传头像", dialogMessage());
        ((ViewGroup) view(R.id.segment)).getChildAt(1).performClick();
        ContentValues row = new ContentValues(); // the picked image's MediaStore row
        row.put(MediaStore.Images.Media.DISPLAY_NAME, "picked.png");
        row.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        Cursor c = activity.getContentResolver().query(uri, null, null, null, null);
        c.moveToFirst();
        // The row's DATA column gives a path; the test creates its folder and writes a real 40 by
        // 40 PNG there for the app to read.
        File picked = new File(c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA)));
        picked.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        tap(R.id.avaBgView);
        // Tapping the avatar starts a pick intent, which Robolectric records instead of opening a
        // gallery. receiveResult then hands back the row's URI as if the user had picked it.
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        tapLater(R.id.okBtn);
        waitForScreen(MyCenterFragment.class);
        JSONObject user = LeanCloudServer.find("_User", id);
        assertEquals("小明", user.getString("nickname"));
        // The gender comes from child 1 of the gender segment, tapped before the picture was set
        // up.
        assertEquals("女", user.getString("gender"));
        JSONObject file = LeanCloudServer.deref(user.get("ava"));
        // Compares the bytes fetched from the uploaded file's URL with the picked file, so the
        // upload is the same image.
        assertArrayEquals(Files.readAllBytes(picked.toPath()), new URL(file.getString("url")).openStream().readAllBytes());
        waitFor(() -> text(R.id.nicknameLbl).equals("小明"));
        tap(R.id.avaImg);
        waitForScreen(ImagePreviewFragment.class);
        assertEquals(file.getString("url"), App.getInstance().imageUrlArray_GV.get(0));
    }

    /** A7: WeChat is bound to the signed-in user and unbound again, under the same auth name login uses. */
    @Test
    public void bindAndUnbindWechat() {
        // Frees the WeChat account so this user can bind it.
        unlinkWechat();
        installWechat();
        grantPhotoPermissions();
        String id = signIn("13800000013").getObjectId();
        openEditInfo();
        assertEquals("立即绑定", text(R.id.weixinBtn));
        tap(R.id.weixinBtn);
        waitFor(() -> text(R.id.weixinLbl).equals("已绑定微信：StandinUser"));
        // Binding writes the weixin_client auth entry, the same name that login looks up.
        assertTrue(LeanCloudServer.find("_User", id).getJSONObject("authData").containsKey("weixin_client"));
        assertEquals("解除绑定", text(R.id.weixinBtn));
        // The second tap comes within a second of the first, so it waits out the throttle.
        tapLater(R.id.weixinBtn);
        waitFor(() -> text(R.id.weixinLbl).equals("绑定微信：无"));
        assertFalse(LeanCloudServer.find("_User", id).getJSONObject("authData").containsKey("weixin_client"));
        // Unbinding also sets the stored WeChat name to an empty string.
        assertEquals("", LeanCloudServer.find("_User", id).getString("weixinName_client"));
    }

    /** A6: leaving my centre before its profile has loaded goes back to Home and the app keeps running. */
    @Test
    public void leaveMyCentreWhileLoading() {
        signIn("13800000025");
        waitForScreen(HomeFragment.class);
        Throwable[] crash = new Throwable[1];
        RxJavaPlugins.setErrorHandler(e -> crash[0] = e); // what a callback throws; on a phone it ends the app
        try {
            view(R.id.myCenterBtn).performClick();
            activity.getSupportFragmentManager().executePendingTransactions(); // my centre starts its fetch
            activity.getSupportFragmentManager().popBackStackImmediate(); // and is left before it returns
            // Waits until the latest dialog has closed, then idles, so any late callback has run
            // before the checks.
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
            idle();
        } finally {
            // Restores RxJava's default handler, so later tests see errors as usual.
            RxJavaPlugins.reset();
        }
        assertEquals(null, crash[0]);
        assertTrue(top() instanceof HomeFragment);
    }

    /** A8: settings open edit info, push settings (stored on user and installation), about, and log out. */
    @Test
    public void settings() {
        String id = signIn("13800000014").getObjectId();
        openSettings();
        tap(R.id.editInfoBgView);
        waitForScreen(EditInfoFragment.class);
        tap(R.id.backBtn);
        waitForScreen(SettingFragment.class);
        tap(R.id.noticeBgView);
        waitForScreen(PushSettingFragment.class);
        CompoundButton newPush = (CompoundButton) view(R.id.newPushSwitch);
        // A new user starts with both options on.
        assertTrue(newPush.isChecked() && ((CompoundButton) view(R.id.soundSwitch)).isChecked());
        newPush.performClick();
        // Turning new-order push off must reach both the user field and the installation field.
        waitFor(() -> Boolean.FALSE.equals(LeanCloudServer.find("_User", id).get("allowNewPush_client"))
                && Boolean.FALSE.equals(installation().get("allowNewPush")));
        // The sound option keeps its value.
        assertEquals(true, LeanCloudServer.find("_User", id).get("allowSound_client"));
        tap(R.id.backBtn);
        waitForScreen(SettingFragment.class);
        tap(R.id.aboutBgView);
        waitForScreen(AboutFragment.class);
        assertTrue(text(R.id.versionLbl).startsWith("版本 "));
        tap(R.id.backBtn);
        waitForScreen(SettingFragment.class);
        tap(R.id.logoutBtn);
        waitForScreen(HomeFragment.class);
        assertEquals(null, AVUser.getCurrentUser());
        // Logging out unlinks the installation, which the server stores as an empty userId.
        waitFor(() -> "".equals(installation().getString("userId")));
        tap(R.id.myCenterBtn);
        waitForScreen(MyCenterFragment.class);
        assertEquals("未登录", text(R.id.nicknameLbl));
    }

    /** Leaving the WeChat, reset and SMS login screens while their requests run: no crash, and a login that goes on binds this phone. */
    @Test
    public void leaveWhileRequestRuns() {
        String id = signIn("13800000016").getObjectId();
        AVUser.logOut();
        // The account is linked to WeChat, so loginBtn3 logs straight in.
        linkWechat(id);
        installWechat();
        // Treats the closing of the latest alert dialog as the request having answered.
        java.util.function.BooleanSupplier waitGone = () -> !ShadowAlertDialog.getLatestAlertDialog().isShowing();
        openLogin();
        // Goes back straight after the WeChat tap; the login still finishes and binds this
        // installation to the user.
        tapAndWait(R.id.loginBtn3, true, () -> id.equals(installation().getString("userId")));
        waitForScreen(MyCenterFragment.class);
        AVUser.logOut();
        // Moves the account to another device again, so each later login must record this phone
        // anew.
        elsewhere(id);
        tap(R.id.signInView);
        waitForScreen(LoginFragment.class);
        tap(R.id.loginBtn2);
        waitForScreen(LoginPasswordFragment.class);
        tap(R.id.resetPasswordBtn);
        waitForScreen(ResetPasswordFragment.class);
        type(R.id.phoneTxt, "13800000016");
        // Goes back while the reset's phone check runs, which lands on the password screen, where
        // reset is tapped again.
        tapAndWait(R.id.nextBtn, true, waitGone);
        tap(R.id.resetPasswordBtn);
        waitForScreen(ResetPasswordFragment.class);
        type(R.id.phoneTxt, "13800000016");
        tap(R.id.nextBtn);
        waitForScreen(ResetPasswordNextFragment.class);
        type(R.id.codeTxt, LeanCloudServer.lastSmsCode("13800000016"));
        tap(R.id.nextBtn);
        waitForScreen(ResetPasswordLoginFragment.class);
        type(R.id.passwordTxt, "abcdef");
        // Goes back while the reset login runs; it must still record this phone as the user's
        // device.
        tapAndWait(R.id.nextBtn, true, waitGone);
        assertEquals(ANDROID_ID, LeanCloudServer.find("_User", id).getString("clientDeviceUUID"));
        AVUser.logOut();
        elsewhere(id);
        // Clears the stack, so openLogin can start from Home.
        activity.getSupportFragmentManager().popBackStackImmediate(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        openLogin();
        tap(R.id.loginBtn1);
        waitForScreen(LoginCodeFragment.class);
        type(R.id.phoneTxt, "13800000016");
        // Goes back while the code is being sent, landing on the login entry, so loginBtn1 is
        // tapped again.
        tapAndWait(R.id.nextBtn, true, waitGone);
        tap(R.id.loginBtn1);
        waitForScreen(LoginCodeFragment.class);
        type(R.id.phoneTxt, "13800000016");
        tap(R.id.nextBtn);
        waitForScreen(LoginCodeNextFragment.class);
        type(R.id.codeTxt, LeanCloudServer.lastSmsCode("13800000016"));
        tapAndWait(R.id.nextBtn, true, waitGone);
        assertEquals(ANDROID_ID, LeanCloudServer.find("_User", id).getString("clientDeviceUUID"));
    }

    /** A8: logging out with no network still signs out to Home, with no crash. */
    @Test
    public void logoutOffline() {
        signIn("13800000017");
        openSettings();
        // With the server stopped, every request fails as it would with no network.
        LeanCloudServer.stop();
        // No back press, and an answer that is true at once, so it only waits the extra half
        // second and checks for a crash.
        tapAndWait(R.id.logoutBtn, false, () -> true);
        waitForScreen(HomeFragment.class);
        assertEquals(null, AVUser.getCurrentUser());
    }

    /** The older sign-up screen checks the phone and passwords on the sign-up tap as well. */
    @Test
    public void signUpChecks() {
        open(new SignUpFragment());
        type(R.id.phoneTxt, "13800000018");
        type(R.id.passwordTxt, "123456");
        type(R.id.repeatPasswordTxt, "123456");
        tap(R.id.getCodeBtn);
        // The code request must succeed before the password checks on the sign-up tap can be
        // reached.
        assertEquals("验证码获取成功", dialogMessage());
        type(R.id.codeTxt, LeanCloudServer.lastSmsCode("13800000018"));
        type(R.id.passwordTxt, "12");
        type(R.id.repeatPasswordTxt, "12");
        tap(R.id.signUpBtn);
        assertEquals("请输入至少6位密码", dialogMessage());
        type(R.id.passwordTxt, "1234567");
        type(R.id.repeatPasswordTxt, "1234568");
        tap(R.id.signUpBtn);
        assertEquals("两次输入的密码不一致", dialogMessage());
        // Neither failed check signs anyone in.
        assertEquals(null, AVUser.getCurrentUser());
        type(R.id.repeatPasswordTxt, "1234567");
        tap(R.id.signUpBtn);
        waitForScreen(HomeFragment.class);
        assertEquals("1234567", LeanCloudServer.find("_User", AVUser.getCurrentUser().getObjectId()).getString("password"));
    }

    /** The older sign-in screen's WeChat login of a linked account lands on Home. */
    @Test
    public void signInWechat() {
        String id = signIn("13800000019").getObjectId();
        AVUser.logOut();
        // Links the test WeChat account to this user, so the older screen's WeChat button logs
        // straight in.
        linkWechat(id);
        open(new SignInFragment());
        tap(R.id.weixinBtn);
        waitForScreen(HomeFragment.class);
        assertEquals(id, AVUser.getCurrentUser().getObjectId());
    }

    /**
     * Pushes a screen that no tap path reaches, the same way HomeFragment's buttons do, so back
     * returns to Home.
     */
    private void open(androidx.fragment.app.Fragment screen) {
        waitForScreen(HomeFragment.class);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, screen).addToBackStack("home").commit();
        waitForScreen(screen.getClass());
    }

    /**
     * Unlinks every user first, so only this user holds the test WeChat account, then gives it the
     * fixed openid under weixin_client.
     */
    private void linkWechat(String id) {
        unlinkWechat();
        JSONObject link = new JSONObject();
        link.put("objectId", id);
        link.put("authData", JSONObject.parseObject("{\"weixin_client\":{\"openid\":\"standin-openid-0001\"}}"));
        LeanCloudServer.save("_User", link);
    }

    /** Records another phone as the user's device, as a sign-in there does. */
    private void elsewhere(String id) {
        JSONObject change = new JSONObject();
        change.put("objectId", id);
        change.put("clientDeviceUUID", "another-phone");
        LeanCloudServer.save("_User", change);
    }

    /** Taps the button (and goes back at once if leave), waits until answered and a moment more; the main thread must not crash. */
    private void tapAndWait(int button, boolean leave, java.util.function.BooleanSupplier answered) {
        // A one-element array, because the handler lambda can only capture effectively final
        // locals.
        Throwable[] crash = new Throwable[1];
        Thread main = Thread.currentThread();
        Thread.UncaughtExceptionHandler before = main.getUncaughtExceptionHandler();
        main.setUncaughtExceptionHandler((t, e) -> crash[0] = e); // on a phone, this ends the app
        try {
            view(button).performClick();
            // Back is pressed right after the click, while the request is still running.
            if (leave) activity.getOnBackPressedDispatcher().onBackPressed();
            waitFor(answered);
            // The extra 500 ms lets callbacks that arrive after the answer run, so a late crash is
            // still caught.
            long end = System.currentTimeMillis() + 500;
            waitFor(() -> System.currentTimeMillis() > end);
        } finally {
            // Restored in finally, even when a wait fails, so later tests keep the normal handler.
            main.setUncaughtExceptionHandler(before);
        }
        assertEquals(null, crash[0]);
    }

    /** A9: notices and help show the rows of the app the screens ask for; help opens one answer at a time. */
    @Test
    public void noticesAndHelp() {
        // Adds a notice that the screen must not list: the count below stays at two.
        JSONObject other = new JSONObject();
        other.put("app", "client");
        other.put("title", "其他须知");
        other.put("content", "不在这里显示");
        LeanCloudServer.save("Notice", other);
        waitForScreen(HomeFragment.class);
        tap(R.id.myCenterBtn);
        waitForScreen(MyCenterFragment.class);
        tap(R.id.noticeBtn);
        waitForScreen(NoticeFragment.class);
        RecyclerView notices = (RecyclerView) view(R.id.listView);
        waitFor(() -> notices.getAdapter().getItemCount() == 2);
        // measure and layout give the RecyclerView a size, so it creates child views that can be
        // read.
        notices.measure(0, 0);
        notices.layout(0, 0, 1080, 1920);
        String first = ((TextView) notices.getChildAt(0).findViewById(R.id.titleLbl)).getText().toString();
        // The two notices may come in either order.
        assertTrue(first.equals("平台公告") || first.equals("春节安排"));
        tap(R.id.backBtn);
        waitForScreen(MyCenterFragment.class);
        tap(R.id.helpBgView);
        waitForScreen(HelpFragment.class);
        ExpandableListView help = (ExpandableListView) view(R.id.listView);
        waitFor(() -> help.getExpandableListAdapter() != null && help.getExpandableListAdapter().getGroupCount() == 3);
        assertEquals("如何预订婚车？", ((TextView) help.getExpandableListAdapter().getGroupView(0, false, null, help).findViewById(R.id.titleLbl)).getText());
        // Expanding group 1 must collapse group 0; idle runs any posted work before the check.
        help.expandGroup(0);
        help.expandGroup(1);
        idle();
        assertTrue(help.isGroupExpanded(1) && !help.isGroupExpanded(0));
        assertEquals("选择报名的车主后，按页面提示用支付宝支付定金。",
                ((TextView) help.getExpandableListAdapter().getChildView(1, 0, true, null, help).findViewById(R.id.contentLbl)).getText());
    }

    /** A10: customer service and download pages open from my centre and go back. */
    @Test
    public void serviceAndDownloadPages() {
        signIn("13800000015");
        waitForScreen(HomeFragment.class);
        tap(R.id.myCenterBtn);
        waitForScreen(MyCenterFragment.class);
        tap(R.id.csBgView);
        waitForScreen(ConversationFragment.class);
        tap(R.id.backBtn);
        waitForScreen(MyCenterFragment.class);
        tap(R.id.downloadBgView);
        waitForScreen(DownloadFragment.class);
        tap(R.id.backBtn);
        waitForScreen(MyCenterFragment.class);
    }
    /**
     * Signed out, the header of my centre opens login.
     */
    private void openLogin() {
        waitForScreen(HomeFragment.class);
        tap(R.id.myCenterBtn);
        waitForScreen(MyCenterFragment.class);
        tap(R.id.signInView);
        waitForScreen(LoginFragment.class);
    }

    /**
     * Signed in, the same header opens the profile editor instead.
     */
    private void openEditInfo() {
        waitForScreen(HomeFragment.class);
        tap(R.id.myCenterBtn);
        waitForScreen(MyCenterFragment.class);
        tap(R.id.signInView);
        waitForScreen(EditInfoFragment.class);
    }

    /** Taps a button whose clicks are throttled to one a second, after that second. */
    private void tapLater(int id) {
        // 1100 ms clears the 1000 ms throttleFirst window with a margin.
        try {
            Thread.sleep(1100);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        tap(id);
    }

    private void openSettings() {
        waitForScreen(HomeFragment.class);
        tap(R.id.myCenterBtn);
        waitForScreen(MyCenterFragment.class);
        tap(R.id.settingBgView);
        waitForScreen(SettingFragment.class);
    }

    /**
     * Registers the package that App.isHaveWeixin checks, so the app treats WeChat as installed.
     */
    private void installWechat() {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(activity.getPackageManager()).installPackage(wechat);
    }

    /** Frees the stand-in WeChat account from whichever user an earlier test linked it to. */
    private void unlinkWechat() {
        // Every user with any authData gets an empty object, which removes all of its auth links,
        // not only WeChat.
        for (JSONObject u : LeanCloudServer.all("_User")) {
            if (u.get("authData") == null) continue;
            JSONObject change = new JSONObject();
            change.put("objectId", u.getString("objectId"));
            change.put("authData", new JSONObject());
            LeanCloudServer.save("_User", change);
        }
    }

    /** This phone's installation as the server stores it. */
    private JSONObject installation() {
        // Matches by installationId because the server holds installations from other tests too.
        // When none matches, an empty JSONObject comes back, so getString gives null instead of
        // throwing.
        String mine = AVInstallation.getCurrentInstallation().getInstallationId();
        return LeanCloudServer.all("_Installation").stream().filter(i -> mine.equals(i.getString("installationId"))).findFirst().orElse(new JSONObject());
    }

    private void grantPhotoPermissions() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void type(int id, String value) {
        ((EditText) view(id)).setText(value);
        // Runs work posted by the text change, so enabled states are current for the next check.
        idle();
    }

    /** Waits for a showing AlertDialog other than the wait dialog. */
    private AlertDialog waitForDialog() {
        // The wait dialog is told apart by having no message.
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && shadowOf(d).getMessage() != null && shadowOf(d).getMessage().length() > 0;
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits for an AlertDialog other than the wait dialog, closes it and returns its message. */
    private String dialogMessage() {
        AlertDialog d = waitForDialog();
        // Dismissed before returning, so the screen is on top again and a later waitForDialog does
        // not find this dialog still showing.
        d.dismiss();
        return shadowOf(d).getMessage().toString();
    }
}
