/*
 * Shows the live positions of the drivers enrolled in the current order on an AMap map, together
 * with the order's groom, bride, hotel and optional gathering addresses. registerLiveQuery builds
 * driverDic from App.enrollArray_GV, then loads each driver's _User row for a fresh gps point and
 * subscribes a LeanCloud live query, so later gps changes update driverDic. Each change is
 * signalled on resultSubject, whose subscriber calls updateMap to rebuild every marker. A tapped
 * marker becomes the navigation target, which the nav button hands to the installed Amap app as a
 * route URI.
 */
package com.misarex.carclient;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import cn.leancloud.AVException;
import cn.leancloud.AVObject;
import cn.leancloud.AVQuery;
import cn.leancloud.livequery.AVLiveQuery;
import cn.leancloud.livequery.AVLiveQueryEventHandler;
import cn.leancloud.livequery.AVLiveQuerySubscribeCallback;
import cn.leancloud.types.AVGeoPoint;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.jakewharton.rxbinding3.view.RxView;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ViewLocationFragment extends Fragment {
    private LayoutInflater mInflater;
    private View currentView;
    private PublishSubject<Boolean> backSubject = PublishSubject.create();
    /**
     * This is the current navigation target. It is set by marker taps and reset on every redraw by
     * updateMap.
     */
    private MarkerOptions selectMarker;
    private TextureMapView mapView;
    private AMap map;

    /**
     * This is replaced by the _User query result, and nothing later in this class reads it.
     */
    List<AVObject> driverArray = new ArrayList<AVObject>();
    /**
     * The map is keyed by driverId. Each value holds driverId, driverName, latitude, longitude and
     * plateNumber. latitude and longitude are missing while the driver has no gps, and updateMap
     * skips such an entry.
     */
    HashMap<String, Object> driverDic = new HashMap<String, Object>(); //司机GPS信息

    /**
     * The bundle from the first onCreateView is kept so mapView.onCreate receives it.
     */
    Bundle state;
    private AVLiveQuery liveQuery;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (currentView != null) {
            ViewGroup parent = (ViewGroup) currentView.getParent();
            if (parent != null) {
                parent.removeView(currentView);
            }
        } else {
            mInflater = inflater;
            state = savedInstanceState;
            currentView = inflater.inflate(R.layout.fragment_view_location, container, false);
            initView(currentView);
        }
        return currentView;
    }

    private void initView(View view) {
        //返回按钮
        RxView
                .clicks(view.findViewById(R.id.backBtn))
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(unit -> backSubject.onNext(true));
        backSubject.subscribe(b -> {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0)
                fm.popBackStack();
        });

        //1.定义地图
        mapView = view.findViewById(R.id.mapView);
        // TextureMapView needs onCreate before getMap and needs the lifecycle calls forwarded.
        // onResume, onPause, onSaveInstanceState and onDestroy below do that forwarding.
        mapView.onCreate(state); //创建地图
        if (map == null) {
            map = mapView.getMap();
        }
        UiSettings uiSettings = map.getUiSettings();
        uiSettings.setZoomControlsEnabled(false); //是否显示缩放按钮
        uiSettings.setRotateGesturesEnabled(false); //禁止旋转
        uiSettings.setTiltGesturesEnabled(false); //禁止倾斜
        MyLocationStyle locationStyle = new MyLocationStyle();
        // LOCATION_TYPE_LOCATE locates the user and centres the map on them, at the zoom level 18
        // set just below.
        locationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATE);
        locationStyle.showMyLocation(true);
        map.setMyLocationStyle(locationStyle);
        map.setMyLocationEnabled(true);
        map.moveCamera(CameraUpdateFactory.zoomTo(18));
        //点击标记
        map.setOnMarkerClickListener(marker -> {
            // Returning false leaves the map's default marker-click handling in place. The tapped
            // options are only recorded.
            selectMarker = marker.getOptions();
            return false;
        });
        //导航
        view.findViewById(R.id.navBtn).setOnClickListener(v -> {
            // With no target chosen, or one without a position, the nav button does nothing beyond
            // this prompt.
            if(selectMarker == null || selectMarker.getPosition() == null){
                new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage("GPS数据为空，无法进行导航").setPositiveButton("好的",null).create().show();
                return;
            }
            if(!App.getInstance().isHaveGaodeMap()){
                new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage("您尚未安装高德地图").setPositiveButton("好的",null).create().show();
                return;
            }
            // The marker title, which is the driver's plate number, is sent as the destination
            // name, with the marker's latitude and longitude as the target. Address markers have
            // no title.
            Uri uri = Uri.parse("amapuri://route/plan/?dev=0&t=0&sname=我的位置&dname="+selectMarker.getTitle()+"&dlat="+selectMarker.getPosition().latitude+"&dlon="+selectMarker.getPosition().longitude);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW)
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .setData(uri);
            startActivity(intent);
        });
        //GPS
        view.findViewById(R.id.gpsBtn).setOnClickListener(v -> {
            // The button does nothing until the map has a location fix.
            if(map == null || map.getMyLocation() == null)
                return;
            LatLng cor = new LatLng(map.getMyLocation().getLatitude(), map.getMyLocation().getLongitude());
            // The camera recentres on the user at zoom 17 with tilt and bearing reset to 0.
            CameraUpdate update = CameraUpdateFactory.newCameraPosition(new CameraPosition(cor, 17, 0, 0));
            map.animateCamera(update);
        });
        //检查结果
        resultSubject.subscribe(b -> {
            // This subscription must exist before registerLiveQuery runs, because a PublishSubject
            // does not replay earlier emissions to later subscribers.
            updateMap();
        });
        //启动实时查询
        registerLiveQuery();
    }
    /**
     * Emits after the initial driver query and after each gps update, and always leads to a full
     * redraw.
     */
    private PublishSubject<Boolean> resultSubject = PublishSubject.create();
    private void registerLiveQuery(){
        // Each enrollment must have a non-null ownerPointer with a driverInfoPointer, or the calls
        // below throw.
        ArrayList<AVObject> enrollArray_GV = App.getInstance().enrollArray_GV;
        ArrayList<String> driverIds = new ArrayList<String>();
        for(AVObject enrollInfo : enrollArray_GV){
            // Name and plate come from the driver-info record, while the gps point comes from the
            // user row in ownerPointer.
            AVObject driverInfo = enrollInfo.getAVObject("ownerPointer").getAVObject("driverInfoPointer");
            String driverId = enrollInfo.getString("driverId");
            AVGeoPoint driverGps = enrollInfo.getAVObject("ownerPointer").getAVGeoPoint("gps");
            String plateNumber = driverInfo.getString("plateNumber");
            String driverName = driverInfo.getString("driverName");
            HashMap<String, Object> dic = new HashMap<String, Object>();
            dic.put("driverId", driverId);
            dic.put("driverName", driverName);
            // A driver with no gps gets no latitude or longitude keys, which is how updateMap
            // knows to skip them.
            if (driverGps != null) {
                dic.put("latitude", driverGps.getLatitude());
                dic.put("longitude", driverGps.getLongitude());
            }
            dic.put("plateNumber", plateNumber);
            driverDic.put(driverId, dic); //司机人员信息
            driverIds.add(driverId);
        }
        //实时查询
        AVQuery<AVObject> query = new AVQuery<>("_User");
        // Both the one-off fetch and the live query watch the same set of user rows. Results are
        // matched back by objectId, so each enrollment's driverId must equal the driver's _User
        // objectId.
        query.whereContainedIn("objectId", driverIds);
        query.findInBackground().subscribe(new Observer<List<AVObject>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }
            @Override
            public void onNext(List<AVObject> resultArray) {
                // Only gps is refreshed here. Name and plate keep the values read from the
                // enrollments.
                driverArray = resultArray;
                for(AVObject driver : driverArray){
                    String driverId = driver.getObjectId();
                    HashMap<String, Object> dic = (HashMap<String, Object>) driverDic.get(driverId);
                    AVGeoPoint gps = driver.getAVGeoPoint("gps");
                    if (gps == null) continue;
                    dic.put("latitude", gps.getLatitude());
                    dic.put("longitude", gps.getLongitude());
                    driverDic.put(driverId, dic);
                }
                // This fires once after all drivers are merged, so the map is drawn a single time,
                // even when no driver has a position.
                resultSubject.onNext(true);
            }
            @Override
            public void onError(Throwable e) {
                // The fragment may already be detached when the request fails. Without an activity
                // the dialog cannot be built, so the error is dropped.
                if (getActivity() == null) return;
                new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage(App.getInstance().getErrorMessage(e)).setPositiveButton("好的",null).create().show();
            }

            @Override
            public void onComplete() {
            }
        });
        // Only updates that change gps trigger a redraw.
        // It is unsubscribed when the fragment is destroyed.
        liveQuery = AVLiveQuery.initWithQuery(query);
        liveQuery.setEventHandler(new AVLiveQueryEventHandler() {
            @Override
            public void onObjectUpdated(AVObject object, List<String> updateKeyList) {
                // 处理对象更新事件
                if(updateKeyList.contains("gps")){
                    System.out.println("gps被更新。object = "+object);
                    // The event object is copied by re-parsing its string form, and its objectId
                    // selects the driverDic entry to change.
                    AVObject newObj = AVObject.parseAVObject(object.toString());
                    String driverId = newObj.getObjectId();
                    HashMap<String, Object> dic = (HashMap<String, Object>) driverDic.get(driverId);
                    AVGeoPoint gps = newObj.getAVGeoPoint("gps");
                    dic.put("latitude", gps.getLatitude());
                    dic.put("longitude", gps.getLongitude());
                    driverDic.put(driverId, dic);
                    resultSubject.onNext(true);
                }
            }
        });
        liveQuery.subscribeInBackground(new AVLiveQuerySubscribeCallback() {
            @Override
            public void done(AVException e) {
                // done is called with null on a successful subscribe, and only a failure shows a
                // dialog.
                if (e == null || getActivity() == null) return;
                new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage(App.getInstance().getErrorMessage(e)).setPositiveButton("好的",null).create().show();
            }
        });
    }


    private void updateMap(){
        //司机标记
        ArrayList<MarkerOptions> pointArray = new ArrayList<MarkerOptions>();
        // The counter picks the car icon and counts only drivers that get a marker. For example,
        // drivers 1 to 7 get pic_car1 to pic_car7, the 8th gets pic_car8 because 8%8 is 0, and the
        // 9th wraps to pic_car1.
        int i = 1;
        for(String driverId : driverDic.keySet()){
            HashMap<String, Object> dic = (HashMap<String, Object>) driverDic.get(driverId);
            // The icon a driver gets follows HashMap iteration order, not enrollment order.
            if (dic.get("latitude") == null) continue;
            String driverId2 = dic.get("driverId").toString();
            double latitude = Double.parseDouble(dic.get("latitude").toString());
            double longitude = Double.parseDouble(dic.get("longitude").toString());
            String plateNumber = dic.get("plateNumber").toString();
            String driverName = dic.get("driverName").toString();
            MarkerOptions marker = new MarkerOptions();
            marker.draggable(false); //不可拖动
            marker.title(plateNumber);
            marker.position(new LatLng(latitude, longitude));
            switch (i%8){
                case 1:
                    marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.pic_car1));
                    break;
                case 2:
                    marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.pic_car2));
                    break;
                case 3:
                    marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.pic_car3));
                    break;
                case 4:
                    marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.pic_car4));
                    break;
                case 5:
                    marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.pic_car5));
                    break;
                case 6:
                    marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.pic_car6));
                    break;
                case 7:
                    marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.pic_car7));
                    break;
                default:
                    marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.pic_car8));
                    break;
            }

            pointArray.add(marker);
            i++;
        }

        // The address coordinates come from the order kept in the application class. They are read
        // from the order on every redraw.
        AVObject order = App.getInstance().order_GV;
        //男方地址
        MarkerOptions manMarker = new MarkerOptions();
        manMarker.draggable(false);
        manMarker.position(new LatLng(order.getDouble("manLatitude"), order.getDouble("manLongitude")));
        manMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_man_address));
        //女方地址
        MarkerOptions ladyMarker = new MarkerOptions();
        ladyMarker.draggable(false);
        ladyMarker.position(new LatLng(order.getDouble("ladyLatitude"), order.getDouble("ladyLongitude")));
        ladyMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_lady_address));
        //酒店地址
        MarkerOptions hotelMarker = new MarkerOptions();
        hotelMarker.draggable(false);
        hotelMarker.position(new LatLng(order.getDouble("hotelLatitude"), order.getDouble("hotelLongitude")));
        hotelMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_hotel_address));
        pointArray.add(manMarker);
        pointArray.add(ladyMarker);
        pointArray.add(hotelMarker);
        //集合地址
        if(order.getString("gatherTime") != null && !order.getString("gatherTime").equals("")){
            MarkerOptions gatherMarker = new MarkerOptions();
            gatherMarker.draggable(false);
            gatherMarker.position(new LatLng(order.getDouble("gatherLatitude"), order.getDouble("gatherLongitude")));
            gatherMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_gather_address));
            pointArray.add(gatherMarker);
        }


        // Each redraw resets the navigation target to the first marker: the first driver, or the
        // groom's address when no driver has a position.
        selectMarker = pointArray.get(0);
        // The true argument keeps the user's own location layer while every other overlay is
        // removed, so the markers are added again from scratch.
        map.clear(true);
        // The false argument adds the markers without moving the camera, so a gps update does not
        // pull the view away from where the user panned.
        map.addMarkers(pointArray, false);
    }

    /**
     * Returns the smallest box that contains every marker position in the list, built by feeding
     * each position to a LatLngBounds builder. No method in this class calls it.
     */
    private LatLngBounds getLatLngBounds(ArrayList<MarkerOptions> pointArray){
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for(int i=0; i<pointArray.size(); i++){
            builder.include(pointArray.get(i).getPosition());
        }
        return builder.build();
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping the live query here ends gps events for a fragment that no longer has a map to
        // draw on.
        if(mapView!=null) mapView.onDestroy();
        if(liveQuery!=null) liveQuery.unsubscribeInBackground(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // These forwards keep the map view's rendering and saved camera state in step with the
        // fragment's lifecycle.
        if(mapView!=null) mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mapView!=null) mapView.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(mapView!=null) mapView.onSaveInstanceState(outState);
    }
}
