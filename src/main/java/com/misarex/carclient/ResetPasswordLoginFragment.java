/*
 * This is the last step of a password reset, setting the new password and signing in. It takes the
 * phone number and SMS code left in App by the earlier steps, plus a new password of at least six
 * characters. On tap it runs a sequential server chain: reset the password with the code, log in
 * with phone and new password, save the device's ANDROID_ID on the user, then update the current
 * installation record. Because each step is a flatMap, a failure anywhere skips the rest and goes
 * to onError. On success the whole back stack is cleared and HomeFragment is shown.
 */
package com.misarex.carclient;

import android.app.AlertDialog;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import cn.leancloud.AVInstallation;
import cn.leancloud.AVUser;

import com.jakewharton.rxbinding3.view.RxView;
import com.jakewharton.rxbinding3.widget.RxTextView;
import com.kongzue.dialog.v2.WaitDialog;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.TimeUnit;

public class ResetPasswordLoginFragment extends Fragment {
    /**
     * Cached root view, reused on return from the back stack so that initView and its
     * subscriptions run once per instance.
     */
    private View currentView;
    private LayoutInflater mInflater;
    private PublishSubject<Boolean> backSubject = PublishSubject.create();
    private EditText passwordTxt;
    private Button nextBtn;
    /**
     * phone, code and password are filled only when the button is tapped; the lambdas below read
     * these fields.
     */
    private String phone = "";
    private String code = "";
    private String password = "";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A returning cached view is detached from its old parent before being returned, because a
        // view can have only one parent.
        if(this.currentView != null){
            ViewGroup parent = (ViewGroup) currentView.getParent();
            if(parent != null)
            {
                parent.removeView(currentView);
            }
        }else{
            mInflater = inflater;
            currentView = inflater.inflate(R.layout.fragment_reset_password_login,container,false);
            initView(currentView);
        }
        return currentView;
    }

    private void initView(View v) {
        View backBtn = v.findViewById(R.id.backBtn);
        // Only the first back tap in each second is passed on, so one pop happens per burst of
        // taps.
        RxView.clicks(backBtn).throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(o -> backSubject.onNext(true));
        backSubject.subscribe(aBoolean -> {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            int count = fragmentManager.getBackStackEntryCount();
            if(count > 0){
                fragmentManager.popBackStack();
            }
        });
        passwordTxt = v.findViewById(R.id.passwordTxt);
        nextBtn = v.findViewById(R.id.nextBtn);

        // 控制“下一步”按钮状态
        RxTextView.textChanges(passwordTxt).subscribe(charSequence -> {
            // Six or more characters enable the button; there is no upper limit here.
            if(charSequence.length() >= 6){
                nextBtn.setBackground(getResources().getDrawable(R.drawable.round_button_red,null));
                nextBtn.setEnabled(true);
            }else{
                nextBtn.setBackground(getResources().getDrawable(R.drawable.round_button_gray,null));
                nextBtn.setEnabled(false);
            }
        });

        // 点击“下一步”按钮
        nextBtn.setOnClickListener(view -> {
            // 开始显示等待框
            WaitDialog.show(getContext(), "加载中");
            // Read at tap time from the fields set by ResetPasswordFragment (phone) and
            // ResetPasswordNextFragment (code).
            phone = App.getInstance().phone_GV;
            code = App.getInstance().code_GV;
            password = passwordTxt.getText().toString();
            // 密码修改
            AVUser.resetPasswordBySmsCodeInBackground(code, password)
                    // 修改成功后进行本地登录
                    .flatMap(avNull -> AVUser.loginByMobilePhoneNumber(phone, password))
                    .flatMap(avUser -> {
                        // 保存设备ID
                        avUser.put("clientDeviceUUID", Settings.Secure.getString(App.getInstance().getContentResolver(),Settings.Secure.ANDROID_ID));
                        return avUser.saveInBackground();
                    })
                    .flatMap(avUser -> {
                        // 保存Installation表
                        AVInstallation avInstallation = AVInstallation.getCurrentInstallation();
                        avInstallation.put("role", "client");
                        // Both userId and clientId hold the user's objectId, and seriesName is set
                        // to an empty string.
                        avInstallation.put("userId", avUser.getObjectId());
                        avInstallation.put("clientId", avUser.getObjectId());
                        avInstallation.put("seriesName","");
                        // The installation's push and sound switches are copied from the user's
                        // client-side settings.
                        avInstallation.put("allowNewPush",avUser.getBoolean("allowNewPush_client"));
                        avInstallation.put("allowSound",avUser.getBoolean("allowSound_client"));
                        // An absent or empty city on the user falls back to the nationwide value,
                        // so the installation always gets a city.
                        if(avUser.getString("city") != null && !avUser.getString("city").equals("")){
                            avInstallation.put("city",avUser.getString("city"));
                        }else{
                            avInstallation.put("city","全国");
                        }
                        System.out.println("ins保存成功");
                        return avInstallation.saveInBackground();
                    }).subscribe(new Observer<Object>() {
                @Override
                public void onSubscribe(Disposable d) {

                }
                @Override
                public void onNext(Object o) {
                    // 结束等待框
                    WaitDialog.dismiss();
                    if (getActivity() == null) return;
                    System.out.println("所有环节均成功，Object = " + o);
                    // 跳转回主界面
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    // A null name with INCLUSIVE pops every back-stack entry, including this reset
                    // flow. HomeFragment is then added without a back-stack entry, so back cannot
                    // return to these screens.
                    fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    fragmentManager.beginTransaction().add(R.id.fragment_container, new HomeFragment()).commit();
                }

                @Override
                public void onError(Throwable e) {
                    // 显示错误信息
                    WaitDialog.dismiss();
                    if (getActivity() == null) return;
                    new AlertDialog.Builder(getActivity())
                            .setTitle("密码找回失败")//标题
                            .setMessage(App.getInstance().getErrorMessage(e))//内容
                            .setPositiveButton("好的", null)//确定按钮
                            .create()  //创建对话框
                            .show();
                }

                @Override
                public void onComplete() {

                }
            });
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
