/*
 * Displays the fixed help guide layout: each onCreateView inflates fragment_help_guide afresh into
 * the container without attaching it, and no listeners or data loading are set up.
 */
package com.misarex.carclient;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import io.reactivex.subjects.PublishSubject;

public class HelpGuideFragment extends Fragment {
    private PublishSubject<Boolean> backSubject = PublishSubject.create();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_help_guide, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
