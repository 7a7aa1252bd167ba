/*
 * Builds the home screen once and reuses it, detaching the cached view as the other screens do.
 * Each of its three buttons opens a new destination fragment by replacing the shared fragment
 * container. Each open pushes a back stack entry named "home", so back from any destination
 * returns here and the destinations' back buttons have an entry to pop.
 */
package com.misarex.carclient;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * The base screen under everything else: books wedding cars, opens my centre and shares the app.
 */
public class HomeFragment extends Fragment {
    private View currentView;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (currentView != null) {
            ViewGroup parent = (ViewGroup) currentView.getParent();
            if (parent != null) {
                parent.removeView(currentView);
            }
        } else {
            currentView = inflater.inflate(R.layout.fragment_home, container, false);
            this.initView(currentView);
        }
        return currentView;
    }

    private void initView(View view) {
        //预约婚车
        view.findViewById(R.id.carListBtn).setOnClickListener(v -> open(new CarListFragment()));
        //个人中心
        view.findViewById(R.id.myCenterBtn).setOnClickListener(v -> open(new MyCenterFragment()));
        //分享
        view.findViewById(R.id.shareBtn).setOnClickListener(v -> open(new ShareFragment()));
    }

    /**
     * replace swaps whatever fills fragment_container, and addToBackStack lets popBackStack bring
     * this screen back. commit is asynchronous, so the new screen appears on a later pass of the
     * main loop.
     */
    private void open(Fragment fragment) {
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .addToBackStack("home")
                .commit();
    }
}
