/*
 * Shows one order that is still collecting driver enrollments, lets the client filter the enrolled
 * cars by colour, tick some of them and go on to payment, and also offers cancel, navigation, a
 * map and a share card. A pull-to-refresh calls the cloud function loadOrder_calling_client, and
 * its result map travels through resultSubject, which fills the labels, map markers and countdown
 * and then pushes the all-colours value into colorSubject. colorSubject rebuilds enrollArray from
 * allEnrollArray and refreshes the RecyclerView, whose rows toggle each entry's isSelect field and
 * keep selectCount and selectPrice in step. Payment first asks the server whether any chosen
 * driver is locked. Several screens are reached by writing data into App's global fields before a
 * fragment replace.
 */
package com.misarex.carclient;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.leancloud.AVCloud;
import cn.leancloud.AVFile;
import cn.leancloud.AVObject;
import cn.leancloud.AVUser;
import cn.leancloud.types.AVGeoPoint;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.jakewharton.rxbinding3.view.RxView;
import com.kongzue.dialog.v2.WaitDialog;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class OrderDetailCallingFragment extends Fragment {

    /**
     * The inflated layout is kept across view recreation so onCreateView can return it again and
     * initView runs once per fragment instance.
     */
    private View currentView;
    /**
     * Kept for MyAdapter, which inflates its rows with it.
     */
    private LayoutInflater mInflater;
    private ImageButton detailBtn;
    private RefreshLayout refreshLayout;
    private RecyclerView listView;
    private Button colorBtn, cancelBtn;
    private TextView noDataLbl;
    /**
     * The running selection countdown; countDown cancels it before making a new one and onDestroy
     * cancels it when the fragment goes.
     */
    private CountDownTimer timer;

    /**
     * Both the throttled back button and a successful cancel emit here; the single subscriber in
     * initView pops the back stack.
     */
    PublishSubject<Boolean> backSubject = PublishSubject.create();
    /**
     * True while the address panel is collapsed; it starts true to match the zero height set in
     * initView.
     */
    private Boolean isHide = true;
    /**
     * Every enrollment from the last load, unfiltered; each entry carries an isSelect string of
     * "yes" or "no" that the colorSubject handler resets.
     */
    private ArrayList<AVObject> allEnrollArray = new ArrayList<AVObject>();
    /**
     * The rows the list shows: for the all-colours filter this is the very same list object as
     * allEnrollArray, otherwise a new list of the matching entries.
     */
    private ArrayList<AVObject> enrollArray = new ArrayList<AVObject>();
    /**
     * Driver ids the server reports as already taken; rows for these drivers show the lock view.
     */
    private ArrayList<String> lockArray = new ArrayList<String>();
    /**
     * Carries the raw result object of loadOrder to the subscriber that fills the screen.
     */
    private PublishSubject<Object> resultSubject = PublishSubject.create();
    /**
     * Carries a colour name, from the colour popup or from each load, to the filter subscriber.
     */
    private PublishSubject<String> colorSubject = PublishSubject.create();


    /**
     * Refreshed from App's orderObjectId_GV on every pull-to-refresh and sent to the cancel, load
     * and lock-check calls.
     */
    String orderObjectId = "";
    private AVObject order, car;
    /**
     * averagePrice is shown in the header; selectCount and selectPrice are running totals of the
     * ticked rows, reset to zero on each load and each filter change and moved by one row's price
     * per tap.
     */
    private float averagePrice = 0f;
    private int selectCount = 0;
    private double selectPrice = 0;

    TextureMapView mapView;
    AMap map;
    Bundle state;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if(currentView != null){
            ViewGroup parent = (ViewGroup)currentView.getParent();
            if(parent != null){
                parent.removeView(currentView);
            }
        } else {
            mInflater = inflater;
            currentView = inflater.inflate(R.layout.fragment_order_detail_calling, container, false);
            initView(currentView);
        }

        return currentView;
    }

    /**
     * Wires every control once, starts the first load with autoRefresh and registers the
     * resultSubject and colorSubject subscribers that do the real screen updates. From here
     * control is event driven: refresh, then loadOrder, then resultSubject, then colorSubject,
     * then the adapter.
     */
    private void initView(View view){

        refreshLayout = view.findViewById(R.id.refreshLayout);
        refreshLayout.setRefreshHeader(new ClassicsHeader(getContext()));
        // Each refresh takes the order id from the App global again and replaces gather_GV with an
        // empty AVObject before loading.
        refreshLayout.setOnRefreshListener(refreshLayout -> {
            orderObjectId = App.getInstance().orderObjectId_GV;
            App.getInstance().gather_GV = new AVObject();
            loadOrder(orderObjectId);
        });

        listView = view.findViewById(R.id.listView);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        listView.setAdapter(new MyAdapter());
        noDataLbl = view.findViewById(R.id.noDataLbl);
        noDataLbl.setVisibility(View.INVISIBLE);

        colorBtn = view.findViewById(R.id.colorBtn);
        colorBtn.setOnClickListener(view1 -> {
            showPopView(view1);
        });

        // throttleFirst passes at most one click per second, so a double tap pops only one back
        // stack entry.
        RxView.clicks(view.findViewById(R.id.backBtn))
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(unit -> {
                    backSubject.onNext(true);
                });
        backSubject.subscribe(isBack -> {
            // popBackStack is only called when an entry exists, so with an empty back stack the
            // screen stays as it is.
            FragmentManager manager = getActivity().getSupportFragmentManager();
            if (manager.getBackStackEntryCount() > 0) {
                manager.popBackStack();
            }
        });

        // Opens the image preview with previewType 1 and index 4; those values are read by
        // ImagePreviewFragment.
        view.findViewById(R.id.helpGuideBtn).setOnClickListener(view12 -> {
            App.getInstance().previewType = 1;
            ImagePreviewFragment fragment = new ImagePreviewFragment();
            fragment.setSelectIndex(4);
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).addToBackStack("home").commit();
        });

        view.findViewById(R.id.payBtn).setOnClickListener(view1 -> {
            payBtn_clicked();
        });

        ScrollView scrollView = view.findViewById(R.id.scrollView);
        MapContainer mapContainer = view.findViewById(R.id.mapContainer);
        mapContainer.setScrollView(scrollView);

        cancelBtn =view.findViewById(R.id.cancelBtn);
        // The cancel button is throttled like the back button and calls cancelCallingOrder_client
        // only after the user confirms; on success the backSubject path leaves the screen, on
        // failure the wait dialog is closed and the server's error text is shown.
        RxView.clicks(cancelBtn)
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(unit -> {
                    AlertDialog dialog = new AlertDialog.Builder(getActivity())
                            .setTitle("提示")
                            .setMessage("是否确认取消订单")
                            .setNegativeButton("返回", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .setPositiveButton("确认", (dialog1, which) -> {
                                WaitDialog.show(getContext(), "加载中");
                                // The double-brace HashMap is an anonymous subclass holding only
                                // the order id argument.
                                HashMap<String, Object> hashMap = new HashMap<String, Object>() {{
                                    put("orderObjectId", orderObjectId);
                                }};
                                AVCloud.callRPCInBackground("cancelCallingOrder_client", hashMap)
                                        .subscribe(new Observer<Object>() {
                                            @Override
                                            public void onSubscribe(Disposable d) {

                                            }
                                            @Override
                                            public void onNext(Object o) {
                                                WaitDialog.dismiss();
                                                backSubject.onNext(true);
                                            }
                                            @Override
                                            public void onError(Throwable e) {
                                                WaitDialog.dismiss();
                                                AlertDialog dialog2 = new AlertDialog.Builder(getActivity())
                                                        .setTitle("操作失败")
                                                        .setMessage(App.getInstance().getErrorMessage(e))
                                                        .setPositiveButton("好的", (dialog3, which1) -> {

                                                        }).create();
                                                dialog2.show();
                                            }

                                            @Override
                                            public void onComplete() {

                                            }
                                        });
                            }).create();
                    dialog.show();
                });

        detailBtn = view.findViewById(R.id.detailBtn);
        // The address panel is collapsed by giving it height 0; the click listener below flips the
        // same LayoutParams object between 0 and WRAP_CONTENT and reapplies it so the layout is
        // measured again.
        LinearLayout addressBgView = currentView.findViewById(R.id.addressBgView);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) addressBgView.getLayoutParams();
        layoutParams.height = 0;
        addressBgView.setLayoutParams(layoutParams);
        detailBtn.setOnClickListener(view1 -> {
            if (isHide) {
                isHide = false;
                detailBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_up, null));
                layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            } else {
                isHide = true;
                detailBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_down, null));
                layoutParams.height = 0;
            }
            addressBgView.setLayoutParams(layoutParams);
        });

        mapView = view.findViewById(R.id.mapView);
        // The map view gets onCreate before getMap is called; the lifecycle overrides further down
        // forward resume, pause, save-state and destroy to it.
        mapView.onCreate(state);
        if (map == null) {
            map = mapView.getMap();
        }
        // Zoom buttons, rotation and tilt are turned off, and the location dot follows the device
        // without recentring, so the camera placed over the markers stays put.
        UiSettings uiSettings = map.getUiSettings();
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setTiltGesturesEnabled(false);

        MyLocationStyle locationStyle = new MyLocationStyle();
        locationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_FOLLOW_NO_CENTER);
        locationStyle.showMyLocation(true);
        map.setMyLocationStyle(locationStyle);
        map.setMyLocationEnabled(true);
        map.moveCamera(CameraUpdateFactory.zoomTo(18));

        // Tapping the map hands the three addresses to BigMapFragment through App.locationArray,
        // cleared first so repeated taps do not pile up entries; the order is groom, bride, hotel.
        // It reads the order delivered by the last load.
        map.setOnMapClickListener(latLng -> {
            App.getInstance().locationArray.clear();
            AVObject loc1 = new AVObject("Location");
            loc1.put("name", "新郎地址");
            loc1.put("address", order.getString("manAddress"));
            loc1.put("latitude", order.getDouble("manLatitude"));
            loc1.put("longitude", order.getDouble("manLongitude"));
            App.getInstance().locationArray.add(loc1);

            AVObject loc2 = new AVObject("Location");
            loc2.put("name", "新娘地址");
            loc2.put("address", order.getString("ladyAddress"));
            loc2.put("latitude", order.getDouble("ladyLatitude"));
            loc2.put("longitude", order.getDouble("ladyLongitude"));
            App.getInstance().locationArray.add(loc2);

            AVObject loc3 = new AVObject("Location");
            loc3.put("name", "酒店地址");
            loc3.put("address", order.getString("hotelAddress"));
            loc3.put("latitude", order.getDouble("hotelLatitude"));
            loc3.put("longitude", order.getDouble("hotelLongitude"));
            App.getInstance().locationArray.add(loc3);

            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new BigMapFragment()).addToBackStack("orderDetailCalling").commit();
        });

        view.findViewById(R.id.navBtn1).setOnClickListener(view1 -> {
            // Navigation is offered only when an order is loaded and has a latitude for that
            // address; only the latitude is checked before both values are read.
            if (order != null && order.get("manLatitude") != null) {
                gaodeNav("新郎地址", order.getDouble("manLatitude"), order.getDouble("manLongitude"));
            } else {
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle("提示")
                        .setMessage("GPS数据为空，无法进行导航")
                        .setPositiveButton("好的", null).create();
                dialog.show();
            }

        });

        // Same check as the first button, for the bride's address.
        view.findViewById(R.id.navBtn2).setOnClickListener(view1 -> {
            if (order != null && order.get("ladyLatitude") != null) {
                gaodeNav("新娘地址", order.getDouble("ladyLatitude"), order.getDouble("ladyLongitude"));
            } else {
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle("提示")
                        .setMessage("GPS数据为空，无法进行导航")
                        .setPositiveButton("好的", null).create();
                dialog.show();
            }

        });

        // Same check again, for the hotel address.
        view.findViewById(R.id.navBtn3).setOnClickListener(view1 -> {
            if (order != null && order.get("hotelLatitude") != null) {
                gaodeNav("酒店地址", order.getDouble("hotelLatitude"), order.getDouble("hotelLongitude"));
            } else {
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle("提示")
                        .setMessage("GPS数据为空，无法进行导航")
                        .setPositiveButton("好的", null).create();
                dialog.show();
            }

        });

        view.findViewById(R.id.shareBtn).setOnClickListener(view1 -> {
            showPopCalling(view);
        });

        // autoRefresh fires the refresh listener above, so the first load goes through the same
        // path as a manual pull.
        refreshLayout.autoRefresh();


        // resultSubject is a PublishSubject, so it delivers only results emitted after this
        // subscribe. The handler resets the selection totals, stores order, car, enrollments, lock
        // ids and average price, publishes order, list and car to App's globals, fills every
        // label, redraws the markers and restarts the countdown.
        resultSubject.subscribe(result -> {
            selectCount = 0;
            selectPrice = 0.0f;
            TextView selectLbl = currentView.findViewById(R.id.selectLbl);
            selectLbl.setText(String.format("已选%d辆    ¥%.2f", selectCount, selectPrice));
            HashMap<String, Object> hashMap = (HashMap<String, Object>)result;
            order = (AVObject)hashMap.get("order");
            car = (AVObject)hashMap.get("car");
            allEnrollArray = (ArrayList<AVObject>) hashMap.get("enrollArray");
            // Emitting the all-colours value here rebuilds enrollArray from the new allEnrollArray
            // and clears every isSelect, so a reload does not keep ticks from the previous data.
            colorSubject.onNext("全部");
            lockArray = (ArrayList<String>)hashMap.get("lockArray");
            // averagePrice goes through toString and parseFloat, so the server may send any number
            // type or a numeric string; 1234.5 becomes the label "平均价：¥1234.50".
            averagePrice = Float.parseFloat(hashMap.get("averagePrice").toString());
            App.getInstance().order_GV = order;
            // colorSubject has just set enrollArray to the full list, so the global receives every
            // enrollment; payBtn_clicked later replaces it with only the ticked ones.
            App.getInstance().enrollArray_GV = enrollArray;
            App.getInstance().car_GV = car;

            TextView orderIdLbl = currentView.findViewById(R.id.orderIdLbl);
            orderIdLbl.setText("订单号：" + order.getString("orderId"));
            TextView manNameLbl = currentView.findViewById(R.id.manNameLbl);
            manNameLbl.setText(order.getString("manName"));
            TextView weddingDateLbl = currentView.findViewById(R.id.weddingDateLbl);
            weddingDateLbl.setText(new SimpleDateFormat("yyyy年MM月dd日").format(order.getDate("weddingDate")));
            TextView durationLbl = currentView.findViewById(R.id.durationLbl);
            durationLbl.setText(order.getInt("needDuration") + "小时");
            TextView distanceLbl = currentView.findViewById(R.id.distanceLbl);
            distanceLbl.setText(order.getInt("needDistance") + "公里");
            TextView seriesNameLbl = currentView.findViewById(R.id.seriesNameLbl);
            seriesNameLbl.setText(order.getString("seriesName"));
            TextView leftLbl = currentView.findViewById(R.id.leftLbl);
            leftLbl.setText(String.format("平均价：¥%.2f", averagePrice));
            TextView rightLbl = currentView.findViewById(R.id.rightLbl);
            rightLbl.setText("已报名：" + order.getInt("enrollCount") + "辆");
            TextView manAddressLbl = currentView.findViewById(R.id.manAddressLbl);
            manAddressLbl.setText(order.getString("manAddress"));
            TextView ladyAddressLbl = currentView.findViewById(R.id.ladyAddressLbl);
            ladyAddressLbl.setText(order.getString("ladyAddress"));
            TextView hotelAddressLbl = currentView.findViewById(R.id.hotelAddressLbl);
            hotelAddressLbl.setText(order.getString("hotelAddress"));
            TextView gatherDistrictLbl = currentView.findViewById(R.id.gatherDistrictLbl);
            String gather = String.format("%s %s", order.getString("city"), order.getString("district"));
            gatherDistrictLbl.setText(gather);
            TextView noteLbl = currentView.findViewById(R.id.noteLbl);
            // An empty note string is shown as "无".
            String note = order.getString("note").equals("") ? "无" : order.getString("note");
            noteLbl.setText(note);
            TextView remindLbl = currentView.findViewById(R.id.remindLbl);
            // The reminder text is filled from the car's overDuration and overDistance integers.
            String remind = String.format("具体行驶路线以新人要求为准\n当天超出费用：%d元/小时 %d元/公里", car.getInt("overDuration"), car.getInt("overDistance"));
            remindLbl.setText(remind);

            ImageView isFirstCarImg = currentView.findViewById(R.id.isFirstCarImg);
            String isFirstCar = order.getString("isFirstCar");
            // The value "yes" selects the main-car icon; any other value selects the vice icon.
            isFirstCarImg.setImageDrawable(getResources().getDrawable(isFirstCar.equals("yes") ? R.drawable.ic_main_light : R.drawable.ic_vice_light, null));

            // One fixed marker per address, groom, bride and hotel, each with its own icon.
            ArrayList<MarkerOptions> optionsArrayList = new ArrayList<>();
            MarkerOptions markerOptions1 = new MarkerOptions();
            markerOptions1.draggable(false);
            markerOptions1.position(new LatLng(order.getDouble("manLatitude"), order.getDouble("manLongitude")));
            markerOptions1.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_man_address));
            MarkerOptions markerOptions2 = new MarkerOptions();
            markerOptions2.draggable(false);
            markerOptions2.position(new LatLng(order.getDouble("ladyLatitude"), order.getDouble("ladyLongitude")));
            markerOptions2.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_lady_address));
            MarkerOptions markerOptions3 = new MarkerOptions();
            markerOptions3.draggable(false);
            markerOptions3.position(new LatLng(order.getDouble("hotelLatitude"), order.getDouble("hotelLongitude")));
            markerOptions3.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_hotel_address));

            optionsArrayList.add(markerOptions1);
            optionsArrayList.add(markerOptions2);
            optionsArrayList.add(markerOptions3);

            // clear(true) removes the previous load's markers while keeping the my-location
            // overlay, so refreshes do not stack markers.
            map.clear(true);
            map.addMarkers(optionsArrayList, false);
            // The camera is fitted to the box around all three markers with 80 pixels of padding.
            LatLngBounds latLngBounds = getLatLngBounds(optionsArrayList);
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 80));

            // The selection window is counted from the order's orderCreatDate.
            countDown(order.getDate("orderCreatDate"));
        });

        // Changing the filter clears the ticks with the displayed count and price before the list
        // is rebuilt.
        colorSubject.subscribe(s -> {
            colorBtn.setText("筛选颜色：" + s);
            selectCount = 0;
            selectPrice = 0.0f;
            for (AVObject enroll : allEnrollArray) {
                enroll.put("isSelect", "no");
            }
            TextView selectLbl = currentView.findViewById(R.id.selectLbl);
            selectLbl.setText(String.format("已选%d辆    ¥%.2f", selectCount, selectPrice));

            // For "全部" enrollArray becomes the same list as allEnrollArray; for any other name it
            // is a new list of entries whose color equals the name exactly, so "黑色" keeps only
            // entries whose color is "黑色".
            enrollArray = new ArrayList<>();
            if (s.equals("全部")) {
                enrollArray = allEnrollArray;
            } else {
                for (AVObject enroll : allEnrollArray) {
                    if (enroll.getString("color").equals(s)) {
                        enrollArray.add(enroll);
                    }
                }
            }

            // notifyDataSetChanged rebinds every row, and the count request it triggers also
            // toggles the no-data label.
            listView.getAdapter().notifyDataSetChanged();
        });
    }

    /**
     * Grows a bounds builder over every marker position and returns the smallest box holding them
     * all; for a load's three markers the box reaches the most northern, southern, eastern and
     * western of them.
     */
    private LatLngBounds getLatLngBounds(ArrayList<MarkerOptions> options) {
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (int i = 0; i < options.size(); i++) {
            MarkerOptions option = options.get(i);
            LatLng latLng = option.getPosition();
            builder.include(latLng);
        }
        return builder.build();
    }

    /**
     * Opens the AMap app's route planner from the current location to the given point, or shows a
     * notice and returns when App reports the app missing. Name and coordinates are appended as
     * plain text, so a hotel at 30.5, 114.3 puts dname 酒店地址, dlat 30.5 and dlon 114.3 into the
     * query.
     */
    private void gaodeNav(String name, Double latitude, Double longitude) {

        boolean haveMap = App.getInstance().isHaveGaodeMap();
        if (!haveMap) {
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle("提示")
                    .setMessage("您尚未安装高德地图")
                    .setPositiveButton("好的", null).create();
            dialog.show();
            return;
        }

        String str_url = "amapuri://route/plan/?dev=0&t=0&sname=我的位置&dname="
                + name
                + "&dlat=" + latitude + "&dlon=" + longitude;

        // The ACTION_VIEW intent with this custom scheme is resolved by the installed map app; it
        // is only started after the install check.
        Uri uri = Uri.parse(str_url);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .setData(uri);
        startActivity(intent);
    }

    /**
     * Calls loadOrder_calling_client with the order id and forwards its result unchanged to
     * resultSubject, whose handler casts it to a HashMap with order, car, enrollArray, lockArray
     * and averagePrice keys. Called by the refresh listener and by payBtn_clicked after a lock
     * conflict.
     */
    private void loadOrder(String orderObjectId) {
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("orderObjectId", orderObjectId);
        // doFinally stops the refresh spinner after both success and failure. On failure the error
        // is shown, and the previously shown data stays.
        AVCloud.callRPCInBackground("loadOrder_calling_client", hashMap)
                .doFinally(() -> {
                    refreshLayout.finishRefresh();
                })
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onSubscribe(Disposable d) { }

                    @Override
                    public void onNext(Object o) {
                        resultSubject.onNext(o);
                    }

                    @Override
                    public void onError(Throwable e) {
                        System.out.println("获取订单失败"+ e);
                        // The dialog is skipped when the fragment has already left its activity by
                        // the time the call fails.
                        if (getActivity() == null) return;
                        new AlertDialog.Builder(getActivity())
                                .setTitle("操作失败")
                                .setMessage(App.getInstance().getErrorMessage(e))
                                .setPositiveButton("好的", (dialog1, which) -> { })
                                .create()
                                .show();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Collects the ticked rows of the filtered list with their driver ids, stops with a notice
     * when none is ticked, then asks checkSelectDriverIdLock whether any of those drivers is taken
     * for the wedding date. A lockCount of 0 or less opens FirstPayFragment, which gets the
     * selection from App's globals; a positive count reloads the order so the lock marks update
     * and asks the user to choose again. Example: three rows ticked and lockCount 1 gives a reload
     * and the notice, with no payment screen.
     */
    private void payBtn_clicked() {
        ArrayList<AVObject> avObjectArrayList = new ArrayList<>();
        ArrayList<String> driverIdArrayList = new ArrayList<>();
        for (int i = 0; i < enrollArray.size(); i++) {
            AVObject object = enrollArray.get(i);
            // Every entry in enrollArray had isSelect set by the colorSubject handler before it
            // was shown, so the string compare has a value to read.
            if (object.getString("isSelect").equals("yes")) {
                avObjectArrayList.add(object);
                driverIdArrayList.add(object.getString("driverId"));
            }
        }

        if (avObjectArrayList.size() <= 0) {
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle("提示")
                    .setMessage("至少要选择一辆车")
                    .setPositiveButton("好的", (dialog1, which) -> { })
                    .create();
            dialog.show();
            return;
        }

        // These globals are written before the server answers, so they hold the latest attempt
        // even when it is rejected.
        App.getInstance().enrollArray_GV = avObjectArrayList;
        App.getInstance().selectDriverIdArray_GV = driverIdArrayList;

        WaitDialog.show(getContext(), "加载中");
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("orderObjectId", orderObjectId);
        hashMap.put("weddingDate", order.getDate("weddingDate"));
        hashMap.put("driverIdArray", driverIdArrayList);
        AVCloud.callRPCInBackground("checkSelectDriverIdLock", hashMap)
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onSubscribe(Disposable d) { }
                    @Override
                    public void onNext(Object o) {
                        WaitDialog.dismiss();
                        HashMap<String, Object> hashMap = (HashMap<String, Object>)o;
                        // The result must be a map whose lockCount is an Integer; the cast unboxes
                        // it.
                        int lockCount = (int)hashMap.get("lockCount");
                        if (lockCount <= 0) {
                            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new FirstPayFragment()).addToBackStack("orderDetailCalling").commit();
                        } else {
                            WaitDialog.dismiss();
                            loadOrder(orderObjectId);
                            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                                    .setTitle("提示")
                                    .setMessage("您选择的车辆中有部分已被别人预定，请重新选择")
                                    .setPositiveButton("好的", (dialog1, which) -> { })
                                    .create();
                            dialog.show();
                        }
                    }
                    @Override
                    public void onError(Throwable e) {
                        WaitDialog.dismiss();
                        System.out.println("检查锁定失败" + e);
                        new AlertDialog.Builder(getActivity())
                                .setTitle("操作失败")
                                .setMessage(App.getInstance().getErrorMessage(e))
                                .setPositiveButton("好的", (dialog1, which) -> { })
                                .create()
                                .show();
                    }
                    @Override
                    public void onComplete() { }
                });
    }

    /**
     * Shows the colour chooser centred on screen with the window dimmed to 0.3; dismissing it, by
     * a tap outside or by a choice, restores alpha 1 through the dismiss listener. Each of its
     * twelve buttons sends one fixed name into colorSubject, the first the all-colours value and
     * the other eleven colour names matched against each enrollment's color field, and closes the
     * popup.
     */
    private void showPopView(View view) {
        View popView = View.inflate(getContext(), R.layout.layout_color_pop, null);
        PopupWindow window = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setOutsideTouchable(true);
        window.setFocusable(true);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        window.showAtLocation(view, Gravity.CENTER, 0,0);

        window.setOnDismissListener(() -> setAlpha(1));

        // dim the screen behind the popup
        setAlpha(0.3f);

        popView.findViewById(R.id.allBtn).setOnClickListener(view1 -> {
            colorSubject.onNext("全部");
            window.dismiss();
        });

        popView.findViewById(R.id.blackBtn).setOnClickListener(view1 -> {
            colorSubject.onNext("黑色");
            window.dismiss();
        });

        popView.findViewById(R.id.whiteBtn).setOnClickListener(view1 -> {
            colorSubject.onNext("白色");
            window.dismiss();
        });

        popView.findViewById(R.id.grayBtn).setOnClickListener(view1 -> {
            colorSubject.onNext("灰色");
            window.dismiss();
        });

        popView.findViewById(R.id.redBtn).setOnClickListener(view1 -> {
            colorSubject.onNext("红色");
            window.dismiss();
        });

        popView.findViewById(R.id.blueBtn).setOnClickListener(view1 -> {
            colorSubject.onNext("蓝色");
            window.dismiss();
        });

        popView.findViewById(R.id.goldBtn).setOnClickListener(view1 -> {
            colorSubject.onNext("金色");
            window.dismiss();
        });

        popView.findViewById(R.id.brownBtn).setOnClickListener(view1 -> {
            colorSubject.onNext("棕色");
            window.dismiss();
        });

        popView.findViewById(R.id.orangeBtn).setOnClickListener(view1 -> {
            colorSubject.onNext("橙色");
            window.dismiss();
        });

        popView.findViewById(R.id.yellowBtn).setOnClickListener(view1 -> {
            colorSubject.onNext("黄色");
            window.dismiss();
        });

        popView.findViewById(R.id.purpleBtn).setOnClickListener(view1 -> {
            colorSubject.onNext("紫色");
            window.dismiss();
        });

        popView.findViewById(R.id.greenBtn).setOnClickListener(view1 -> {
            colorSubject.onNext("绿色");
            window.dismiss();
        });
    }

    /**
     * Fills a full-screen share card with the current user's nickname, avatar and QR code and the
     * order's date, hours, kilometres, series and car picture, then wires four share targets. Each
     * target turns shareView into a bitmap when tapped, so the picture holds whatever Glide has
     * drawn by then. The two WeChat targets need isHaveWeixin, QQ needs isHaveQQ, and Weibo is
     * shared without a check.
     */
    private void showPopCalling(View view) {
        View popView = View.inflate(getContext(), R.layout.layout_share_pop_calling, null);
        PopupWindow window = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        window.setOutsideTouchable(true);
        window.setFocusable(true);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        window.showAtLocation(view, Gravity.CENTER, 0,0);

        window.setOnDismissListener(() -> setAlpha(1));

        // dim the screen behind the popup
        setAlpha(0.3f);

        // A tap on the popup's root view closes it; since the popup fills the screen this works as
        // tap-to-close.
        popView.setOnClickListener(view1 -> {
            window.dismiss();
        });

        View shareView = popView.findViewById(R.id.shareView);

        TextView nicknameLbl = popView.findViewById(R.id.nicknameLbl);
        TextView weddingDateLbl = popView.findViewById(R.id.weddingDateLbl);
        TextView durationLbl = popView.findViewById(R.id.durationLbl);
        TextView seriesNameLbl = popView.findViewById(R.id.seriesNameLbl);
        ImageView picImg = popView.findViewById(R.id.picImg);
        ImageView avaImg = popView.findViewById(R.id.avaImg);
        ImageView qrCodeImg = popView.findViewById(R.id.qrCodeImg);

        nicknameLbl.setText(AVUser.getCurrentUser().getString("nickname"));
        weddingDateLbl.setText(new SimpleDateFormat("yyyy年MM月dd日").format(order.getDate("weddingDate")));
        durationLbl.setText(order.getInt("needDuration") + "小时" + order.getInt("needDistance") + "公里");
        seriesNameLbl.setText(order.getString("seriesName"));

        // The QR code encodes webURL_GV followed by the user's shortCode, drawn at 800 by 800
        // pixels and then scaled into the view by Glide.
        Bitmap qrBitmap = QRCodeClass.createQRImage(App.getInstance().webURL_GV + AVUser.getCurrentUser().get("shortCode").toString(), 800, 800);
        Glide.with(getContext()).load(qrBitmap).into(qrCodeImg);
        Glide.with(getContext()).load(AVUser.getCurrentUser().getAVFile("ava").getUrl()).into(avaImg);
        Glide.with(getContext()).load(car.getAVFile("pic").getUrl()).into(picImg);

        popView.findViewById(R.id.wechatBgView).setOnClickListener(view1 -> {
            boolean haveWeixin = App.getInstance().isHaveWeixin();
            if (haveWeixin) {
                ShareSDK.getPlatform(Wechat.NAME).share(viewToParams(shareView));
            } else {
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle("提示")
                        .setMessage("您尚未安装微信").setPositiveButton("好的", null).create();
                dialog.show();
            }
        });

        popView.findViewById(R.id.friendBgView).setOnClickListener(view1 -> {
            boolean haveWeixin = App.getInstance().isHaveWeixin();
            if (haveWeixin) {
                ShareSDK.getPlatform(WechatMoments.NAME).share(viewToParams(shareView));
            } else {
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle("提示")
                        .setMessage("您尚未安装微信").setPositiveButton("好的", null).create();
                dialog.show();
            }
        });

        popView.findViewById(R.id.qqBgView).setOnClickListener(view1 -> {
            boolean haveQQ = App.getInstance().isHaveQQ();
            if (haveQQ) {
                ShareSDK.getPlatform(QQ.NAME).share(viewToParams(shareView));
            } else {
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle("提示")
                        .setMessage("您尚未安装QQ").setPositiveButton("好的", null).create();
                dialog.show();
            }
        });

        popView.findViewById(R.id.weiboBgView).setOnClickListener(view1 -> {
            ShareSDK.getPlatform(SinaWeibo.NAME).share(viewToParams(shareView));
        });

    }

    /**
     * Packs a snapshot of the given view into image share parameters with a fixed title and text.
     */
    private Platform.ShareParams viewToParams(View view) {
        // 请求保存本次绘图的缓存,以后使用getDrawingCache可以获得本画布的信息
        view.setDrawingCacheEnabled(true);
        // 通过buildDrawingCache创建一个新的bitmap，并将画布的内容保存到这个bitmap中
        view.buildDrawingCache();
        // createBitmap copies the cached bitmap, so the copy stays usable after the cache is
        // switched off below.
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
        // 关闭视图缓存
        view.setDrawingCacheEnabled(false);
        Platform.ShareParams sp = new Platform.ShareParams();
        sp.setShareType(Platform.SHARE_IMAGE);
        sp.setTitle("婚车多多");
        sp.setText("婚车多多更新啦");
        sp.setImageData(bitmap);
        return sp;
    }

    /**
     * Sets the alpha of the whole activity window, which dims everything behind a popup; both
     * popups here set 0.3 when shown and 1 when dismissed.
     */
    private void setAlpha(float alpha) {
        WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
        params.alpha = alpha;
        getActivity().getWindow().setAttributes(params);
    }

    /**
     * Shows the time left to choose cars, counting down to three calendar days after startDate in
     * the device time zone. Any older timer is cancelled first so a refresh does not leave two
     * timers writing the same label. When the deadline has already passed, delayTime is zero or
     * negative and the timer goes straight to onFinish.
     */
    private void countDown( Date startDate) {
        if (timer != null) {
            timer.cancel();
        }

        Calendar calendar1 = Calendar.getInstance();
        long currentTime = calendar1.getTimeInMillis();
        calendar1.setTime(startDate);
        calendar1.add(Calendar.DATE, 3);
        long expireTime = calendar1.getTimeInMillis();

        long delayTime = expireTime - currentTime;
        TextView timeLbl = currentView.findViewById(R.id.timeLbl);
        timer = new CountDownTimer(delayTime, 1000) {
            @Override
            public void onTick(long l) {
                // Example: l = 90,061,000 ms gives 90,061 s, so hour 25, a remainder of 61 s gives
                // 1 minute and 1 second, shown "25 : 01 : 01". Hours are not wrapped at 24, so
                // values up to 72 can appear.
                int second = (int)(l / 1000);

                int hour = second / 3600;
                second %= 3600;
                int minutes = second / 60;
                second %= 60;

                timeLbl.setText(String.format("选车剩余时间：%02d : %02d : %02d (超时系统将取消该订单)", hour, minutes, second));

            }

            @Override
            public void onFinish() {
                // The dialog only reports the cancellation; the screen is left when the user
                // presses the button, which pops the back stack if it has an entry.
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle("提示")
                        .setMessage("订单支付超时，已被系统自动取消")
                        .setPositiveButton("好的", (dialog1, which) -> {
                            FragmentManager manager = getActivity().getSupportFragmentManager();
                            if (manager.getBackStackEntryCount() > 0) {
                                manager.popBackStack();
                            }
                        }).create();
                dialog.show();
            }
        }.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }

        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    /**
     * Holds only the row view; onBindViewHolder looks up the child views on every bind.
     */
    private class MyViewHolder extends RecyclerView.ViewHolder {

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Binds enrollArray rows, reading it, lockArray, order and the selection totals straight from
     * the fragment, so any change to those fields shows on the next bind.
     */
    private class MyAdapter extends RecyclerView.Adapter<MyViewHolder> {

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Rows are inflated with the inflater saved in onCreateView.
            View view = mInflater.inflate(R.layout.fragment_order_detail_calling_cell, parent, false);
            return new OrderDetailCallingFragment.MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            View view = holder.itemView;

            AVObject enrollObject = enrollArray.get(position);
            String driverId = enrollObject.getString("driverId");
            // The driver's profile and car pictures hang off the enrollment's ownerPointer; the
            // carPic003 file is shown as the round avatar, with a placeholder until it loads.
            AVObject owner = enrollObject.getAVObject("ownerPointer");
            AVObject driverInfo = owner.getAVObject("driverInfoPointer");
            AVObject driverCarPic = owner.getAVObject("driverCarPicPointer");
            AVFile pic = driverCarPic.getAVFile("carPic003");
            Glide.with(getContext()).load(pic.getUrl()).placeholder(R.drawable.pp).apply(RequestOptions.bitmapTransform(new CircleCrop())).into((ImageView)view.findViewById(R.id.avaImg));
            ((TextView)view.findViewById(R.id.nicknameLbl)).setText(driverInfo.getString("driverName"));
            ((TextView)view.findViewById(R.id.colorLbl)).setText(driverInfo.getString("color"));
            ((TextView)view.findViewById(R.id.plateNumberLbl)).setText(driverInfo.getString("plateNumber"));
            ((TextView)view.findViewById(R.id.priceLbl)).setText(String.format("¥%.2f",enrollObject.getDouble("price")));

            int star1 = driverInfo.getInt("star1");
            int star2 = driverInfo.getInt("star2");
            int star3 = driverInfo.getInt("star3");
            int star4 = driverInfo.getInt("star4");
            int star5 = driverInfo.getInt("star5");

            // lockArray is null when the result map had no lockArray key; INVISIBLE keeps the lock
            // view's space so rows line up either way.
            if (lockArray != null && lockArray.contains(driverId)) {
                view.findViewById(R.id.lockView).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.lockView).setVisibility(View.INVISIBLE);
            }

            // finishCount is the number of ratings and score their weighted sum, star n counting n
            // points; star5 = 3 and star4 = 1 give 4 ratings, score 19 and average 4.75, shown as
            // "4.8". A driver with no ratings shows 5.0 and "0单".
            int finishCount = star1 + star2 + star3 + star4 + star5;
            float average;
            float score = star1 + star2 * 2 + star3 * 3 + star4 * 4 + star5 * 5;
            if (finishCount != 0) {
                average = score / finishCount;
            } else {
                average = 5;
            }

            ((TextView)view.findViewById(R.id.finishCountLbl)).setText(finishCount + "单");
            ((TextView)view.findViewById(R.id.scoreLbl)).setText(String.format("%.1f", average));

            AVGeoPoint location = driverInfo.getAVGeoPoint("gps");
            AVGeoPoint destLocation = new AVGeoPoint(order.getDouble("manLatitude"), order.getDouble("manLongitude"));
            // The distance is measured from the driver's gps point to the man's address. The SDK's
            // distanceInKilometersTo answers in metres, so it is divided by 1000.
            double distance = location.distanceInKilometersTo(destLocation) / 1000.0;
            ((TextView)view.findViewById(R.id.spaceLbl)).setText(String.format("%.1fkm", distance));

            // The tick state lives on the AVObject, not on the view, so a recycled row shows the
            // right icon when bound again, and the listener set here toggles the entry of this
            // bind.
            ImageButton selectBtn = view.findViewById(R.id.selectBtn);
            selectBtn.setImageDrawable(getResources().getDrawable(enrollObject.getString("isSelect").equals("yes") ? R.drawable.btn_choose_red : R.drawable.btn_choose_gray, null));
            selectBtn.setOnClickListener(view1 -> {
                if (enrollObject.getString("isSelect").equals("yes")) {
                    enrollObject.put("isSelect", "no");
                    selectBtn.setImageDrawable(getResources().getDrawable(R.drawable.btn_choose_gray, null));
                    // Example: ticking rows priced 1200 and 800 shows "已选2辆    ¥2000.00";
                    // unticking the 800 one leaves 1 and ¥1200.00.
                    selectCount = selectCount - 1;
                    selectPrice = selectPrice - enrollObject.getDouble("price");
                } else {
                    enrollObject.put("isSelect", "yes");
                    selectBtn.setImageDrawable(getResources().getDrawable(R.drawable.btn_choose_red, null));
                    selectCount = selectCount + 1;
                    selectPrice = selectPrice + enrollObject.getDouble("price");
                }
                TextView selectLbl = currentView.findViewById(R.id.selectLbl);
                selectLbl.setText(String.format("已选%d辆    ¥%.2f", selectCount, selectPrice));
            });

            // Tapping the row body opens the driver's page, with the driver id and owner object
            // passed through App's globals.
            view.setOnClickListener(view1 -> {
                App.getInstance().driverId_GV = driverId;
                App.getInstance().driver_GV = owner;

                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new DriverCenterFragment()).addToBackStack("orderDetailCalling").commit();
            });
        }

        @Override
        public int getItemCount() {
            if (enrollArray.size() == 0) {
                noDataLbl.setVisibility(View.VISIBLE);
            } else {
                noDataLbl.setVisibility(View.INVISIBLE);
            }
            return enrollArray.size();
        }
    }
}
