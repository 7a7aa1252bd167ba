/*
 * This is the first step of a password reset, covering phone entry and the code request. The view
 * is inflated once and cached, so initView and its subscriptions run only once per fragment
 * instance. A throttled back button feeds backSubject, whose subscriber pops one back-stack entry.
 * The next button is enabled only for an 11-character number. A tap stores the number in
 * App.phone_GV for the later steps, shows a wait dialog and requests the SMS code. On success it
 * replaces this screen with the code-entry step; on error it shows the server's message.
 */
package com.misarex.carclient;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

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

import java.util.concurrent.TimeUnit;

/**
 * First reset step: requests an SMS reset code for the current user's phone (typed when signed
 * out), then opens ResetPasswordNextFragment.
 */
public class ResetPasswordFragment extends Fragment {
    /**
     * The cached root view is reused when the fragment returns from the back stack, so the typed
     * text and the listeners set in initView are kept.
     */
    private View currentView;
    private LayoutInflater mInflater;
    private PublishSubject<Boolean> backSubject = PublishSubject.create();
    private EditText phoneTxt;
    private Button nextBtn;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // When the screen comes back from the back stack, the cached view can still be attached to
        // its old parent. Detaching it first avoids Android's "child already has a parent" error
        // when it is returned and added again.
        if(this.currentView != null){
            ViewGroup parent = (ViewGroup) currentView.getParent();
            if(parent != null)
            {
                parent.removeView(currentView);
            }
        }else{
            mInflater = inflater;
            currentView = inflater.inflate(R.layout.fragment_reset_password,container,false);
            initView(currentView);
        }
        return currentView;
    }

    private void initView(View v) {
        View backBtn = v.findViewById(R.id.backBtn);
        // throttleFirst passes only the first tap in each one-second window, so a quick double tap
        // pops one screen, not two.
        RxView.clicks(backBtn).throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(o -> backSubject.onNext(true));
        backSubject.subscribe(aBoolean -> {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            int count = fragmentManager.getBackStackEntryCount();
            if(count > 0){
                fragmentManager.popBackStack();
            }
        });
        phoneTxt = v.findViewById(R.id.phoneTxt);
        nextBtn = v.findViewById(R.id.nextBtn);

        // 设置控件内容
        // A signed-in user's number is filled in and cannot be edited; signed out, it is typed.
        // textChanges emits the current text on subscribe, so the button state set below is
        // recomputed at once from the length check.
        if (AVUser.getCurrentUser() != null) {
            phoneTxt.setText(AVUser.getCurrentUser().getMobilePhoneNumber());
            phoneTxt.setEnabled(false);
        }
        nextBtn.setBackground(getResources().getDrawable(R.drawable.round_button_red,null));
        nextBtn.setEnabled(true);

        // 控制“下一步”按钮状态
        RxTextView.textChanges(phoneTxt).subscribe(charSequence -> {
            // The check is on exactly 11 characters of any kind: 10 or 12 characters disable the
            // button.
            if(charSequence.length() == 11){
                nextBtn.setBackground(getResources().getDrawable(R.drawable.round_button_red,null));
                nextBtn.setEnabled(true);
            }else{
                nextBtn.setBackground(getResources().getDrawable(R.drawable.round_button_gray,null));
                nextBtn.setEnabled(false);
            }
        });

        // 点击“下一步”按钮
        nextBtn.setOnClickListener(view -> {
            String phoneNumber = phoneTxt.getText().toString();
            // phone_GV is the hand-off read by ResetPasswordNextFragment and
            // ResetPasswordLoginFragment, so it is set before the request, whatever the outcome.
            App.getInstance().phone_GV = phoneNumber;
            // 开始显示等待框
            WaitDialog.show(getContext(), "加载中");
            // 发送重置密码请求
            AVUser.requestPasswordResetBySmsCodeInBackground(phoneNumber).subscribe(new Observer<AVNull>() {
                @Override
                public void onSubscribe(Disposable d) {

                }
                @Override
                public void onNext(AVNull avNull) {
                    // 结束等待框
                    WaitDialog.dismiss();
                    // The reply can arrive after the fragment has left its activity. The wait
                    // dialog is dismissed first in either case, and navigation is skipped when
                    // there is no activity.
                    if (getActivity() == null) return;
                    // 跳转下一个界面
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    // Replacing the screen under the name "resetPassword" lets back return here
                    // with the cached view and number intact.
                    fragmentManager.beginTransaction().replace(R.id.fragment_container, new ResetPasswordNextFragment())
                            .addToBackStack("resetPassword")
                            .commit();
                }
                @Override
                public void onError(Throwable e) {
                    // 结束等待框
                    WaitDialog.dismiss();
                    // Same guard as on success: the dialog needs an activity to attach to.
                    if (getActivity() == null) return;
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
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
