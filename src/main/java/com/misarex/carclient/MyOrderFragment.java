/*
 * Shows the user's orders for one of four status tabs in a pull-to-refresh list fetched from a
 * LeanCloud cloud function. Tab taps, refresh, load-more and back-button taps go into Rx subjects.
 * Their subscribers, set up once in initView, update the status and row limit and call loadOrders.
 * Each result replaces the whole list and sets the four tab red dots. The chosen tab index lives
 * in App.orderStatusIndex_GV, so onResume restores it and reloads. Tapping a row stores the order
 * id in App.orderObjectId_GV and opens a detail fragment on the back stack.
 */
package com.misarex.carclient;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.leancloud.AVCloud;
import cn.leancloud.AVObject;

import com.jakewharton.rxbinding3.view.RxView;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MyOrderFragment extends Fragment {

    /**
     * Fed by the throttled back button; its subscriber pops the activity's back stack.
     */
    private PublishSubject<Boolean> backSubject;

    /**
     * Rows read by MyAdapter; every result from loadOrders replaces this list rather than
     * appending to it.
     */
    private List<AVObject> orderArray;
    private RecyclerView listView;
    private RefreshLayout refreshLayout;
    /**
     * Carries the new row limit: 10 on pull-to-refresh, the current limit plus 10 on load-more.
     */
    private PublishSubject<Integer> limitSubject;
    /**
     * Carries the status string of a tapped tab.
     */
    private PublishSubject<String> statusSubject;
    private PublishSubject<List<AVObject>> objArraySubject;
    /**
     * Carries one count per tab red dot, read in order for redDot1 to redDot4.
     */
    private PublishSubject<List<Integer>> remindArraySubject;
    /**
     * Number of rows asked from the server; grows by 10 per load-more and drops back to 10 on
     * refresh or tab change.
     */
    private int limit = 10;
    /**
     * Server-side status filter; onResume and the tab listeners set it to Calling, Start, Finish
     * or Over.
     */
    private String status = "Calling";
    private TextView noDataLbl;
    /**
     * The tab button drawn in black while the others stay light gray; null until the first
     * onResume.
     */
    private Button selectBtn;

    /**
     * Kept across onCreateView calls so the list, subjects and listeners are built only once per
     * fragment instance.
     */
    private View currentView;
    private LayoutInflater mInflater;

    /**
     * Subjects are created before any view exists, so initView can subscribe to them at once.
     */
    public MyOrderFragment() {
        // Required empty public constructor
        backSubject = PublishSubject.create();
        orderArray = new ArrayList<>();
        limitSubject = PublishSubject.create();
        statusSubject = PublishSubject.create();
        objArraySubject = PublishSubject.create();
        remindArraySubject = PublishSubject.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A cached view may still be attached to its old parent. A View can have only one parent,
        // so it is removed before being returned again.
        if (currentView != null) {
            ViewGroup parent = (ViewGroup) currentView.getParent();
            if (parent != null) {
                parent.removeView(currentView);
            }
        } else {
            // Kept for MyAdapter, which inflates each row layout with it.
            mInflater = inflater;
            currentView = inflater.inflate(R.layout.fragment_my_order, container, false);
            // initView runs only on first inflation, so subscriptions and click listeners are not
            // added again when the cached view is reused.
            initView(currentView);
        }
        return currentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Turns the previous tab button back to light gray before another is picked; on the first
        // resume there is none yet.
        if(selectBtn != null) {
            selectBtn.setTextColor(this.getResources().getColor(R.color.lightGray, null));
        }
        // Reads the tab index from the App singleton so the chosen tab survives leaving and
        // re-entering this screen. 1 to 3 pick Calling, Start or Finish, and any other value falls
        // to Over.
        switch (App.getInstance().orderStatusIndex_GV){
            case 1:
                selectBtn = currentView.findViewById(R.id.callingBtn);
                status = "Calling";
                break;
            case 2:
                selectBtn = currentView.findViewById(R.id.startBtn);
                status = "Start";
                break;
            case 3:
                selectBtn = currentView.findViewById(R.id.finishBtn);
                status = "Finish";
                break;
            default:
                selectBtn = currentView.findViewById(R.id.overBtn);
                status = "Over";
        }
        selectBtn.setTextColor(this.getResources().getColor(R.color.blackColor, null));
        // Reloads on every resume with the current limit, so after returning from a detail screen
        // the list keeps as many rows as were loaded before.
        loadOrders(status,limit);
    }

    private void initView(View currentView){
        refreshLayout = currentView.findViewById(R.id.refreshLayout);
        refreshLayout.setRefreshHeader(new ClassicsHeader(getContext()));
        refreshLayout.setRefreshFooter(new ClassicsFooter(getContext()));

        refreshLayout.setOnRefreshListener(refreshLayout -> {
            // Refresh asks for the first 10 rows again; the limitSubject subscriber stores the
            // value and loads.
            limitSubject.onNext(10);
        });
        refreshLayout.setOnLoadMoreListener(refreshLayout -> {
            // Load-more asks the server for the whole list with 10 more rows, not for a next page.
            // For example, limit 20 becomes 30, and the result replaces all 20 rows shown.
            limitSubject.onNext(limit + 10);
        });
        // Each count switches one red dot: 0 hides it (INVISIBLE keeps its space) and anything
        // else shows it. For example, [0, 3, 0, 1] shows dots 2 and 4. The list must hold at least
        // four entries or get(3) throws.
        remindArraySubject.subscribe(s -> {
            currentView.findViewById(R.id.redDot1).setVisibility(s.get(0) == 0 ? View.INVISIBLE : View.VISIBLE);
            currentView.findViewById(R.id.redDot2).setVisibility(s.get(1) == 0 ? View.INVISIBLE : View.VISIBLE);
            currentView.findViewById(R.id.redDot3).setVisibility(s.get(2) == 0 ? View.INVISIBLE : View.VISIBLE);
            currentView.findViewById(R.id.redDot4).setVisibility(s.get(3) == 0 ? View.INVISIBLE : View.VISIBLE);
        });
        // notifyDataSetChanged is needed because orderArray is swapped for a new list, and the
        // adapter reads it through the field.
        objArraySubject.subscribe(objArray ->{
            this.orderArray = objArray;
            listView.getAdapter().notifyDataSetChanged();
        });
        limitSubject.subscribe(lmt -> {
            // The limit is stored before loading, so the next load-more adds 10 to the value just
            // used.
            this.limit = lmt;
            loadOrders(status,lmt);
        });
        // A new tab starts again at 10 rows, as the refresh below does.
        statusSubject.subscribe(status -> {
            this.status = status;
            this.limit = 10;
            loadOrders(this.status,limit);
        });
        // The subscribers above use listView only once loadOrders emits a result, after this
        // setup.
        listView = currentView.findViewById(R.id.listView);
        listView.setLayoutManager(new LinearLayoutManager(this.getContext()));
        listView.setAdapter(new MyAdapter());

        // Stays hidden until getItemCount finds an empty list.
        noDataLbl = currentView.findViewById(R.id.noDataLbl);
        noDataLbl.setVisibility(View.INVISIBLE);

        RxView.clicks(currentView.findViewById(R.id.backBtn))
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(clicked -> {
                    backSubject.onNext(true);
                });
        backSubject.subscribe(clicked -> {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            // With an empty back stack the tap does nothing.
            if(fm.getBackStackEntryCount() > 0)
                fm.popBackStack();
        });

        // A PublishSubject notifies subscribers in subscription order, so these run after the
        // matching ones above for the same emission.
        remindArraySubject.subscribe(s -> {
            currentView.findViewById(R.id.redDot1).setVisibility(s.get(0) == 0 ? View.INVISIBLE : View.VISIBLE);
            currentView.findViewById(R.id.redDot2).setVisibility(s.get(1) == 0 ? View.INVISIBLE : View.VISIBLE);
            currentView.findViewById(R.id.redDot3).setVisibility(s.get(2) == 0 ? View.INVISIBLE : View.VISIBLE);
            currentView.findViewById(R.id.redDot4).setVisibility(s.get(3) == 0 ? View.INVISIBLE : View.VISIBLE);
        });
        objArraySubject.subscribe(objArray ->{
            this.orderArray = objArray;
            listView.getAdapter().notifyDataSetChanged();
        });
        limitSubject.subscribe(lmt -> {
            this.limit = lmt;
            loadOrders(status,lmt);
        });
        statusSubject.subscribe(status -> {
            this.status = status;
            // In SmartRefreshLayout, autoRefresh plays the header animation and calls the refresh
            // listener. That pushes 10 into limitSubject, which loads.
            refreshLayout.autoRefresh();
        });

        // Each tab button stores its index in App for onResume, moves the black text color from
        // the old selectBtn to itself, and emits its status. onResume sets selectBtn before any
        // tap can reach here.
        currentView.findViewById(R.id.callingBtn).setOnClickListener(clicked ->{
            App.getInstance().orderStatusIndex_GV = 1;
            selectBtn.setTextColor(getResources().getColor(R.color.lightGray, null));
            selectBtn = (Button)clicked;
            selectBtn.setTextColor(getResources().getColor(R.color.blackColor, null));
            statusSubject.onNext("Calling");
        });
        // Same steps as the Calling tab, with index 2 and status Start.
        currentView.findViewById(R.id.startBtn).setOnClickListener(clicked ->{
            App.getInstance().orderStatusIndex_GV = 2;
            selectBtn.setTextColor(getResources().getColor(R.color.lightGray, null));
            selectBtn = (Button)clicked;
            selectBtn.setTextColor(getResources().getColor(R.color.blackColor, null));
            statusSubject.onNext("Start");
        });
        // Same steps, with index 3 and status Finish.
        currentView.findViewById(R.id.finishBtn).setOnClickListener(clicked ->{
            App.getInstance().orderStatusIndex_GV = 3;
            selectBtn.setTextColor(getResources().getColor(R.color.lightGray, null));
            selectBtn = (Button)clicked;
            selectBtn.setTextColor(getResources().getColor(R.color.blackColor, null));
            statusSubject.onNext("Finish");
        });
        // Same steps, with index 4 and status Over.
        currentView.findViewById(R.id.overBtn).setOnClickListener(clicked ->{
            App.getInstance().orderStatusIndex_GV = 4;
            selectBtn.setTextColor(getResources().getColor(R.color.lightGray, null));
            selectBtn = (Button)clicked;
            selectBtn.setTextColor(getResources().getColor(R.color.blackColor, null));
            statusSubject.onNext("Over");
        });
    }
    /**
     * Calls the loadMyOrders_client cloud function with the status filter and row limit. The
     * result is read as a map holding orderArray (the rows) and remindArray (the red-dot counts).
     */
    private void loadOrders(String status,int limit) {
        HashMap params = new HashMap();
        params.put("status",status);
        params.put("limit",limit);
        AVCloud.callRPCInBackground("loadMyOrders_client", params)
                .doFinally(() ->{
                    refreshLayout.finishRefresh();
                    refreshLayout.finishLoadMore();
                })
                .subscribe(new Observer<Object>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Object o) {
                HashMap map = (HashMap) o;
                objArraySubject.onNext((List<AVObject>) map.get("orderArray"));
                remindArraySubject.onNext((List<Integer>) map.get("remindArray"));
            }

            @Override
            public void onError(Throwable e) {
                // Failures are shown, and the list keeps its previous contents.
                System.out.println("获取订单失败"+e);
                // The call may finish after the fragment has been detached; with no activity there
                // is nowhere to show the dialog.
                if (getActivity() == null) return;
                new AlertDialog.Builder(getActivity())
                        .setTitle("获取订单失败")
                        .setMessage(App.getInstance().getErrorMessage(e))
                        .setPositiveButton("好的", null)
                        .create()
                        .show();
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
            // Uses the inflater kept in onCreateView.
            View view = mInflater.inflate(R.layout.fragment_my_order_cell,viewGroup,false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder myViewHolder, int position) {
            View cellView = myViewHolder.itemView;
            // Position indexes the current orderArray. getItemCount returns its size, so positions
            // stay in range while every swap is followed by notifyDataSetChanged.
            AVObject order = orderArray.get(position);
            ((TextView)cellView.findViewById(R.id.orderIdLbl)).setText("订单号："+order.getString("orderId"));
            ((TextView)cellView.findViewById(R.id.manNameLbl)).setText(order.getString("manName"));
            ((TextView)cellView.findViewById(R.id.weddingDateLbl)).setText(new SimpleDateFormat("yyyy年MM月dd日")
                    .format(order.getDate("weddingDate")));
            ((TextView)cellView.findViewById(R.id.durationLbl)).setText(order.getInt("needDuration")+"小时");
            ((TextView)cellView.findViewById(R.id.distanceLbl)).setText(order.getInt("needDistance")+"公里");
            ((TextView)cellView.findViewById(R.id.seriesNameLbl)).setText(order.getString("seriesName"));
            TextView rightLbl = cellView.findViewById(R.id.rightLbl);
            TextView leftLbl = cellView.findViewById(R.id.leftLbl);
            ImageView isFirstCarImg = cellView.findViewById(R.id.isFirstCarImg);

            // "yes" gets the main-car icon, and any other value gets the vice icon.
            String isFirstCar = order.getString("isFirstCar");
            isFirstCarImg.setImageDrawable(getResources().getDrawable(
                    isFirstCar.equals("yes")? R.drawable.ic_main_light : R.drawable.ic_vice_light,null));
            // The row's own red dot shows only when remind is exactly "yes".
            cellView.findViewById(R.id.redDot).setVisibility(order.getString("remind").equals("yes")
                    ? View.VISIBLE : View.INVISIBLE);
            // Also captured by the click lambda below to choose which detail screen to open.
            String orderStatus = order.getString("status");
            // Every branch sets both label texts and the right label's color, since a recycled row
            // still holds values from the order it showed before.
            switch (orderStatus){
                case "Calling":
                    leftLbl.setText("");
                    rightLbl.setText("已报名："+ order.getInt("enrollCount")+"辆");
                    rightLbl.setTextColor(getResources().getColor(R.color.darkGray, null));
                    break;
                case "Start":
                    String gatherTime = order.getString("gatherTime");
                    // A missing or empty gatherTime shows the prompt to add gathering info, in the
                    // theme color, instead of counts.
                    if(gatherTime != null && !gatherTime.equals("")) {
                        leftLbl.setText("集合时间："+gatherTime);
                        rightLbl.setTextColor(getResources().getColor(R.color.lightGray, null));
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
                        Date weddingDate = order.getDate("weddingDate");
                        // Dates are compared as formatted year-month-day strings, so only the
                        // calendar day counts. A wedding at 09:00 still matches a check made at
                        // 23:00 the same day and shows the arrived count; any other day shows the
                        // confirmed count.
                        if(sdf.format(new Date()).equals(sdf.format(weddingDate))) {
                            rightLbl.setText("已到达："+order.getInt("arriveCount") +"辆");
                        }
                        else{
                            rightLbl.setText("已确认："+order.getInt("gatherCount") +"辆");
                        }
                    }
                    else{
                        rightLbl.setText("请添加集合信息");
                        leftLbl.setText("");
                        rightLbl.setTextColor(getResources().getColor(R.color.themeColor, null));
                    }
                    break;
                case "Finish":
                    leftLbl.setText("");
                    String appraise = order.getString("appraise");
                    // Only the exact value "no" counts as not yet rated; any other value shows the
                    // rated text in light gray.
                    if(appraise.equals("no")) {
                        rightLbl.setText("未评价");
                        rightLbl.setTextColor(getResources().getColor(R.color.darkGray, null));
                    }
                    else{
                        rightLbl.setText("已评价");
                        rightLbl.setTextColor(getResources().getColor(R.color.lightGray, null));
                    }
                    break;
                // Over and any unknown status land here. The remark picks the reason text, and an
                // unrecognised remark shows the generic invalid-order text.
                default:
                    leftLbl.setText("");
                    rightLbl.setTextColor(getResources().getColor(R.color.lightGray, null));
                    String remark = order.getString("remark");
                    switch (remark){
                        case "lose":
                            rightLbl.setText("未被选中");
                            break;
                        case "driverCancel":
                            rightLbl.setText("车主取消");
                            break;
                        case "clientCancel":
                            rightLbl.setText("自己取消");
                            break;
                        case "autoCancel":
                            rightLbl.setText("系统取消");
                            break;
                        default:
                            rightLbl.setText("订单已失效");

                    }
                    break;
            }

            cellView.findViewById(R.id.cellBgView).setOnClickListener(clicked -> {
                // Opening a detail screen first asks for fine location; the denial dialog below
                // says the map needs it.
                RxPermissions rxPermissions = new RxPermissions(getActivity());
                rxPermissions.request(Manifest.permission.ACCESS_FINE_LOCATION).subscribe(aBoolean -> {
                    if (aBoolean) {
                        // No argument is passed to the detail fragment; the order id is stored in
                        // App.orderObjectId_GV before it is created.
                        App.getInstance().orderObjectId_GV = order.getObjectId();
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        // Calling orders open OrderDetailCallingFragment, and every other status
                        // opens OrderDetailStartFragment. The back-stack entry lets the back
                        // button return here, where onCreateView reuses the cached view and
                        // onResume reloads.
                        if(orderStatus.equals("Calling"))
                            transaction.replace(R.id.fragment_container,new OrderDetailCallingFragment()).addToBackStack("myOrder").commit();
                        else
                            transaction.replace(R.id.fragment_container,new  OrderDetailStartFragment()).addToBackStack("myOrder").commit();
                    }
                    else {
                        // On denial, the dialog's button opens this app's system details page
                        // through ACTION_APPLICATION_DETAILS_SETTINGS and a package URI built from
                        // the package name. The permission can be granted there by hand.
                        new AlertDialog.Builder(getActivity())
                                .setTitle("提示")
                                .setMessage("请开启定位权限，否则地图功能无法使用")
                                .setPositiveButton("好的", (dialog, which) -> {
                                    // 跳转到系统的应用程序信息页面
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);  // 跳转到应用程序设置页面
                                    Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
                                    intent.setData(uri);
                                    startActivityForResult(intent, 0);
                                })
                                .create()
                                .show();
                    }}
                    );
            });

        }

        @Override
        public int getItemCount() {
            // Toggling noDataLbl here means the empty label follows each notifyDataSetChanged.
            if(orderArray.size() == 0)
                noDataLbl.setVisibility(View.VISIBLE);
            else
                noDataLbl.setVisibility(View.INVISIBLE);
            return orderArray.size();
        }
    }
}
