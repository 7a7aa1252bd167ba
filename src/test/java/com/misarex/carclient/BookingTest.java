/*
 * Drives the wedding-car booking flow through the app's fragments under Robolectric. Every test
 * reaches the car list from HomeFragment, adds series into App.getInstance().selectArray, sets
 * roles and hours, and may then fill the address form and submit, checking rows in the
 * LeanCloudServer tables. The private helpers chain in a fixed order (openCarList, then
 * openAddresses, then fillAddresses), so every test that needs the address form reuses the same
 * two-series selection. List helpers force a measure and layout on each RecyclerView before
 * reading a row, and dialog checks read the latest AlertDialog after idling.
 */
package com.misarex.carclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMap;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.services.core.PlaceList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import cn.leancloud.AVObject;
import standin.leancloud.LeanCloudServer;

/** B1-B6: booking wedding cars, from Home through the car list, choosing, addresses and maps to the order. */
public class BookingTest extends JobTest {

    /**
     * The first brand is already selected when the list opens, so two rows show; clicking brand(1)
     * refilters to one row. Adding a row stores that Cars object in selectArray and switches to
     * ChooseCarsFragment, where the duration reads ?小时 until hours are set.
     */
    @Test
    public void b1CarListFiltersByBrandAndAddsSeries() {
        openCarList();
        assertEquals("奔驰", ((TextView) brand(0).findViewById(R.id.brandLbl)).getText().toString());
        assertEquals(2, list(R.id.carListView).getAdapter().getItemCount());
        assertEquals("奔驰S级", rowText(R.id.carListView, 0, R.id.seriesNameLbl));
        assertEquals("参考价:900元", rowText(R.id.carListView, 1, R.id.priceLbl));
        brand(1).performClick();
        idle();
        assertEquals(1, list(R.id.carListView).getAdapter().getItemCount());
        assertEquals("宝马7系", rowText(R.id.carListView, 0, R.id.seriesNameLbl));
        tapRow(R.id.carListView, 0, R.id.addBtn);
        waitForScreen(ChooseCarsFragment.class);
        AVObject car = App.getInstance().selectArray.get(0);
        assertEquals("Cars", car.getClassName());
        assertEquals("宝马7系", car.getString("name"));
        assertEquals("宝马7系", rowText(R.id.listView, 0, R.id.seriesNameLbl));
        assertEquals("?小时", rowText(R.id.listView, 0, R.id.durationBtn));
    }

    @Test
    public void b2CarDetailShowsPicturesOfTheSeries() {
        // Copies the pic value of the first existing CarPic row, so the two new rows for 奥迪A8L (sn
        // 2, then sn 1) point at a real picture.
        Object pic = LeanCloudServer.all("CarPic").get(0).get("pic");
        for (int sn = 2; sn > 0; sn--) {
            JSONObject carPic = new JSONObject();
            carPic.put("seriesName", "奥迪A8L");
            carPic.put("sn", sn);
            carPic.put("pic", pic);
            LeanCloudServer.save("CarPic", carPic);
        }
        openCarList();
        tapRow(R.id.carListView, 0, R.id.picImg);
        // waitFor polls until both hold, so the count of 3 is read only once the detail list has
        // been filled for the first series.
        waitFor(() -> top() instanceof CarDetailFragment && list(R.id.listView).getAdapter().getItemCount() == 3);
        assertEquals(View.INVISIBLE, view(R.id.noDataLbl).getVisibility());
        activity.getSupportFragmentManager().popBackStackImmediate();
        // The third brand's first series is expected to show exactly the two CarPic rows saved
        // above.
        brand(2).performClick();
        idle();
        tapRow(R.id.carListView, 0, R.id.picImg);
        waitFor(() -> top() instanceof CarDetailFragment && list(R.id.listView).getAdapter().getItemCount() == 2);
        activity.getSupportFragmentManager().popBackStackImmediate();
        brand(0).performClick();
        idle();
        // The second series of the first brand has no pictures, so only the visibility of
        // noDataLbl is checked, not a row count.
        tapRow(R.id.carListView, 1, R.id.picImg);
        waitForScreen(CarDetailFragment.class);
        waitFor(() -> view(R.id.noDataLbl).getVisibility() == View.VISIBLE);
    }

    /**
     * Adds three series, two from the first brand and one from the second, then deletes the middle
     * row, leaving 宝马7系 at index 1.
     */
    @Test
    public void b3ChooseCarsSetsRolesHoursAndOpensAddresses() {
        openCarList();
        tapRow(R.id.carListView, 0, R.id.addBtn);
        waitForScreen(ChooseCarsFragment.class);
        tap(R.id.addBtn);
        waitForScreen(CarListFragment.class);
        tapRow(R.id.carListView, 1, R.id.addBtn);
        waitForScreen(ChooseCarsFragment.class);
        tap(R.id.addBtn);
        waitForScreen(CarListFragment.class);
        brand(1).performClick();
        idle();
        tapRow(R.id.carListView, 0, R.id.addBtn);
        waitForScreen(ChooseCarsFragment.class);
        assertEquals(3, list(R.id.listView).getAdapter().getItemCount());
        tapRow(R.id.listView, 1, R.id.deleteBtn);
        assertEquals(2, App.getInstance().selectArray.size());
        assertEquals("宝马7系", rowText(R.id.listView, 1, R.id.seriesNameLbl));

        // Tapping vice and then main on the same row leaves only isMain set, so the two roles
        // exclude each other within a row.
        tapRow(R.id.listView, 0, R.id.viceBtn);
        tapRow(R.id.listView, 0, R.id.mainBtn);
        tapRow(R.id.listView, 1, R.id.viceBtn);
        AVObject first = App.getInstance().selectArray.get(0), second = App.getInstance().selectArray.get(1);
        assertTrue(first.getBoolean("isMain") && !first.getBoolean("isVice"));
        assertTrue(second.getBoolean("isVice") && !second.getBoolean("isMain"));
        // The distance picker counts tens of kilometres: value 8 shows as 80公里 and is stored as
        // distance 80.
        setHours(0, 6, 8, 2);
        assertEquals("6小时", rowText(R.id.listView, 0, R.id.durationBtn));
        assertEquals("80公里", rowText(R.id.listView, 0, R.id.distanceBtn));
        assertEquals("2辆", rowText(R.id.listView, 0, R.id.countBtn));
        assertEquals(80, first.getInt("distance"));

        tap(R.id.helpGuideBtn);
        ImagePreviewFragment help = waitForScreen(ImagePreviewFragment.class);
        // The help guide opens the image preview at page index 2.
        assertEquals(2, ((ViewPager) help.getView().findViewById(R.id.viewPager)).getCurrentItem());
        activity.getSupportFragmentManager().popBackStackImmediate();
        waitForScreen(ChooseCarsFragment.class);

        setHours(1, 5, 5, 1);
        // Granting location before Next lets the flow reach the address form without a permission
        // prompt. The date button then shows weddingDate formatted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tap(R.id.nextBtn);
        waitForScreen(FullAddressFragment.class);
        assertEquals(new SimpleDateFormat("yyyy年MM月dd日").format(App.getInstance().weddingDate), text(R.id.dateBtn));
    }

    /**
     * Walks the checks behind Next in order: an empty selection, a missing role, missing hours,
     * then a denied location permission. Each check shows an alert and stays on
     * ChooseCarsFragment.
     */
    @Test
    public void b3NextChecksAndTheLimitOfTenSeries() {
        openCarList();
        tapRow(R.id.carListView, 0, R.id.addBtn);
        waitForScreen(ChooseCarsFragment.class);
        tapRow(R.id.listView, 0, R.id.deleteBtn);
        tap(R.id.nextBtn);
        assertEquals("请至少选择一辆车", dialogMessage());
        tap(R.id.addBtn);
        waitForScreen(CarListFragment.class);
        tapRow(R.id.carListView, 0, R.id.addBtn);
        waitForScreen(ChooseCarsFragment.class);
        tap(R.id.nextBtn);
        assertEquals("每个车型都要指定主、副婚车", dialogMessage());
        tapRow(R.id.listView, 0, R.id.mainBtn);
        tap(R.id.nextBtn);
        assertEquals("每个车型都要选择时长、里程、数量", dialogMessage());
        // With role and hours set all checks pass, and since location was never granted here, Next
        // requests it.
        setHours(0, 5, 5, 1);
        tap(R.id.nextBtn);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
        // Answers with the request code the activity used, so its handler treats this as a real
        // denial.
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] {android.content.pm.PackageManager.PERMISSION_DENIED});
        assertEquals("请开启定位权限，否则地图功能无法使用", dialogMessage());
        assertTrue(top() instanceof ChooseCarsFragment);

        // Nine more additions bring the selection to 10. i % 2 alternates between the first
        // brand's two rows, so the same series may be added more than once.
        for (int i = 1; i < 10; i++) {
            tap(R.id.addBtn);
            waitForScreen(CarListFragment.class);
            tapRow(R.id.carListView, i % 2, R.id.addBtn);
            waitForScreen(ChooseCarsFragment.class);
        }
        tap(R.id.addBtn);
        assertEquals("最多只能添加10个车型，每个车型允许多位车主报名", dialogMessage());
        // Clears the recorded dialogs so the next dialogMessage can only see one raised by the
        // car-list add.
        ShadowDialog.reset();
        // Goes back to the car list to show that the limit is also enforced there.
        activity.getSupportFragmentManager().popBackStackImmediate();
        waitForScreen(CarListFragment.class);
        tapRow(R.id.carListView, 0, R.id.addBtn);
        assertEquals("最多只能添加10个车型，每个车型允许多位车主报名", dialogMessage());
        assertEquals(10, App.getInstance().selectArray.size());
        // Confirming the limit dialog returns to ChooseCarsFragment.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        waitForScreen(ChooseCarsFragment.class);
    }

    /**
     * Books the two series from openAddresses for a date 30 days ahead. One Orders row per series
     * is expected, plus one DriverPush row, after which the selection is cleared.
     */
    @Test
    public void b4FullBookingSavesOneOrderPerSeriesAndOpensMyOrders() {
        String ownerId = signIn("13900000401").getObjectId();
        openAddresses();
        tap(R.id.dateBtn);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.add(java.util.Calendar.DAY_OF_MONTH, 30);
        // Calendar.MONTH is zero-based, which is also what DatePickerDialog.updateDate expects, so
        // the value is passed straight through.
        date.updateDate(c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH), c.get(java.util.Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        String day = new SimpleDateFormat("yyyy年MM月dd日").format(c.getTime());
        assertEquals(day, text(R.id.dateBtn));
        fillAddresses();
        assertEquals("上海市 上海市", text(R.id.gatherAddressLbl));
        type(R.id.manNameTxt, "张三");
        type(R.id.manPhoneTxt, "13900000401");
        type(R.id.ladyNameTxt, "李四");
        type(R.id.ladyPhoneTxt, "13900000402");
        type(R.id.noteTxt, "两辆车");
        tap(R.id.getQuoteBtn);
        waitForScreen(MyOrderFragment.class);

        List<JSONObject> orders = new ArrayList<>();
        // Filters by ownerId because the Orders table can also hold rows of other owners.
        for (JSONObject o : LeanCloudServer.all("Orders")) if (ownerId.equals(o.getString("ownerId"))) orders.add(o);
        assertEquals(2, orders.size());
        // Sorting by orderId puts the main series first. The role asserts below rely on that
        // order.
        orders.sort((a, b) -> a.getString("orderId").compareTo(b.getString("orderId")));
        JSONObject main = orders.get(0), vice = orders.get(1);
        assertEquals("奔驰S级", main.getString("seriesName"));
        assertEquals("yes", main.getString("isFirstCar"));
        assertEquals("宝马7系", vice.getString("seriesName"));
        assertEquals("no", vice.getString("isFirstCar"));
        assertEquals(6, main.getIntValue("needDuration"));
        assertEquals(80, main.getIntValue("needDistance"));
        assertEquals(2, main.getIntValue("needCount"));
        assertEquals("上海市黄浦区人民大道120号", main.getString("manAddress"));
        assertEquals("和平饭店", main.getString("ladyAddress"));
        assertEquals("波特曼丽思卡尔顿酒店", vice.getString("hotelAddress"));
        assertEquals(31.240543, main.getDoubleValue("ladyLatitude"), 1e-9);
        // The vice row links to the main booking through groom name, phone and the wedding date as
        // yyyyMMdd. For example, this gives 张三13900000401 followed by the eight digits of the date
        // 30 days out.
        assertEquals("张三13900000401" + new SimpleDateFormat("yyyyMMdd").format(c.getTime()), vice.getString("mainOrderId"));
        assertEquals("李四", main.getString("ladyName"));
        assertEquals("两辆车", main.getString("note"));
        assertEquals("Calling", main.getString("status"));
        assertEquals("上海市", main.getString("city"));
        assertEquals("静安区", vice.getString("district"));
        assertEquals(ownerId, LeanCloudServer.deref(main.get("ownerPointer")).getString("objectId"));
        JSONObject push = null;
        for (JSONObject p : LeanCloudServer.all("DriverPush")) if (ownerId.equals(p.getString("ownerId"))) push = p;
        // The push lists both series in selection order and targets three drivers.
        assertEquals("[\"奔驰S级\",\"宝马7系\"]", push.getJSONArray("seriesNameArray").toJSONString());
        assertEquals(3, push.getJSONArray("driverIds").size());
        assertTrue(App.getInstance().selectArray.isEmpty());
        // After a booking the back stack holds a single entry.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    /**
     * The submit checks run in order: all addresses, groom name, then groom phone. The 10-digit
     * phone 1390000041 fails the last one.
     */
    @Test
    public void b4SubmitChecksAddressesNameAndPhone() {
        String ownerId = signIn("13900000411").getObjectId();
        openAddresses();
        tap(R.id.getQuoteBtn);
        assertEquals("所有地址都要填写", dialogMessage());
        fillAddresses();
        tap(R.id.getQuoteBtn);
        assertEquals("请填写新郎姓名", dialogMessage());
        type(R.id.manNameTxt, "王五");
        type(R.id.manPhoneTxt, "1390000041");
        tap(R.id.getQuoteBtn);
        assertEquals("请填写正确的新郎手机号", dialogMessage());
        // None of the failed submissions saved an order for this owner.
        for (JSONObject o : LeanCloudServer.all("Orders")) assertFalse(ownerId.equals(o.getString("ownerId")));
        assertTrue(top() instanceof FullAddressFragment);

        // the orders save but the push to the drivers fails: the error shows and the form is left
        type(R.id.manPhoneTxt, "13900000411");
        // Only the next pushToDriver_newOrder call fails. Both orders are still saved, the screen
        // still moves to MyOrderFragment, and the error text is shown.
        LeanCloudServer.failNext("pushToDriver_newOrder");
        tap(R.id.getQuoteBtn);
        waitForScreen(MyOrderFragment.class);
        assertEquals("Service unavailable.", dialogMessage());
        int saved = 0;
        for (JSONObject o : LeanCloudServer.all("Orders")) if (ownerId.equals(o.getString("ownerId"))) saved++;
        assertEquals(2, saved);
        assertTrue(App.getInstance().selectArray.isEmpty());
    }

    /**
     * The map screen first lists one row, the address of the current location. A long press
     * replaces the list with the place nearest the pressed point.
     */
    @Test
    public void b5MapPicksByLocationLongPressPanSearchAndList() {
        signIn("13900000501");
        openAddresses();
        tap(R.id.ladyBgView);
        MapFragment page = waitForScreen(MapFragment.class);
        assertEquals("新娘地址", text(R.id.navTitle));
        waitFor(() -> rows() == 1);
        assertEquals("上海市黄浦区人民大道120号", rowText(R.id.listView, 0, R.id.titleLbl));
        AMap map = ((TextureMapView) view(R.id.mapView)).getMap();
        map.simulateLongPress(new LatLng(31.2400, 121.4903));
        waitFor(() -> rowText(R.id.listView, 0, R.id.titleLbl).endsWith("中山东一路"));
        PlaceList.failNext = 1804; // no network: the lookup after this pan fails and the list stays
        map.simulatePan(new LatLng(31.2300, 121.4700));
        // failNext drops back to 0 once the failing lookup has run, so the list is checked only
        // after the failure was consumed.
        waitFor(() -> PlaceList.failNext == 0);
        assertTrue(rowText(R.id.listView, 0, R.id.titleLbl).endsWith("中山东一路"));
        map.simulatePan(new LatLng(31.2235, 121.4457));
        waitFor(() -> rowText(R.id.listView, 0, R.id.titleLbl).endsWith("南京西路1686号"));
        assertEquals("静安区", rowText(R.id.listView, 0, R.id.subTitleLbl));

        // A failing search leaves the single current row in place.
        PlaceList.failNext = 1804;
        type(R.id.searchTxt, "饭店");
        waitFor(() -> PlaceList.failNext == 0);
        assertEquals(1, rows());
        type(R.id.searchTxt, "路");
        waitFor(() -> rows() == 10);
        assertEquals("外滩", rowText(R.id.listView, 0, R.id.titleLbl));
        // Tapping row 1 selects it without reordering the 10 results and opens its marker's info
        // window.
        tapRow(R.id.listView, 1, R.id.bgView);
        assertEquals("和平饭店", rowText(R.id.listView, 1, R.id.titleLbl));
        assertEquals(10, rows());
        Marker shown = null;
        for (Marker m : map.getMapScreenMarkers()) if (m.isInfoWindowShown()) shown = m;
        assertEquals("和平饭店", shown.getOptions().getTitle());
        tap(R.id.okBtn);
        waitForScreen(FullAddressFragment.class);
        assertEquals("和平饭店", text(R.id.ladyAddressLbl));
        // Confirming writes the bride's place and coordinates into order_GV. The groom's address
        // stays unset because it was never picked.
        AVObject order = App.getInstance().order_GV;
        assertEquals(31.240543, order.getDouble("ladyLatitude"), 1e-9);
        assertEquals(121.487924, order.getDouble("ladyLongitude"), 1e-9);
        assertNull(order.getString("manAddress"));
    }

    /**
     * A click on the small map opens BigMapFragment with three markers: groom at index 0 and hotel
     * at index 2. Navigation needs the map app's package to be installed.
     */
    @Test
    public void b6BigMapShowsThePlacesAndNavigationNeedsTheAmapApp() {
        signIn("13900000601");
        openAddresses();
        fillAddresses();
        AMap small = ((TextureMapView) view(R.id.mapView)).getMap();
        small.simulateClick(new LatLng(31.30, 121.30));
        waitForScreen(BigMapFragment.class);
        AMap map = ((TextureMapView) view(R.id.mapView)).getMap();
        waitFor(() -> map.getMapScreenMarkers().size() == 3);
        List<Marker> markers = map.getMapScreenMarkers();
        assertEquals("新郎地址", markers.get(0).getOptions().getTitle());
        assertEquals("酒店地址", markers.get(2).getOptions().getTitle());
        tap(R.id.navBtn);
        assertEquals("您尚未安装高德地图", dialogMessage());

        PackageInfo amap = new PackageInfo();
        amap.packageName = "com.autonavi.minimap";
        shadowOf(activity.getPackageManager()).installPackage(amap);
        // Clicking the hotel marker selects it, so the navigation intent's URI carries the hotel's
        // name and latitude as destination.
        map.simulateClick(markers.get(2).getPosition());
        tap(R.id.navBtn);
        Intent nav = shadowOf(activity).getNextStartedActivity();
        assertNotNull(nav);
        assertTrue(nav.getData().toString().contains("dname=酒店地址&dlat=31.22841"));
    }

    // ---- helpers ----

    private void openCarList() {
        waitForScreen(HomeFragment.class);
        tap(R.id.carListBtn);
        waitForScreen(CarListFragment.class);
        // The brand buttons are added to brandBgView only after the brands load, so brand(i) needs
        // at least one child first.
        waitFor(() -> ((ViewGroup) view(R.id.brandBgView)).getChildCount() > 0);
    }

    /** Two series (奔驰S级 main 6h/80km/2, 宝马7系 vice 5h/50km/1), then Next to the address form. */
    private void openAddresses() {
        openCarList();
        tapRow(R.id.carListView, 0, R.id.addBtn);
        waitForScreen(ChooseCarsFragment.class);
        tap(R.id.addBtn);
        waitForScreen(CarListFragment.class);
        brand(1).performClick();
        idle();
        tapRow(R.id.carListView, 0, R.id.addBtn);
        waitForScreen(ChooseCarsFragment.class);
        tapRow(R.id.listView, 0, R.id.mainBtn);
        tapRow(R.id.listView, 1, R.id.viceBtn);
        setHours(0, 6, 8, 2);
        setHours(1, 5, 5, 1);
        // Granted before Next so the flow goes straight to the address form.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tap(R.id.nextBtn);
        waitForScreen(FullAddressFragment.class);
    }

    /** Region: 上海市 静安区; groom: where the phone is; bride: 和平饭店 and hotel: 波特曼 by search. */
    private void fillAddresses() {
        tap(R.id.gatherBgView);
        waitForScreen(CityPickerFragment.class);
        // Province index 3 and district index 1 give the 上海市 静安区 region that the tests expect.
        tapRow(R.id.provinceListView, 3, R.id.bgView);
        tapRow(R.id.districtListView, 1, R.id.bgView);
        tap(R.id.okBtn);
        waitForScreen(FullAddressFragment.class);
        tap(R.id.manBgView);
        waitForScreen(MapFragment.class);
        // Waits for the current-location row before OK, so the groom address is the place where
        // the phone is.
        waitFor(() -> rows() == 1);
        tap(R.id.okBtn);
        waitForScreen(FullAddressFragment.class);
        pick(R.id.ladyBgView, "和平饭店");
        pick(R.id.hotelBgView, "波特曼");
    }

    /**
     * Opens the map for one address and searches the keyword. OK is tapped only once the first
     * result starts with that keyword.
     */
    private void pick(int bgView, String keyword) {
        tap(bgView);
        waitForScreen(MapFragment.class);
        waitFor(() -> rows() == 1);
        type(R.id.searchTxt, keyword);
        waitFor(() -> rowText(R.id.listView, 0, R.id.titleLbl).startsWith(keyword));
        tap(R.id.okBtn);
        waitForScreen(FullAddressFragment.class);
    }

    /**
     * Sets duration, tens of kilometres and car count for one row of the chosen-cars list through
     * its picker screen.
     */
    private void setHours(int row, int hours, int km10, int count) {
        tapRow(R.id.listView, row, R.id.durationBtn);
        waitForScreen(MixPickerFragment.class);
        ((NumberPicker) view(R.id.durationPicker)).setValue(hours);
        ((NumberPicker) view(R.id.distancePicker)).setValue(km10);
        ((NumberPicker) view(R.id.countPicker)).setValue(count);
        tap(R.id.okBtn);
        waitForScreen(ChooseCarsFragment.class);
    }

    /**
     * Brand buttons are the children of brandBgView in display order.
     */
    private View brand(int i) {
        return ((ViewGroup) view(R.id.brandBgView)).getChildAt(i);
    }

    private RecyclerView list(int id) {
        RecyclerView list = (RecyclerView) view(id);
        // A list that has not been laid out yet reports width 0, so 1080 is used instead.
        int width = list.getWidth() > 0 ? list.getWidth() : 1080;
        list.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        // Without this layout, findViewHolderForAdapterPosition has no bound holders and row()
        // would dereference null. The fixed 5000 height gives room for the rows the tests read.
        list.layout(list.getLeft(), list.getTop(), list.getLeft() + width, list.getTop() + 5000);
        return list;
    }

    private int rows() {
        return list(R.id.listView).getAdapter().getItemCount();
    }

    private View row(int listId, int position) {
        // Returns the item view of an already bound row and fails if that position was not laid
        // out.
        return list(listId).findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowText(int listId, int position, int id) {
        return ((TextView) row(listId, position).findViewById(id)).getText().toString();
    }

    private void tapRow(int listId, int position, int id) {
        row(listId, position).findViewById(id).performClick();
        // Idles after the click so work posted by the click handler runs before the next check.
        idle();
    }

    private void type(int id, String s) {
        ((EditText) view(id)).setText(s);
        // Idles so work posted in response to the text change runs before the caller continues.
        idle();
    }

    private String dialogMessage() {
        // Idles first so dialogs shown from posted work are recorded. The method returns null when
        // no alert has been shown.
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }
}
