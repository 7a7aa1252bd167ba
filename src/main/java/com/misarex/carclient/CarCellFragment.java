/*
 * Inflates the fragment_car_cell layout with attachToRoot false, and adds no listeners or data of
 * its own.
 */
package com.misarex.carclient;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import io.reactivex.subjects.PublishSubject;

public class CarCellFragment extends Fragment {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_car_cell, container, false);
    }

    private PublishSubject<Boolean> backSubject = PublishSubject.create();
}
