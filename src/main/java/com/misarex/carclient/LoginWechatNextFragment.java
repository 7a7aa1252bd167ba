/*
 * Final step of the WeChat login path. The user enters the 6-character SMS code sent to the number
 * in App's phone_GV, and can ask for a new code once a one-minute countdown ends. Submitting signs
 * up or logs in with phone and code, fills profile fields from the WeChat PlatformDb on App, and
 * links the WeChat auth data to the user. It then saves the installation with the user's id and
 * preferences. Only after that save emits does it clear the back stack and open HomeFragment. The
 * countdown starts as soon as the view is built, and onDestroy cancels it.
 */
package com.misarex.carclient;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import cn.leancloud.AVFile;
import cn.leancloud.AVInstallation;
import cn.leancloud.AVObject;
import cn.leancloud.AVUser;
import cn.leancloud.sms.AVSMS;
import cn.leancloud.sms.AVSMSOption;
import cn.leancloud.types.AVNull;
import cn.sharesdk.framework.PlatformDb;

import com.jakewharton.rxbinding3.view.RxView;
import com.jakewharton.rxbinding3.widget.RxTextView;
import com.kongzue.dialog.v2.WaitDialog;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class LoginWechatNextFragment extends Fragment {
    private View currentView;
    private LayoutInflater mInflater;
    private PublishSubject<Boolean> backSubject = PublishSubject.create();
    private EditText codeTxt;
    private TextView phoneLbl;
    private Button getCodeBtn;
    private Button nextBtn;
    /**
     * Filled from App's phone_GV in initView. It is used for the code request, for sign-up or
     * login, and as the username of a new account.
     */
    private String phone = "";
    /**
     * Holds the running countdown so onDestroy can cancel it.
     */
    private CountDownTimer timer;

    public LoginWechatNextFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the cached view, after detaching it from any old parent, so listeners and the
        // countdown are not set up twice.
        if (this.currentView != null) {
            // if this fragment is added before, just retrieve last state and return
            ViewGroup parent = (ViewGroup) this.currentView.getParent();
            if (parent != null) {
                parent.removeView(this.currentView);
            }
        } else {
            this.mInflater = inflater;
            this.currentView = inflater.inflate(R.layout.fragment_login_wechat_next, container, false);
            initView(this.currentView);
        }
        return this.currentView;
    }

    private void initView(View view) {
        // Clicks within 1000 ms of a passed click are dropped, so a double tap pops only once.
        RxView.clicks(view.findViewById(R.id.backBtn)).throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe(v -> {
            backSubject.onNext(true);
        });
        this.backSubject.subscribe((v) -> {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
            }
        });

        this.codeTxt = view.findViewById(R.id.codeTxt);
        this.phoneLbl = view.findViewById(R.id.phoneLbl);
        this.getCodeBtn = view.findViewById(R.id.getCodeBtn);
        this.nextBtn = view.findViewById(R.id.nextBtn);

        RxTextView.textChanges(this.codeTxt).subscribe(v -> {
            // Only a length of exactly 6 enables the button; 5 or 7 characters leave it gray and
            // disabled.
            if (v.length() == 6) {
                this.nextBtn.setBackground(getResources().getDrawable(R.drawable.round_button_red, null));
                this.nextBtn.setEnabled(true);
            } else {
                this.nextBtn.setBackground(getResources().getDrawable(R.drawable.round_button_gray, null));
                this.nextBtn.setEnabled(false);
            }
        });

        // Read once at view creation; the label shows the same value.
        this.phone = App.getInstance().phone_GV;
        this.phoneLbl.setText(App.getInstance().phone_GV);

        this.getCodeBtn.setOnClickListener(v -> {
            WaitDialog.show(getContext(), "加载中");

            // Same operation, application and signature names that LoginWechatFragment uses for
            // the first code.
            AVSMSOption option = new AVSMSOption();
            option.setOperation("用户注册");
            option.setApplicationName("婚车多多");
            option.setSignatureName("婚车多多");
            AVSMS.requestSMSCodeInBackground(this.phone, option).subscribe(new Observer<AVNull>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(AVNull avNull) {
                    // The dialog is dismissed before the activity check, so it is never left
                    // showing. A null activity means the fragment is detached, and the countdown
                    // is then skipped.
                    WaitDialog.dismiss();
                    if (getActivity() == null) return;
                    countDown();
                }

                @Override
                public void onError(Throwable e) {
                    WaitDialog.dismiss();
                    // Skips the alert when the fragment is no longer attached, because the builder
                    // needs the activity.
                    if (getActivity() == null) return;
                    new AlertDialog.Builder(getActivity()).setTitle("验证码获取失败").setMessage(App.getInstance().getErrorMessage(e)).setPositiveButton("好的", null).create().show();
                }

                @Override
                public void onComplete() {

                }
            });
        });

        this.nextBtn.setOnClickListener(v -> {
            WaitDialog.show(getContext(), "加载中");
            // Signs up a new account or logs in an existing one with the phone and SMS code. The
            // user it emits feeds the profile and auth-data step below.
            AVUser.signUpOrLoginByMobilePhoneInBackground(this.phone, this.codeTxt.getText().toString()).flatMap(user -> {
                // Read through the App instance instead of getContext(), so this works even if the
                // fragment has been detached when the callback runs.
                String androidID = Settings.Secure.getString(App.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
                PlatformDb db = App.getInstance().db;
                // A null username marks a newly created account. It gets the full default profile
                // and then, like an existing account, gets the WeChat profile and auth data linked.
                if (Objects.isNull(user.get("username"))) {
                    user.setUsername(phone);
                    user.put("mobilePhoneVerified", true);
                    user.put("clientDeviceUUID", androidID);
                    // Only the string "m" maps to the first gender value. Any other string,
                    // including an empty one, maps to the second.
                    user.put("gender", db.getUserGender().equals("m") ? "男" : "女");
                    user.put("weixinName_client", db.getUserName());
                    user.put("nickname", db.getUserName());
                    user.put("platform", "android");
                    user.put("app", "client");
                    user.put("allowNewPush_client", true);
                    user.put("allowSound_client", true);
                    user.put("allowNewPush_driver", true);
                    user.put("allowSound_driver", true);
                    user.put("province", "全国");
                    user.put("city", "全国");
                    user.put("district", "");
                    // Builds a file named ava.png from the address returned by getUserIcon, with
                    // empty metadata.
                    user.put("ava", new AVFile("ava.png", db.getUserIcon(), new HashMap()));

                    System.out.println("准备保存user = " + user);
                }

                // Token, openid and unionid come from the WeChat authorization stored in App's
                // PlatformDb.
                String token = db.getToken();
                String openId = db.getUserId();
                String unionId= db.get("unionid");

                HashMap<String, Object> authData = new HashMap<String, Object>();
                authData.put("openid", openId);
                authData.put("unionid", unionId);
                authData.put("access_token", token);
                authData.put("expires_in", 7200);
                authData.put("platform", "weixin_client");

                // These five fields are written for every account, new or existing, so gender,
                // WeChat name, nickname, device id and avatar are refreshed on each login. For a
                // new account they repeat the values set above.
                user.put("gender", db.getUserGender().equals("m") ?  "男" : "女");
                user.put("weixinName_client", db.getUserName());
                user.put("nickname", db.getUserName());
                user.put("clientDeviceUUID", androidID);
                user.put("ava", new AVFile("ava.png", db.getUserIcon(), new HashMap()));

                // Links the auth data under the platform name weixin_client and emits the user for
                // the installation step.
                return user.associateWithAuthData(authData, "weixin_client");
            }).flatMap(user -> {
                // Runs only after the auth data is linked. It copies the user's object id, push
                // and sound preferences, and city onto this device's installation.
                AVInstallation ins = AVInstallation.getCurrentInstallation();
                ins.put("role", "client");
                ins.put("userId", user.getObjectId());
                ins.put("clientId", user.getObjectId());
                ins.put("seriesName", "");
                ins.put("allowNewPush",user.getBoolean("allowNewPush_client"));
                ins.put("allowSound",user.getBoolean("allowSound_client"));
                // A null or empty city falls back to a fixed default value.
                if (user.getString("city") != null && !user.getString("city").equals("")) {
                    ins.put("city", user.getString("city"));
                } else {
                    ins.put("city", "全国");
                }
                System.out.println("ins保存成功");
                return ins.saveInBackground();
            }).subscribe(new Observer<AVObject>() {
                @Override
                public void onSubscribe(Disposable d) {
                }

                @Override
                public void onError(Throwable e) {
                    WaitDialog.dismiss();
                    // The loading dialog is already dismissed; the alert is skipped when no
                    // activity is attached.
                    if (getActivity() == null) return;
                    new AlertDialog.Builder(getActivity()).setTitle("登录失败").setMessage(App.getInstance().getErrorMessage(e)).setPositiveButton("好的", null).create().show();
                }

                @Override
                public void onComplete() {

                }

                @Override
                public void onNext(AVObject avObject) {
                    WaitDialog.dismiss();
                    if (getActivity() == null) return;
                    System.out.println("所有环节均成功，avObject = " + avObject);
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, so back from
                    // HomeFragment does not reach the login screens.
                    fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    fragmentManager.beginTransaction().add(R.id.fragment_container, new HomeFragment()).commit();
                }
            });
        });

        // Started right away, because the previous screen only navigates here after a code was
        // sent.
        countDown();
    }

    /**
     * Disables the resend button and runs a CountDownTimer that ticks every 1000 ms. The span is
     * one calendar minute added to now, which is 60000 ms.
     */
    final void countDown() {
        this.getCodeBtn.setEnabled(false);

        Calendar calendar = Calendar.getInstance();
        long startTime = calendar.getTimeInMillis();
        calendar.add(Calendar.MINUTE, 1);
        long endTime = calendar.getTimeInMillis();

        timer = new CountDownTimer(endTime - startTime, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division floors the value: 59987 ms left shows "59", and 4200 ms shows
                // "04" through %02d.
                int s = (int) (millisUntilFinished / 1000);
                LoginWechatNextFragment.this.getCodeBtn.setText(String.format("%02d", s));
            }

            @Override
            public void onFinish() {
                // When the minute ends, the button is enabled again and shows its resend label.
                LoginWechatNextFragment.this.getCodeBtn.setEnabled(true);
                LoginWechatNextFragment.this.getCodeBtn.setText("重新获取");
            }
        }.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a running countdown so no tick touches the button after the fragment is
        // destroyed. The null check covers a fragment whose view was never built.
        if (timer != null) timer.cancel();
    }
}
