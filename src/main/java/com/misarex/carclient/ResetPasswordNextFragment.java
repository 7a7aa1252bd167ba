/*
 * This is the middle step of a password reset, entering the SMS code. It shows the phone number
 * from App.phone_GV and starts the resend countdown at once, because the previous step has just
 * requested a code. The resend button requests a new code and restarts the countdown only when the
 * request succeeds. The next button needs exactly six characters. It stores the entered code in
 * App.code_GV without checking it, and the code is only sent to the server with the new password
 * in ResetPasswordLoginFragment. As in the other steps, the view is inflated once and cached.
 */
package com.misarex.carclient;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.CountDownTimer;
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

import cn.leancloud.AVUser;
import cn.leancloud.types.AVNull;

import com.jakewharton.rxbinding3.view.RxView;
import com.jakewharton.rxbinding3.widget.RxTextView;
import com.kongzue.dialog.v2.WaitDialog;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class ResetPasswordNextFragment extends Fragment {
    /**
     * Cached root view; because initView runs once per instance, returning from the back stack
     * does not restart the countdown.
     */
    private View currentView;
    private LayoutInflater mInflater;
    private PublishSubject<Boolean> backSubject = PublishSubject.create();
    private TextView phoneLbl;
    private Button getCodeBtn;
    private Button nextBtn;
    private EditText codeTxt;
    /**
     * The phone number is captured once in initView; later changes to App.phone_GV are not seen by
     * the resend button.
     */
    private String phone = "";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Detach the cached view from its old parent before it is returned again.
        if(this.currentView != null){
            ViewGroup parent = (ViewGroup) currentView.getParent();
            if(parent != null)
            {
                parent.removeView(currentView);
            }
        }else{
            mInflater = inflater;
            currentView = inflater.inflate(R.layout.fragment_reset_password_next,container,false);
            initView(currentView);
        }
        return currentView;
    }

    private void initView(View v) {
        View backBtn = v.findViewById(R.id.backBtn);
        // Only the first back tap in each second reaches backSubject.
        RxView.clicks(backBtn).throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(o -> backSubject.onNext(true));
        backSubject.subscribe(aBoolean -> {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            int count = fragmentManager.getBackStackEntryCount();
            if(count > 0){
                fragmentManager.popBackStack();
            }
        });
        codeTxt = v.findViewById(R.id.codeTxt);
        phoneLbl = v.findViewById(R.id.phoneLbl);
        getCodeBtn = v.findViewById(R.id.getCodeBtn);
        nextBtn = v.findViewById(R.id.nextBtn);
        // 控制“下一步”按钮状态
        RxTextView.textChanges(codeTxt).subscribe(charSequence -> {
            // Exactly six characters enable the button; shorter or longer input disables it.
            if(charSequence.length() == 6){
                nextBtn.setBackground(getResources().getDrawable(R.drawable.round_button_red,null));
                nextBtn.setEnabled(true);
            }else{
                nextBtn.setBackground(getResources().getDrawable(R.drawable.round_button_gray,null));
                nextBtn.setEnabled(false);
            }
        });
        phone = App.getInstance().phone_GV;
        phoneLbl.setText(App.getInstance().phone_GV);
        // 点击“获取验证码”按钮
        getCodeBtn.setOnClickListener(view -> {
            // 开始显示等待框
            WaitDialog.show(getContext(), "加载中");
            // 重新发送重置密码请求
            AVUser.requestPasswordResetBySmsCodeInBackground(phone).subscribe(new Observer<AVNull>() {
                @Override
                public void onSubscribe(Disposable d) {

                }
                @Override
                public void onNext(AVNull avNull) {
                    // 结束等待框
                    WaitDialog.dismiss();
                    // 倒计时处理
                    countDown();
                }

                @Override
                public void onError(Throwable e) {
                    // 结束等待框
                    WaitDialog.dismiss();
                    // 显示错误信息
                    new AlertDialog.Builder(getActivity())
                            .setTitle("验证码获取失败")//标题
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
        nextBtn.setOnClickListener(view -> {
            // The code is saved as typed for ResetPasswordLoginFragment to send with the new
            // password.
            App.getInstance().code_GV = codeTxt.getText().toString();
            // Named "resetPasswordNext" so that back from the password screen returns here with
            // the cached view.
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new ResetPasswordLoginFragment())
                    .addToBackStack("resetPasswordNext")
                    .commit();
        });
        // The first countdown starts on setup, since ResetPasswordFragment requested a code just
        // before opening this screen.
        countDown();
    }

    /**
     * Disables resend for endTime - nowTime, which is one minute (60000 ms), ticking every second.
     * The label shows whole seconds left in two digits: 9400 ms left shows "09". onFinish
     * re-enables the button and restores its text.
     */
    final void countDown() {
        getCodeBtn.setEnabled(false);
        Calendar c = Calendar.getInstance();
        long nowTime = c.getTimeInMillis();
        c.add(Calendar.MINUTE, 1);
        long endTime = c.getTimeInMillis();
        new CountDownTimer(endTime - nowTime, 1000){
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division drops the fraction: 59999 ms left gives 59.
                int seconds = (int)(millisUntilFinished/1000);
                getCodeBtn.setText(String.format("%02d", seconds));
            }
            @Override
            public void onFinish() {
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
