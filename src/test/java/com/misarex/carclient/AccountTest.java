package com.misarex.carclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import com.alibaba.fastjson.JSONObject;

import cn.leancloud.AVUser;
import standin.leancloud.LeanCloudServer;

/** Account jobs A1-A10: login, sign-up, reset password, my centre, profile, settings, notices, help. */
public class AccountTest extends JobTest {

    /** A2: a new phone signs up with an SMS code (resent after the countdown) and lands on Home signed in. */
    @Test
    public void smsSignUp() {
        openLogin();
        tap(R.id.loginBtn1);
        waitForScreen(LoginCodeFragment.class);
        type(R.id.phoneTxt, "13800000001");
        assertTrue(view(R.id.nextBtn).isEnabled());
        tap(R.id.nextBtn);
        waitForScreen(LoginCodeNextFragment.class);
        assertEquals("13800000001", text(R.id.phoneLbl));
        assertFalse(view(R.id.getCodeBtn).isEnabled());
        String first = LeanCloudServer.lastSmsCode("13800000001");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("重新获取", text(R.id.getCodeBtn));
        tap(R.id.getCodeBtn);
        waitFor(() -> !view(R.id.getCodeBtn).isEnabled());
        String code = LeanCloudServer.lastSmsCode("13800000001");
        assertNotNull(code);
        type(R.id.codeTxt, code);
        tap(R.id.nextBtn);
        waitForScreen(HomeFragment.class);
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        JSONObject user = LeanCloudServer.find("_User", AVUser.getCurrentUser().getObjectId());
        assertEquals("13800000001", user.getString("username"));
        assertEquals("用户" + user.getIntValue("shortCode"), user.getString("nickname"));
        assertEquals("client", user.getString("app"));
        assertEquals(ANDROID_ID, user.getString("clientDeviceUUID"));
        assertEquals("全国", user.getString("city"));
        assertNotNull(LeanCloudServer.deref(user.get("ava")));
        assertTrue(LeanCloudServer.all("_Installation").stream().anyMatch(i -> user.getString("objectId").equals(i.getString("userId"))
                && "client".equals(i.getString("role")) && Boolean.TRUE.equals(i.get("allowNewPush"))));
        tap(R.id.myCenterBtn);
        waitForScreen(MyCenterFragment.class);
        waitFor(() -> text(R.id.nicknameLbl).equals(user.getString("nickname")));
        assertEquals("13800000001", text(R.id.phoneLbl));
    }

    /** SMS login rules: 11 digits to ask for a code, 6 to log in; a wrong code fails; a known phone keeps its profile. */
    @Test
    public void smsRules() {
        signIn("13800000002");
        AVUser.logOut();
        openLogin();
        tap(R.id.loginBtn1);
        waitForScreen(LoginCodeFragment.class);
        type(R.id.phoneTxt, "1380000000");
        assertFalse(view(R.id.nextBtn).isEnabled());
        type(R.id.phoneTxt, "13800000002");
        tap(R.id.nextBtn);
        waitForScreen(LoginCodeNextFragment.class);
        type(R.id.codeTxt, "12345");
        assertFalse(view(R.id.nextBtn).isEnabled());
        String code = LeanCloudServer.lastSmsCode("13800000002");
        type(R.id.codeTxt, code.equals("000000") ? "111111" : "000000");
        tap(R.id.nextBtn);
        assertEquals("验证码错误", dialogMessage());
        type(R.id.codeTxt, code);
        tap(R.id.nextBtn);
        waitForScreen(HomeFragment.class);
        assertEquals("用户0002", AVUser.getCurrentUser().getString("nickname"));
    }

    private void openLogin() {
        waitForScreen(HomeFragment.class);
        tap(R.id.myCenterBtn);
        waitForScreen(MyCenterFragment.class);
        tap(R.id.signInView);
        waitForScreen(LoginFragment.class);
    }

    private void type(int id, String value) {
        ((EditText) view(id)).setText(value);
        idle();
    }

    /** Waits for an AlertDialog other than the wait dialog and returns its message. */
    private String dialogMessage() {
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && shadowOf(d).getMessage() != null && shadowOf(d).getMessage().length() > 0;
        });
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
