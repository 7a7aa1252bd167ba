/*
 * Shows two push switches and keeps each one in step with two server records. bindSwitch takes the
 * switch's starting state from the signed-in user. On every change it writes the new value both to
 * the user and to this device's installation, and each is saved in the background on its own. The
 * back button pops the back stack through backSubject, as on the other screens.
 */
package com.misarex.carclient;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.jakewharton.rxbinding3.view.RxView;

import java.util.concurrent.TimeUnit;

import cn.leancloud.AVInstallation;
import cn.leancloud.AVUser;
import io.reactivex.subjects.PublishSubject;

/**
 * Push settings: new-order push and sound, saved on the user (allowNewPush_client /
 * allowSound_client) and mirrored to this device's installation (allowNewPush / allowSound).
 */
public class PushSettingFragment extends Fragment {
    /**
     * Cached with the switches and their listeners, so bindSwitch runs once per fragment instance.
     */
    private View currentView;
    private PublishSubject<Boolean> backSubject = PublishSubject.create();

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (currentView != null) {
            ViewGroup parent = (ViewGroup) currentView.getParent();
            if (parent != null) {
                parent.removeView(currentView);
            }
        } else {
            currentView = inflater.inflate(R.layout.fragment_push_setting, container, false);
            this.initView(currentView);
        }
        return currentView;
    }

    private void initView(View view) {
        //返回按钮
        RxView.clicks(view.findViewById(R.id.backBtn))
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe((v1) -> backSubject.onNext(true));
        // Pops only when the back stack has an entry.
        backSubject.subscribe((v1) -> {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            }
        });
        bindSwitch(view.findViewById(R.id.newPushSwitch), "allowNewPush_client", "allowNewPush");
        bindSwitch(view.findViewById(R.id.soundSwitch), "allowSound_client", "allowSound");
    }

    /**
     * Pairs one switch with a field on the user and a field on the installation, which store the
     * same choice under different names.
     */
    private void bindSwitch(CompoundButton switchView, String userKey, String installationKey) {
        AVUser user = AVUser.getCurrentUser();
        // The state is set before the listener is attached, so loading the saved value does not
        // start a save.
        switchView.setChecked(user.getBoolean(userKey));
        switchView.setOnCheckedChangeListener((buttonView, isChecked) -> {
            user.put(userKey, isChecked);
            // The empty error consumer means a failed save is ignored and the switch keeps its new
            // position. Giving an error consumer keeps RxJava from sending the error to its global
            // handler.
            user.saveInBackground().subscribe(avObject -> { }, throwable -> { });
            // Fetched on every change. The installation is saved separately, so the user save and
            // the installation save can succeed or fail independently.
            AVInstallation installation = AVInstallation.getCurrentInstallation();
            installation.put(installationKey, isChecked);
            installation.saveInBackground().subscribe(avObject -> { }, throwable -> { });
        });
    }
}
