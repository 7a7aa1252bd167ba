/*
 * Shows the signed-in user's award records fetched from the "getAwardDetail" cloud function, split
 * into two lists that a two-segment control switches between. The view and its listeners are built
 * once in onCreateView/initView, and loadData then fills finishArray and unFinishArray from the
 * result map. objArray only ever points at one of those two lists, and the inner adapter reads it
 * on every call, so changing objArray and calling notifyDataSetChanged swaps the visible rows.
 * Tapping a row that carries an order id stores it in App and opens the order detail screen.
 */
package com.misarex.carclient;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import segmented_control.widget.custom.android.com.segmentedcontrol.item_row_column.SegmentViewHolder;

public class InviteDetailFragment extends Fragment {

    /**
     * The inflated root is kept across view re-creation, so returning from the back stack reuses
     * the same views, listeners and loaded data.
     */
    private View currentView;
    private LayoutInflater mInflater;
    private RecyclerView listView;
    private TextView noDataLbl;
    /**
     * This is a reference to finishArray or unFinishArray, not a copy. It can become null if the
     * result map lacks a key, and getItemCount treats that as empty.
     */
    private ArrayList<AVObject> objArray = new ArrayList<AVObject>(); //正在使用的数组
    private ArrayList<AVObject> finishArray = new ArrayList<AVObject>(); //已完成的数组
    private ArrayList<AVObject> unFinishArray = new ArrayList<AVObject>(); //未完成的数组

    /**
     * Clicks from the back button are pushed into this subject; its single subscriber pops the
     * fragment back stack.
     */
    private PublishSubject<Boolean> backSubject = PublishSubject.create(); //返回Subject

    private class MyViewHolder extends RecyclerView.ViewHolder {
        public MyViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Every method reads the outer objArray field at call time, so the adapter never holds its own
     * copy of the data.
     */
    private class MyAdapter extends RecyclerView.Adapter<MyViewHolder> {

        @Override
        public InviteDetailFragment.MyViewHolder onCreateViewHolder(ViewGroup parent,
                                                                    int viewType) {
            // attachToRoot is false because RecyclerView attaches the row itself; attaching here
            // would give the view two parents.
            View v = mInflater.inflate(R.layout.fragment_balance_detail_cell, parent,
                    false); //调入界面
            return new MyViewHolder(v);
        }

        @Override
        public void onBindViewHolder(InviteDetailFragment.MyViewHolder holder, int position) {
            View view = holder.itemView;
            final AVObject obj = objArray.get(position);
            String type = obj.getString("type");
            Double price = obj.getDouble("price");

            // Mapping the type string to a number lets the sign choice below group the four credit
            // types together; unknown types keep -1 and fall to the unsigned default.
            int typeNum = -1;

            switch (type) {
                case "withdrawing":
                    typeNum = 0;
                    break;
                case "compensation":
                    typeNum = 1;
                    break;
                case "refund":
                    typeNum = 2;
                    break;
                case "award":
                    typeNum = 3;
                    break;
                case "withdrawFail":
                    typeNum = 4;
                    break;
            }

            String priceStr; //金额字符串
            // For example, price 12.5 with type "withdrawing" shows "-12.50", with "refund" it
            // shows "+12.50", and with any unlisted type it shows "12.50".
            switch (typeNum) {
                case 0:
                    priceStr = String.format("-%.2f", price);
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                    priceStr = String.format("+%.2f", price);
                    break;
                default:
                    priceStr = String.format("%.2f", price);
                    break;
            }

            TextView nameLbl = view.findViewById(R.id.nameLbl);
            nameLbl.setText(obj.getString("name"));

            TextView priceLbl = view.findViewById(R.id.priceLbl);
            priceLbl.setText(priceStr);

            TextView snLbl = view.findViewById(R.id.snLbl);
            snLbl.setText("流水号：" + obj.getString("outTradeId"));

            TextView dateLbl = view.findViewById(R.id.dateLbl);
            Date date;
            // "showDate" takes precedence when the record has one; otherwise the server creation
            // time is shown.
            if (obj.getDate("showDate") != null) {
                date = obj.getDate("showDate");
            } else {
                date = obj.getDate("createdAt");
            }
            // A new formatter is made per bind; it formats in the device's default time zone.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss"); //日期转换格式
            dateLbl.setText(formatter.format(date));

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rows without an order id, whether null or empty, ignore taps.
                    if (obj.getString("orderObjectId") == null || obj.getString(
                            "orderObjectId").equals("")) { //没有订单
                        return;
                    }
                    // The id is handed over through the App field, so it must be set before the
                    // new fragment is committed.
                    App.getInstance().orderObjectId_GV = obj.getString(
                            "orderObjectId"); //赋值全局变量
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, new OrderDetailStartFragment())
                            .addToBackStack("balanceDetail").commit();
                }
            });
        }

        @Override
        public int getItemCount() {
            // Toggling noDataLbl here keeps the empty label in step with every refresh, since
            // RecyclerView queries the count after each notifyDataSetChanged.
            if (objArray == null || objArray.size() == 0) { //判断是否有数据
                noDataLbl.setVisibility(View.VISIBLE);
                return 0;
            } else {
                noDataLbl.setVisibility(View.INVISIBLE);
                return objArray.size();
            }
        }
    }

    public InviteDetailFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A cached view may still be attached to the old container; it is removed first because a
        // view with a parent cannot be added again.
        if (currentView != null) {
            ViewGroup parent = (ViewGroup) currentView.getParent();
            if (parent != null) {
                parent.removeView(currentView);
            }
        } else {
            mInflater = inflater;
            currentView = inflater.inflate(R.layout.fragment_invite_detail, container,
                    false);
            initView(currentView);
        }
        return currentView;
    }

    private void initView(View currentView) {

        /**
         *返回按钮
         */
        RxView.clicks(currentView.findViewById(R.id.backBtn))
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(unit -> backSubject.onNext(true));
        // Popping only when entries exist avoids popping an empty back stack when this fragment is
        // the root.
        backSubject.subscribe(b -> {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            }
        });

        listView = currentView.findViewById(R.id.listView);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        listView.setAdapter(new InviteDetailFragment.MyAdapter());

        noDataLbl = currentView.findViewById(R.id.noDataLbl); //无数据的标签
        noDataLbl.setVisibility(View.INVISIBLE);

        ArrayList<String> titles = new ArrayList<String>();
        titles.add("奖金收入");
        titles.add("进行中");

        // Segment 0 shows finishArray and segment 1 shows unFinishArray; the initial segment comes
        // from App.balanceDetailIndex, the same index loadData uses to pick the list.
        SegmentedControl segment = currentView.findViewById(
                R.id.segment);
        segment.addSegments(titles);  //头部
        segment.setSelectedSegment(App.getInstance().balanceDetailIndex);
        segment.addOnSegmentSelectListener(
                (SegmentViewHolder newlySelectedSegmentViewHolder,
                 boolean wasSelectedThroughUserInteraction, boolean wasReselected) -> {
                    // Any position other than 0 selects unFinishArray; re-selecting the current
                    // segment still refreshes.
                    if (segment.getLastSelectedAbsolutePosition() != 0) { //奖金收入和进行中
                        objArray = unFinishArray;
                    } else {
                        objArray = finishArray;
                    }

                    listView.getAdapter().notifyDataSetChanged(); //刷新
                });

        // Loading starts only after the adapter and segment exist, so the result callback can
        // refresh the list right away.
        loadData();
    }

    /**
     * 加载数据
     */

    private void loadData() {
        /**
         * 加载奖金明细
         */

        WaitDialog.show(getContext(), "加载中");

        HashMap<String, Object> params = new HashMap<>();
        // "withDetail" is sent as true to the cloud function.
        params.put("withDetail", true);


        // The result is read as a map holding "finishArray" and "unFinishArray". On error the
        // dialog is closed and the error is shown; the list stays empty.
        AVCloud.callRPCInBackground("getAwardDetail", params).subscribe(
                new Observer<Object>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Object obj) {
                        WaitDialog.dismiss();
                        // The callback assumes the result is a HashMap whose two entries are lists
                        // of AVObject; any other shape fails at these casts.
                        HashMap<String, Object> resultMap = (HashMap<String, Object>) obj;
                        finishArray = (ArrayList<AVObject>) resultMap.get("finishArray");
                        unFinishArray = (ArrayList<AVObject>) resultMap.get(
                                "unFinishArray");

                        // Picks the visible list by App.balanceDetailIndex rather than by the
                        // control's current position.
                        if (App.getInstance().balanceDetailIndex != 0) { //奖金收入和进行中
                            objArray = unFinishArray;
                        } else {
                            objArray = finishArray;
                        }

                        listView.getAdapter().notifyDataSetChanged(); //刷新
                    }

                    @Override
                    public void onError(Throwable e) {
                        WaitDialog.dismiss();
                        System.out.println("获取订单失败" + e);
                        // The message text comes from App.getErrorMessage, and the dialog uses
                        // getActivity() as its context.
                        new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage(App.getInstance().getErrorMessage(e))
                                .setPositiveButton("好的", null).create().show();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    @Override
    public void onDestroy() {
        // Only delegates to the superclass; the subscriptions made in initView are not disposed
        // here.
        super.onDestroy();
    }
}
