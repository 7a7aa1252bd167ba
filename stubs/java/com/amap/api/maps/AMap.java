// Stand-in for AMap map SDK com.amap.api.maps.AMap: camera, markers, "my location" and listeners of
// one map, with a plain linear projection (256 px per 360 degrees at zoom 0, centred on the target).
// Test hooks: simulateClick, simulateLongPress, simulatePan, getMapScreenMarkers.
package com.amap.api.maps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PlaceList;

import java.util.ArrayList;
import java.util.List;

public class AMap {
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    final ArrayList<Marker> markers = new ArrayList<>();
    private final Marker[] infoWindow = new Marker[1];
    private CameraPosition camera;
    private MyLocationStyle myLocationStyle = new MyLocationStyle();
    Location myLocation;
    private OnCameraChangeListener cameraListener;
    private OnMapClickListener clickListener;
    private OnMapLongClickListener longClickListener;
    private OnMarkerClickListener markerListener;
    private OnMyLocationChangeListener myLocationListener;

    AMap(View view) {
        this.view = view;
        LatLonPoint start = PlaceList.myLocation();
        camera = new CameraPosition(new LatLng(start.getLatitude(), start.getLongitude()), 10, 0, 0);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        myLocationStyle = style;
    }

    /** Enabling locates once, on the main looper, at the place list's "myLocation". */
    public void setMyLocationEnabled(boolean enabled) {
        if (!enabled) {
            myLocation = null;
            view.postInvalidate();
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            LatLonPoint p = PlaceList.myLocation();
            Location location = new Location("amap");
            location.setLatitude(p.getLatitude());
            location.setLongitude(p.getLongitude());
            location.setTime(System.currentTimeMillis());
            myLocation = location;
            if (myLocationStyle.getMyLocationType() != MyLocationStyle.LOCATION_TYPE_FOLLOW_NO_CENTER) {
                setCamera(new CameraPosition(new LatLng(p.getLatitude(), p.getLongitude()), camera.zoom, 0, 0), true);
            }
            if (myLocationListener != null) {
                myLocationListener.onMyLocationChange(location);
            }
            view.postInvalidate();
        });
    }

    public Location getMyLocation() {
        return myLocation;
    }

    boolean showsMyLocation() {
        return myLocation != null && myLocationStyle.isMyLocationShowing();
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target == null && update.bounds == null && Float.isNaN(update.zoom)) {
            return;
        }
        if (update.bounds != null && view.getWidth() == 0) { // fitted once the map has its size
            view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                    view.removeOnLayoutChangeListener(this);
                    moveCamera(update);
                }
            });
            return;
        }
        LatLng target = update.target != null ? update.target : camera.target;
        float zoom = Float.isNaN(update.zoom) ? camera.zoom : update.zoom;
        if (update.bounds != null) {
            LatLng sw = update.bounds.southwest, ne = update.bounds.northeast;
            target = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
            double w = Math.max(1, width() - 2 * update.padding), h = Math.max(1, height() - 2 * update.padding);
            double cos = Math.cos(Math.toRadians(target.latitude));
            double fit = Math.min(360 * w / (256 * (ne.longitude - sw.longitude)),
                    360 * h * cos / (256 * (ne.latitude - sw.latitude)));
            zoom = (float) Math.max(3, Math.min(20, Math.log(fit) / Math.log(2)));
        }
        // Every move resets tilt and bearing to 0, while the real AMap keeps them when an update
        // such as zoomTo changes only the zoom.
        setCamera(new CameraPosition(target, zoom, 0, 0), true);
    }

    /**
     * Jumps at once through moveCamera, firing both camera callbacks before returning, while the
     * real AMap animates the move over time.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void clear(boolean keepMyLocation) {
        markers.clear();
        infoWindow[0] = null;
        if (!keepMyLocation) {
            myLocation = null;
        }
        view.postInvalidate();
    }

    /**
     * moveToCenter is ignored and the camera stays where it is, while the real AMap moves the
     * camera to take in the added markers when it is true.
     */
    public ArrayList<Marker> addMarkers(ArrayList<MarkerOptions> options, boolean moveToCenter) {
        ArrayList<Marker> added = new ArrayList<>();
        for (MarkerOptions o : options) {
            added.add(new Marker(o, infoWindow));
        }
        markers.addAll(added);
        view.postInvalidate();
        return added;
    }

    /** The markers inside the visible map. */
    public List<Marker> getMapScreenMarkers() {
        List<Marker> shown = new ArrayList<>();
        for (Marker m : markers) {
            float x = screenX(m.getPosition()), y = screenY(m.getPosition());
            if (x >= 0 && y >= 0 && x <= width() && y <= height()) {
                shown.add(m);
            }
        }
        return shown;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        longClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationListener = listener;
    }

    /** A tap at a point: on a marker (within 40 px) it is a marker click, elsewhere a map click. */
    public void simulateClick(LatLng latLng) {
        tapAt(screenX(latLng), screenY(latLng));
    }

    public void simulateLongPress(LatLng latLng) {
        if (longClickListener != null) {
            longClickListener.onMapLongClick(latLng);
        }
    }

    /** A drag that ends with the camera on the given target. */
    public void simulatePan(LatLng target) {
        setCamera(new CameraPosition(target, camera.zoom, 0, 0), true);
    }

    void tapAt(float x, float y) {
        Marker hit = null;
        double best = 40;
        for (Marker m : markers) {
            double d = Math.hypot(screenX(m.getPosition()) - x, screenY(m.getPosition()) - y);
            if (d <= best) {
                best = d;
                hit = m;
            }
        }
        if (hit == null) {
            if (clickListener != null) {
                clickListener.onMapClick(fromScreen(x, y));
            }
        } else if (markerListener == null || !markerListener.onMarkerClick(hit)) {
            if (hit.getOptions().getTitle() != null) {
                hit.showInfoWindow();
            }
            setCamera(new CameraPosition(hit.getPosition(), camera.zoom, 0, 0), true);
        }
    }

    void longPressAt(float x, float y) {
        simulateLongPress(fromScreen(x, y));
    }

    /** Moves the camera by a drag of (dx, dy) px; the finish callback only when finished. */
    void panBy(float dx, float dy, boolean finished) {
        setCamera(new CameraPosition(fromScreen(width() / 2f + dx, height() / 2f + dy), camera.zoom, 0, 0), finished);
    }

    void setCamera(CameraPosition position, boolean finished) {
        camera = position;
        if (cameraListener != null) {
            cameraListener.onCameraChange(camera);
            if (finished) {
                cameraListener.onCameraChangeFinish(camera);
            }
        }
        view.postInvalidate();
    }

    private double degreesPerPx() {
        return 360 / (256 * Math.pow(2, camera.zoom));
    }

    private double cos() {
        return Math.cos(Math.toRadians(camera.target.latitude));
    }

    LatLng fromScreen(float x, float y) {
        double d = degreesPerPx();
        return new LatLng(camera.target.latitude - (y - height() / 2f) * d * cos(),
                camera.target.longitude + (x - width() / 2f) * d);
    }

    float screenX(LatLng p) {
        return (float) (width() / 2f + (p.longitude - camera.target.longitude) / degreesPerPx());
    }

    float screenY(LatLng p) {
        return (float) (height() / 2f - (p.latitude - camera.target.latitude) / (degreesPerPx() * cos()));
    }

    private int width() {
        return view.getWidth() > 0 ? view.getWidth() : 1000;
    }

    private int height() {
        return view.getHeight() > 0 ? view.getHeight() : 1000;
    }
}
