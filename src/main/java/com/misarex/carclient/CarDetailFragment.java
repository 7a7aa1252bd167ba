/*
 * Lists the CarPic pictures of the series in App.seriesName, ordered by sn, as one image row each
 * in a RecyclerView. The view is inflated once and cached, so the query runs once per fragment
 * instance. loadData replaces objArray and notifies the inner adapter, which reads the list
 * directly. getItemCount also shows noDataLbl whenever the list is empty. A throttled back button
 * pops the back stack.
 */
package com.misarex.carclient;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.leancloud.AVFile;
import cn.leancloud.AVObject;
import cn.leancloud.AVQuery;

import com.bumptech.glide.Glide;
import com.jakewharton.rxbinding3.view.RxView;
import com.kongzue.dialog.v2.WaitDialog;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CarDetailFragment extends Fragment {
    private LayoutInflater mInflater;
    private View currentView;
    private PublishSubject<Boolean> backSubject = PublishSubject.create();
    private RecyclerView listView;

    /**
     * Starts empty and is replaced as a whole by each query result, never changed in place.
     */
    private List<AVObject> objArray = new ArrayList<>();
    private TextView noDataLbl;

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        if (currentView != null) {
            ViewGroup parent = (ViewGroup)currentView.getParent();
            if (parent != null) {
                parent.removeView(currentView);
            }
        } else {
            mInflater = inflater;
            currentView = inflater.inflate(R.layout.fragment_car_detail, container, false);
            initView(currentView);
        }
        return currentView;
    }

    private void initView(View view) {
        RxView.clicks(view.findViewById(R.id.backBtn))
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(x -> {
                    backSubject.onNext(true);
                });
        backSubject.subscribe(x -> {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            }
        });

        this.listView = view.findViewById(R.id.listView);
        this.listView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter is attached before any data arrives and reports zero rows until the query
        // returns.
        this.listView.setAdapter(new MyAdapter());
        this.noDataLbl = view.findViewById(R.id.noDataLbl);
        // Starts hidden; getItemCount switches it on whenever the list is empty.
        this.noDataLbl.setVisibility(View.INVISIBLE);

        // The series name is read once, at creation; a later change in App needs a new fragment
        // instance.
        loadData(App.getInstance().seriesName);
    }

    private void loadData(String seriesName) {
        WaitDialog.show(getContext(), "加载中");
        AVQuery<AVObject> query = new AVQuery<>("CarPic");
        query.whereEqualTo("seriesName", seriesName);
        // Ascending sn gives the display order of the pictures.
        query.addAscendingOrder("sn");
        query.findInBackground()
                .subscribe(new Observer<List<AVObject>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(List<AVObject> avObjects) {
                        WaitDialog.dismiss();
                        // Replaces the list and redraws every row.
                        objArray = avObjects;
                        listView.getAdapter().notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure only the spinner is closed; the list keeps its earlier
                        // contents, which are empty on a first load.
                        WaitDialog.dismiss();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private class MyAdapter extends RecyclerView.Adapter<MyViewHolder> {

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Uses the inflater saved in onCreateView, which is set before initView attaches this
            // adapter.
            View cell = mInflater.inflate(R.layout.layout_car_detail_cell, parent, false);
            return new MyViewHolder(cell);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            ImageView picImg = holder.itemView.findViewById(R.id.picImg);
            // Each row shows the URL of its object's pic file.
            AVFile file = objArray.get(position).getAVFile("pic");
            Glide.with(getContext()).load(file.getUrl()).into(picImg);
        }

        @Override
        public int getItemCount() {
            // RecyclerView calls this on each layout pass, so the empty label follows the list's
            // size.
            if (objArray == null || objArray.size() == 0) {
                noDataLbl.setVisibility(View.VISIBLE);
                return 0;
            } else {
                noDataLbl.setVisibility(View.INVISIBLE);
                return objArray.size();
            }
        }
    }

    /**
     * Holds only the row view; onBindViewHolder looks up picImg on each bind.
     */
    private class MyViewHolder extends RecyclerView.ViewHolder {

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
