/*
 * First step of phone login: takes an 11-character phone number, asks LeanCloud to send an SMS
 * code to it, and on success opens LoginCodeNextFragment. The number is stored in App.phone_GV
 * before the request, so it is available after navigation. A text-change subscription keeps the
 * next button enabled only for 11-character input, which gates the request. A wait dialog covers
 * the request and is closed in both the success and error callbacks.
 */
package com.misarex.carclient;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import cn.leancloud.sms.AVSMS;
import cn.leancloud.sms.AVSMSOption;
import cn.leancloud.types.AVNull;

import com.jakewharton.rxbinding3.view.RxView;
import com.jakewharton.rxbinding3.widget.RxTextView;
import com.kongzue.dialog.v2.WaitDialog;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.TimeUnit;

public class LoginCodeFragment extends Fragment {

    private View currentView;
    private LayoutInflater mInflater;

    private EditText phoneTxt;
    private Button nextBtn;

    private PublishSubject<Boolean> backSubject = PublishSubject.create(); //返回Subject

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState
    ) {
        // The cached root is detached from any old parent before reuse, and initView runs only on
        // first inflation, so listeners are never added twice.
        if (currentView != null) {
            ViewGroup parent = (ViewGroup) currentView.getParent();
            if (parent != null) {
                parent.removeView(currentView);
            }
        } else {
            mInflater = inflater;
            currentView = inflater.inflate(R.layout.fragment_login_code, container,
                    false);
            initView(currentView);
        }
        return currentView;
    }

    private void initView(View currentView) {

        /**
         *返回按钮
         */
        RxView.clicks(currentView.findViewById(R.id.backBtn))
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(unit -> backSubject.onNext(true));
        // Throttled back clicks arrive here and pop the back stack only when it is not empty.
        backSubject.subscribe(b -> {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            }
        });

        phoneTxt = currentView.findViewById(R.id.phoneTxt);
        nextBtn = currentView.findViewById(R.id.nextBtn);

        // textChanges emits the current text on subscribe, so the button starts grey and disabled
        // for an empty field.
        RxTextView.textChanges(phoneTxt)
                .subscribe(charSequence -> {
                    // Only the length is checked: any 11 characters enable the button, and 10 or
                    // 12 disable it.
                    if (charSequence.length() == 11) {
                        nextBtn.setBackground(getResources()
                                .getDrawable(R.drawable.round_button_red,
                                        null));
                        nextBtn.setEnabled(true);
                    } else {
                        nextBtn.setBackground(getResources()
                                .getDrawable(R.drawable.round_button_gray,
                                        null));
                        nextBtn.setEnabled(false);
                    }
                });

        /**
         * 点击发送验证码
         */
        nextBtn.setOnClickListener(v -> {
            String phone = phoneTxt.getText().toString();
            // Stored before the request is sent, so it is set even if sending fails.
            App.getInstance().phone_GV = phone;//赋值

            WaitDialog.show(getContext(), "加载中");

            AVSMSOption option = new AVSMSOption();
            // Operation, application name and signature are passed to LeanCloud with the request.
            option.setOperation("用户注册");
            option.setApplicationName("婚车多多");
            option.setSignatureName("婚车多多");

            AVSMS.requestSMSCodeInBackground(phone, option).subscribe(new Observer<AVNull>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(AVNull avn) {
                    WaitDialog.dismiss();
                    // If the fragment left its activity while the request was running, the result
                    // is dropped after the wait dialog closes.
                    if (getActivity() == null) return;
                    // The next screen is pushed with back-stack name "loginCode", so Back returns
                    // to this phone entry.
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container,
                                    new LoginCodeNextFragment())
                            .addToBackStack("loginCode")
                            .commit();
                }

                @Override
                public void onError(Throwable e) {
                    WaitDialog.dismiss();
                    // The same detached check guards the error alert, which needs an activity as
                    // its context.
                    if (getActivity() == null) return;
                    AlertDialog alertDialog = new AlertDialog.Builder(
                            getActivity()).
                            setTitle("验证码获取失败")
                            .setMessage(App.getInstance().getErrorMessage(e))
                            .setPositiveButton("好的", null)
                            .create();
                    alertDialog.show();
                }

                @Override
                public void onComplete() {

                }
            });
        });

    }

    @Override
    public void onDestroy() {
        // Only delegates to the superclass; the text and click subscriptions are not disposed
        // here.
        super.onDestroy();
    }
}
