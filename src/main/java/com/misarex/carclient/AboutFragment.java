/*
 * Shows the about screen, built once per fragment instance and then reused. onCreateView detaches
 * the cached view from its old parent before returning it. initView wires the back button and
 * fills the version label from the package manager. Throttled back clicks go into backSubject,
 * whose one subscriber pops the activity's back stack.
 */
package com.misarex.carclient;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.jakewharton.rxbinding3.view.RxView;

import java.util.concurrent.TimeUnit;

import io.reactivex.subjects.PublishSubject;

/**
 * About page: logo, app name and version.
 */
public class AboutFragment extends Fragment {
    /**
     * Inflated on the first onCreateView and kept for the fragment's life, so initView runs once
     * per instance, not on every return to this screen.
     */
    private View currentView;
    private PublishSubject<Boolean> backSubject = PublishSubject.create();

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view can have only one parent, so a view still attached to the container it had last
        // time must be removed first, or adding it again would throw.
        if (currentView != null) {
            ViewGroup parent = (ViewGroup) currentView.getParent();
            if (parent != null) {
                parent.removeView(currentView);
            }
        } else {
            currentView = inflater.inflate(R.layout.fragment_about, container, false);
            this.initView(currentView);
        }
        return currentView;
    }

    private void initView(View view) {
        //返回按钮
        RxView.clicks(view.findViewById(R.id.backBtn))
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe((v1) -> backSubject.onNext(true));
        backSubject.subscribe((v1) -> {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            // With an empty back stack the tap does nothing, so the screen is never popped when it
            // is the root.
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            }
        });
        TextView versionLbl = view.findViewById(R.id.versionLbl);
        try {
            String versionName = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
            versionLbl.setText("版本 " + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // This branch means the package manager could not find this app's own package, and the
            // label is left blank.
            versionLbl.setText("");
        }
    }
}
