/*
 * Inflates the fragment_map_cell row layout as a standalone fragment; MapFragment's list adapter
 * inflates that same layout directly for each address row.
 */
package com.misarex.carclient;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import io.reactivex.subjects.PublishSubject;

public class MapCellFragment extends Fragment {
    private PublishSubject<Boolean> backSubject = PublishSubject.create();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_map_cell, container, false);
    }


}
