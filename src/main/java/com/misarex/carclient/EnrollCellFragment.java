/*
 * Fragment that inflates the fragment_enroll_cell layout and wires no behaviour to it; backSubject
 * is created but nothing here emits to it or subscribes to it.
 */
package com.misarex.carclient;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import io.reactivex.subjects.PublishSubject;

public class EnrollCellFragment extends Fragment {

    private PublishSubject<Boolean> backSubject = PublishSubject.create();

    public EnrollCellFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Passing false lets the fragment manager attach the view to the container itself.
        return inflater.inflate(R.layout.fragment_enroll_cell, container, false);
    }

}
