/*
 * Verifies a phone number with an SMS code, then signs the user up or logs them in and links this
 * device's push installation to that account. The phone number is read once from
 * App.getInstance().phone_GV. The next button is enabled only while the code is exactly 6
 * characters long. Pressing it runs three requests in order: sign-up-or-login, saving the user,
 * and saving the installation. On success the back stack is cleared and HomeFragment is shown. The
 * get-code button is locked by a one-minute countdown both when the view is first built and after
 * each successful code request.
 */
package com.misarex.carclient;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import cn.leancloud.AVFile;
import cn.leancloud.AVInstallation;
import cn.leancloud.AVObject;
import cn.leancloud.AVUser;
import cn.leancloud.sms.AVSMS;
import cn.leancloud.sms.AVSMSOption;
import cn.leancloud.types.AVNull;

import com.jakewharton.rxbinding3.view.RxView;
import com.jakewharton.rxbinding3.widget.RxTextView;
import com.kongzue.dialog.v2.WaitDialog;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class LoginCodeNextFragment extends Fragment {
    private LayoutInflater mInflater;
    private View currentView;
    /**
     * Back-button taps are pushed into this subject, and its single subscriber in initView pops
     * one back stack entry for each emission.
     */
    private PublishSubject<Boolean> backSubject = PublishSubject.create();

    private EditText codeTxt;
    private TextView phoneLbl;
    private Button getCodeBtn;
    private Button nextBtn;

    /**
     * Holds "" until initView copies phone_GV into it. The same value is used for the SMS request,
     * the sign-up, and the username of a new account.
     */
    private String phone = "";

    /**
     * The layout is inflated and initView runs only on the first call. Later calls, such as
     * returning from the back stack, hand back the same view, so listeners and subscriptions are
     * never registered twice.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // reuse the cached view, detaching it from its previous parent
        if (currentView != null) {
            // A View can have only one parent, and adding a view that is still attached throws
            // IllegalStateException. That is why the old parent must release it first.
            ViewGroup parent = (ViewGroup) currentView.getParent();
            if (parent != null) {
                parent.removeView(currentView);
            }
        } else {
            mInflater = inflater;
            currentView = inflater.inflate(R.layout.fragment_login_code_next, container, false);
            initView(currentView);
        }
        return currentView;
    }

    private void initView(@NonNull View view) {
        // throttleFirst passes the first tap and drops any tap within the next 1000 ms, so a
        // double tap pops only one screen.
        RxView.clicks(view.findViewById(R.id.backBtn))
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(unit -> backSubject.onNext(true));

        backSubject.subscribe(data -> {
            FragmentManager manager = getActivity().getSupportFragmentManager();
            // With an empty back stack the tap does nothing.
            if (manager.getBackStackEntryCount() > 0) {
                manager.popBackStack();
            }
        });

        codeTxt = view.findViewById(R.id.codeTxt);
        phoneLbl = view.findViewById(R.id.phoneLbl);
        getCodeBtn = view.findViewById(R.id.getCodeBtn);
        nextBtn = view.findViewById(R.id.nextBtn);

        // RxBinding's textChanges emits the current text as soon as it is subscribed. The empty
        // field therefore starts the button gray and disabled.
        RxTextView.textChanges(codeTxt)
                .subscribe(v ->{
                    // The length must be exactly 6: "12345" and "1234567" both leave the button
                    // disabled, while "123456" enables it.
                    if (v.length() == 6) {
                        nextBtn.setBackground(getResources().getDrawable(R.drawable.round_button_red, null));
                        nextBtn.setEnabled(true);
                    } else {
                        nextBtn.setBackground(getResources().getDrawable(R.drawable.round_button_gray, null));
                        nextBtn.setEnabled(false);
                    }
                });

        // This is read only once, because initView runs once per fragment instance, so later
        // changes to phone_GV are not seen here.
        phone = App.getInstance().phone_GV;
        phoneLbl.setText(App.getInstance().phone_GV);

        getCodeBtn.setOnClickListener(v -> {
            // The operation, application name and signature name are sent to the LeanCloud SMS
            // service along with the request.
            AVSMSOption option = new AVSMSOption();
            option.setOperation("用户注册");
            option.setApplicationName("示例应用");
            option.setSignatureName("示例应用");
            AVSMS.requestSMSCodeInBackground(phone, option)
                    .subscribe(new Observer<AVNull>() {
                        @Override
                        public void onSubscribe(Disposable d) {}

                        @Override
                        public void onNext(AVNull aVNull) {
                            // The countdown restarts only after the server accepts the request. On
                            // error the button stays enabled, so the user can try again at once.
                            countDown();
                        }

                        @Override
                        public void onError(Throwable e) {
                            // The callback can arrive after the fragment is detached.
                            // getActivity() is then null and no dialog can be built, so the result
                            // is dropped.
                            if (getActivity() == null) return;
                            new AlertDialog.Builder(getActivity()).setTitle("验证码获取失败").setMessage(App.getInstance().getErrorMessage(e)).setPositiveButton("好的", null).create().show();
                        }

                        @Override
                        public void onComplete() {}

                    });
        });
        nextBtn.setOnClickListener(v -> {
            // The wait dialog is dismissed in both onNext and onError, so each outcome closes it.
            WaitDialog.show(getContext(), "加载中");
            AVUser.signUpOrLoginByMobilePhoneInBackground(phone, codeTxt.getText().toString())
                    .flatMap(user -> {
                        String deviceUUID = Settings.Secure.getString(App.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);

                        // A non-empty username marks an existing account, which only gets this
                        // device's ANDROID_ID saved. A null or "" username is treated as a new
                        // account and gets the full default profile below before it is saved.
                        if (user.getString("username") != null && !user.getString("username").equals("")) {
                            user.put("clientDeviceUUID", deviceUUID);
                            return user.saveInBackground();
                        } else {
                            user.setUsername(phone);
                            user.put("mobilePhoneVerified",true);
                            user.put("clientDeviceUUID", deviceUUID);
                            // The nickname is the fixed prefix followed by the user's integer
                            // shortCode field.
                            user.put("nickname","用户" + user.getInt("shortCode"));
                            user.put("platform","android");
                            user.put("app","client");
                            user.put("allowNewPush_client", true);
                            user.put("allowSound_client", true);
                            user.put("allowNewPush_driver", true);
                            user.put("allowSound_driver", true);
                            user.put("province","全国");
                            user.put("city","全国");
                            user.put("district","");

                            // The bundled drawable is decoded and encoded as PNG, which is
                            // lossless, so the quality value of 100 has no effect. The bytes are
                            // then wrapped as an AVFile and stored in the user's "ava" field.
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            Bitmap bitmap = BitmapFactory.decodeResource(App.getInstance().getResources(), R.drawable.pp);
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

                            AVFile file = new AVFile("ava.png", baos.toByteArray());
                            user.put("ava", file);

                            return user.saveInBackground();
                        }
                    })
                    .flatMap(avUser -> {
                        // Binds the current device installation to the saved user. Both userId and
                        // clientId receive the user's objectId, and the push flags are copied from
                        // the user's _client fields, which are both true for a new account.
                        AVInstallation ins = AVInstallation.getCurrentInstallation();
                        ins.put("role", "client");
                        ins.put("userId",avUser.getObjectId());
                        ins.put("clientId",avUser.getObjectId());
                        ins.put("seriesName", "");

                        ins.put("allowNewPush", avUser.getBoolean("allowNewPush_client"));
                        ins.put("allowSound", avUser.getBoolean("allowSound_client"));

                        // When the user's city is null or "", it falls back to "全国". New accounts
                        // already hold that value from the branch above.
                        if (avUser.getString("city") != null && !avUser.getString("city").equals("")) {
                            ins.put("city", avUser.getString("city"));
                        } else {
                            ins.put("city", "全国");
                        }

                        System.out.println("ins保存成功");

                        return ins.saveInBackground();
                    })
                    .subscribe(new Observer<AVObject>() {
                @Override
                public void onSubscribe(Disposable d) {}

                @Override
                public void onNext(AVObject avObject) {
                    // Dismissing before the null check closes the wait dialog even when the
                    // fragment has been detached.
                    WaitDialog.dismiss();
                    if (getActivity() == null) return;
                    System.out.println("所有环节均成功，avObject = " + avObject);

                    FragmentManager manager = getActivity().getSupportFragmentManager();
                    // Pops every back stack entry synchronously before HomeFragment is added.
                    // Because that add is not put on the back stack, pressing back cannot return
                    // to the login screens.
                    manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    manager.beginTransaction()
                            .add(R.id.fragment_container, new HomeFragment())
                            .commit();
                }

                @Override
                public void onError(Throwable e) {
                    WaitDialog.dismiss();
                    if (getActivity() == null) return;
                    new AlertDialog.Builder(getActivity()).setTitle("登录失败").setMessage(App.getInstance().getErrorMessage(e)).setPositiveButton("好的", null).create().show();
                }

                @Override
                public void onComplete() {}
            });
        });

        // Locks the get-code button for the first minute once the view is built. No SMS code is
        // requested from this line.
        countDown();
    }

    /**
     * Disables the get-code button for one minute and shows the remaining seconds, then re-enables
     * it with retry text. Adding one minute to the same Calendar makes endTime - startTime exactly
     * 60000 ms.
     */
    final void countDown() {
        getCodeBtn.setEnabled(false);
        Calendar calendar = Calendar.getInstance();
        long startTime = calendar.getTimeInMillis();
        calendar.add(Calendar.MINUTE, 1);
        long endTime = calendar.getTimeInMillis();
        // The duration is 60000 ms, with a tick about once per second.
        new CountDownTimer(endTime - startTime, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so 59500 ms shows "59". The %02d format pads single
                // digits, so 5000 ms shows "05".
                int seconds = (int) (millisUntilFinished / 1000);
                getCodeBtn.setText(String.format("%02d", seconds));
            }

            @Override
            public void onFinish() {
                // The button becomes clickable again only when the timer finishes, which allows a
                // new code request.
                getCodeBtn.setEnabled(true);
                getCodeBtn.setText("重新获取");
            }
        }.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
