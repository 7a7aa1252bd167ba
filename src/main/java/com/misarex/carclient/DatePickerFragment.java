/*
 * Shows the date-picker layout with no logic of its own: onCreateView only inflates the layout
 * without attaching it to the container, and no listeners are wired here.
 */
package com.misarex.carclient;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import io.reactivex.subjects.PublishSubject;

public class DatePickerFragment extends Fragment {

    private PublishSubject<Boolean> backSubject = PublishSubject.create();

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_date_picker, container, false);
    }


    public void onDestroy() {
        super.onDestroy();
    }
}
