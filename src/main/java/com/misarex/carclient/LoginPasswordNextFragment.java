/*
 * Second step of phone-and-password login. The fragment reads the phone number kept on the App
 * singleton and lets the user type a password. On submit it chains three asynchronous steps with
 * RxJava flatMap: log in, save this device's ANDROID_ID on the user, then fill and save the
 * current installation from the user's fields. Only when the installation save emits does it clear
 * the whole back stack and show HomeFragment; a failure at any step goes straight to a single
 * error dialog. The view is inflated once and reused, so the wiring in initView runs once per
 * fragment instance.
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
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import cn.leancloud.AVInstallation;
import cn.leancloud.AVObject;
import cn.leancloud.AVUser;

import com.jakewharton.rxbinding3.view.RxView;
import com.jakewharton.rxbinding3.widget.RxTextView;
import com.kongzue.dialog.v2.WaitDialog;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.TimeUnit;

public class LoginPasswordNextFragment extends Fragment {
    private View currentView;
    private LayoutInflater mInflater;
    /**
     * Internal back event: throttled back-button clicks publish true into it, and its one
     * subscriber pops the back stack.
     */
    private PublishSubject<Boolean> backSubject = PublishSubject.create();
    private EditText passwordTxt;
    private Button nextBtn;
    /**
     * Starts empty and is replaced in initView by App's phone_GV.
     */
    private String phone = "";

    public LoginPasswordNextFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Later calls return the cached view instead of inflating again, which keeps typed text
        // and avoids subscribing listeners twice. The view must first be detached from its old
        // parent, because adding a view that still has a parent throws.
        if (this.currentView != null) {
            // if this fragment is added before, just retrieve last state and return
            ViewGroup parent = (ViewGroup) this.currentView.getParent();
            if (parent != null) {
                parent.removeView(this.currentView);
            }
        } else {
            this.mInflater = inflater;
            this.currentView = inflater.inflate(R.layout.fragment_login_password_next, container, false);
            initView(this.currentView);
        }
        return this.currentView;
    }

    private void initView(View view) {
        // throttleFirst passes the first click and drops any other click within 1000 ms, so a
        // double tap pops only once.
        RxView.clicks(view.findViewById(R.id.backBtn)).throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe(v -> {
            backSubject.onNext(true);
        });
        this.backSubject.subscribe((v) -> {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            // With an empty back stack, a back tap does nothing.
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
            }
        });

        view.findViewById(R.id.resetPasswordBtn).setOnClickListener(v -> {
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new ResetPasswordFragment()).addToBackStack("loginPasswordNext").commit();
        });
        this.passwordTxt = view.findViewById(R.id.passwordTxt);
        this.nextBtn = view.findViewById(R.id.nextBtn);

        // textChanges emits the current text on subscribe, so the button state is set at once. Six
        // or more characters give a red, enabled button; five characters leave it gray and
        // disabled.
        RxTextView.textChanges(this.passwordTxt).subscribe(v -> {
            if (v.length() >= 6) {
                this.nextBtn.setBackground(getResources().getDrawable(R.drawable.round_button_red, null));
                this.nextBtn.setEnabled(true);
            } else {
                this.nextBtn.setBackground(getResources().getDrawable(R.drawable.round_button_gray, null));
                this.nextBtn.setEnabled(false);
            }
        });

        // Read once here, so a later change to phone_GV is not seen by this view.
        this.phone = App.getInstance().phone_GV;

        this.nextBtn.setOnClickListener(v -> {
            WaitDialog.show(getContext(), "加载中");
            // Each flatMap starts only after the previous step emits. An error at any step skips
            // the rest and reaches onError.
            AVUser.loginByMobilePhoneNumber(this.phone, this.passwordTxt.getText().toString()).flatMap(user -> {
                user.put("clientDeviceUUID", Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID));
                return user.saveInBackground();
            }).flatMap(user -> {
                // Copies the logged-in user's object id, push and sound preferences, and city onto
                // this device's installation before saving it.
                AVInstallation ins = AVInstallation.getCurrentInstallation();
                ins.put("role", "client");
                ins.put("userId", user.getObjectId());
                ins.put("clientId", user.getObjectId());
                ins.put("seriesName", "");
                ins.put("allowNewPush", user.getBoolean("allowNewPush_client"));
                ins.put("allowSound", user.getBoolean("allowSound_client"));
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
                    // The loading dialog is dismissed on both outcomes, and App turns the
                    // throwable into the message shown.
                    WaitDialog.dismiss();
                    new AlertDialog.Builder(getActivity()).setTitle("登录失败").setMessage(App.getInstance().getErrorMessage(e)).setPositiveButton("好的", null).create().show();
                }

                @Override
                public void onComplete() {

                }

                @Override
                public void onNext(AVObject avObject) {
                    WaitDialog.dismiss();
                    System.out.println("所有环节均成功，avObject = " + avObject);
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    // Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every
                    // back-stack entry, so back from HomeFragment does not return to the login
                    // screens.
                    fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    fragmentManager.beginTransaction().add(R.id.fragment_container, new HomeFragment()).commit();
                }
            });
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
