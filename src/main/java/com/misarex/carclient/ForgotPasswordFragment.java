/*
 * Resets a forgotten password by SMS code and then logs the user in. The get-code button checks
 * the phone length, requests a reset code behind a wait dialog and, on success, starts a 60-second
 * countdown that disables the button. The confirm button re-reads every field and checks phone,
 * password length and match, and code length in that order, stopping at the first failure with a
 * dialog. A valid form sends the code and new password, then logs in with the phone and password
 * from that tap, clears the back stack and shows HomeFragment. Each async callback returns early
 * once the fragment is detached.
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import cn.leancloud.AVUser;
import cn.leancloud.types.AVNull;

import com.jakewharton.rxbinding3.view.RxView;
import com.kongzue.dialog.v2.WaitDialog;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

//忘记密码
public class ForgotPasswordFragment extends Fragment {

    /**
     * Reused across view recreation, so listeners are wired only once per fragment instance.
     */
    private View currentView;
    private PublishSubject<Boolean> backSubject = PublishSubject.create();
    private EditText phoneTxt, passwordTxt, codeTxt, repeatPasswordTxt;
    /**
     * Shared by both click handlers. The login callback reads copies taken when its reset was sent.
     */
    String phone, password;
    /**
     * Written only by the confirm handler on each tap, just before validation.
     */
    private String repeatPassword, code;
    private Button getCodeBtn, okBtn;
    /**
     * Null until a code request succeeds; onDestroy checks for that.
     */
    private CountDownTimer timer;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if ( currentView!=null ) {
            ViewGroup parent = (ViewGroup)currentView.getParent();
            if ( parent!=null ) {
                parent.removeView(currentView);
            }
        }else {
            currentView = inflater.inflate(R.layout.fragment_forgot_password, container, false);
            initView(currentView);
        }
        return currentView;
    }

    private void initView(final View view) {
        // Taps within 1000 ms of an accepted one are dropped; the subscriber pops only when the
        // back stack has entries.
        RxView.clicks(view.findViewById(R.id.backBtn))
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(item -> backSubject.onNext(true) );
        backSubject.subscribe( result -> {
            FragmentManager manager = getActivity().getSupportFragmentManager();
            if ( manager.getBackStackEntryCount() > 0 ) {
                manager.popBackStack();
            }
        });

        phoneTxt = view.findViewById(R.id.phoneTxt);
        passwordTxt = view.findViewById(R.id.passwordTxt);
        repeatPasswordTxt = view.findViewById(R.id.repeatPasswordTxt);
        codeTxt = view.findViewById(R.id.codeTxt);
        getCodeBtn = view.findViewById(R.id.getCodeBtn);
        okBtn = view.findViewById(R.id.okBtn);

        getCodeBtn.setOnClickListener( item -> {
            // Only the trimmed character count is checked, so "138 0000 0000" keeps its inner
            // spaces, has length 13 and is rejected.
            phone = phoneTxt.getText().toString().trim();

            if ( phone.length() != 11) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("提示")
                        .setMessage("请输入正确的手机号")
                        .setPositiveButton("好的", null)
                        .create()
                        .show();
                return;
            }
            // The wait dialog is dismissed in both callbacks before the detachment check, so it
            // closes even when the fragment is gone.
            WaitDialog.show(this.getContext(), "加载中");//显示对话框
            AVUser.requestPasswordResetBySmsCodeInBackground(phone).subscribe(new Observer<AVNull>() {
                @Override
                public void onNext(AVNull result) {
                    WaitDialog.dismiss();
                    if (getActivity() == null) return;
                    // The countdown starts only after a successful request, so a failed request
                    // leaves the button enabled for a retry.
                    countDown();
                }
                @Override
                public void onError(Throwable e) {
                    WaitDialog.dismiss();//关闭对话框
                    if (getActivity() == null) return;
                    new AlertDialog.Builder(getActivity())
                            .setTitle("验证码获取失败")
                            .setMessage(App.getInstance().getErrorMessage(e))
                            .setPositiveButton("好的", null)
                            .create()
                            .show();
                }
                @Override
                public void onSubscribe(Disposable d) {}
                @Override
                public void onComplete() { }
            });

        });

        okBtn.setOnClickListener( item -> {

            // Fields are read fresh on every tap, so edits made after requesting the code are
            // used.
            phone = phoneTxt.getText().toString().trim();
            password = passwordTxt.getText().toString().trim();
            repeatPassword = repeatPasswordTxt.getText().toString().trim();
            code = codeTxt.getText().toString().trim();

            if ( phone.length() != 11) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("提示")
                        .setMessage("请输入正确的手机号")
                        .setPositiveButton("好的", null)
                        .create()
                        .show();
                return;
            }
            // Lengths are counted after trimming, so "12345 " becomes five characters and is
            // rejected.
            if ( password.length() < 6 || repeatPassword.length() < 6 ) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("提示")
                        .setMessage("请输入至少6位密码")
                        .setPositiveButton("好的", null)
                        .create()
                        .show();
                return;
            }
            if ( !password.equals(repeatPassword) ) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("提示")
                        .setMessage("两次输入的密码不一致")
                        .setPositiveButton("好的", null)
                        .create()
                        .show();
                return;
            }
            // The code must be exactly six characters; its content is not checked here.
            if ( code.length() != 6 ) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("提示")
                        .setMessage("请输入正确的验证码")
                        .setPositiveButton("好的", null)
                        .create()
                        .show();
                return;
            }

            // The reset call takes only the code and the new password. The phone is used only for
            // the login that follows, with the values of this tap.
            String resetPhone = phone, resetPassword = password;
            // No wait dialog covers the reset call itself; one is shown only once the login
            // starts.
            AVUser.resetPasswordBySmsCodeInBackground(code, password).subscribe(new Observer<AVNull>() {
                @Override
                public void onSubscribe(Disposable d) {}
                @Override
                public void onNext(AVNull aVoid) {
                    if (getActivity() == null) return;
                    WaitDialog.show(getContext(), "加载中");//显示对话框
                    AVUser.logIn(resetPhone, resetPassword)
                            .subscribe(new Observer<AVUser>() {
                                @Override
                                public void onSubscribe(Disposable d) { }
                                @Override
                                public void onNext(AVUser user) {
                                    WaitDialog.dismiss();//关闭对话框
                                    if (getActivity() == null) return;
                                    FragmentManager manager = getActivity().getSupportFragmentManager();
                                    // Clears every back stack entry, and HomeFragment is then
                                    // added without a back stack entry, so back cannot return to
                                    // this screen.
                                    manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE); // this will clear the back stack
                                    manager.beginTransaction().add(R.id.fragment_container, new HomeFragment()).commit();
                                }
                                @Override
                                public void onError(Throwable e) {
                                    WaitDialog.dismiss();//关闭对话框
                                    if (getActivity() == null) return;
                                    // A failed login leaves the user here, though the password has
                                    // already been changed by the reset.
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle("登录失败")
                                            .setMessage(App.getInstance().getErrorMessage(e))
                                            .setPositiveButton("好的", (dialog, which) -> {

                                            })
                                            .create()
                                            .show();
                                }
                                @Override
                                public void onComplete() { }
                            });
                }
                @Override
                public void onError(Throwable e) {
                    if (getActivity() == null) return;
                    new AlertDialog.Builder(getActivity())
                            .setTitle("密码重置失败")
                            .setMessage(App.getInstance().getErrorMessage(e))
                            .setPositiveButton("好的", null)
                            .create()
                            .show();
                }
                @Override
                public void onComplete() { }
            });
        });
    }

    //MARK: 倒计时
    final void countDown(){
        // Disabled for the whole countdown so a new code cannot be requested until it ends.
        getCodeBtn.setEnabled(false);

        Calendar calendar = Calendar.getInstance();
        long now = calendar.getTimeInMillis();
        // The countdown length is one minute, 60000 ms, ticking every 1000 ms.
        calendar.add(Calendar.MINUTE, 1);
        long timeEnd = calendar.getTimeInMillis();

        timer = new CountDownTimer(timeEnd - now, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Remaining whole seconds are zero-padded to two digits, e.g. 5400 ms shows "05s".
                int seconds = (int)(millisUntilFinished / 1000) ;
                getCodeBtn.setText( String.format("%02d", seconds) + "s" );
            }
            @Override
            public void onFinish() {
                // Re-enables the button and replaces the seconds text with the retry label.
                getCodeBtn.setEnabled(true);
                getCodeBtn.setText("重新获取");
            }
        };
        timer.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timer exists only after a successful code request, hence the null check.
        if (timer != null) timer.cancel();
    }
}
