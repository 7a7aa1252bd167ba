/*
 * Registers a client account through SMS verification. Both buttons read the five inputs into
 * shared String fields and apply the same length and match checks. The code button requests an SMS
 * code and, on success, disables itself for 60 seconds through countDown. The sign-up button calls
 * signUp, which reads those fields. signUp chains three LeanCloud steps with flatMap: it verifies
 * the phone and code to get a user, fills in and saves the user's profile, then links the device
 * installation to the saved user. A failure at any step skips the rest and shows one error dialog,
 * and success clears the back stack and adds HomeFragment.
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

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class SignUpFragment extends Fragment {
    private PublishSubject<Boolean> backSubject = PublishSubject.create();

    private View currentView;
    /**
     * Each button tap writes these just before using them. signUp reads them, and it is only
     * called right after the sign-up tap assigns them, so they hold that tap's values.
     */
    private String phone, password, repeatPassword, code, superCode;
    private EditText phoneTxt, passwordTxt, repeatPasswordTxt, codeTxt, superCodeTxt;
    private Button getCodeBtn, signUpBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A cached view is detached and reused, so initView and its listeners run only once per
        // fragment instance.
        if (currentView != null) {
            ViewGroup parent = (ViewGroup) currentView.getParent();
            if (parent != null) {
                parent.removeView(currentView);
            }
        }else {
            currentView = inflater.inflate(R.layout.fragment_sign_up, container, false);
            // 初始化界面
            initView(currentView);
        }
        return currentView;
    }

    private void initView(View currentView) {
        // 手机号，登录密码，确认登录密码，验证码，邀请码
        phoneTxt = currentView.findViewById(R.id.phoneTxt);
        passwordTxt = currentView.findViewById(R.id.passwordTxt);
        repeatPasswordTxt = currentView.findViewById(R.id.repeatPasswordTxt);
        codeTxt = currentView.findViewById(R.id.codeTxt);
        superCodeTxt = currentView.findViewById(R.id.superCodeTxt);

        // 获取验证码，注册按钮
        getCodeBtn = currentView.findViewById(R.id.getCodeBtn);
        signUpBtn = currentView.findViewById(R.id.signUpBtn);

        // 返回
        RxView.clicks(currentView.findViewById(R.id.backBtn))
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(v -> backSubject.onNext(true));
        // Only the first back click in each second reaches here, and nothing is popped when the
        // back stack is empty.
        backSubject.subscribe(v -> {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            }
        });

        // 获取验证码
        getCodeBtn.setOnClickListener(v -> {
            phone = phoneTxt.getText().toString().trim();
            password = passwordTxt.getText().toString().trim();
            repeatPassword = repeatPasswordTxt.getText().toString().trim();
            code = codeTxt.getText().toString().trim();
            superCode = superCodeTxt.getText().toString().trim();

            // Only lengths and password equality are checked, here and again on the sign-up tap.
            // The SMS code and invite code are not validated before the request.
            if (phone.length() != 11) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("提示")
                        .setMessage("请输入正确的手机号")
                        .setPositiveButton("好的", null)
                        .create().show();
                return;
            }
            // Both password fields must have at least 6 characters before equality is checked, so
            // a short pair gets the length message first.
            if (password.length() < 6 || repeatPassword.length() < 6) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("提示")
                        .setMessage("请输入至少6位密码")
                        .setPositiveButton("好的", null)
                        .create().show();
                return;
            }
            if (!password.equals(repeatPassword)) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("提示")
                        .setMessage("两次输入的密码不一致")
                        .setPositiveButton("好的", null)
                        .create().show();
                return;
            }
            // 获取验证码
            AVSMSOption option = new AVSMSOption();
            // Operation, application and signature names are sent with the code request as
            // options.
            option.setOperation("用户注册");
            option.setApplicationName("婚车多多");
            option.setSignatureName("婚车多多");
            AVSMS.requestSMSCodeInBackground(phone, option).subscribe(new Observer<AVNull>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(AVNull avn) {
                    // countDown runs only after the request succeeds, so a failed request leaves
                    // the button enabled for another try.
                    if (getActivity() == null) return;
                    // 成功
                    countDown();

                    // 提示
                    new AlertDialog.Builder(getActivity())
                            .setTitle("提示")
                            .setMessage("验证码获取成功")
                            .setPositiveButton("好的", null)
                            .create().show();
                }

                @Override
                public void onError(Throwable e) {
                    if (getActivity() == null) return;
                    new AlertDialog.Builder(getActivity())
                            .setTitle("验证码获取失败")
                            .setMessage(App.getInstance().getErrorMessage(e))
                            .setPositiveButton("好的", null)
                            .create().show();
                }

                @Override
                public void onComplete() {

                }
            });
        });

        // 注册
        signUpBtn.setOnClickListener(v -> {
            phone = phoneTxt.getText().toString().trim();
            password = passwordTxt.getText().toString().trim();
            repeatPassword = repeatPasswordTxt.getText().toString().trim();
            code = codeTxt.getText().toString().trim();
            superCode = superCodeTxt.getText().toString().trim();

            if (phone.length() != 11) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("提示")
                        .setMessage("请输入正确的手机号")
                        .setPositiveButton("好的", null)
                        .create().show();
                return;
            }
            if (password.length() < 6 || repeatPassword.length() < 6) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("提示")
                        .setMessage("请输入至少6位密码")
                        .setPositiveButton("好的", null)
                        .create().show();
                return;
            }
            if (!password.equals(repeatPassword)) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("提示")
                        .setMessage("两次输入的密码不一致")
                        .setPositiveButton("好的", null)
                        .create().show();
                return;
            }
            signUp();
        });
    }

    /**
     * Disables the code button and shows the seconds left as a two-digit label. When the timer
     * ends, it re-enables the button with a retry label. Adding one minute to the calendar makes
     * endTime - curTime equal 60000 ms, counted down in 1000 ms ticks.
     */
    final void countDown() {
        getCodeBtn.setEnabled(false);
        Calendar calendar = Calendar.getInstance();
        long curTime = calendar.getTimeInMillis();
        calendar.add(Calendar.MINUTE, 1);
        long endTime = calendar.getTimeInMillis();

        CountDownTimer timer = new CountDownTimer(endTime - curTime, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates: 9500 ms left gives 9, which %02d shows as 09s.
                int time = (int)(millisUntilFinished / 1000);
                getCodeBtn.setText(String.format("%02d", time) + "s");
            }

            @Override
            public void onFinish() {
                getCodeBtn.setEnabled(true);
                getCodeBtn.setText("重新获取");
            }
        };
        timer.start();
    }

    private void signUp() {
        // Checks the SMS code for the phone and emits the matching user, which the first flatMap
        // fills in. Errors from this step or any later one skip the remaining steps and go
        // straight to onError.
        AVUser.signUpOrLoginByMobilePhoneInBackground(phone, code).flatMap(user -> {
            // 获取设备唯一标识
            String androidId = Settings.Secure.getString(App.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);

            // 用户名，手机号，登录密码
            user.setUsername(phone);
            user.setMobilePhoneNumber(phone);
            // The password typed on this screen is set on the user here and saved together with
            // the profile.
            user.setPassword(password);
            user.put("mobilePhoneVerified", true);

            // 设备id，邀请码
            user.put("clientDeviceUUID", androidId);
            // An empty invite code stores 0; otherwise the text is parsed, so "123" becomes 123.
            // Non-numeric text makes parseInt throw inside the flatMap, RxJava delivers that to
            // onError, and the sign-up failure dialog appears.
            user.put("superCode", superCode.equals("") ? 0 : Integer.parseInt(superCode));

            // 会员：昵称，用户类型，标识，推送开关，铃声开关
            user.put("nickname", "用户" + user.getInt("shortCode"));
            user.put("platform", "android");
            user.put("app", "client");
            // Push and sound switches are set for both the client and driver roles.
            user.put("allowNewPush_client", true);
            user.put("allowSound_client", true);
            user.put("allowNewPush_driver", true);
            user.put("allowSound_driver", true);

            // 头像
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // A bundled drawable is encoded as PNG into memory and attached as the default avatar
            // file ava.png.
            Bitmap image = BitmapFactory.decodeResource(App.getInstance().getResources(), R.drawable.pp);
            image.compress(Bitmap.CompressFormat.PNG, 100, baos);
            AVFile ava = new AVFile("ava.png", baos.toByteArray());
            user.put("ava", ava);

            // The saved user flows into the next flatMap, which uses its object id to link the
            // installation.
            return user.saveInBackground();
        }).flatMap(obj -> {
            // 添加installation表
            AVInstallation ins = AVInstallation.getCurrentInstallation();
            ins.put("role", "client");
            ins.put("userId", obj.getObjectId());
            ins.put("clientId", obj.getObjectId());
            ins.put("seriesName", "");
            ins.put("allowNewPush", true);
            ins.put("allowSound", true);
            System.out.println("ins保存成功");

            return ins.saveInBackground();
        }).subscribe(new Observer<AVObject>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(AVObject avObject) {
                // Fires once, after the installation save, which means every step in the chain
                // succeeded.
                if (getActivity() == null) return;
                System.out.println("所有环节均成功，avObject = " + avObject);
                // 进入主界面
                FragmentManager fm = getActivity().getSupportFragmentManager();
                // Pops every back-stack entry before HomeFragment is added, so back cannot return
                // to the sign-up or sign-in screens on the stack.
                fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fm.beginTransaction().add(R.id.fragment_container, new HomeFragment()).commit();
            }

            @Override
            public void onError(Throwable e) {
                if (getActivity() == null) return;
                new AlertDialog.Builder(getActivity())
                        .setTitle("注册失败")
                        .setMessage(App.getInstance().getErrorMessage(e))
                        .setPositiveButton("好的", null)
                        .create().show();
            }

            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
