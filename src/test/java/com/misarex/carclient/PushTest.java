/*
 * Drives MainActivity through push messages and checks what they open. payload builds the JSON a
 * push carries, push broadcasts it and reads back the notification posted under id 1, and
 * tapNotification fires that notification's content intent and waits for the screen it opens. The
 * tests check the notification text, which screen and order globals each vc selects, that a launch
 * intent carrying the same extra does the same, and that a recreated activity restores only Home.
 * They also check that a touch outside the focused field hides the keyboard, and that the
 * enterprise certification form saves to LeanCloudServer. fill and pick feed that form.
 */
package com.misarex.carclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import cn.leancloud.AVObject;
import cn.leancloud.AVUser;
import io.reactivex.plugins.RxJavaPlugins;
import standin.leancloud.LeanCloudServer;

/** S2-S4 and E1: a push posts a notification, tapping it opens its screen, the keyboard, enterprise certification. */
public class PushTest extends JobTest {

    /**
     * Builds the payload a push carries: vc selects the screen, alert becomes the notification
     * text and objectId names the order. For example, payload("Over", "o1") gives a JSON object
     * with exactly those three keys.
     */
    private static String payload(String vc, String objectId) {
        JSONObject p = new JSONObject();
        p.put("vc", vc);
        p.put("alert", "您的订单有新消息");
        p.put("objectId", objectId);
        return p.toJSONString();
    }

    /** The backend's push: a broadcast with the custom action, as LeanCloud's push service sends it. */
    private Notification push(String data) {
        // The payload travels in the com.avoscloud.Data extra of the custom PUSH action. idle is
        // called so the receiver has handled the broadcast before the notification is read.
        activity.sendBroadcast(new Intent("com.misarex.carclient.PUSH").putExtra("com.avoscloud.Data", data));
        idle();
        // Returns the notification posted with id 1, or null if none was posted, which the no-vc
        // case relies on. The tests read every push back under this one id, so each read sees the
        // latest push.
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    /**
     * Sends the notification's PendingIntent as a user tap would, then waits for the given screen
     * and returns it. If the push posted no notification, the call on a null result throws before
     * any wait.
     */
    private <T extends Fragment> T tapNotification(String vc, String objectId, Class<T> screen) throws Exception {
        push(payload(vc, objectId)).contentIntent.send();
        idle();
        return waitForScreen(screen);
    }

    @Test
    public void pushPostsNotificationWithAlert() {
        // A payload without vc posts nothing. One with vc but no alert still posts, with empty
        // text.
        assertNull(push("{\"alert\":\"无vc\"}"));
        assertEquals("", push("{\"vc\":\"OrderDetailVC\"}").extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Notification n = push(payload("OrderDetailVC", "o1"));
        assertEquals("您的订单有新消息", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The title comes from the app_name resource, not from the payload.
        assertEquals(activity.getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void notificationOpensTheScreenOfItsVc() throws Exception {
        // Keeps this Home instance so later steps can check that Back returns to the same fragment
        // rather than to a new one.
        Fragment home = waitForScreen(HomeFragment.class);
        // Each vc maps to a screen and an order status index. Over opens OrderDetailStartFragment
        // with 4, StartOrderVC opens the same screen with 2, and OrderDetailVC opens
        // OrderDetailCallingFragment with 1. In each case objectId lands in orderObjectId_GV.
        tapNotification("Over", "o1", OrderDetailStartFragment.class);
        assertEquals("o1", App.getInstance().orderObjectId_GV);
        assertEquals(4, App.getInstance().orderStatusIndex_GV);
        tapNotification("StartOrderVC", "o2", OrderDetailStartFragment.class);
        assertEquals("o2", App.getInstance().orderObjectId_GV);
        assertEquals(2, App.getInstance().orderStatusIndex_GV);
        tapNotification("OrderDetailVC", "o3", OrderDetailCallingFragment.class);
        assertEquals("o3", App.getInstance().orderObjectId_GV);
        assertEquals(1, App.getInstance().orderStatusIndex_GV);
        tap(R.id.backBtn); // Back leaves a screen that a notification opened, to Home beneath
        assertEquals(home, waitForScreen(HomeFragment.class));
        tapNotification("UploadEnterpriseVC", "", UploadEnterpriseFragment.class);
        // A full hardware Back press, down then up, dispatched to the activity rather than through
        // a button on the screen.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(home, waitForScreen(HomeFragment.class));
        tapNotification("UploadEnterpriseVC", "", UploadEnterpriseFragment.class);
        // NoticeVC also shows a HomeFragment, but as a new instance, not the one kept at the
        // start.
        assertNotSame(home, tapNotification("NoticeVC", "", HomeFragment.class));

        // Cold start: the same payload under the same extra key on the launch intent opens the
        // order screen without any broadcast.
        Intent launch = new Intent(activity, MainActivity.class).putExtra("com.avoscloud.Data", payload("OrderDetailVC", "o4"));
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        waitForScreen(OrderDetailCallingFragment.class);
        assertEquals("o4", App.getInstance().orderObjectId_GV);
    }

    @Test
    public void recreatedActivityKeepsItsScreenAndTakesPushes() throws Exception {
        // Starts from a launch intent carrying a push so the test can check that recreation does
        // not replay that push.
        Intent launch = new Intent(activity, MainActivity.class).putExtra("com.avoscloud.Data", payload("OrderDetailVC", "o1"));
        ActivityController<MainActivity> rotated = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = rotated.get();
        waitForScreen(OrderDetailCallingFragment.class);
        tap(R.id.backBtn);
        waitForScreen(HomeFragment.class);
        activity = rotated.recreate().get(); // Home alone is restored; the launch push is not opened again
        idle();
        // Exactly one HomeFragment after recreation: the restored back stack and a fresh Home must
        // not both be present.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof HomeFragment).count());
        waitForScreen(HomeFragment.class);
        // Errors that reach RxJava's global handler are collected instead of thrown, so a callback
        // failing after recreation shows up as a non-empty list. reset puts the default handler
        // back before the assertion.
        List<Throwable> crashes = new ArrayList<>();
        RxJavaPlugins.setErrorHandler(crashes::add);
        tapNotification("StartOrderVC", "o2", OrderDetailStartFragment.class);
        RxJavaPlugins.reset();
        assertEquals(new ArrayList<>(), crashes);
    }

    @Test
    public void touchOutsideTheFocusedFieldHidesTheKeyboard() throws Exception {
        tapNotification("UploadEnterpriseVC", "", UploadEnterpriseFragment.class);
        EditText field = (EditText) view(R.id.enterpriseNameTxt);
        field.requestFocus();
        shadowOf(activity).setCurrentFocus(field); // Robolectric's getCurrentFocus does not follow focus
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(field, 0);
        int[] at = new int[2];
        field.getLocationInWindow(at);
        // The centre of the field is inside it, so the keyboard stays up. A point 5 pixels above
        // the field's top edge is outside, so the keyboard is hidden. Both points are window
        // coordinates from getLocationInWindow, matching what dispatchTouchEvent receives.
        touchDown(at[0] + field.getWidth() / 2, at[1] + field.getHeight() / 2);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        touchDown(at[0] + field.getWidth() / 2, at[1] - 5);
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    /**
     * Sends only ACTION_DOWN, with the same down time and event time. No ACTION_UP follows, so
     * what is checked is the reaction to the press itself.
     */
    private void touchDown(float x, float y) {
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        idle();
    }

    @Test
    public void enterpriseCertificationSavesInfoAndPictures() throws Exception {
        // Seeds an EnterpriseInfo row owned by the signed-in user with status refuse. The form
        // should load this row, and saving should update it, as the later reads by infoId check.
        AVUser user = signIn("13900000021");
        JSONObject info = new JSONObject();
        info.put("ownerId", user.getObjectId());
        info.put("enterpriseName", "喜事婚庆");
        info.put("status", "refuse");
        String infoId = LeanCloudServer.save("EnterpriseInfo", info).getString("objectId");
        tapNotification("UploadEnterpriseVC", "", UploadEnterpriseFragment.class);
        // Waits until the stored name is shown and the latest dialog has closed, so the loaded
        // data is in place before the other fields are filled.
        waitFor(() -> text(R.id.enterpriseNameTxt).equals("喜事婚庆") && !ShadowDialog.getLatestDialog().isShowing());
        fill("负责人", "13900000021", "北京市朝阳区", "联系人");
        pick(R.id.picImg1, 1);
        pick(R.id.picImg2, 2);
        tap(R.id.okBtn);
        // The user's enterpriseStatus turning to wait marks the end of the save. The row and the
        // user fields are only checked after it.
        waitFor(() -> "wait".equals(LeanCloudServer.find("_User", user.getObjectId()).getString("enterpriseStatus")));
        JSONObject saved = LeanCloudServer.find("EnterpriseInfo", infoId);
        assertEquals("wait", saved.getString("status"));
        assertEquals("北京市朝阳区", saved.getString("enterpriseAddress"));
        // deref resolves the pic1 and pic2 pointers. Both must resolve to an object, so both
        // picked images were stored.
        assertNotNull(LeanCloudServer.deref(saved.get("pic1")));
        assertNotNull(LeanCloudServer.deref(saved.get("pic2")));
        JSONObject me = LeanCloudServer.find("_User", user.getObjectId());
        assertEquals("喜事婚庆", me.getString("enterpriseName"));
        // The user's enterpriseInfoPointer refers to the same row that was updated, not to a new
        // one.
        assertEquals(infoId, me.getJSONObject("enterpriseInfoPointer").getString("objectId"));
    }

    @Test
    public void newEnterpriseNeedsAllFieldsAndTwoPictures() throws Exception {
        signIn("13900000022");
        tapNotification("UploadEnterpriseVC", "", UploadEnterpriseFragment.class);
        // No row exists for this user, so only the dialog is waited for before the empty form is
        // submitted.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        tap(R.id.okBtn);
        // With nothing filled in, the empty-field check runs first and raises its alert.
        assertEquals("所有信息都要填写", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((EditText) view(R.id.enterpriseNameTxt)).setText("新公司");
        fill("负责人", "13900000022", "上海", "联系人");
        // Only the first slot gets a picture. The Uri is kept so the second slot can be fed the
        // same image later.
        Uri picked = pick(R.id.picImg1, 3);
        tap(R.id.okBtn);
        assertEquals("需要添加两张图片", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Neither rejected submit wrote a row.
        assertTrue(LeanCloudServer.all("EnterpriseInfo").stream().noneMatch(o -> "新公司".equals(o.getString("enterpriseName"))));
        // No pick intent is started first; the result arrives directly with request code 3, and
        // the following save expects pic2 set from it.
        shadowOf(activity).callOnActivityResult(3, Activity.RESULT_OK, new Intent().setData(picked)); // code 3 to the activity: the screen in the container
        tap(R.id.okBtn);
        // Once both pictures are present, a row with the new name and a pic2 value appears.
        waitFor(() -> LeanCloudServer.all("EnterpriseInfo").stream().anyMatch(o -> "新公司".equals(o.getString("enterpriseName")) && o.get("pic2") != null));
    }

    @Test
    public void enterpriseSaveFailureIsShown() throws Exception {
        AVUser user = signIn("13900000023");
        JSONObject info = new JSONObject();
        info.put("ownerId", user.getObjectId());
        info.put("enterpriseName", "喜事婚庆");
        String infoId = LeanCloudServer.save("EnterpriseInfo", info).getString("objectId");
        tapNotification("UploadEnterpriseVC", "", UploadEnterpriseFragment.class);
        waitFor(() -> text(R.id.enterpriseNameTxt).equals("喜事婚庆") && !ShadowDialog.getLatestDialog().isShowing());
        // Deletes the row through the client SDK after the form has loaded it, so okBtn saves to
        // an object the server no longer has. subscribe starts the deletion, and the next line
        // waits until it has happened.
        AVObject.createWithoutData("EnterpriseInfo", infoId).deleteInBackground().subscribe(); // removed meanwhile
        waitFor(() -> LeanCloudServer.find("EnterpriseInfo", infoId) == null);
        fill("负责人", "13900000023", "北京市朝阳区", "联系人");
        tap(R.id.okBtn);
        // The server's error message is shown as it is in an alert, which must still be open
        // afterwards.
        waitFor(() -> "Object not found.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /**
     * Fills the four text fields other than the enterprise name, which comes from the stored row
     * or is typed separately.
     */
    private void fill(String leader, String phone, String address, String linkman) {
        ((EditText) view(R.id.leaderNameTxt)).setText(leader);
        ((EditText) view(R.id.leaderPhoneTxt)).setText(phone);
        ((EditText) view(R.id.enterpriseAddressTxt)).setText(address);
        ((EditText) view(R.id.linkmanTxt)).setText(linkman);
    }

    /** Taps a picture and picks gallery image n: a MediaStore row and its file. */
    private Uri pick(int id, int n) throws Exception {
        // The MediaStore row is inserted first so the resolver assigns it a file path.
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DISPLAY_NAME, "picked" + n + ".png");
        row.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        Bitmap picture = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        // Picture 1 is red and the rest are blue, so the two slots get different images.
        picture.eraseColor(n == 1 ? Color.RED : Color.BLUE);
        Cursor c = activity.getContentResolver().query(uri, null, null, null, null);
        c.moveToFirst();
        // Reads the DATA column of the new row to find the path behind the Uri, so the PNG is
        // written exactly where the app will read it.
        File file = new File(c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA)));
        c.close();
        // Creates the parent directories so the FileOutputStream can open the file.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Tapping the slot must start an ACTION_PICK for a result. The result, with the Uri as
        // data, is delivered back to that same intent, as a gallery would return it.
        tap(id);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        return uri;
    }
}
