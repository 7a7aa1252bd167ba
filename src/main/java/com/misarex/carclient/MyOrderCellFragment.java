/*
 * Fragment that inflates the fragment_my_order_cell layout for the given container, without
 * attaching it, and returns the view. It adds no listeners or data of its own.
 */
package com.misarex.carclient;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import io.reactivex.subjects.PublishSubject;

public class MyOrderCellFragment extends Fragment {
    private PublishSubject<Boolean> backSubject = PublishSubject.create();

    public MyOrderCellFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_my_order_cell, container, false);


        return view;
    }

}
