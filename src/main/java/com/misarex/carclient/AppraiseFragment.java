/*
 * Lets the user rate every driver enrolled on the current order from one to five stars and submit
 * all the ratings together. onCreateView builds the view once and keeps it, and initView wires the
 * back, help and submit buttons and then calls loadData. loadData takes the enrollment list from
 * the shared App instance and starts a parallel score list at zero. The adapter shows one row per
 * enrollment, and its star buttons write into that score list. Submit rejects any zero score, maps
 * driverId to score and sends the map with the order id to the "finishOrder" cloud function.
 */
package com.misarex.carclient;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.leancloud.AVCloud;
import cn.leancloud.AVFile;
import cn.leancloud.AVObject;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.jakewharton.rxbinding3.view.RxView;
import com.kongzue.dialog.v2.WaitDialog;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AppraiseFragment extends Fragment {

    /**
     * Saved from the first onCreateView call so that the adapter's onCreateViewHolder can inflate
     * rows without its own inflater.
     */
    private LayoutInflater mInflater;
    /**
     * Kept across onCreateView calls, so coming back through the back stack reuses the same view,
     * listeners, loaded list and chosen stars instead of rebuilding and reloading them.
     */
    private View currentView;
    /**
     * Back-button clicks are turned into events here, and the single subscriber added in initView
     * pops the back stack.
     */
    private PublishSubject<Boolean> backSubject = PublishSubject.create();
    private RecyclerView listView;
    /**
     * Parallel to scoreArray: element i of scoreArray is the star count for enrollment i, where 0
     * means not yet rated and 1 to 5 are chosen ratings. Both lists are set in loadData.
     */
    private List<AVObject> enrollArray;
    private List<Integer> scoreArray;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only the first call inflates and runs initView, so listeners are wired and data is
        // loaded once per fragment instance.
        if (currentView == null) {
            mInflater = inflater;
            currentView = inflater.inflate(R.layout.fragment_appraise, container, false);
            initView(currentView);
        } else {
            // 缓存的currentView需要判断是否已经被移除了parentView，如果没有被移除，则需要从parentView中移除
            ViewGroup parent = (ViewGroup) currentView.getParent();
            if (parent != null) {
                parent.removeView(currentView);
            }
        }
        return currentView;
    }

    private void initView(View view) {
        // throttleFirst lets only the first click in each 1000 ms window through, so a quick
        // double tap gives one back event rather than popping two entries.
        RxView.clicks(view.findViewById(R.id.backBtn)).throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe(unit -> backSubject.onNext(true));
        backSubject.subscribe(i -> {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            // Popping only when there is an entry avoids asking for a pop on an empty back stack.
            if(fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            }
        });

        view.findViewById(R.id.helpGuideBtn).setOnClickListener(v -> {
            // The shared previewType is set to 1 and the select index 7 is passed before the
            // transaction. The preview then replaces this screen in fragment_container and is
            // pushed under "home", so back returns here.
            App.getInstance().previewType = 1;
            ImagePreviewFragment next = new ImagePreviewFragment();
            next.setSelectIndex(7);
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, next).addToBackStack("home").commit();
        });

        // listView
        listView = view.findViewById(R.id.listView);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        listView.setAdapter(new MyAdapter());

        view.findViewById(R.id.appraiseBtn).setOnClickListener(v -> {
            // The first zero found means a driver is unrated: the dialog is shown and the handler
            // returns before anything is sent. For example, scores [3, 0, 5] stop at the second
            // entry.
            for(Integer num : scoreArray) {
                if(num == 0) {
                    AlertDialog mDialog = new AlertDialog.Builder(getActivity())
                            .setTitle("提示")
                            .setMessage("请对所有车主进行评价")
                            .setPositiveButton("好的", (dialog1, which) -> {
                            })
                            .create();
                    mDialog.show();
                    return;
                }
            }
            // The map is keyed by driverId, so two enrollments with the same driverId leave only
            // the later score. For example, drivers [A, B] with scores [4, 5] give {A=4, B=5}.
            HashMap<String, Integer> scoreDic = new HashMap<>();
            for(int i=0; i<scoreArray.size(); i++) {
                scoreDic.put(enrollArray.get(i).getString("driverId"), scoreArray.get(i));
            }

            // The wait dialog stays up until the cloud call answers. Both onNext and onError
            // dismiss it.
            WaitDialog.show( getContext(), "加载中");
            HashMap<String, Object> params = new HashMap<>();
            // The order id comes from the shared App instance, not from this fragment.
            params.put("orderObjectId", App.getInstance().orderObjectId_GV);
            params.put("scoreDic", scoreDic);
            // On success the screen pops back. When isSuccess is false or the call fails a failure
            // dialog is shown instead.
            AVCloud.callFunctionInBackground("finishOrder", params).subscribe(new Observer<Object>() {
                @Override
                public void onSubscribe(Disposable d) { }
                @Override
                public void onNext(Object object) {
                    WaitDialog.dismiss();
                    // The cloud result arrives as a map, and its "isSuccess" entry chooses between
                    // leaving the screen and showing the failure dialog.
                    HashMap<String, Object> result = (HashMap<String, Object>) object;
                    if((boolean)result.get("isSuccess") == true) {
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        if(fm.getBackStackEntryCount() > 0) {
                            fm.popBackStack();
                        }
                    } else {
                        WaitDialog.dismiss();
                        AlertDialog mDialog = new AlertDialog.Builder(getActivity())
                                .setTitle("提示")
                                .setMessage("评价失败")
                                .setPositiveButton("好的", (dialog1, which) -> {
                                })
                                .create();
                        mDialog.show();
                    }
                }

                @Override
                public void onError(Throwable e) {
                    // The error is also printed to standard output before the dialog is shown.
                    System.out.println("评价失败" + e);
                    WaitDialog.dismiss();
                    new AlertDialog.Builder(getActivity())
                            .setTitle("提示")
                            .setMessage("评价失败")
                            .setPositiveButton("好的", (dialog1, which) -> {
                            })
                            .create()
                            .show();
                }
                @Override
                public void onComplete() { }
            });
        });

        // Runs last, after the adapter is attached, because loadData calls notifyDataSetChanged on
        // listView's adapter.
        loadData();
    }

    private void loadData() {
        // Assignment shares the list object held by App. It is not a copy, so both hold the same
        // enrollments.
        enrollArray = App.getInstance().enrollArray_GV;

        // One zero per enrollment, so every driver starts unrated and submit stays blocked until
        // each has stars. Three enrollments give [0, 0, 0].
        Integer[] numArr = new Integer[enrollArray.size()];
        for(int i=0; i<numArr.length; i++) {
            numArr[i] = 0;
        }
        // The zeros are copied into an ArrayList, which the star handlers then update with
        // set(position, n).
        scoreArray = new ArrayList(Arrays.asList(numArr));

        listView.getAdapter().notifyDataSetChanged();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }



    /**
     * Holds only itemView. onBindViewHolder looks up each child view by id on every bind.
     */
    private class MyViewHolder extends RecyclerView.ViewHolder {
        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
    private class MyAdapter extends RecyclerView.Adapter<MyViewHolder> {
        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Uses the inflater saved in onCreateView.
            View view = mInflater.inflate(R.layout.fragment_appraise_cell, parent,false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            View view = holder.itemView;
            // Row data comes from the enrollment's ownerPointer object and, through it, from the
            // driverInfoPointer object (name, plate) and the driverCarPicPointer object (the
            // carPic003 image).
            AVObject enrollObj = enrollArray.get(position);
            String driverId = enrollObj.getString("driverId");
            AVObject ownerObj = enrollObj.getAVObject("ownerPointer");
            AVObject driverInfoObj = ownerObj.getAVObject("driverInfoPointer");
            AVObject driverCarPicObj = ownerObj.getAVObject("driverCarPicPointer");
            AVFile carPicImg = driverCarPicObj.getAVFile("carPic003");

            // imageHolder
            RequestOptions options = RequestOptions.bitmapTransform(new CircleCrop());
            // Loads the carPic003 URL circle-cropped into avaImg and shows the pp drawable until
            // it loads.
            Glide.with(getContext())
                    .load(carPicImg.getUrl())
                    .placeholder(R.drawable.pp)
                    .apply(options)
                    .into((ImageView)view.findViewById(R.id.avaImg));

            // nameLbl
            ((TextView) view.findViewById(R.id.nameLbl)).setText(driverInfoObj.getString("driverName"));

            // plateNumberLbl
            ((TextView) view.findViewById(R.id.plateNumberLbl)).setText(driverInfoObj.getString("plateNumber"));

            ImageButton starBtn1 = view.findViewById(R.id.starBtn1);
            ImageButton starBtn2 = view.findViewById(R.id.starBtn2);
            ImageButton starBtn3 = view.findViewById(R.id.starBtn3);
            ImageButton starBtn4 = view.findViewById(R.id.starBtn4);
            ImageButton starBtn5 = view.findViewById(R.id.starBtn5);
            // A recycled row shows this row's stored score, not the last row's.
            ImageButton[] starBtns = {starBtn1, starBtn2, starBtn3, starBtn4, starBtn5};
            // Star i (0-based) is yellow when i is below the stored score. A score of 3 lights
            // stars 1–3 and greys 4–5, and a score of 0 greys all five.
            for (int i = 0; i < starBtns.length; i++) {
                starBtns[i].setImageDrawable(getResources().getDrawable(i < scoreArray.get(position) ? R.drawable.ic_star_yellow : R.drawable.ic_star_gray, null));
            }

            // Each star button paints itself and every star before it yellow and the rest gray,
            // then stores its own number (1 to 5) in scoreArray at this row's position, which the
            // submit check and scoreDic read.
            starBtn1.setOnClickListener(v -> {
                starBtn1.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_yellow, null));
                starBtn2.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_gray, null));
                starBtn3.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_gray, null));
                starBtn4.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_gray, null));
                starBtn5.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_gray, null));
                scoreArray.set(position, 1);
            });

            starBtn2.setOnClickListener(v -> {
                starBtn1.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_yellow, null));
                starBtn2.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_yellow, null));
                starBtn3.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_gray, null));
                starBtn4.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_gray, null));
                starBtn5.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_gray, null));
                scoreArray.set(position, 2);
            });

            starBtn3.setOnClickListener(v -> {
                starBtn1.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_yellow, null));
                starBtn2.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_yellow, null));
                starBtn3.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_yellow, null));
                starBtn4.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_gray, null));
                starBtn5.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_gray, null));
                scoreArray.set(position, 3);
            });

            starBtn4.setOnClickListener(v -> {
                starBtn1.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_yellow, null));
                starBtn2.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_yellow, null));
                starBtn3.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_yellow, null));
                starBtn4.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_yellow, null));
                starBtn5.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_gray, null));
                scoreArray.set(position, 4);
            });

            starBtn5.setOnClickListener(v -> {
                starBtn1.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_yellow, null));
                starBtn2.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_yellow, null));
                starBtn3.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_yellow, null));
                starBtn4.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_yellow, null));
                starBtn5.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_yellow, null));
                scoreArray.set(position, 5);
            });
        }

        @Override
        public int getItemCount() {
            // One row per enrollment, matching the length of scoreArray built in loadData.
            return enrollArray.size();
        }
    }
}
