/*
 * Shows the user's balance history under three tabs: expenses, income and in-progress entries.
 * initView wires the throttled back button, the list, the empty-list label and the segmented
 * control, then calls loadData. loadData calls the "client_getBalanceDetail" RPC once and stores
 * all three lists. The tab chosen in the control only repoints objArray at one of those lists and
 * refreshes, with no new request. Each row shows a signed price, serial number and date. Tapping a
 * row that has an orderObjectId opens OrderDetailStartFragment for that order.
 */
package com.misarex.carclient;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import segmented_control.widget.custom.android.com.segmentedcontrol.SegmentedControl;

public class BalanceDetailFragment extends Fragment {

    public BalanceDetailFragment() { }

    private LayoutInflater mInflater;
    /**
     * Cached like AppraiseFragment's view, so returning from the order detail screen keeps the
     * loaded lists and the chosen tab without another RPC.
     */
    private View currentView;
    private PublishSubject<Boolean> backSubject = PublishSubject.create();
    private RecyclerView listView;
    /**
     * The list the adapter reads. It always points at one of the three lists below, never a copy,
     * and starts empty, so the list shows no rows before the RPC answers.
     */
    private ArrayList<AVObject> objArray = new ArrayList<>();

    /**
     * Start empty so that a tab switch before the RPC answers shows an empty list. The RPC result
     * replaces all three.
     */
    private ArrayList<AVObject> expenseArray = new ArrayList<>();
    private ArrayList<AVObject> finishArray = new ArrayList<>();
    private ArrayList<AVObject> unFinishArray = new ArrayList<>();

    /**
     * Shown or hidden by the adapter's getItemCount each time the row count is asked for.
     */
    private TextView noDataLbl;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (currentView == null) {
            mInflater = inflater;
            currentView = inflater.inflate(R.layout.fragment_balance_detail, container, false);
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
        // Only the first click in each 1000 ms window becomes a back event, so a double tap pops
        // one entry.
        RxView.clicks(view.findViewById(R.id.backBtn)).throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe(unit -> backSubject.onNext(true));
        backSubject.subscribe(i -> {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            if(fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            }
        });
        // listView
        listView = view.findViewById(R.id.listView);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        listView.setAdapter(new MyAdapter());

        // noDataLbl
        noDataLbl = view.findViewById(R.id.noDataLbl);
        noDataLbl.setVisibility(View.INVISIBLE);

        ArrayList<String> segmentTitle = new ArrayList<>();
        segmentTitle.add("支出");
        segmentTitle.add("收入");
        segmentTitle.add("进行中");

        SegmentedControl segmentedControl = view.findViewById(R.id.segment);
        segmentedControl.addSegments(segmentTitle);
        // The starting tab comes from App's balanceDetailIndex. loadData uses the same value to
        // choose which list to show first.
        segmentedControl.setSelectedSegment(App.getInstance().balanceDetailIndex);
        segmentedControl.addOnSegmentSelectListener((selectedSegmentViewHolder, userSelected, fromUserInteraction) -> {
            // Index 0 selects expenseArray, 1 finishArray and 2 unFinishArray. Any other index
            // falls back to expenseArray.
            int index = segmentedControl.getLastSelectedAbsolutePosition();
            switch (index) {
                case 0:
                    objArray = expenseArray;
                    break;
                case 1:
                    objArray = finishArray;
                    break;
                case 2:
                    objArray = unFinishArray;
                    break;
                default:
                    objArray = expenseArray;
            }
            listView.getAdapter().notifyDataSetChanged();
        });

        loadData();
    }

    private void loadData() {
        WaitDialog.show( getContext(), "加载中");
        HashMap<String, Object> params = new HashMap<>();
        // Called with no parameters. The result map is expected to carry "expenseArray",
        // "finishArray" and "unFinishArray".
        AVCloud.callRPCInBackground("client_getBalanceDetail", params).subscribe(new Observer<Object>() {
            @Override
            public void onSubscribe(Disposable d) { }

            @Override
            public void onNext(Object object) {
                WaitDialog.dismiss();
                HashMap<String, Object> result = (HashMap<String, Object>) object;
                // These casts replace the empty starting lists, so later tab switches use the
                // server data.
                expenseArray = (ArrayList<AVObject>) result.get("expenseArray");
                finishArray = (ArrayList<AVObject>) result.get("finishArray");
                unFinishArray = (ArrayList<AVObject>) result.get("unFinishArray");
                // The list is chosen from App's balanceDetailIndex, with the same mapping and
                // fallback as the segment listener.
                switch (App.getInstance().balanceDetailIndex) {
                    case 0:
                        objArray = expenseArray;
                        break;
                    case 1:
                        objArray = finishArray;
                        break;
                    case 2:
                        objArray = unFinishArray;
                        break;
                    default:
                        objArray = expenseArray;
                }
                listView.getAdapter().notifyDataSetChanged();
            }
            @Override
            public void onError(Throwable e) {
                WaitDialog.dismiss();
                System.out.println("获取订单失败" + e);
                // The dialog text comes from App's getErrorMessage for this error.
                new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage(App.getInstance().getErrorMessage(e))
                        .setPositiveButton("好的", null).create().show();
            }
            @Override
            public void onComplete() { }
        });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    private class MyViewHolder extends RecyclerView.ViewHolder {
        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
    private class MyAdapter extends RecyclerView.Adapter<MyViewHolder> {
        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.fragment_balance_detail_cell, parent,false);
            return new MyViewHolder(view);
        }


        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            View view = holder.itemView;
            AVObject obj = objArray.get(position);
            String type = obj.getString("type");
            String showPrice = "";
            Double price = obj.getDouble("price");

            // The sign depends on type: "withdrawing" gets a minus, "withdrawFail",
            // "compensation", "refund" and "award" get a plus, and any other type gets no sign. A
            // refund of 12.5 shows "+12.50", and a withdrawal of 12.5 shows "-12.50". A null type
            // cannot be used here, because a switch on a null String throws NullPointerException.
            switch (type) {
                case "withdrawing":
                    showPrice = String.format("-%.2f", price);
                    break;
                case "withdrawFail":
                case "compensation":
                case "refund":
                case "award":
                    showPrice = String.format("+%.2f", price);
                    break;
                default:
                    showPrice = String.format("%.2f", price);
                    break;
            }
            ((TextView) view.findViewById(R.id.nameLbl)).setText(obj.getString("name"));
            ((TextView) view.findViewById(R.id.priceLbl)).setText(showPrice);
            ((TextView) view.findViewById(R.id.snLbl)).setText("流水号：" + obj.getString("outTradeId"));
            // showDate is preferred, and createdAt is used when showDate is absent.
            Date date = obj.getDate("showDate") != null ? obj.getDate("showDate") : obj.getDate("createdAt");
            ((TextView) view.findViewById(R.id.dateLbl)).setText(new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss").format(date));

            view.setOnClickListener(v -> {
                // Taps on rows with a null or empty orderObjectId do nothing. Otherwise the id is
                // stored on App and the detail screen replaces this one under the back-stack name
                // "balanceDetail".
                if(obj.getString("orderObjectId") != null && !obj.getString("orderObjectId").equals("")) {
                    App.getInstance().orderObjectId_GV = obj.getString("orderObjectId");
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new OrderDetailStartFragment()).addToBackStack("balanceDetail").commit();
                }
            });
        }

        @Override
        public int getItemCount() {
            // Besides returning the count, this toggles noDataLbl: a null or empty objArray shows
            // the label and gives 0 rows, and any other size hides it.
            if(objArray == null || objArray.size() == 0) {
                noDataLbl.setVisibility(View.VISIBLE);
                return 0;
            }
            noDataLbl.setVisibility(View.INVISIBLE);
            return objArray.size();
        }
    }
}
