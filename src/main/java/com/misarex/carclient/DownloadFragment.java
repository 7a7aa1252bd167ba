/*
 * Inflates the download layout and wires only its back button: throttled taps feed backSubject,
 * and its subscriber pops the fragment back stack.
 */
package com.misarex.carclient;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.jakewharton.rxbinding3.view.RxView;

import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.TimeUnit;

public class DownloadFragment extends Fragment {

    private PublishSubject<Boolean> backSubject = PublishSubject.create();

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_download, container, false);
        this.initView(view);
        return view;
    }

    private void initView(View view) {

        // throttleFirst lets the first tap through and drops others for 1000 ms, so taps at 0, 300
        // and 1100 ms give two pops.
        RxView.clicks(view.findViewById(R.id.backBtn)).throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe(unit -> {
            this.backSubject.onNext(true);
        });

        this.backSubject.subscribe(x -> {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            // The pop happens only when the back stack holds an entry, and otherwise the tap has
            // no effect.
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
            }
        });

    }


    public void onDestroy() {
        super.onDestroy();
    }
}
