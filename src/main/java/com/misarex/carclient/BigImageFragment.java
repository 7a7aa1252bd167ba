/*
 * Shows one image full size and closes when it is tapped anywhere. On each resume, App.previewType
 * picks the source list (0 for imageUrlArray_GV, 1 for helpImageArray_GV) and selectIndex picks
 * the item, which Glide loads into picImg. Other previewType values leave the image unchanged.
 * setSelectIndex must be called before the fragment resumes; otherwise item 0 is shown.
 */
package com.misarex.carclient;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.jakewharton.rxbinding3.view.RxView;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.TimeUnit;

public class BigImageFragment extends Fragment {
    private ImageView picImg;
    private Integer selectIndex = 0;
    private PublishSubject<Boolean> backSubject = PublishSubject.create();
    /**
     * Holds this view's subscriptions so they can be dropped together when the view is destroyed.
     */
    private final CompositeDisposable subscriptions = new CompositeDisposable();

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_big_image, container, false);
        this.picImg = rootView.findViewById(R.id.picImg);

        // The whole root view is the close target; throttleFirst passes one tap per second.
        subscriptions.add(RxView.clicks(rootView)
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(x -> {
                    backSubject.onNext(true);
                }));
        subscriptions.add(backSubject.subscribe(x -> {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            }
        }));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The image is loaded in onResume, so it is loaded again each time the fragment becomes
        // visible.
        switch (App.getInstance().previewType) {
            case 0:
                Glide.with(getContext())
                        .load(App.getInstance().imageUrlArray_GV.get(this.selectIndex))
                        .into(this.picImg);
                break;
            case 1:
                Glide.with(getContext())
                        .load(App.getInstance().helpImageArray_GV.get(this.selectIndex))
                        .into(this.picImg);
                break;
        }
    }

    public void setSelectIndex(Integer selectIndex) {
        this.selectIndex = selectIndex;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // clear disposes the subscriptions but keeps the container usable, so a later onCreateView
        // can add new ones.
        subscriptions.clear();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
