/*
 * Shows the entries of App.locationArray as markers on an AMap map, fits the camera around them,
 * and can start route planning to the selected marker in the AMap app or re-centre on the user's
 * position. The view and map are built once, in initView, and then reused. The lifecycle callbacks
 * are forwarded to the TextureMapView. selectMarker is set to the first marker by loadData,
 * replaced by marker taps, and read by the navigation button.
 */
package com.misarex.carclient;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import cn.leancloud.AVObject;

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

import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class BigMapFragment extends Fragment {
    private LayoutInflater mInflater;
    private View currentView;
    private PublishSubject<Boolean> backSubject = PublishSubject.create();

    private TextureMapView mapView;
    private AMap map;
    /**
     * Saved state from the first creation, passed to mapView.onCreate.
     */
    Bundle state;
    /**
     * Options of the marker the navigation button targets; it stays null when no locations are
     * loaded.
     */
    private MarkerOptions selectMarker;

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        if (currentView != null) {
            ViewGroup parent = (ViewGroup) currentView.getParent();
            if (parent != null) {
                parent.removeView(currentView);
            }
        } else {
            mInflater = inflater;
            state = savedInstanceState;
            currentView = inflater.inflate(R.layout.fragment_big_map, container, false);
            initView(currentView);
        }
        return currentView;
    }

    private void initView(final View view) {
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

        mapView = view.findViewById(R.id.mapView);
        // The map view is created with the saved state before its map is fetched and configured.
        mapView.onCreate(state);

        if (this.map == null) {
            this.map = mapView.getMap();
        }
        UiSettings settings = this.map.getUiSettings();
        settings.setZoomControlsEnabled(false);
        settings.setRotateGesturesEnabled(false);
        settings.setTiltGesturesEnabled(false);

        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_FOLLOW_NO_CENTER);
        myLocationStyle.showMyLocation(true);
        map.setMyLocationStyle(myLocationStyle);
        map.setMyLocationEnabled(true);
        // Initial zoom; loadData replaces the camera with the markers' bounds when there are any.
        map.moveCamera(CameraUpdateFactory.zoomTo(18));
        // Returning false keeps the map's default marker-click handling after the selection is
        // recorded.
        this.map.setOnMarkerClickListener(marker -> {
            this.selectMarker = marker.getOptions();
            return false;
        });

        view.findViewById(R.id.navBtn).setOnClickListener(v -> {
            if (this.selectMarker == null || this.selectMarker.getPosition() == null) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("提示")
                        .setMessage("GPS数据为空，无法进行导航")
                        .setPositiveButton("好的", null)
                        .create()
                        .show();
                return;
            }

            if (!App.getInstance().isHaveGaodeMap()) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("提示")
                        .setMessage("您尚未安装高德地图")
                        .setPositiveButton("好的", null)
                        .create()
                        .show();
                return;
            }

            // Builds the route request by string joining, e.g. title 酒店地址, latitude 30.1,
            // longitude 120.2 gives dname=酒店地址&dlat=30.1&dlon=120.2.
            Uri uri = Uri.parse("amapuri://route/plan/?dev=0&t=0" +
                    "&sname=我的位置&dname=" + this.selectMarker.getTitle() +
                    "&dlat=" + this.selectMarker.getPosition().latitude +
                    "&dlon=" + this.selectMarker.getPosition().longitude);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW)
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .setData(uri);
            startActivity(intent);
        });

        view.findViewById(R.id.gpsBtn).setOnClickListener(v -> {
            // getMyLocation is null until a first fix arrives; until then the button does nothing.
            if (this.map != null && this.map.getMyLocation() != null) {
                LatLng latLng = new LatLng(this.map.getMyLocation().getLatitude(),
                        this.map.getMyLocation().getLongitude());
                // Centres on the user at zoom 17, with no rotation and no tilt.
                CameraUpdate update = CameraUpdateFactory.newCameraPosition(
                        new CameraPosition(latLng, 17, 0, 0));
                this.map.animateCamera(update);
            }
        });

        loadData();
    }

    private void loadData() {
        ArrayList<AVObject> data = App.getInstance().locationArray;
        // No locations means no markers and no selection, so the navigation button shows the
        // empty-GPS dialog.
        if (data.size() <= 0) {
            return;
        }

        ArrayList<MarkerOptions> options = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            AVObject object = data.get(i);
            MarkerOptions markerOption = new MarkerOptions();
            markerOption.draggable(false);
            markerOption.title(object.getString("name"));
            markerOption.position(new LatLng(
                    object.getDouble("latitude"), object.getDouble("longitude")));
            // Four known names get their own icons; any other name keeps the default marker icon.
            switch (object.getString("name")) {
                case "新郎地址":
                    markerOption.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_man_address));
                    break;
                case "新娘地址":
                    markerOption.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_lady_address));
                    break;
                case "酒店地址":
                    markerOption.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_hotel_address));
                    break;
                case "集合地址":
                    markerOption.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_gather_address));
                    break;
            }
            options.add(markerOption);
        }

        // The first marker is preselected, so navigation works without a tap.
        this.selectMarker = options.get(0);

        // clear(true) removes old markers while keeping the user-location layer.
        this.map.clear(true);
        // false asks addMarkers not to move the camera, because the next step fits the camera to
        // all markers.
        this.map.addMarkers(options, false);

        // Fits all markers with 80 pixels of padding; a single marker gives zero-size bounds
        // centred on it.
        this.map.moveCamera(CameraUpdateFactory.newLatLngBounds(getLatLngBounds(options), 80));
    }

    /**
     * 标记marker 自适应移动到地图容器
     */
    private LatLngBounds getLatLngBounds(ArrayList<MarkerOptions> list) {
        // Each marker's position widens the bounds.
        LatLngBounds.Builder b = LatLngBounds.builder();
        for (int i = 0; i < list.size(); i++) {
            b.include(list.get(i).getPosition());
        }
        return b.build();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mapView is set only once initView has run, so each forwarded callback is guarded.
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
