// Stand-in for AMap map SDK com.amap.api.maps.TextureMapView (its native map does not load here):
// a plain view that draws its AMap's markers as dots (red, the one with an open info window
// orange and titled) and "my location" as a blue dot; taps, long presses and drags go to the AMap.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;

public class TextureMapView extends FrameLayout {
    private AMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean dragging;
    private final GestureDetector gestures;

    public TextureMapView(Context context) {
        this(context, null);
    }

    public TextureMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setBackgroundColor(Color.rgb(236, 232, 222));
        paint.setTextSize(28);
        // Only taps, long presses and one-finger drags are handled, with no pinch zoom, unlike the
        // real map view.
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                getMap().tapAt(e.getX(), e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                getMap().longPressAt(e.getX(), e.getY());
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                dragging = true;
                getMap().panBy(dx, dy, false);
                return true;
            }
        });
    }

    /**
     * These lifecycle methods are empty here, while the real map view needs each of them forwarded
     * from its host, with onCreate called before use.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public AMap getMap() {
        if (map == null) {
            map = new AMap(this);
        }
        return map;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = gestures.onTouchEvent(event);
        int action = event.getActionMasked();
        if (dragging && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            dragging = false;
            getMap().panBy(0, 0, true);
        }
        return handled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        AMap m = getMap();
        for (Marker marker : m.markers) {
            LatLng p = marker.getPosition();
            paint.setColor(marker.isInfoWindowShown() ? Color.rgb(255, 140, 0) : Color.RED);
            canvas.drawCircle(m.screenX(p), m.screenY(p), 12, paint);
            if (marker.isInfoWindowShown() && marker.getOptions().getTitle() != null) {
                canvas.drawText(marker.getOptions().getTitle(), m.screenX(p) + 16, m.screenY(p) - 16, paint);
            }
        }
        if (m.showsMyLocation()) {
            LatLng me = new LatLng(m.myLocation.getLatitude(), m.myLocation.getLongitude());
            paint.setColor(Color.BLUE);
            canvas.drawCircle(m.screenX(me), m.screenY(me), 10, paint);
        }
    }
}
