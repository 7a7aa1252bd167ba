/*
 * Hosts every screen as a fragment in fragment_container, with HomeFragment as the base, and
 * reacts to push messages that arrive through two App subjects. One subject posts a system
 * notification, and the other jumps to the screen named by the message's vc field. Both parse the
 * message as JSON into a map. Navigation also stores the order id and a status index in App fields
 * for the target screen to read. The activity forwards some activity results to the top fragment,
 * hides the soft keyboard when a touch lands outside the focused text field, and swallows key
 * presses while the back stack is empty.
 */
package com.misarex.carclient;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alibaba.fastjson.JSON;
import com.kongzue.dialog.v2.DialogSettings;

import io.reactivex.disposables.CompositeDisposable;

import java.util.HashMap;

public class MainActivity extends AppCompatActivity {
    /**
     * Holds both push subscriptions so that onDestroy can drop them together.
     */
    private final CompositeDisposable subscriptions = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The home fragment is added without a back stack entry, so it is the base screen under
        // everything else. A recreated activity gets its screens back from the saved state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new HomeFragment()).commit();
        }

        //接受推送通知
        subscriptions.add(App.getInstance().notificationSubject.subscribe(this::creatNotice));
        //接受导航
        subscriptions.add(App.getInstance().navSubject.subscribe(this::navTo));
        // Also handles a push that launched the activity, at the first start only. navTo returns
        // early when the parsed map is null or has no vc key.
        if (savedInstanceState == null) { navTo(getIntent().getStringExtra("com.avoscloud.Data"));}

        settingStatusBar();

        //初始化对话框样式
        DialogSettings.style = 2;
        DialogSettings.dialog_theme = 1;
        DialogSettings.use_blur = false;
        DialogSettings.blur_alpha = 255;
    }


    //根据推送数据中的vc跳转到对应页面
    private void navTo(String data) {
        HashMap pushData = JSON.parseObject(data, HashMap.class);
        if (pushData == null || pushData.get("vc") == null) { return;}
        String vc = pushData.get("vc").toString();
        System.out.println("vc = " + vc);

        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        FragmentManager fm = getSupportFragmentManager();
        // A null name with INCLUSIVE pops every back stack entry, so the target screen is not
        // stacked on earlier detail screens. The target screen gets one entry, so Back returns to
        // Home beneath it.
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fm.beginTransaction().add(R.id.fragment_container, new HomeFragment());
        // A push without objectId stores an empty string, so the previous order's id is never
        // carried over.
        App.getInstance().orderObjectId_GV = pushData.get("objectId") != null ? pushData.get("objectId").toString():"";
        // Example: vc StartOrderVC sets index 2 and shows OrderDetailStartFragment.
        // UploadEnterpriseVC keeps whatever index was stored before. An unknown vc replaces Home
        // with a fresh HomeFragment and adds no back stack entry.
        switch (vc){
            case "Over":
                App.getInstance().orderStatusIndex_GV = 4;
                trans.replace(R.id.fragment_container, new OrderDetailStartFragment()).addToBackStack(null).commit();
                break;
            case "StartOrderVC":
                App.getInstance().orderStatusIndex_GV = 2;
                trans.replace(R.id.fragment_container, new OrderDetailStartFragment()).addToBackStack(null).commit();
                break;
            case "OrderDetailVC":
                App.getInstance().orderStatusIndex_GV = 1;
                trans.replace(R.id.fragment_container, new OrderDetailCallingFragment()).addToBackStack(null).commit();
                break;
            case "UploadEnterpriseVC":
                trans.replace(R.id.fragment_container, new UploadEnterpriseFragment()).addToBackStack(null).commit();
                break;
            default:
                trans.replace(R.id.fragment_container, new HomeFragment()).commit();
                break;
        }
    }

    /**
     * Posts a system notification from a push message. The alert text becomes both ticker and
     * body, the app name is the title, and a tap sends the raw message to MyNotificationReceiver.
     * As in navTo, messages without vc are dropped, although vc is only printed here.
     */
    private void creatNotice( String data){
        HashMap pushData = JSON.parseObject(data, HashMap.class);
        if (pushData == null || pushData.get("vc") == null) { return;}
        String vc = pushData.get("vc").toString();
        System.out.println("vc = " + vc);
        // A push without alert still shows a notification, with empty text.
        String contentTxt = pushData.get("alert") != null ? pushData.get("alert").toString() : "";
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // 如果SDK版本>=26，即8.0及以上，需要设置通道
            // The same channel id is created again on every push, and the platform accepts this
            // for an existing channel.
            notificationManager.createNotificationChannel(new NotificationChannel("com.misarex.carclient", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new NotificationCompat.Builder(this, "com.misarex.carclient");
        } else {  // 如果SDK版本<26，即8.0以下，不需要设置通道
            builder = new NotificationCompat.Builder(this);
        }
        builder.setTicker(contentTxt); // 设置状态栏的通知文字提示
        builder.setContentTitle(getString(R.string.app_name)); // 设置通知栏标题
        builder.setContentText(contentTxt); // 设置通知栏的内容
        builder.setNumber(2); // 设置通知集合的数量
        builder.setAutoCancel(true); // 设置通知被点击一次是否取消
        builder.setWhen(System.currentTimeMillis()); // 设置通知的时间
        builder.setSmallIcon(R.drawable.logo_client); // 设置通知小ICON
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.logo_client)); // 设置通知大图标
        //设置点击跳转+携带数据
        Intent intent = new Intent(this, MyNotificationReceiver.class);
        intent.putExtra("message",data);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and swaps in the newest
        // message's extras. Together with the fixed notification id 1 below, which replaces the
        // previous notification, only the latest push stays visible and tappable.
        builder.setContentIntent(PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setDefaults(Notification.DEFAULT_ALL); // 通知默认的声音 震动 呼吸灯
        notificationManager.notify(1, builder.build());
    }

    /**
     * Gives dark status bar icons on a white bar, so the icons stay readable.
     */
    private void settingStatusBar() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(Color.WHITE);
    }




    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With no back stack entry only Home is showing, and every key reaching onKeyDown is
        // consumed there. Back therefore never finishes the activity from Home; keys pass on only
        // while a screen is stacked.
        if (getSupportFragmentManager().getBackStackEntryCount()==0) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposes both subscriptions so the App subjects no longer hold or call into this
        // activity after it is destroyed.
        subscriptions.clear();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        System.out.println("requestCode = " + requestCode);
        FragmentManager fm = getSupportFragmentManager();
        // Request codes 1 (EditInfoFragment), 2 and 3 (UploadEnterpriseFragment) are forwarded to the
        // screen in fragment_container. Other codes are ignored.
        switch (requestCode){
            case 1:
                // findFragmentById returns the fragment currently on top of the container,
                // whatever its class; the local names only label the expected screen.
                Fragment EditInfoFragment = fm.findFragmentById(R.id.fragment_container);
                EditInfoFragment.onActivityResult(requestCode, resultCode, data);
                break;
            case 3:
            case 2:
                Fragment UploadEnterpriseFragment = fm.findFragmentById(R.id.fragment_container);
                UploadEnterpriseFragment.onActivityResult(requestCode, resultCode, data);
                break;
        }

    }



    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only the initial touch-down decides about the keyboard, and the event then goes through
        // the normal dispatch.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideInput(v, event)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            return super.dispatchTouchEvent(event);
        }
        // 必不可少，否则所有的组件都不会有TouchEvent了
        if (getWindow().superDispatchTouchEvent(event)) {
            return true;
        }
        // No view took the event, so the activity's own onTouchEvent gets it.
        return onTouchEvent(event);
    }


    /**
     * Returns true only when the focused view is an EditText and the touch falls outside its
     * rectangle in window coordinates. The bounds are strict, so a touch exactly on an edge counts
     * as outside. Example: a field at left 40, top 300, 600 wide and 100 high spans x 40 to 640
     * and y 300 to 400, so a touch at (50, 450) returns true.
     */
    public  boolean isShouldHideInput(View v, MotionEvent event) {
        if ((v instanceof EditText)) {
            int[] leftTop = {0, 0};
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 点击的是输入框区域，保留点击EditText的事件
                return false;
            } else {
                return true;
            }
        }
        // A null focus or a focused view that is not an EditText keeps the keyboard as it is.
        return false;
    }


}
