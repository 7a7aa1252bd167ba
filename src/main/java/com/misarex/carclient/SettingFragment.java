/*
 * Settings screen that routes to the account, about, password and push-setting pages and handles
 * logout. Each destination replaces the container and is added to the back stack under "setting",
 * so back returns here, while the back button pops only when the stack has entries. Logout first
 * blanks the push fields on this device's installation, then signs out and rebuilds the screen
 * stack on a fresh home page.
 */
package com.misarex.carclient;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.leancloud.AVInstallation;
import cn.leancloud.AVUser;

import com.jakewharton.rxbinding3.view.RxView;

import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.TimeUnit;

public class SettingFragment extends Fragment {
    private View currentView;
    private PublishSubject<Boolean> backSubject = PublishSubject.create();

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the view after first creation, detaching it from its old parent, so initView
        // wires the listeners only once per instance.
        if (currentView != null) {
            ViewGroup parent = (ViewGroup) currentView.getParent();
            if (parent != null) {
                parent.removeView(currentView);
            }
        } else {
            currentView = inflater.inflate(R.layout.fragment_setting, container, false);
            this.initView(currentView);
        }

        return currentView;
    }

    private void initView(View view) {
        //返回按钮
        RxView.clicks(view.findViewById(R.id.backBtn))
                .throttleFirst(1000, TimeUnit.MILLISECONDS)   //1秒中防抖
                .subscribe((v1) -> {
                    backSubject.onNext(true);
                });
        backSubject.subscribe((v1) -> {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            }
        });
        view.findViewById(R.id.logoutBtn).setOnClickListener(v -> {
            AVUser user = AVUser.getCurrentUser();
            // With no signed-in user the logout tap does nothing.
            if (user != null) {
                // 清除设备上与用户关联的推送信息
                AVInstallation installation = AVInstallation.getCurrentInstallation();
                installation.put("userId", "");
                installation.put("clientId", "");
                installation.put("seriesName", "");
                // The save runs in the background with its result and any error ignored; logout
                // does not wait for it or react to a failure.
                installation.saveInBackground().subscribe(ins -> {}, e -> {});

                // Logging out before the stack is rebuilt means the home page added below starts
                // with no current user.
                AVUser.logOut();
                FragmentManager fm = getActivity().getSupportFragmentManager();
                // Empties the whole back stack at once; HomeFragment is then added as the base
                // screen without a back stack entry.
                fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fm.beginTransaction()
                        .add(R.id.fragment_container, new HomeFragment())
                        .commit();
            }
        });
        view.findViewById(R.id.editInfoBgView).setOnClickListener(v -> {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            // Without a signed-in user, tapping the info row opens the login page instead of the
            // edit page.
            if (AVUser.getCurrentUser() == null) {
                transaction.replace(R.id.fragment_container, new LoginFragment())
                        .addToBackStack("setting")
                        .commit();
            } else {
                transaction.replace(R.id.fragment_container, new EditInfoFragment())
                        .addToBackStack("setting")
                        .commit();
            }
        });
        view.findViewById(R.id.aboutBgView).setOnClickListener(v -> {
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, new AboutFragment())
                    .addToBackStack("setting")
                    .commit();
        });
        view.findViewById(R.id.forgotPasswordBgView).setOnClickListener(v -> {
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, new ResetPasswordFragment())
                    .addToBackStack("setting")
                    .commit();
        });
        view.findViewById(R.id.noticeBgView).setOnClickListener(v -> {
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, new PushSettingFragment())
                    .addToBackStack("setting")
                    .commit();
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
