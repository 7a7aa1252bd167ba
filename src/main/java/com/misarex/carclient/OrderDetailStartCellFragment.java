/*
 * Fragment that only inflates fragment_order_detail_start_cell for its container, leaving the
 * fragment manager to attach it; it reads no arguments and binds no data or listeners.
 */
package com.misarex.carclient;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import io.reactivex.subjects.PublishSubject;

public class OrderDetailStartCellFragment extends Fragment {

    private PublishSubject<Boolean> backSubject;

    public OrderDetailStartCellFragment() {
        backSubject = PublishSubject.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_detail_start_cell, container, false);
    }

}
