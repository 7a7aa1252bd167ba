/*
 * Shows the fragment_balance_detail_cell layout as a fragment of its own. onCreateView inflates it
 * without attaching it to the container and returns it, with no data binding or listeners.
 * BalanceDetailFragment's adapter inflates the same layout for each of its rows.
 */
package com.misarex.carclient;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import io.reactivex.subjects.PublishSubject;

public class BalanceDetailCellFragment extends Fragment {

    private PublishSubject<Boolean> backSubject = PublishSubject.create();

    public BalanceDetailCellFragment() { }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_balance_detail_cell, container, false);
    }

}
