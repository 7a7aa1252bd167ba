/*
 * Runs an order form screen with a small map that shows markers for the stored man, lady and hotel
 * addresses, a date button, and buttons that open other fragments to pick each address. State is
 * shared through App.getInstance(): order_GV holds the address fields and coordinates read here,
 * weddingDate holds the chosen date, and selectArray holds the chosen cars. onCreateView inflates
 * and wires the view once. On later returns from the back stack it reuses that view and calls
 * loadInfo to redraw the labels and markers from order_GV. getQuote checks those fields and the
 * typed contact inputs, saves one Orders object per selected car, and then calls a cloud function.
 * On success it resets the shared state and shows the order list, and the lifecycle overrides pass
 * each call on to the map view.
 */
package com.misarex.carclient;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import cn.leancloud.AVCloud;
import cn.leancloud.AVObject;
import cn.leancloud.AVUser;
import cn.leancloud.types.AVGeoPoint;

import com.alibaba.fastjson.JSONArray;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.jakewharton.rxbinding3.view.RxView;
import com.kongzue.dialog.v2.WaitDialog;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.subjects.PublishSubject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

public class FullAddressFragment extends Fragment {
    /**
     * Kept across onCreateView calls, so coming back from another fragment reuses the same
     * inflated view, with its typed text and map, instead of building a new one.
     */
    private View currentView;
    private Button dateBtn;
    private LayoutInflater mInflater;
    /**
     * Clicks from the throttled back button are pushed here; its one subscriber, set in initView,
     * pops the back stack.
     */
    private PublishSubject<Boolean> backSubject = PublishSubject.create();
    AMap map;
    TextureMapView mapView;
    /**
     * The Bundle from the first onCreateView, handed to mapView.onCreate in initView.
     */
    Bundle state;

    /**
     * On the first call the view is inflated and wired by initView. On later calls the kept view
     * is first removed from its old parent, because a View can have only one parent, and loadInfo
     * then refreshes it. initView is not run again, so listeners are attached and order_GV is
     * reset only once per fragment instance.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (currentView != null) {
            ViewGroup parent = (ViewGroup) currentView.getParent();
            if (parent != null) {
                parent.removeView(currentView);
            }
            loadInfo(currentView);
        } else {
            mInflater = inflater;
            state = savedInstanceState;
            currentView = inflater.inflate(R.layout.fragment_full_address, container, false);
            initView(currentView);
        }
        return currentView;
    }

    /**
     * Sets up the map, replaces order_GV with an empty object, shows the stored date and attaches
     * every click handler. Running it twice on one view would reset order_GV and call
     * mapView.onCreate again, which is why onCreateView calls it only after inflating.
     */
    private void initView(View v) {
        ScrollView scrollView = v.findViewById(R.id.scrollView);
        MapContainer mapContainer = v.findViewById(R.id.mapContainer);
        mapContainer.setScrollView(scrollView);
        dateBtn = v.findViewById(R.id.dateBtn);
        mapView = v.findViewById(R.id.mapView);
        // The map view gets onCreate with the saved state before its map is used; the overrides at
        // the end of the class forward the later lifecycle calls.
        mapView.onCreate(state);
        // The null check keeps an AMap that was already obtained instead of asking the view again.
        if (map == null) {
            map = mapView.getMap();
        }
        // Zoom buttons and the rotate and tilt gestures are turned off, and other gestures keep
        // their defaults.
        UiSettings uiSettings = map.getUiSettings();
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setTiltGesturesEnabled(false);

        // Shows the user's own position on the map, and the camera starts at zoom level 16.
        MyLocationStyle myLocationStyle = new MyLocationStyle()
                .myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATE);
        myLocationStyle.showMyLocation(true);

        map.setMyLocationStyle(myLocationStyle);
        map.setMyLocationEnabled(true);
        map.moveCamera(CameraUpdateFactory.zoomTo(16f));

        // The listener only prints each location update and does not change the map or any stored
        // state.
        map.setOnMyLocationChangeListener(location -> {
            System.out.println("location = " + location);
        });

        //初始化变量
        App.getInstance().order_GV = new AVObject();
        //更新视图
        SimpleDateFormat outFormatter = new SimpleDateFormat("yyyy年MM月dd日");
        // weddingDate must already hold a date when this runs, because it is formatted directly;
        // the text uses the same year, month, day pattern as the date picker below.
        dateBtn.setText(outFormatter.format(App.getInstance().weddingDate));
        //点击事件
        Observable<Unit> clicks = RxView.clicks(v.findViewById(R.id.backBtn));
        // throttleFirst lets the first click through and drops any further clicks for the next
        // 1000 ms, so a double tap pops only one entry.
        clicks.throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe(unit -> backSubject.onNext(true));
        backSubject.subscribe(aBoolean -> {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            // A pop happens only when an entry exists; at the bottom of the stack the back click
            // does nothing.
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
            }
        });
        // Sets previewType to 1 and opens ImagePreviewFragment at index 3, added to the back stack
        // under "home", so going back returns here.
        v.findViewById(R.id.helpGuideBtn).setOnClickListener(view -> {
            App.getInstance().previewType = 1;
            ImagePreviewFragment previewPage = new ImagePreviewFragment();
            previewPage.setSelectIndex(3);
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, previewPage)
                    .addToBackStack("home")
                    .commit();
        });
        dateBtn.setOnClickListener(view -> {
            Calendar c = Calendar.getInstance();
            // The picked year, month and day are written as text and parsed back into a Date at
            // midnight of that day in the default time zone. The picker's month is zero-based, so
            // month + 1 is used: month index 4 becomes 5, and the button then pads it to 05.
            DatePickerDialog dialog = new DatePickerDialog(getContext(), (datePicker, year, month, day) -> {
                try {
                    String s1 = String.format("%d年%d月%d日", year, month + 1, day);
                    SimpleDateFormat inFormatter = new SimpleDateFormat("yyyy年MM月dd日");
                    Date parse = inFormatter.parse(s1);
                    SimpleDateFormat pickedFormatter = new SimpleDateFormat("yyyy年MM月dd日");
                    dateBtn.setText(pickedFormatter.format(parse));
                    // The parsed date replaces the shared weddingDate, which getQuote later writes
                    // into every order and into mainOrderId.
                    App.getInstance().weddingDate = parse;
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

            // Today is formatted with only year, month and day and parsed back, which drops the
            // time of day. The minimum is therefore today's midnight, so today stays selectable
            // while earlier days are blocked.
            try {
                DatePicker datePicker = dialog.getDatePicker();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                String dateFormat = sdf.format(new Date());
                Date date = sdf.parse(dateFormat);
                datePicker.setMinDate(date.getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            dialog.show();
        });
        // Asks for fine location. If it is granted, order_GV records under "whichAddress" the
        // label of the slot being picked and MapFragment opens on the back stack as "fullAddress".
        // If it is refused, a dialog offers this app's page in system settings.
        v.findViewById(R.id.manBgView).setOnClickListener(view -> {
            new RxPermissions(this)
                    .request(Manifest.permission.ACCESS_FINE_LOCATION)
                    .subscribe(granted -> {
                        if (granted) {
                            App.getInstance().order_GV.put("whichAddress", "新郎地址");
                            getActivity().getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.fragment_container, new MapFragment())
                                    .addToBackStack("fullAddress")
                                    .commit();
                        } else {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("提示")
                                    .setMessage("请开启定位权限，否则地图功能无法使用")
                                    .setPositiveButton("好的", (dialog, which) -> {
                                        // Opens the system details page for this package, where
                                        // the permission can be switched on by hand.
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setData(Uri.fromParts("package", getContext().getPackageName(), null));
                                        startActivityForResult(intent, 0);
                                    })
                                    .create().show();
                        }
                    });
        });
        // Same permission flow as the man address, with the lady label stored in whichAddress.
        v.findViewById(R.id.ladyBgView).setOnClickListener(view -> {
            new RxPermissions(this)
                    .request(Manifest.permission.ACCESS_FINE_LOCATION)
                    .subscribe(granted -> {
                        if (granted) {
                            App.getInstance().order_GV.put("whichAddress", "新娘地址");
                            getActivity().getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.fragment_container, new MapFragment())
                                    .addToBackStack("fullAddress")
                                    .commit();
                        } else {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("提示")
                                    .setMessage("请开启定位权限，否则地图功能无法使用")
                                    .setPositiveButton("好的", (dialog, which) -> {
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setData(Uri.fromParts("package", getContext().getPackageName(), null));
                                        startActivityForResult(intent, 0);
                                    })
                                    .create().show();
                        }
                    });
        });
        // Same permission flow again, with the hotel label stored in whichAddress.
        v.findViewById(R.id.hotelBgView).setOnClickListener(view -> {
            new RxPermissions(this)
                    .request(Manifest.permission.ACCESS_FINE_LOCATION)
                    .subscribe(granted -> {
                        if (granted) {
                            App.getInstance().order_GV.put("whichAddress", "酒店地址");
                            getActivity().getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.fragment_container, new MapFragment())
                                    .addToBackStack("fullAddress")
                                    .commit();
                        } else {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("提示")
                                    .setMessage("请开启定位权限，否则地图功能无法使用")
                                    .setPositiveButton("好的", (dialog, which) -> {
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setData(Uri.fromParts("package", getContext().getPackageName(), null));
                                        startActivityForResult(intent, 0);
                                    })
                                    .create().show();
                        }
                    });
        });
        // The gather address opens CityPickerFragment directly, with no location permission
        // request.
        v.findViewById(R.id.gatherBgView).setOnClickListener(view -> {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new CityPickerFragment())
                    .addToBackStack("fullAddress")
                    .commit();
        });
        // A tap anywhere on the small map rebuilds App.getInstance().locationArray from order_GV
        // and opens BigMapFragment. Entries are added in the order man, lady, hotel, gather, each
        // as a Location object with a name label, the address and its coordinates. A slot without
        // data is left out, so with only the hotel set the list holds one entry.
        map.setOnMapClickListener(latLng -> {
            // Cleared first, so repeated taps do not add the same locations again.
            App.getInstance().locationArray.clear();
            AVObject order_gv = App.getInstance().order_GV;
            String manAddress = order_gv.getString("manAddress");
            String ladyAddress = order_gv.getString("ladyAddress");
            String hotelAddress = order_gv.getString("hotelAddress");
            if (manAddress != null) {
                AVObject object = new AVObject("Location");
                object.put("name", "新郎地址");
                object.put("address", order_gv.getString("manAddress"));
                object.put("latitude", order_gv.getDouble("manLatitude"));
                object.put("longitude", order_gv.getDouble("manLongitude"));
                App.getInstance().locationArray.add(object);
            }
            if (ladyAddress != null) {
                AVObject object = new AVObject("Location");
                object.put("name", "新娘地址");
                object.put("address", order_gv.getString("ladyAddress"));
                object.put("latitude", order_gv.getDouble("ladyLatitude"));
                object.put("longitude", order_gv.getDouble("ladyLongitude"));
                App.getInstance().locationArray.add(object);
            }
            if (hotelAddress != null) {
                AVObject object = new AVObject("Location");
                object.put("name", "酒店地址");
                object.put("address", order_gv.getString("hotelAddress"));
                object.put("latitude", order_gv.getDouble("hotelLatitude"));
                object.put("longitude", order_gv.getDouble("hotelLongitude"));
                App.getInstance().locationArray.add(object);
            }
            // The gather entry is added when gatherTime is non-null and non-empty, unlike the
            // other three, which test their address for null.
            if (order_gv.getString("gatherTime") != null && !order_gv.getString("gatherTime").equals("")) {
                AVObject object = new AVObject("Location");
                object.put("name", "集合地址");
                object.put("address", order_gv.getString("gatherAddress"));
                object.put("latitude", order_gv.getDouble("gatherLatitude"));
                object.put("longitude", order_gv.getDouble("gatherLongitude"));
                App.getInstance().locationArray.add(object);
            }
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new BigMapFragment())
                    .addToBackStack("fullAddress")
                    .commit();
        });
        // Submits the order; every check and the network work happen in getQuote.
        v.findViewById(R.id.getQuoteBtn).setOnClickListener(view -> {
            getQuote();
        });
    }

    /**
     * Fills the address labels from order_GV and builds one marker for each of the man, lady and
     * hotel addresses that is set, each with its own icon. The gather address gets a label but no
     * marker. The labels are only updated when a value exists, so a slot that is still null keeps
     * its layout text.
     */
    private void loadInfo(View v) {
        TextView manAddressLbl = v.findViewById(R.id.manAddressLbl);
        TextView ladyAddressLbl = v.findViewById(R.id.ladyAddressLbl);
        TextView hotelAddressLbl = v.findViewById(R.id.hotelAddressLbl);
        TextView gatherAddressLbl = v.findViewById(R.id.gatherAddressLbl);

        String manAddress = App.getInstance().order_GV.getString("manAddress");
        String ladyAddress = App.getInstance().order_GV.getString("ladyAddress");
        String hotelAddress = App.getInstance().order_GV.getString("hotelAddress");
        String gatherAddress = App.getInstance().order_GV.getString("gatherAddress");
        ArrayList<MarkerOptions> optionsArray = new ArrayList<>();
        if (manAddress != null) {
            manAddressLbl.setText(manAddress);

            MarkerOptions markerOptions = new MarkerOptions();
            LatLng latLng = new LatLng(App.getInstance().order_GV.getDouble("manLatitude"), App.getInstance().order_GV.getDouble("manLongitude"));
            markerOptions.position(latLng);
            markerOptions.draggable(false);
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_man_address));
            optionsArray.add(markerOptions);
        }
        if (ladyAddress != null) {
            ladyAddressLbl.setText(ladyAddress);

            MarkerOptions markerOptions = new MarkerOptions();
            LatLng latLng = new LatLng(App.getInstance().order_GV.getDouble("ladyLatitude"), App.getInstance().order_GV.getDouble("ladyLongitude"));
            markerOptions.position(latLng);
            markerOptions.draggable(false);
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_lady_address));
            optionsArray.add(markerOptions);
        }
        if (hotelAddress != null) {
            hotelAddressLbl.setText(hotelAddress);

            MarkerOptions markerOptions = new MarkerOptions();
            LatLng latLng = new LatLng(App.getInstance().order_GV.getDouble("hotelLatitude"), App.getInstance().order_GV.getDouble("hotelLongitude"));
            markerOptions.position(latLng);
            markerOptions.draggable(false);
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_hotel_address));
            optionsArray.add(markerOptions);
        }
        if (gatherAddress != null) {
            gatherAddressLbl.setText(gatherAddress);
        }
        // clear(true) removes the earlier markers while keeping the my-location layer, so coming
        // back does not stack markers on top of each other.
        map.clear(true);
        map.addMarkers(optionsArray, false);
        // With no address set yet there is nothing to frame, and the camera stays where it is.
        if (optionsArray.isEmpty()) {
            return;
        }

        // The camera fits every marker with 80 pixels of padding; with a single marker the bounds
        // shrink to that one point.
        LatLngBounds bounds = getLatLngBounds(optionsArray);
        CameraUpdate mCameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 80);
        map.moveCamera(mCameraUpdate);
    }

    /**
     * 获取包含所有MarkerOptions的范围
     */
    private LatLngBounds getLatLngBounds(ArrayList<MarkerOptions> options) {
        // Each marker position widens the box. loadInfo returns before calling this with an empty
        // list, so the builder always gets at least one point.
        LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
        for (int i = 0; i < options.size(); i++) {
            boundsBuilder.include(options.get(i).getPosition());
        }
        return boundsBuilder.build();
    }

    /**
     * Checks the input, then submits. The checks run in order and stop at the first failure with a
     * dialog: all four addresses non-null, then non-blank after trimming, then non-zero
     * coordinates for the man, lady and hotel addresses, then a man name, then an 11-character man
     * phone. The lady name, lady phone and note are sent as typed, with no check.
     */
    private void getQuote() {
        List<AVObject> orderList;
        List<String> seriesNameArray;
        List<AVObject> selectArray = App.getInstance().selectArray;
        Date weddingDate = App.getInstance().weddingDate;
        AVObject order_gv = App.getInstance().order_GV;
        // The null test comes before the trims below, which would otherwise throw on a missing
        // address.
        if (order_gv.getString("manAddress") == null ||
                order_gv.getString("ladyAddress") == null ||
                order_gv.getString("hotelAddress") == null ||
                order_gv.getString("gatherAddress") == null) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("提示")
                    .setMessage("所有地址都要填写")
                    .setPositiveButton("好的", null)
                    .create().show();
            return;
        }
        String manAddress = order_gv.getString("manAddress").trim();
        String ladyAddress = order_gv.getString("ladyAddress").trim();
        String hotelAddress = order_gv.getString("hotelAddress").trim();
        String gatherAddress = order_gv.getString("gatherAddress").trim();
        String province = order_gv.getString("province").trim();
        String city = order_gv.getString("city").trim();
        String area = order_gv.getString("district").trim();
        Double manLatitude = order_gv.getDouble("manLatitude");
        Double manLongitude = order_gv.getDouble("manLongitude");
        Double ladyLatitude = order_gv.getDouble("ladyLatitude");
        Double ladyLongitude = order_gv.getDouble("ladyLongitude");
        Double hotelLatitude = order_gv.getDouble("hotelLatitude");
        Double hotelLongitude = order_gv.getDouble("hotelLongitude");
        String manName = ((EditText) currentView.findViewById(R.id.manNameTxt)).getText().toString().trim();
        String manPhone = ((EditText) currentView.findViewById(R.id.manPhoneTxt)).getText().toString().trim();
        String ladyName = ((EditText) currentView.findViewById(R.id.ladyNameTxt)).getText().toString().trim();
        String ladyPhone = ((EditText) currentView.findViewById(R.id.ladyPhoneTxt)).getText().toString().trim();
        String note = ((EditText) currentView.findViewById(R.id.noteTxt)).getText().toString().trim();
        if (manAddress.equals("") ||
                ladyAddress.equals("") ||
                hotelAddress.equals("") ||
                gatherAddress.equals("")) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("提示")
                    .setMessage("所有地址都要填写")
                    .setPositiveButton("好的", null)
                    .create().show();
            return;
        }
        // A coordinate that is null or exactly 0 counts as not chosen. The null test
        // short-circuits before the Double is unboxed for the == 0 comparison.
        if (manLatitude == null || manLatitude == 0 ||
                manLongitude == null || manLongitude == 0) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("提示")
                    .setMessage("新郎地址GPS为空，请重新选择地址")
                    .setPositiveButton("好的", null)
                    .create().show();
            return;
        }
        if (ladyLatitude == null || ladyLatitude == 0 ||
                ladyLongitude == null || ladyLongitude == 0) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("提示")
                    .setMessage("新娘地址GPS为空，请重新选择地址")
                    .setPositiveButton("好的", null)
                    .create().show();
            return;
        }
        if (hotelLatitude == null || hotelLatitude == 0 ||
                hotelLongitude == null || hotelLongitude == 0) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("提示")
                    .setMessage("酒店地址GPS为空，请重新选择地址")
                    .setPositiveButton("好的", null)
                    .create().show();
            return;
        }
        if (manName.equals("")) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("提示")
                    .setMessage("请填写新郎姓名")
                    .setPositiveButton("好的", null)
                    .create().show();
            return;
        }
        // Only the length is tested, so any 11 characters pass, digits or not.
        if (manPhone.length() != 11) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("提示")
                    .setMessage("请填写正确的新郎手机号")
                    .setPositiveButton("好的", null)
                    .create().show();
            return;
        }
        String ownerId = AVUser.currentUser().getObjectId();
        // mainOrderId joins the man's name, his phone and the wedding date as eight digits
        // (yyyyMMdd), so every order from one submit shares it.
        String mainOrderId = manName + manPhone + new SimpleDateFormat("yyyyMMdd").format(weddingDate);
        //orderCreatDate 只保留日期部分
        Date currentTime = new Date();
        // Formatting and reparsing with yyyyMMdd drops the time of day. If the parse fails, the
        // full current time is used instead.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        Date dateNow = null;
        try {
            dateNow = sdf.parse(sdf.format(currentTime));
        } catch (ParseException e) {
            e.printStackTrace();
            dateNow = currentTime;
        }
        // The wait dialog stays up until onNext or onError dismisses it.
        WaitDialog.show(getContext(), "加载中");
        orderList = new ArrayList<>();
        seriesNameArray = new ArrayList<>();
        // Builds one Orders object per selected car. All of them share mainOrderId, the addresses,
        // coordinates, contacts, region and creation date. Only the id, car series, main-car flag
        // and the car's duration, distance and count differ.
        for (int i = 0; i < selectArray.size(); i++) {
            AVObject carObject = selectArray.get(i);
            AVObject order = new AVObject("Orders");
            order.put("mainOrderId", mainOrderId);
            // orderId is the first two characters of the user's object id, then the submit time to
            // the second, then 1001 plus the car's index. With three cars the ids end in 1001,
            // 1002 and 1003, so they stay distinct within one submit.
            String order_id = ownerId.substring(0, 2)
                    + new SimpleDateFormat("yyyyMMddHHmmss").format(currentTime)
                    + (1001 + i);
            order.put("orderId", order_id);
            order.put("weddingDate", weddingDate);
            order.put("ownerId", ownerId);
            boolean isMainTeam = carObject.getBoolean("isMain");
            // The car's isMain flag is stored as the text "yes" or "no".
            order.put("isFirstCar", isMainTeam ? "yes" : "no");
            order.put("seriesName", carObject.getString("name"));
            order.put("manAddress", manAddress);
            order.put("ladyAddress", ladyAddress);
            order.put("hotelAddress", hotelAddress);
            order.put("manLatitude", manLatitude);
            order.put("manLongitude", manLongitude);
            order.put("ladyLatitude", ladyLatitude);
            order.put("ladyLongitude", ladyLongitude);
            order.put("hotelLatitude", hotelLatitude);
            order.put("hotelLongitude", hotelLongitude);
            // The order's geo point is built from the man address coordinates.
            AVGeoPoint gps = new AVGeoPoint(manLatitude, manLongitude);
            order.put("gps", gps);
            order.put("needDuration", carObject.getInt("duration"));
            order.put("needDistance", carObject.getInt("distance"));
            order.put("needCount", carObject.getInt("count"));
            order.put("manName", manName);
            order.put("manPhone", manPhone);
            order.put("ladyName", ladyName);
            order.put("ladyPhone", ladyPhone);
            order.put("note", note);
            // Each new order starts with enrollCount 0, status "Calling" and remind "no".
            order.put("enrollCount", 0);
            order.put("status", "Calling");
            order.put("province", province);
            order.put("city", city);
            order.put("district", area);
            order.put("orderCreatDate", dateNow);
            order.put("ownerPointer", AVUser.currentUser());
            order.put("remind", "no");

            orderList.add(order);
            seriesNameArray.add(carObject.getString("name"));
        }
        // saveAllInBackground saves every order first. Only after it emits does flatMap call the
        // cloud function pushToDriver_newOrder with the city and the list of car series names. If
        // the save fails, the cloud call is skipped and the error goes straight to onError.
        AVObject.saveAllInBackground(orderList).flatMap(new Function<JSONArray, ObservableSource<?>>() {
            @Override
            public ObservableSource<?> apply(JSONArray results) throws Exception {
                HashMap<String, Object> parameters = new HashMap<>();
                parameters.put("city", city);
                parameters.put("seriesNameArray", seriesNameArray);
                return AVCloud.callFunctionInBackground("pushToDriver_newOrder", parameters);
            }
        }).subscribe(new Observer<Object>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            // On success the shared state is reset: orderStatusIndex_GV becomes 1, and selectArray
            // and order_GV are replaced with empty ones. The whole back stack is then popped
            // immediately, and MyOrderFragment is shown with a back entry named "home".
            @Override
            public void onNext(Object o) {
                WaitDialog.dismiss();
                System.out.println("下单成功");
                App.getInstance().orderStatusIndex_GV = 1;
                App.getInstance().selectArray = new ArrayList<>();
                App.getInstance().order_GV = new AVObject();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                // A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the stack.
                fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fragmentManager.beginTransaction().add(R.id.fragment_container, new HomeFragment());
                fragmentManager.beginTransaction()
                        .replace(R.id.fragment_container, new MyOrderFragment())
                        .addToBackStack("home")
                        .commit();
            }

            @Override
            public void onError(Throwable e) {
                // On failure the wait dialog closes and the error is shown. If the orders were
                // saved and only the cloud call failed, the screen goes on as on success, so that a
                // second submit cannot save them again; else the form and selection stay as entered.
                WaitDialog.dismiss();
                System.out.println("下单失败" + e);
                new AlertDialog.Builder(getActivity())
                        .setTitle("提示")
                        .setMessage(App.getInstance().getErrorMessage(e))
                        .setPositiveButton("好的", null)
                        .create().show();
                // The first order's object id shows whether the save step went through; onNext
                // does not read its argument, so the error object is passed in its place.
                if (!orderList.get(0).getObjectId().isEmpty()) {
                    onNext(e);
                }
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * The map view's resources are released only if initView created it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    /**
     * The map view needs each resume call to run its map again.
     */
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    /**
     * Passes the pause on to the map view, matching onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    /**
     * The map view adds its own state to the same Bundle, which onCreateView later hands back
     * through state.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }
}
