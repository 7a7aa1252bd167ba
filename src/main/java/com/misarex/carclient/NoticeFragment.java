/*
 * Shows a list of notices fetched from the getNotice cloud function when the view is first built.
 * The inflated view is cached, so returning from the back stack reuses it without reloading. A
 * wait dialog covers the request, and the result replaces objArray and refreshes MyAdapter.
 * MyAdapter shows noDataLbl when the list is empty or null. A throttled back button pops the
 * activity's back stack.
 */
package com.misarex.carclient;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.leancloud.AVCloud;
import cn.leancloud.AVObject;

import com.jakewharton.rxbinding3.view.RxView;
import com.kongzue.dialog.v2.WaitDialog;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class NoticeFragment extends Fragment {

    private PublishSubject<Boolean> backSubject;
    /**
     * Rows read by MyAdapter; each result from loadData replaces the whole list.
     */
    private ArrayList<AVObject> objArray;
    private RecyclerView listView;
    private TextView noDataLbl;
    private View currentView;
    private LayoutInflater mInflater;

    public NoticeFragment() {
        super();
        backSubject = PublishSubject.create();
        objArray = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A cached view may still sit in its old parent, and a View can have only one parent, so
        // it is detached before reuse.
        if (currentView != null) {
            ViewGroup parent = (ViewGroup) currentView.getParent();
            if (parent != null) {
                parent.removeView(currentView);
            }
        } else {
            mInflater = inflater;
            currentView = inflater.inflate(R.layout.fragment_notice, container, false);
            // initView, and so loadData, runs only on first inflation; a reused view keeps the
            // notices loaded earlier.
            initView(currentView);
        }

        return currentView;
    }

    private void initView(View currentView){
        // throttleFirst lets one tap through per 1000 ms, so a double tap cannot pop twice.
        RxView.clicks(currentView.findViewById(R.id.backBtn))
                .throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe(clicked -> {
            backSubject.onNext(true);
        });
        backSubject.subscribe(clicked -> {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            // With an empty back stack the tap does nothing.
            if(fm.getBackStackEntryCount() > 0)
                fm.popBackStack();
        });
        noDataLbl = currentView.findViewById(R.id.noDataLbl);
        noDataLbl.setVisibility(View.INVISIBLE);

        listView = currentView.findViewById(R.id.listView);
        listView.setLayoutManager(new LinearLayoutManager(this.getContext()));
        listView.setAdapter(new MyAdapter());

        loadData();
    }

    /**
     * Asks for notices with app set to "driver". The wait dialog is dismissed in both onNext and
     * onError, so it closes after either outcome.
     */
    private void loadData() {
        WaitDialog.show(getContext(),"加载中");
        HashMap params = new HashMap();
        params.put("app","driver");
        AVCloud.callRPCInBackground("getNotice", params)
                .subscribe(new Observer<Object>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Object o) {
                WaitDialog.dismiss();
                // The result replaces the list, and notifyDataSetChanged rebinds every row from
                // it.
                objArray = (ArrayList<AVObject>) o;
                listView.getAdapter().notifyDataSetChanged();
            }

            @Override
            public void onError(Throwable e) {
                WaitDialog.dismiss();
                System.out.println("获取订单失败"+e);
                // The dialog text comes from App.getErrorMessage.
                new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage(App.getInstance().getErrorMessage(e)).setPositiveButton("好的", null).create().show();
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

    /**
     * Viewholder
     */
    private class MyViewHolder extends RecyclerView.ViewHolder{

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
    /**
     * List adapter
     */
    private class MyAdapter extends RecyclerView.Adapter<MyViewHolder>{

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            View view = mInflater.inflate(R.layout.layout_notice_cell,viewGroup,false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder myViewHolder, int position) {
            View currentView_ = myViewHolder.itemView;
            // Position stays within objArray because getItemCount returns its size.
            AVObject notice = objArray.get(position);
            ((TextView)currentView_.findViewById(R.id.titleLbl)).setText(notice.getString("title"));
            ((TextView)currentView_.findViewById(R.id.contentLbl)).setText(notice.getString("content"));
            ((TextView)currentView_.findViewById(R.id.dateLbl)).setText(new SimpleDateFormat("yyyy年MM月dd日")
                    .format(notice.getUpdatedAt()));

        }

        @Override
        public int getItemCount() {
            // Also toggles noDataLbl, so the empty label follows each notifyDataSetChanged, and a
            // null list counts as empty.
            if(objArray == null || objArray.size() == 0)
            {
                noDataLbl.setVisibility(View.VISIBLE);
                return 0;
            }
            noDataLbl.setVisibility(View.INVISIBLE);
            return objArray.size();
        }
    }


}
