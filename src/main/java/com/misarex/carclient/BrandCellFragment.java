/*
 * Inflates the fragment_brand_cell layout without attaching it to the container, and leaves
 * attachment to the fragment manager.
 */
package com.misarex.carclient;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import io.reactivex.subjects.PublishSubject;

public class BrandCellFragment extends Fragment{
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_brand_cell, container, false);
    }

    private PublishSubject<Boolean> backSubject = PublishSubject.create();
}
