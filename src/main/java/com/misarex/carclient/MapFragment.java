/*
 * Lets the user pick a place on a map, then writes its address and coordinates into App's order_GV
 * or gather_GV under keys chosen by the whichAddress value in order_GV. A place can come from a
 * text search for points of interest, or from reverse geocoding a long-pressed point. It can also
 * come from the map center after a pan, but only while the search box is empty, or from tapping a
 * row in the list under the map. Each result refills three parallel lists (address, sub address
 * and point), which back both the list rows and the map markers at the same indices. Each result
 * also sets selectAddress and selectGPS, and OK saves that selection and pops the back stack.
 */
package com.misarex.carclient;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.jakewharton.rxbinding3.view.RxView;
import com.jakewharton.rxbinding3.widget.RxTextView;

import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MapFragment extends Fragment {
    /**
     * Back button clicks feed this subject, and its subscriber pops the back stack.
     */
    private PublishSubject<Boolean> backSubject = PublishSubject.create();
    /**
     * The inflated view is kept across onCreateView calls, so returning to this screen reuses the
     * same map and list instead of building them again.
     */
    private View currentView;
    TextureMapView mapView;
    /**
     * Saved state from the first onCreateView, handed to the map view's onCreate.
     */
    Bundle state;
    AMap map;
    RecyclerView listView;
    EditText searchTxt;

    List<String> addressArray = new ArrayList<>();  //主地址
    List<String> subAddressArray = new ArrayList<>();   //子地址
    /**
     * Cleared and refilled together with addressArray and subAddressArray, so index i of each
     * describes list row i and markers entry i.
     */
    List<LatLonPoint> gpsArray = new ArrayList<>();
    String selectAddress;   //主地址
    String selectSubAddress;    //子地址
    /**
     * Set together with selectAddress by the search result, the geocode result and a row tap.
     */
    LatLonPoint selectGPS;
    ArrayList<Marker> markers = new ArrayList<>();
    boolean isMove = false;

    /**
     * Inflater from the first onCreateView, reused by the adapter to build rows.
     */
    private LayoutInflater mInflater;
    /**
     * Index of the highlighted row; every new result set resets it to 0.
     */
    Integer selectIndex = 0;


    @Override
    public View onCreateView(LayoutInflater mInflater, ViewGroup container, Bundle savedInstanceState) {


        // On a return visit the kept view is detached from its old parent, because a view can have
        // only one parent and the container adds it again.
        if (currentView != null) {
            ViewGroup parent = (ViewGroup) currentView.getParent();
            if (parent != null) {
                parent.removeView(currentView);
            }
        } else {

            this.mInflater = mInflater;
            this.state = savedInstanceState;
            currentView = mInflater.inflate(R.layout.fragment_map, container, false);
            initView(currentView);
        }
        return currentView;
    }

    /**
     * Wires the map, buttons, list and search box once, for the first inflated view only.
     */
    private void initView(View view) {

        ((TextView) view.findViewById(R.id.navTitle)).setText(App.getInstance().order_GV.getString("whichAddress"));

        //mapview逻辑
        //获取地图控件引用
        mapView = view.findViewById(R.id.mapView);
        //在activity执行onCreate时执行mMapView.onCreate(savedInstanceState)，实现地图生命周期管理
        mapView.onCreate(state);

        if (map == null) {
            map = mapView.getMap();
        }
        //控制地图参数
        UiSettings mUiSettings = map.getUiSettings();
        // Zoom buttons, rotation and tilt gestures are off, so the map stays flat and the user
        // moves it only by panning and pinching.
        mUiSettings.setZoomControlsEnabled(false);//设置地图缩放控件是否显示
        mUiSettings.setRotateGesturesEnabled(false);
        mUiSettings.setTiltGesturesEnabled(false);
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATE);
        myLocationStyle.showMyLocation(true);

        map.setMyLocationStyle(myLocationStyle);
        map.setMyLocationEnabled(true);// 设置为true表示启动显示定位蓝点，false表示隐藏定位蓝点并不进行定位，默认是false。
        // Starts at zoom 18; the search, row and location jumps later use 17.
        map.moveCamera(CameraUpdateFactory.zoomTo(18));

        map.setOnMapLongClickListener(lng -> {
            // selectGPS is assigned by the geocode callback together with the address it found, so
            // the two always describe the same point.
            searchLocation(new LatLonPoint(lng.latitude,lng.longitude));
        });

        map. setOnCameraChangeListener(new AMap.OnCameraChangeListener() {

            @Override
            public void onCameraChange(CameraPosition cameraPosition)
            {
            }
            @Override

            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                System.out.println("isMove = " + isMove);
                System.out.println("已完成cameraPosition = " + cameraPosition.target);

                // While the search box has text the list shows search results, and a pan must not
                // replace them with the center's address.
                if(!searchTxt.getText().toString().equals("")) { return;}
                searchLocation(new LatLonPoint(cameraPosition.target.latitude,cameraPosition.target.longitude));
            }
        });


        // throttleFirst keeps only the first click in each 1000 ms window, so a double tap pops
        // one screen, not two.
        RxView.clicks(view.findViewById(R.id.backBtn))
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(aVoid -> backSubject.onNext(true));
        backSubject.subscribe(sub -> {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            if (fm.getBackStackEntryCount()>0) {
                fm.popBackStack();
            }
        });

        // Without a known location the tap does nothing. Otherwise the camera animates to it at
        // zoom 17 with no tilt or bearing.
        view.findViewById(R.id.gpsBtn).setOnClickListener(ig -> {
            if (map!=null&&map.getMyLocation()!=null){
                LatLng latLng=new LatLng(map.getMyLocation().getLatitude(), map.getMyLocation().getLongitude());
                CameraUpdate cameraUpdate=CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng,17,0,0));
                map.animateCamera(cameraUpdate);
            }
        });

        // Saves whichever selection came last: POI search, row tap, long press or camera pan. Before
        // any place has arrived there is nothing to save, and the tap does nothing. A whichAddress
        // value matching no case writes nothing but still goes back.
        view.findViewById(R.id.okBtn).setOnClickListener(ig -> {
            if (selectGPS == null) { return;}
            String whichAddress = App.getInstance().order_GV.getString("whichAddress");
            // Example: 酒店地址 writes hotelAddress, hotelLatitude and hotelLongitude into order_GV.
            // 集合地址 is the only case that writes to gather_GV instead.
            switch (whichAddress){
                case "新郎地址":
                    App.getInstance().order_GV.put("manAddress", selectAddress);
                    App.getInstance().order_GV.put("manLatitude", selectGPS.getLatitude());
                    App.getInstance().order_GV.put("manLongitude", selectGPS.getLongitude());

                    break;
                case "新娘地址":

                    App.getInstance().order_GV.put("ladyAddress", selectAddress);
                    App.getInstance().order_GV.put("ladyLatitude", selectGPS.getLatitude());
                    App.getInstance().order_GV.put("ladyLongitude", selectGPS.getLongitude());

                    break;
                case "酒店地址":

                    App.getInstance().order_GV.put("hotelAddress", selectAddress);
                    App.getInstance().order_GV.put("hotelLatitude", selectGPS.getLatitude());
                    App.getInstance().order_GV.put("hotelLongitude", selectGPS.getLongitude());
                    break;
                case "集合地址":
                    App.getInstance().gather_GV.put("gatherAddress", selectAddress);
                    App.getInstance().gather_GV.put("gatherLatitude", selectGPS.getLatitude());
                    App.getInstance().gather_GV.put("gatherLongitude", selectGPS.getLongitude());

                    break;
                case "聊天地址":
                    App.getInstance().order_GV.put("chatAddress", selectAddress);
                    App.getInstance().order_GV.put("chatLatitude", selectGPS.getLatitude());
                    App.getInstance().order_GV.put("chatLongitude", selectGPS.getLongitude());

                    break;
            }

            FragmentManager fm = getActivity().getSupportFragmentManager();
            if (fm.getBackStackEntryCount()>0) {
                fm.popBackStack();
            }
        });


        //listview逻辑
        listView = view.findViewById(R.id.listView);
        // The adapter reads the three parallel lists directly; each result handler refreshes it
        // with notifyDataSetChanged.
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        listView.setAdapter(new MyAdapter());


        //搜索逻辑
        searchPOI();
    }


    /**
     * Starts a POI search 300 ms after typing stops, in city 上海, asking for the first page of at
     * most 10 places. Each search gets its own PoiSearch and listener.
     */
    private  void searchPOI(){
        searchTxt = currentView.findViewById(R.id.searchTxt);
        RxTextView.textChanges(searchTxt)
                .debounce(300,TimeUnit.MILLISECONDS)
                .subscribe(sequence -> {
                    // An emptied box starts no search, so the last results stay in the list and on
                    // the map.
                    if(sequence.length()<=0){ return;}
                    PoiSearch.Query query = new PoiSearch.Query(sequence.toString(), "", "上海");
                    query.setPageSize(10);
                    query.setPageNum(1);
                    PoiSearch poiSearch = new PoiSearch(getContext(), query);
                    poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
                        @Override
                        public void onPoiSearched(PoiResult poiResult, int i) {
                            // 1000 is success. A failed search brings no result, and the list stays.
                            if (i != 1000) { return;}
                            //更新地址列表
                            addressArray.clear();
                            subAddressArray.clear();
                            gpsArray.clear();
                            // Passing true removes the old markers but keeps the my-location dot.
                            map.clear(true);    //清除上一次结果
                            ArrayList<PoiItem> pois = poiResult.getPois();
                            ArrayList<MarkerOptions> markersOptions = new ArrayList<>();
                            for (int i1 = 0;i1<pois.size();i1++){
                                PoiItem poiItem = pois.get(i1) ;
                                String address =poiItem.getTitle();  //高德定位内容
                                String subAddress =poiItem.getAdName();  //高德定位内容
                                LatLonPoint GPS =poiItem.getLatLonPoint();  //经纬度
                                addressArray.add(address);
                                subAddressArray.add(subAddress);
                                gpsArray.add(GPS);

                                //创建对应的点位信息
                                MarkerOptions markerOption = new MarkerOptions();
                                markerOption.title(address);
                                markerOption.snippet(subAddress);
                                markerOption.position(new LatLng(GPS.getLatitude(),GPS.getLongitude()));
                                markerOption.draggable(false);
                                markerOption.anchor(0.5f,0.48f);
                                markerOption.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_red));
                                markersOptions.add(markerOption);

                            }
                            // A new result set starts with the first row highlighted.
                            selectIndex = 0;
                            listView.getAdapter().notifyDataSetChanged();

                            // false leaves the camera where it is; the returned markers keep the
                            // options' order, so markers entry i belongs to row i.
                            markers = map.addMarkers(markersOptions, false);
                            //没有搜索结果时不再定位
                            if (markers.isEmpty()) { return;}

                            markers.get(0).showInfoWindow();
                            LatLng latLng = new LatLng(gpsArray.get(0).getLatitude(), gpsArray.get(0).getLongitude());
                            //重新渲染地图
                            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng,17,0,0));
                            // If this animation ends in onCameraChangeFinish, the non-empty search
                            // box stops a reverse geocode from replacing these results.
                            map.animateCamera(cameraUpdate);
                            selectAddress = addressArray.get(0);
                            selectGPS = gpsArray.get(0);
                        }
                        @Override
                        public void onPoiItemSearched(PoiItem poiItem, int i) {

                        }
                    });
                    poiSearch.searchPOIAsyn();

                });
    }


    /**
     * Reverse geocodes one point within 200 m. On success, its formatted address becomes the only
     * list row, the only marker and the selection.
     */
    private void searchLocation(LatLonPoint gps){
        GeocodeSearch geocodeSearch = new GeocodeSearch(getContext());
        RegeocodeQuery query = new RegeocodeQuery(gps, 200, GeocodeSearch.AMAP);// 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是火星坐标系还是GPS原生坐标系
        geocodeSearch.getFromLocationAsyn(query);
        geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int i) {
                // 1000 is success. A failed lookup brings no result, and the selection stays.
                if (i != 1000) { return;}
                // The point asked about, not a later one, goes with the address that answers it.
                selectGPS = gps;
                selectAddress = regeocodeResult.getRegeocodeAddress().getFormatAddress();
                selectSubAddress = regeocodeResult.getRegeocodeAddress().getDistrict();
                System.out.println("selectAddress = " + selectAddress);

                //更新地址列表
                addressArray.clear();
                subAddressArray.clear();
                gpsArray.clear();
                addressArray.add(selectAddress);
                subAddressArray.add(selectSubAddress);
                gpsArray.add(selectGPS);

                selectIndex = 0;
                listView.getAdapter().notifyDataSetChanged();
                // As in the search handler, old markers go but the my-location dot stays.
                map.clear(true);    //清除上一次结果

                ArrayList<MarkerOptions> markersOptions = new ArrayList<>();
                MarkerOptions markerOption = new MarkerOptions();
                markerOption.title(selectAddress);
                markerOption.snippet(selectSubAddress);
                markerOption.position(new LatLng(selectGPS.getLatitude(),selectGPS.getLongitude()));
                markerOption.draggable(false);
                markerOption.anchor(0.5f,0.48f);
                markerOption.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_red));
                markersOptions.add(markerOption);
                markers = map.addMarkers(markersOptions, false);

                // Exactly one marker was added, so index 0 is the new place. The camera is not
                // moved here, so this result starts no further camera-finish lookup.
                markers.get(0).showInfoWindow();
            }

            @Override
            public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {
                // The code only requests reverse geocoding, so this callback just prints.
                System.out.println("geocodeResult = " + geocodeResult);
            }
        });
    }
















    @Override
    public void onDestroy() {
        super.onDestroy();
        // mapView exists only after initView has run.
        if (mapView!=null){
            mapView.onDestroy();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //在activity执行onResume时执行mMapView.onResume ()，实现地图生命周期管理
        mapView.onResume();

    }
    @Override
    public void onPause() {
        super.onPause();
        //在activity执行onPause时执行mMapView.onPause ()，实现地图生命周期管理
        mapView.onPause();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //在activity执行onSaveInstanceState时执行mMapView.onSaveInstanceState(outState)，实现地图生命周期管理
        mapView.onSaveInstanceState(outState);
    }


    /**
     * Shows one row per entry of gpsArray. Tapping a row moves the camera to its point, opens its
     * marker's info window, makes it the selection and highlights it.
     */
    private class MyAdapter extends RecyclerView.Adapter<MyViewHolder> {

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Uses the inflater saved in onCreateView rather than one from the parent.
            View currentItemView = mInflater.inflate(R.layout.fragment_map_cell, parent, false);
            return new  MyViewHolder(currentItemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            View view = holder.itemView;

            // Only the row at selectIndex gets selectColor; the rest are redrawn white on each
            // refresh.
            view.findViewById(R.id.bgView).setBackgroundColor(getResources().getColor(( selectIndex == position)?R.color.selectColor: R.color.whiteColor,null));

            // Values are captured at bind time, and every refresh rebinds the row and replaces
            // this handler with current values.
            LatLonPoint GPS = gpsArray.get(position);
            String address = addressArray.get(position);
            String subAddress = subAddressArray.get(position);


            TextView titleLbl = view.findViewById(R.id.titleLbl);
            TextView subTitleLbl = view.findViewById(R.id.subTitleLbl);
            titleLbl.setText(address);
            subTitleLbl.setText(subAddress);
            view.findViewById(R.id.bgView).setOnClickListener(ig ->{
                //滑动位地图
                CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(GPS.getLatitude(),GPS.getLongitude()),17,0,0));
                map.moveCamera(cameraUpdate);
                //显示位置信息
                markers.get(position).showInfoWindow();
                selectAddress = address;
                selectGPS = GPS;
                selectIndex = position;
                listView.getAdapter().notifyDataSetChanged();
            });

        }

        @Override
        public int getItemCount() {
            // gpsArray sets the row count; the other two lists have the same length.
            return gpsArray.size();
        }
    }

    /**
     * Holds only the row view; onBindViewHolder finds the children on each bind.
     */
    private class MyViewHolder extends RecyclerView.ViewHolder {
        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }


}
