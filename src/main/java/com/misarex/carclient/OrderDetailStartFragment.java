/*
 * Shows the detail screen of one order. A pull-to-refresh load asks the cloud function
 * loadOrderDetail_client for the order whose id is held in App.getInstance().orderObjectId_GV. The
 * reply passes through resultSubject to one subscriber that fills the labels, the price breakdown,
 * the map markers and the button states. The enroll list and the share popup's list read the
 * enrollArray and status fields that this subscriber overwrites, so they show real rows only after
 * a load has finished. Buttons open other screens by replacing fragment_container and pushing onto
 * the back stack, and back or a successful cancel go through backSubject, which pops that stack.
 */
package com.misarex.carclient;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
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
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.leancloud.AVCloud;
import cn.leancloud.AVFile;
import cn.leancloud.AVObject;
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
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class OrderDetailStartFragment extends Fragment {

    /**
     * Cached root view, kept across onCreateView calls so the layout is inflated and wired only
     * once per fragment instance.
     */
    private View currentView;
    /**
     * Inflater saved on the first onCreateView; both adapters use it to inflate their rows.
     */
    private LayoutInflater mInflater;
    private RefreshLayout refreshLayout;
    private TextView noDataLbl;
    private RecyclerView listView;

    /**
     * Each emission pops the back stack. The back button and a successful cancellation both push
     * into it, so both leave the screen the same way.
     */
    PublishSubject<Boolean> backSubject = PublishSubject.create();

    private ImageButton shareBtn;
    private ImageButton payDetailBtn;
    private ImageButton orderDetailBtn;
    private Button cancelBtn;

    /**
     * Fold states of the payment panel (isHide1) and the address panel (isHide2); true means the
     * panel's height is currently 0.
     */
    private Boolean isHide1 = true;
    private Boolean isHide2 = true;

    /**
     * Carries the raw cloud reply from loadOrder to the single subscriber set up at the end of
     * initView; loadOrder only emits while an activity is attached.
     */
    private PublishSubject<Object> resultSubject = PublishSubject.create();

    /**
     * Replaced as a whole on every load, and indexed by position in both adapters; it starts
     * empty, so the list first reports zero rows and shows noDataLbl.
     */
    private ArrayList< AVObject > enrollArray = new ArrayList<>();
    /**
     * Copied from the app-wide orderObjectId_GV at every refresh and sent as the parameter of the
     * cancel call.
     */
    String orderObjectId = "";

    /**
     * These flags are copied from the reply's isSecondPay, isToday and isInSevenDays keys; they
     * gate cancel, gather editing, the call buttons and the reminder.
     */
    private boolean isSecondPay = false;
    private boolean isToday = false;
    private boolean isInSevenDays = false;
    private Date today = new Date();

    /**
     * Order state from the reply; "Start", "Finish" and anything else select the button layout,
     * and the row adapter also treats "Over" separately.
     */
    private String status = "";

    /**
     * Ensures the missing-gather reminder pops up at most once for this fragment instance; it is
     * cleared only when the reminder is actually shown.
     */
    private boolean isFirstIn = true;

    /**
     * Null until the first load finishes, which is why the map tap and the navigation buttons test
     * it before use.
     */
    private AVObject order;
    private AVObject car;
    private ImageButton editGatherBtn;
    private ImageButton commentBtn;
    private ImageButton viewLocationBtn;
    /**
     * Bundle handed to mapView.onCreate when the view is first wired.
     */
    Bundle state;

    TextureMapView mapView;
    AMap map;

    private ScrollView scrollView;

    /**
     * On the first call it inflates and wires the layout; on later calls the cached view is
     * detached from its old parent, because a View can belong to only one parent, and returned
     * again. Both paths call autoRefresh, so every time the screen is shown the order is fetched
     * anew.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Returning from the back stack gives a new container, so the old parent must release the
        // view before the framework attaches it again.
        if (currentView != null) {
            ViewGroup parent = (ViewGroup) currentView.getParent();
            if (parent != null)
                parent.removeView(currentView);
        } else {
            mInflater = inflater;
            currentView = inflater.inflate(R.layout.fragment_order_detail_start, container, false);
            initView(currentView);
        }

        // autoRefresh starts the refresh animation and fires the refresh listener installed in
        // initView, which runs loadOrder.
        refreshLayout.autoRefresh();
        return currentView;
    }

    /**
     * Looks up every view and installs all handlers once. The handlers read order, car and the
     * flags only when tapped, so they always act on whatever the latest load stored, and do
     * nothing useful before one has arrived.
     */
    private void initView(View view) {
        
        refreshLayout = view.findViewById(R.id.refreshLayout);
        refreshLayout.setRefreshHeader(new ClassicsHeader(getContext()));
        // The id is read again on every refresh, so an order chosen elsewhere in the app is picked
        // up; gather_GV is reset to a blank object before the load starts.
        refreshLayout.setOnRefreshListener((refreshLayout) -> {
            orderObjectId = App.getInstance().orderObjectId_GV;
            App.getInstance().gather_GV = new AVObject();
            loadOrder(orderObjectId);
        });

        listView = view.findViewById(R.id.listView);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        listView.setAdapter(new MyAdapter());

        noDataLbl = view.findViewById(R.id.noDataLbl);
        noDataLbl.setVisibility(View.INVISIBLE);

        // throttleFirst lets only the first tap in each one-second window through, so a fast
        // double tap cannot pop two entries.
        RxView.clicks(view.findViewById(R.id.backBtn)).throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe((x) -> {
            backSubject.onNext(true);
        });
        // Pops only when an entry exists; with an empty back stack a back emission does nothing.
        backSubject.subscribe( (x) -> {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            }
        });

        shareBtn = view.findViewById(R.id.shareBtn);
        ScrollView scrollView = view.findViewById(R.id.scrollView);
        MapContainer mapContainer = view.findViewById(R.id.mapContainer);
        mapContainer.setScrollView(scrollView);

        payDetailBtn = view.findViewById(R.id.payDetailBtn);
        // The payment panel starts folded by setting its height to 0. The same params object is
        // captured by the toggle below, changed there and reapplied, since setLayoutParams is what
        // triggers the relayout.
        LinearLayout payBgView = currentView.findViewById(R.id.payBgView);
        LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) payBgView.getLayoutParams();
        params1.height=0;

        payBgView.setLayoutParams(params1);
        // Each tap flips isHide1, swaps the up and down arrow icons, and switches the panel height
        // between 0 and WRAP_CONTENT.
        payDetailBtn.setOnClickListener(v -> {
            if (isHide1) {
                isHide1 = false;
                payDetailBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_up, null));
                params1.height= LinearLayout.LayoutParams.WRAP_CONTENT;
            } else {
                isHide1 = true;
                payDetailBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_down, null));
                params1.height=0;
            }
            payBgView.setLayoutParams(params1);
        });

//        取消订单按钮
        cancelBtn = view.findViewById(R.id.cancelBtn);
        // On the wedding day cancellation is refused with a notice. Otherwise a confirmation
        // dialog warns that a paid deposit is not returned, and only its positive button calls the
        // cloud function clientCancelOrder.
        RxView.clicks(cancelBtn).throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe((x) -> {

            if (isToday) {
                AlertDialog alert = new AlertDialog.Builder(getActivity())
                        .setTitle("提示")
                        .setMessage("婚礼当天不能取消订单")
                        .setPositiveButton("好的", (dialog3, which) -> {

                        }).create();
                alert.show();
                return;
            }
            AlertDialog alert = new AlertDialog.Builder(getActivity())
                    .setTitle("确定要取消订单？")
                    .setMessage("已支付的定金不予退还，操作无法撤销，请确认")
                    .setNegativeButton("返回", (dialog1, which) -> {

                    })
                    .setPositiveButton("确认", (dialog, which) -> {

                        WaitDialog.show(getContext(), "加载中");
                        // The double-brace initializer creates an anonymous HashMap subclass whose
                        // instance block puts the single orderObjectId parameter.
                        AVCloud.callRPCInBackground("clientCancelOrder", new HashMap<String, Object>() {{
                            put("orderObjectId", orderObjectId);
                        }}).subscribe(new Observer<Object>() {
                            public void onSubscribe(Disposable disposable) {}
                            // A successful reply closes the wait dialog and leaves the screen
                            // through backSubject.
                            public void onNext(Object message) {
                                WaitDialog.dismiss();
                                backSubject.onNext(true);

                            }
                            // On failure the wait dialog is closed and the app's error text for
                            // the throwable is shown; the screen stays open.
                            public void onError(Throwable throwable) {
                                WaitDialog.dismiss();
                                AlertDialog alert = new AlertDialog.Builder(getActivity())
                                        .setTitle("操作失败")
                                        .setMessage(App.getInstance().getErrorMessage(throwable))
                                        .setPositiveButton("好的", (dialog2, which) -> {

                                        }).create();
                                alert.show();

                            }
                            public void onComplete() {}
                        });
                    }).create();
            alert.show();
        });

        // The address panel uses the same fold pattern as the payment panel, with isHide2 and its
        // own captured params2.
        orderDetailBtn = view.findViewById(R.id.orderDetailBtn);
        LinearLayout addressBgView = currentView.findViewById(R.id.addressBgView);
        LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) addressBgView.getLayoutParams();
        params2.height=0;

        addressBgView.setLayoutParams(params2);
        orderDetailBtn.setOnClickListener(v -> {
            if (isHide2) {
                isHide2 =false;
                orderDetailBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_up, null));
                params2.height= LinearLayout.LayoutParams.WRAP_CONTENT;
            } else {
                isHide2 = true;
                orderDetailBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_down, null));
                params2.height=0;
            }
            addressBgView.setLayoutParams(params2);
        });

        // TextureMapView must receive onCreate before its map is used; the map object is fetched
        // once and kept in map.
        mapView = view.findViewById(R.id.mapView);
        mapView.onCreate(state);
        if (map == null) {
            map = mapView.getMap();
        }

        // Zoom buttons, rotation and tilt are turned off, so the user can only pan and pinch the
        // map.
        UiSettings uiSettings = map.getUiSettings();
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setRotateGesturesEnabled(false); //地图旋转
        uiSettings.setTiltGesturesEnabled(false);   //倾斜
        //设置地图显示当前的位置(蓝点)
        MyLocationStyle locationStyle = new MyLocationStyle();
        // FOLLOW_NO_CENTER keeps the location dot updated without moving the camera, so the dot
        // does not pull the view away from the order markers.
        locationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_FOLLOW_NO_CENTER);
        locationStyle.showMyLocation(true);
        map.setMyLocationStyle(locationStyle);// 设置定位蓝点的Style
        map.setMyLocationEnabled(true);// 可触发定位并显示当前位置
        // Zoom 18 is only the starting view; each load replaces it with a camera that fits the
        // markers.
        map.moveCamera(CameraUpdateFactory.zoomTo(18));

        // A map tap rebuilds the shared location list in a fixed order: groom, bride, hotel, then
        // gather. It then opens the large map. Gather is included only when gatherTime is non-null
        // and non-empty. Before the order has loaded a tap does nothing.
        map.setOnMapClickListener(latLng -> {
            if (order == null) return;
            App.getInstance().locationArray.clear();
            AVObject addressObj;
            addressObj = new AVObject("Location");
            addressObj.put("name","新郎地址");
            addressObj.put("address",order.getString("manAddress"));
            addressObj.put("latitude",order.getDouble("manLatitude"));
            addressObj.put("longitude",order.getDouble("manLongitude"));
            App.getInstance().locationArray.add(addressObj);

            addressObj = new AVObject("Location");
            addressObj.put("name","新娘地址");
            addressObj.put("address",order.getString("ladyAddress"));
            addressObj.put("latitude",order.getDouble("ladyLatitude"));
            addressObj.put("longitude",order.getDouble("ladyLongitude"));
            App.getInstance().locationArray.add(addressObj);

            addressObj = new AVObject("Location");
            addressObj.put("name","酒店地址");
            addressObj.put("address",order.getString("hotelAddress"));
            addressObj.put("latitude",order.getDouble("hotelLatitude"));
            addressObj.put("longitude",order.getDouble("hotelLongitude"));
            App.getInstance().locationArray.add(addressObj);

            if (order.getString("gatherTime") != null && !order.getString("gatherTime").equals("")) {
                addressObj = new AVObject("Location");
                addressObj.put("name","集合地址");
                addressObj.put("address", order.getString("gatherAddress"));
                addressObj.put("latitude",order.getDouble("gatherLatitude"));
                addressObj.put("longitude",order.getDouble("gatherLongitude"));
                App.getInstance().locationArray.add(addressObj);

            }
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, new BigMapFragment())
                    .addToBackStack("orderDetailStart")
                    .commit();
        });

        // Each navigation button needs a loaded order whose latitude field for that place is
        // present, and only the latitude is checked; otherwise a notice says there is no GPS data
        // to navigate to.
        currentView.findViewById(R.id.navBtn1).setOnClickListener(v -> {
            if (order != null && order.get("manLatitude") != null) {
                gaodeNav("新郎地址", order.getDouble("manLatitude"), order.getDouble("manLongitude"));
            } else {
                AlertDialog alert = new AlertDialog.Builder(getActivity())
                        .setTitle("提示")
                        .setMessage("GPS数据为空，无法进行导航")
                        .setPositiveButton("好的", null).create();
                alert.show();
            }
        });
        currentView.findViewById(R.id.navBtn2).setOnClickListener(v -> {
            if (order != null && order.get("ladyLatitude") != null) {
                gaodeNav("新娘地址", order.getDouble("ladyLatitude"), order.getDouble("ladyLongitude"));
            } else {
                AlertDialog alert = new AlertDialog.Builder(getActivity())
                        .setTitle("提示")
                        .setMessage("GPS数据为空，无法进行导航")
                        .setPositiveButton("好的", null).create();
                alert.show();
            }
        });
        currentView.findViewById(R.id.navBtn3).setOnClickListener(v -> {
            if (order != null && order.get("hotelLatitude") != null) {
                gaodeNav("酒店地址", order.getDouble("hotelLatitude"), order.getDouble("hotelLongitude"));
            } else {
                AlertDialog alert = new AlertDialog.Builder(getActivity())
                        .setTitle("提示")
                        .setMessage("GPS数据为空，无法进行导航")
                        .setPositiveButton("好的", null).create();
                alert.show();
            }
        });
        currentView.findViewById(R.id.navBtn4).setOnClickListener(v -> {
            if (order != null && order.get("gatherLatitude") != null) {
                gaodeNav("集合地址", order.getDouble("gatherLatitude"), order.getDouble("gatherLongitude"));
            } else {
                AlertDialog alert = new AlertDialog.Builder(getActivity())
                        .setTitle("提示")
                        .setMessage("GPS数据为空，无法进行导航")
                        .setPositiveButton("好的", null).create();
                alert.show();
            }
        });

//        编辑集合信息
        editGatherBtn = view.findViewById(R.id.editGatherBtn);
        // Before the balance is paid, the button offers SecondPayFragment instead of editing.
        // After payment, on the wedding day with a non-null gatherTime, editing is refused;
        // otherwise a warning dialog leads to EditGatherInfoFragment. The transaction is begun at
        // tap time but committed only from the dialog's positive button, so cancelling the dialog
        // leaves nothing committed.
        editGatherBtn.setOnClickListener(v -> {

            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            if (isSecondPay) {
                // This block checks only that gatherTime is non-null, while the button image set
                // after a load also requires it to be non-empty.
                if( isToday && order.getString("gatherTime") != null) {
                    alert(getActivity(), "婚礼当天不能修改集合信息");
                } else {

                    AlertDialog alert = new AlertDialog.Builder(getActivity())
                            .setTitle("提示")
                            .setMessage("集合信息为重要信息，为避免车主混淆，请谨慎填写或修改。")
                            .setNegativeButton("再考虑下", null)
                            .setPositiveButton("我已知晓", (dialog, which) -> {
                                fragmentTransaction.replace(R.id.fragment_container, new EditGatherInfoFragment()).addToBackStack("orderDetailStart").commit();
                            }).create();
                    alert.show();
                }
            } else {
                AlertDialog alert = new AlertDialog.Builder(getActivity())
                        .setTitle("提示")
                        .setMessage("余款尚未支付，请先支付余款再填写集合信息")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("支付余款", (dialog, which) -> {
                            fragmentTransaction.replace(R.id.fragment_container, new SecondPayFragment()).addToBackStack("orderDetailStart").commit();
                        }).create();
                alert.show();
            }
        });

//        发表评价
        commentBtn = view.findViewById(R.id.commentBtn);
        // Opens the rating screen; whether this button can be tapped is decided per status in the
        // load subscriber.
        commentBtn.setOnClickListener(v -> {
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, new AppraiseFragment())
                    .addToBackStack("orderDetailStart")
                    .commit();
        });

//        消息分享
        shareBtn.setOnClickListener(v -> {
            showPopStart(view);
        });

//        观察车主位置
        viewLocationBtn = view.findViewById(R.id.viewLocationBtn);
        // Opens the screen for watching the owners' locations, keeping this screen on the back
        // stack under "orderDetailStart".
        viewLocationBtn.setOnClickListener(v -> {
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, new ViewLocationFragment())
                    .addToBackStack("orderDetailStart")
                    .commit();
        });

        // Expects the reply to be a HashMap with the keys order, car, enrollArray, isSecondPay,
        // isToday, isInSevenDays, today and status. The boolean values are unboxed into primitive
        // fields, so each of those keys must be present.
        resultSubject.subscribe( data -> {

            HashMap< String, Object > outMap = ( HashMap< String, Object > ) data;
            order = ( AVObject ) outMap.get("order");
            car = ( AVObject ) outMap.get("car");
            enrollArray = ( ArrayList < AVObject > ) outMap.get("enrollArray");
            isSecondPay = ( Boolean ) outMap.get("isSecondPay");
            isToday = ( Boolean ) outMap.get("isToday");
            isInSevenDays = ( Boolean ) outMap.get("isInSevenDays");
            today = ( Date ) outMap.get("today");
            status = outMap.get("status").toString();

            // The list is refreshed right after enrollArray and status are replaced, because the
            // row binding reads both.
            listView.getAdapter().notifyDataSetChanged();

//            order
            ((TextView)currentView.findViewById(R.id.orderIdLbl)).setText("订单号：" + order.getString("orderId"));
            ((TextView)currentView.findViewById(R.id.manNameLbl)).setText(order.getString("manName"));
            ((TextView)currentView.findViewById(R.id.weddingDateLbl)).setText((new SimpleDateFormat("yyyy年MM月dd日")).format(order.getDate("weddingDate")));
            ((TextView)currentView.findViewById(R.id.durationLbl)).setText(order.getInt("needDuration") + "小时");
            ((TextView)currentView.findViewById(R.id.distanceLbl)).setText(order.getInt("needDistance") + "公里");
            ((TextView)currentView.findViewById(R.id.seriesNameLbl)).setText(order.getString("seriesName"));
            ((TextView)currentView.findViewById(R.id.manAddressLbl)).setText(order.getString("manAddress"));
            ((TextView)currentView.findViewById(R.id.ladyAddressLbl)).setText(order.getString("ladyAddress"));
            ((TextView)currentView.findViewById(R.id.hotelAddressLbl)).setText(order.getString("hotelAddress"));
            // City and district are joined with one space into the gather district label.
            String district = String.format("%s %s",order.getString("city"), order.getString("district"));
            ((TextView)currentView.findViewById(R.id.gatherDistrictLbl)).setText(district);

            // An empty note is shown as the no-value placeholder.
            String note = order.getString("note").equals("") ? "无" : order.getString("note");
            System.out.println("note = " + note);
            ((TextView)currentView.findViewById(R.id.noteLbl)).setText(note);
            // Built from the car's overtime and over-distance rates; for example, 300 and 5 give
            // the two rates 300 per hour and 5 per kilometre on the second line.
            String remind = String.format("具体行驶路线以新人要求为准\n当天超出费用：%d元/小时 %d元/公里", car.getInt("overDuration"), car.getInt("overDistance"));
            ((TextView)currentView.findViewById(R.id.remindLbl)).setText(remind);
            ((TextView)currentView.findViewById(R.id.gatherTimeLbl)).setText(order.getString("gatherTime") != null ? order.getString("gatherTime") : "无");
            // Address and house number are joined with no separator; a missing house number adds
            // nothing, while a missing address shows the placeholder.
            String gatherAddress = order.getString("gatherAddress") != null ? order.getString("gatherAddress") : "无";
            String houseNumber = order.getString("gatherHouseNumber") != null ? order.getString("gatherHouseNumber") : "";
            ((TextView)currentView.findViewById(R.id.gatherAddressLbl)).setText(String.format("%s%s",gatherAddress, houseNumber));
            ((TextView)currentView.findViewById(R.id.gatherNameLbl)).setText(order.getString("gatherName") != null ? order.getString("gatherName") : "无");
            ((TextView)currentView.findViewById(R.id.gatherPhoneLbl)).setText(order.getString("gatherPhone") != null ? order.getString("gatherPhone") : "无");

//            余款支付信息
            AVObject firstPointer = order.getAVObject("firstPointer");
            AVObject secondPointer = order.getAVObject("secondPointer");
            // Without a first payment record all four values are 0, which makes part1, part2 and
            // part3 0 as well.
            Double preEnrollPrice = (firstPointer == null) ? 0 : Math.rint(100 * firstPointer.getDouble("preEnrollPrice")) / 100;
            Double firstRate = (firstPointer == null) ? 0 : Math.rint(100 * firstPointer.getDouble("firstRate")) / 100;
            Double discountRate = (firstPointer == null) ? 0 : Math.rint(100 * firstPointer.getDouble("discountRate")) / 100;
            Double price = (firstPointer == null) ? 0 : Math.rint(100 * firstPointer.getDouble("price")) / 100;
            Double part1 = (Math.rint(preEnrollPrice * firstRate * 100) / 100);
            Double part2 = (Math.rint(100 * (part1 - price)) / 100);
            Double part3 = (Math.rint((1 - firstRate) * preEnrollPrice * 100) / 100);
            // part4 is the second payment; while it is 0 or less, part5 is the discount applied to
            // the remainder, and after that it is the remainder minus what was paid.
            Double part4 = (secondPointer == null) ? 0 : Math.rint(100 * secondPointer.getDouble("price")) / 100;
            Double part5 = (Math.rint(100 * ((part4 <= 0) ? part3 * discountRate : (part3 - part4))) / 100);
            Double total = (Math.rint(100 * (price + part4)) / 100);

            ((TextView)currentView.findViewById(R.id.priceLbl1)).setText(String.format("￥%.2f", preEnrollPrice));
            ((TextView)currentView.findViewById(R.id.priceLbl2)).setText(String.format("￥%.2f", part1));
            ((TextView)currentView.findViewById(R.id.priceLbl3)).setText(part2 > 0 ? String.format("-￥%.2f", part2) : String.format("￥%.2f", part2));
            ((TextView)currentView.findViewById(R.id.priceLbl4)).setText(String.format("￥%.2f", price));
            ((TextView)currentView.findViewById(R.id.priceLbl5)).setText(String.format("￥%.2f", part3));
            ((TextView)currentView.findViewById(R.id.priceLbl6)).setText(part5 > 0 ? String.format("-￥%.2f", part5) : String.format("￥%.2f", part5));
            ((TextView)currentView.findViewById(R.id.priceLbl7)).setText(String.format("￥%.2f", part4));
            ((TextView)currentView.findViewById(R.id.priceLbl8)).setText(String.format("实付总计：￥%.2f", total));

            ImageView icon = currentView.findViewById(R.id.isFirstCarImg);
            String isFirstCar = order.getString("isFirstCar");
            // The main-car icon is used only when isFirstCar is exactly "yes"; any other value
            // shows the secondary icon.
            icon.setImageDrawable(getResources().getDrawable(isFirstCar.equals("yes") ? R.drawable.ic_main_light : R.drawable.ic_vice_light, null));

//            地图上地址标签
            ArrayList<MarkerOptions> markerOptionList = new ArrayList<>();
            MarkerOptions markerOption1 = new MarkerOptions();
            markerOption1.draggable(false);
            markerOption1.position(new LatLng(order.getDouble("manLatitude"), order.getDouble("manLongitude")));
            markerOption1.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_man_address));

            MarkerOptions markerOption2 = new MarkerOptions();
            markerOption2.draggable(false);
            markerOption2.position(new LatLng(order.getDouble("ladyLatitude"), order.getDouble("ladyLongitude")));
            markerOption2.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_lady_address));

            MarkerOptions markerOption3 = new MarkerOptions();
            markerOption3.draggable(false);
            markerOption3.position(new LatLng(order.getDouble("hotelLatitude"), order.getDouble("hotelLongitude")));
            markerOption3.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_hotel_address));

            markerOptionList.add(markerOption1);
            markerOptionList.add(markerOption2);
            markerOptionList.add(markerOption3);

            // The gather marker is added whenever gatherTime is non-null and non-empty.
            if (order.getString("gatherTime") != null && !order.getString("gatherTime").equals("")) {
                MarkerOptions markerOption4 = new MarkerOptions();
                markerOption4.draggable(false);
                markerOption4.position(new LatLng(order.getDouble("gatherLatitude"), order.getDouble("gatherLongitude")));
                markerOption4.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_gather_address));

                markerOptionList.add(markerOption4);
            }
            // clear(true) drops the previous load's markers while keeping the location dot, so
            // repeated refreshes do not stack markers.
            map.clear(true);
            // The false argument stops addMarkers from moving the camera itself; the next line
            // fits the camera explicitly instead.
            map.addMarkers(markerOptionList, false);
            // The camera is fitted so every marker is in view, with 80 pixels of padding around
            // the bounds.
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(getLatLngBounds(markerOptionList), 80));

            ImageButton phoneBtn = currentView.findViewById(R.id.gatherPhoneBtn);
            // The listener is set again on every load and reads order at tap time. Only an
            // 11-character number opens the dialer, and ACTION_DIAL only pre-fills the number
            // without placing a call.
            phoneBtn.setOnClickListener( v -> {
                if (order.getString("gatherPhone") != null && order.getString("gatherPhone").length() == 11) {
                    Uri uri = Uri.parse("tel:" + order.getString("gatherPhone"));
                    Intent it = new Intent(Intent.ACTION_DIAL, uri);
                    startActivity(it);
                } else {
                    AlertDialog alert = new AlertDialog.Builder(getActivity())
                            .setTitle("提示")
                            .setMessage("手机号为空")
                            .setPositiveButton("好的", (dialog4, i) -> {

                            }).create();
                    alert.show();

                }
            });

//            其他必要信息
            App.getInstance().order_GV = order;
            App.getInstance().enrollArray_GV = enrollArray;
            App.getInstance().car_GV = car;

//            界面按钮显示
            switch (status){
                case "Start":

                    shareBtn.setVisibility(View.VISIBLE);
                    App.getInstance().orderStatusIndex_GV = 2;
                    editGatherBtn.setVisibility(View.VISIBLE);
                    commentBtn.setVisibility(View.VISIBLE);
                    viewLocationBtn.setVisibility(View.VISIBLE);
                    cancelBtn.setVisibility(View.VISIBLE);

                    // Null and empty gatherTime are both normalized to "", so the tests below need
                    // only one comparison.
                    String gatherTime = order.getString("gatherTime") != null && !order.getString("gatherTime").equals("") ? order.getString("gatherTime") : "";
                    // Once the balance is paid, gathering is set and it is the wedding day, the
                    // edit button shows as disabled and the finish button is enabled. In every
                    // other case the finish button stays disabled, and unpaid orders show the
                    // pay-balance image on the edit button.
                    if (isSecondPay) {
                        editGatherBtn.setImageDrawable((isToday && !gatherTime.equals("")) ? getResources().getDrawable(R.drawable.btn_change_disable, null) : getResources().getDrawable(R.drawable.btn_change, null));
                        if (isToday && !gatherTime.equals("")) {
                            commentBtn.setImageDrawable(getResources().getDrawable(R.drawable.btn_end, null));
                            commentBtn.setEnabled(true);
                        } else {
                            commentBtn.setImageDrawable(getResources().getDrawable(R.drawable.btn_end_disable, null));
                            commentBtn.setEnabled(false);
                        }
                    } else {
                        editGatherBtn.setImageDrawable(getResources().getDrawable(R.drawable.btn_second_pay, null));
                        commentBtn.setImageDrawable(getResources().getDrawable(R.drawable.btn_end_disable, null));
                        commentBtn.setEnabled(false);
                    }

                    // The reminder appears only when this is the first qualifying load, the
                    // wedding is within seven days and no gather time is set. If the first load
                    // does not qualify, a later refresh can still show it.
                    if (isFirstIn && isInSevenDays && gatherTime.equals("")) {
                        isFirstIn =false;
                        AlertDialog alert = new AlertDialog.Builder(getActivity())
                                .setTitle("提示")
                                .setMessage("尚未填写集合信息，请务必在婚礼日期前填写。")
                                .setPositiveButton("好的", (dialog4, i) -> {

                                }).create();
                        alert.show();
                    }

                    break;

                case "Finish":

                    shareBtn.setVisibility(View.INVISIBLE);
                    App.getInstance().orderStatusIndex_GV = 3;
                    editGatherBtn.setVisibility(View.INVISIBLE);
                    commentBtn.setVisibility(View.VISIBLE);
                    viewLocationBtn.setVisibility(View.INVISIBLE);
                    cancelBtn.setVisibility(View.INVISIBLE);

                    // An order already rated ("yes") shows the done image and disables the button;
                    // anything else, including a missing value, allows rating.
                    if (this.order.get("appraise") != null && order.get("appraise").toString().equals("yes")) {
                        commentBtn.setImageDrawable(getResources().getDrawable(R.drawable.btn_rate_2, null));
                        commentBtn.setEnabled(false);
                    } else {
                        commentBtn.setImageDrawable(getResources().getDrawable(R.drawable.btn_rate_1, null));
                        commentBtn.setEnabled(true);
                    }

                    break;

                // Any other status hides every action button, leaving the screen as a read-only
                // summary.
                default:

                    shareBtn.setVisibility(View.INVISIBLE);
                    App.getInstance().orderStatusIndex_GV = 4;
                    editGatherBtn.setVisibility(View.INVISIBLE);
                    commentBtn.setVisibility(View.INVISIBLE);
                    viewLocationBtn.setVisibility(View.INVISIBLE);
                    cancelBtn.setVisibility(View.INVISIBLE);

                    break;

            }
        });

    }

    //  订单分享弹出框
    private void showPopStart(View view) {

        View pop_view = View.inflate(getContext(), R.layout.layout_share_pop_start, null);
        PopupWindow popupWindow = new PopupWindow(pop_view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        popupWindow.showAtLocation(view, Gravity.CENTER , 0, 0);

        // The dismiss listener restores full opacity however the popup is closed.
        popupWindow.setOnDismissListener(() -> {
            setAlpha(1);
        });
        // Dimming is applied after the popup is shown, so it affects only the activity window
        // behind the popup.
        setAlpha(0.3f);
        pop_view.setOnClickListener( l->{
            popupWindow.dismiss();
        });

        View shareView = pop_view.findViewById(R.id.shareView);
        TextView weddingDateLbl = pop_view.findViewById(R.id.weddingDateLbl);
        TextView durationLbl = pop_view.findViewById(R.id.durationLbl);
        TextView seriesNameLbl = pop_view.findViewById(R.id.seriesNameLbl);
        ImageView picImg = pop_view.findViewById(R.id.picImg);
        TextView gatherTimeLbl = pop_view.findViewById(R.id.gatherTimeLbl);
        TextView gatherAddressLbl = pop_view.findViewById(R.id.gatherAddressLbl);
        TextView gatherNameLbl = pop_view.findViewById(R.id.gatherNameLbl);
        RecyclerView rv = pop_view.findViewById(R.id.listView);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        rv.setAdapter(new ShareAdapter());

        weddingDateLbl.setText((new SimpleDateFormat("yyyy年MM月dd日")).format(order.getDate("weddingDate")));
        durationLbl.setText(order.getInt("needDuration") + "小时" + order.getInt("needDistance") + "公里");
        seriesNameLbl.setText(order.getString("seriesName"));
        // Here only a null gatherTime counts as unset; when it is set, the address, the optional
        // house number, and the name and phone are shown.
        if (order.get("gatherTime") == null) {
            gatherTimeLbl.setText("无");
            gatherAddressLbl.setText("无");
            gatherNameLbl.setText("无");
        } else {
            gatherTimeLbl.setText(order.getString("gatherTime"));
            gatherAddressLbl.setText(order.getString("gatherAddress") + (order.getString("gatherHouseNumber") != null ? order.getString("gatherHouseNumber") : ""));
            // Name and phone are separated by two spaces on one line.
            gatherNameLbl.setText(order.getString("gatherName") + "  " + order.getString("gatherPhone"));
        }

        // The car picture URL comes from the car's "pic" file and is loaded straight into the
        // card.
        Glide.with(getContext()).load(car.getAVFile("pic").getUrl()).into(picImg);

        // WeChat and Moments sharing first check that WeChat is installed; the snapshot is taken
        // at tap time, so it matches what the popup shows.
        pop_view.findViewById(R.id.wechatBgView).setOnClickListener( v -> {
            if (App.getInstance().isHaveWeixin()) {
                Platform.ShareParams sp = viewToParams(shareView);
                Platform weChat = ShareSDK.getPlatform(Wechat.NAME);
                weChat.share(sp);
            } else {
                AlertDialog alert = new AlertDialog.Builder(getActivity())
                        .setTitle("提示")
                        .setMessage("您尚未安装微信")
                        .setPositiveButton("好的", null).create();
                alert.show();
            }
        });
        pop_view.findViewById(R.id.friendBgView).setOnClickListener( v -> {
            if (App.getInstance().isHaveWeixin()) {
                Platform.ShareParams sp = viewToParams(shareView);
                Platform weChat = ShareSDK.getPlatform(WechatMoments.NAME);
                weChat.share(sp);
            } else {
                AlertDialog alert = new AlertDialog.Builder(getActivity())
                        .setTitle("提示")
                        .setMessage("您尚未安装微信")
                        .setPositiveButton("好的", null).create();
                alert.show();
            }
        });
        // QQ sharing is guarded the same way by the app's installed-QQ check.
        pop_view.findViewById(R.id.qqBgView).setOnClickListener( v -> {
            if (App.getInstance().isHaveQQ()) {
                Platform.ShareParams sp = viewToParams(shareView);
                Platform qq = ShareSDK.getPlatform(QQ.NAME);
                qq.share(sp);
            } else {
                AlertDialog alert = new AlertDialog.Builder(getActivity())
                        .setTitle("提示")
                        .setMessage("您尚未安装QQ")
                        .setPositiveButton("好的", null).create();
                alert.show();
            }
        });
        // Weibo sharing has no installed check and goes straight to the platform call.
        pop_view.findViewById(R.id.weiboBgView).setOnClickListener( v -> {
            Platform.ShareParams sp = viewToParams(shareView);
            Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
            weibo.share(sp);
        });
    }

    /**
     * Turns the view into an image share. It renders the view through the drawing cache, copies
     * the cache with createBitmap, then turns the cache off again; the result goes out as
     * SHARE_IMAGE with a fixed title and text.
     */
    private Platform.ShareParams viewToParams(View view) {
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap screenShot = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);
        Platform.ShareParams sp = new Platform.ShareParams();
        sp.setShareType(Platform.SHARE_IMAGE);
        sp.setTitle("婚车多多");
        sp.setText("婚车多多更新啦");
        sp.setImageData(screenShot);
        return sp;
    }

    /**
     * Changes the alpha of the whole activity window; showPopStart uses it to dim the background
     * and later restore it.
     */
    private void setAlpha(float value) {
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        lp.alpha = value;
        getActivity().getWindow().setAttributes(lp);
    }


    /**
     * Builds the smallest box that holds every marker position; the builder needs at least one
     * point, and the callers here always pass three or four.
     */
    private LatLngBounds getLatLngBounds(ArrayList<MarkerOptions> markerOptionList){
        LatLngBounds.Builder b = LatLngBounds.builder();
        for (int i = 0; i < markerOptionList.size(); i++) {
            b.include(markerOptionList.get(i).getPosition());
        }
        return b.build();
    }

    /**
     * Opens AMap route planning from the current location to the given point. If the app is
     * missing, a notice is shown and nothing is launched. Example: a name with latitude 31.2 and
     * longitude 121.5 ends the URI in dname=<name>&dlat=31.2&dlon=121.5, with each coordinate
     * written by Double.toString.
     */
    private void gaodeNav(String tname, Double tlat, Double tlng) {
        if (!App.getInstance().isHaveGaodeMap()) {
            AlertDialog alert = new AlertDialog.Builder(getActivity())
                    .setTitle("提示")
                    .setMessage("您尚未安装高德地图")
                    .setPositiveButton("好的", null).create();
            alert.show();
            return;
        }
        StringBuilder urlString = new StringBuilder();

        urlString.append("amapuri://route/plan/?dev=0&t=0&");
        urlString.append("sname=我的位置&dname=");
        urlString.append(tname);

        urlString.append("&dlat=");
        urlString.append(tlat);
        urlString.append("&dlon=");
        urlString.append(tlng);
        Uri uri = Uri.parse(urlString.toString());
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .setData(uri);
        startActivity(intent);
    }

    /**
     * Static helper that shows a titled notice with one dismiss button; the caller supplies the
     * context.
     */
    static private void alert(Context context, String text) {
        AlertDialog alert = new AlertDialog.Builder(context)
                .setTitle("提示")
                .setMessage(text)
                .setPositiveButton("好的", null).create();

        alert.show();
    }

    /**
     * Asks loadOrderDetail_client for the order and forwards the reply to resultSubject, where
     * initView's subscriber applies it.
     */
    private void loadOrder(String orderObjectId) {

        HashMap < String, Object > params = new HashMap<>();
        params.put("orderObjectId", orderObjectId);

        // doFinally stops the refresh spinner on success and on error alike. An error is shown in a
        // notice, and the screen keeps the last data shown. A result that comes back after the
        // screen has been left is dropped.
        AVCloud.callRPCInBackground("loadOrderDetail_client", params)
                .doFinally(() -> refreshLayout.finishRefresh())
                .subscribe(new Observer < Object > () {

                    @Override
                    public void onSubscribe(Disposable disposable) { }

                    @Override
                    public void onNext(Object data) {
                        // A reply that arrives once the fragment has no activity is dropped,
                        // because the subscriber would need resources and dialogs.
                        if (getActivity() == null) return;
                        resultSubject.onNext(data);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        System.out.println("获取订单失败" + throwable);
                        if (getActivity() != null) alert(getActivity(), App.getInstance().getErrorMessage(throwable));
                    }
                    
                    @Override
                    public void onComplete() { }
                });
    }

    /**
     * Plain holder shared by both adapters; the rows look up their views through itemView on each
     * bind.
     */
    private class MyViewHolder extends RecyclerView.ViewHolder {
        public MyViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Binds one row per enroll: the driver's car picture, name, car color, plate, offered price
     * and rating. The call button and the status labels depend on the order status, and a tap
     * opens that driver's page.
     */
    private class MyAdapter extends RecyclerView.Adapter< MyViewHolder >  {

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = mInflater.inflate(R.layout.fragment_order_detail_start_cell, parent, false);
            MyViewHolder vh = new MyViewHolder(itemView);
            return vh;
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            View itemView = holder.itemView;
            // Each row follows the chain enroll → ownerPointer → driverInfoPointer, plus
            // driverCarPicPointer → carPic003 for the picture, so the reply must include these
            // nested objects.
            AVObject enroll = enrollArray.get(position);
            String driverId = enroll.getString("driverId");
            AVObject driver = enroll.getAVObject("ownerPointer");
            AVObject driverInfo = driver.getAVObject("driverInfoPointer");
            AVObject carPicObj =  driver.getAVObject("driverCarPicPointer");
            AVFile pic = carPicObj.getAVFile("carPic003");

            // The picture is cropped to a circle, and a placeholder shows until it loads.
            Glide.with(getContext()).load(pic.getUrl()).placeholder(R.drawable.pp).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(((ImageView)itemView.findViewById(R.id.avaImg)));
            ((TextView) itemView.findViewById(R.id.nicknameLbl)).setText(driverInfo.getString("driverName"));
            ((TextView) itemView.findViewById(R.id.colorLbl)).setText(driverInfo.getString("color"));
            ((TextView) itemView.findViewById(R.id.plateNumberLbl)).setText(driverInfo.getString("plateNumber"));
            ((TextView) itemView.findViewById(R.id.priceLbl)).setText(String.format("¥%.2f", enroll.getDouble("price")));

            // The score is the average of the star levels weighted by their counts. For example,
            // three 5-star and one 4-star rating give (15 + 4) / 4 = 4.75, printed as 4.8; with no
            // ratings the score is 5.
            int star1 = driverInfo.getInt("star1"),
                    star2 = driverInfo.getInt("star2"),
            star3 = driverInfo.getInt("star3"),
            star4 = driverInfo.getInt("star4"),
            star5 = driverInfo.getInt("star5");
            int sum = star1 + star2 + star3 + star4 + star5;
            float grade = sum == 0 ? 5 : (float)(star1 + 2 * star2 + 3 * star3 + 4 * star4 + 5 * star5) / (float) sum;
            ((TextView) itemView.findViewById(R.id.scoreLbl)).setText(String.format("%.1f", grade));
            TextView statusLbl1 = itemView.findViewById(R.id.statusLbl1);
            TextView statusLbl2 = itemView.findViewById(R.id.statusLbl2);

            ImageButton phoneBtn = itemView.findViewById(R.id.phoneBtn);
            // Opens the dialer pre-filled with the driver's phone; nothing is dialled
            // automatically.
            phoneBtn.setOnClickListener((aView) -> {
                Uri uri = Uri.parse("tel:" + driverInfo.getString("phone"));
                Intent it = new Intent(Intent.ACTION_DIAL, uri);
                startActivity(it);
            });

            // "Over" clears the labels and disables calling, and "Finish" allows calling only on
            // the wedding day. Any other status enables calling once a gather time is set, and
            // shows each driver's progress.
            switch (status) {
                case "Over":

                    statusLbl1.setText("");
                    statusLbl2.setText("");
                    phoneBtn.setImageDrawable(getResources().getDrawable(R.drawable.btn_call_disable, null));
                    phoneBtn.setEnabled(false);
                    break;
                case "Finish":

                    statusLbl1.setText("");
                    statusLbl2.setText("");
                    if (isToday) {
                        phoneBtn.setEnabled(true);
                        phoneBtn.setImageDrawable(getResources().getDrawable(R.drawable.btn_call, null));
                    } else {
                        phoneBtn.setEnabled(false);
                        phoneBtn.setImageDrawable(getResources().getDrawable(R.drawable.btn_call_disable, null));
                    }

                    break;
                default:

                    if (order.get("gatherTime") != null && !order.getString("gatherTime").equals("")) {
                        phoneBtn.setImageDrawable(getResources().getDrawable(R.drawable.btn_call, null));
                        phoneBtn.setEnabled(true);
                    } else {
                        phoneBtn.setImageDrawable(getResources().getDrawable(R.drawable.btn_call_disable, null));
                        phoneBtn.setEnabled(false);
                    }

                    // Arrival takes precedence over check-in, so a driver who has arrived shows
                    // the arrived state whatever isCheckIn holds.
                    String isCheckIn = enroll.getString("isCheckIn");
                    if (enroll.getString("isArrive").equals("yes")) {
                        statusLbl1.setText("已到达");
                        statusLbl2.setText("集合地址");
                        statusLbl1.setTextColor(getResources().getColor(R.color.blueColor, null));
                        statusLbl2.setTextColor(getResources().getColor(R.color.blueColor, null));
                    } else if (isCheckIn.equals("yes")) {
                        statusLbl1.setText("已确认");
                        statusLbl2.setText("集合信息");
                        statusLbl1.setTextColor(getResources().getColor(R.color.lightGray, null));
                        statusLbl2.setTextColor(getResources().getColor(R.color.lightGray, null));
                    } else {
                        statusLbl1.setText("未确认");
                        statusLbl2.setText("集合信息");
                        statusLbl1.setTextColor(getResources().getColor(R.color.themeColor, null));
                        statusLbl2.setTextColor(getResources().getColor(R.color.themeColor, null));
                    }

            }

            // Stores this driver in App globals and opens the driver page; it uses a different
            // back-stack name from the other screens opened here.
            itemView.setOnClickListener( (v) -> {
                App.getInstance().driverId_GV = driverId;
                App.getInstance().driver_GV = driver;

                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container, new DriverCenterFragment())
                        .addToBackStack("orderDetailCalling")
                        .commit();
            });
        }

        /**
         * Also switches the empty-state label, so noDataLbl follows the row count each time the
         * list asks for it.
         */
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

    /**
     * Lists each driver in the share card with phone, car color and plate, numbered from 1.
     */
    private class ShareAdapter extends RecyclerView.Adapter< MyViewHolder >  {

        @NonNull
        @Override
        public OrderDetailStartFragment.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = mInflater.inflate(R.layout.layout_share_cell, parent, false);
            OrderDetailStartFragment.MyViewHolder vh = new OrderDetailStartFragment.MyViewHolder(itemView);
            return vh;
        }

        @Override
        public void onBindViewHolder(@NonNull OrderDetailStartFragment.MyViewHolder holder, int position) {
            View itemView = holder.itemView;
            AVObject enroll = enrollArray.get(position);
            AVObject driverInfo = enroll.getAVObject("ownerPointer").getAVObject("driverInfoPointer");

            ((TextView) itemView.findViewById(R.id.phoneLbl)).setText(driverInfo.getString("phone"));
            ((TextView) itemView.findViewById(R.id.colorLbl)).setText(driverInfo.getString("color"));
            ((TextView) itemView.findViewById(R.id.plateNumberLbl)).setText(driverInfo.getString("plateNumber"));
            ((TextView) itemView.findViewById(R.id.snLbl)).setText(position + 1 + ".");
        }

        @Override
        public int getItemCount() {
            return enrollArray.size();
        }
    }

    /* Map Life Cycle Methods */

    @Override
    public void onDestroy() {
        // The map view has its own lifecycle, so each fragment callback below is passed on to it
        // once the view exists.
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

}
