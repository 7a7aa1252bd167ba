/*
 * Base for these Robolectric tests. Before each test it starts LeanCloudServer once at the app's
 * server URL, clears its data, logs out any cached user, fixes the device id and launches
 * MainActivity. Subclasses then sign in with signIn and use the helpers, which all look into the
 * fragment in fragment_container, so they act on whichever screen is on top.
 */
package com.misarex.carclient;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import com.alibaba.fastjson.JSONObject;

import cn.leancloud.AVUser;
import standin.leancloud.LeanCloudServer;

/** Starts the LeanCloud stand-in and MainActivity as a user's phone does, and taps through the screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
    /**
     * Written both to Settings.Secure and to each signed-in user's clientDeviceUUID, so the two
     * match.
     */
    protected static final String ANDROID_ID = "robolectric-phone-1";
    protected MainActivity activity;

    @Before
    public void startApp() {
        LeanCloudServer.startOnce(RuntimeEnvironment.getApplication().getString(R.string.leancloud_server_url));
        // Started once per run but cleared before every test, so each test begins with no stored
        // rows.
        LeanCloudServer.reset();
        // Logs out any user cached by an earlier test before the activity starts.
        AVUser.logOut();
        // the phone's id, which login stores as clientDeviceUUID and my centre checks
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    /** Stores a client user (phone, password "123456", the defaults sign-up gives) and signs it in. */
    protected AVUser signIn(String phone) {
        JSONObject user = new JSONObject();
        user.put("username", phone);
        user.put("mobilePhoneNumber", phone);
        user.put("password", "123456");
        // The last four digits of the phone, e.g. "13800000102" gives "用户0102".
        user.put("nickname", "用户" + phone.substring(7));
        user.put("app", "client");
        user.put("allowNewPush_client", true);
        user.put("allowSound_client", true);
        user.put("province", "全国");
        user.put("city", "全国");
        user.put("district", "");
        user.put("clientDeviceUUID", ANDROID_ID);
        LeanCloudServer.save("_User", user);
        AVUser[] signedIn = new AVUser[1];
        // logIn is asynchronous; the array holds the user for the wait below.
        AVUser.logIn(phone, "123456").subscribe(u -> signedIn[0] = u);
        waitFor(() -> signedIn[0] != null);
        return signedIn[0];
    }

    /** Runs the main looper until the condition holds, giving the SDK's network threads time. */
    protected void waitFor(BooleanSupplier condition) {
        // A ten-second real-time limit; past it the test fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    protected <T extends Fragment> T waitForScreen(Class<T> type) {
        // The view must exist too, so view and text can read it without a null.
        waitFor(() -> type.isInstance(top()) && top().getView() != null);
        return type.cast(top());
    }

    protected View view(int id) {
        return top().getView().findViewById(id);
    }

    protected void tap(int id) {
        view(id).performClick();
        // Runs what the click posted to the main looper before the next step.
        idle();
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }
}
