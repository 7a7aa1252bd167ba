// Stand-in for AMap map SDK com.amap.api.maps.model.MyLocationStyle: how "my location" is shown.
package com.amap.api.maps.model;

public final class MyLocationStyle {
    public static final int LOCATION_TYPE_LOCATE = 1;
    public static final int LOCATION_TYPE_FOLLOW_NO_CENTER = 6;

    /**
     * Defaults to locating once, while the real default type is LOCATION_TYPE_LOCATION_ROTATE.
     */
    private int type = LOCATION_TYPE_LOCATE;
    private boolean show = true;

    public MyLocationStyle myLocationType(int type) {
        this.type = type;
        return this;
    }

    public MyLocationStyle showMyLocation(boolean show) {
        this.show = show;
        return this;
    }

    public int getMyLocationType() {
        return type;
    }

    public boolean isMyLocationShowing() {
        return show;
    }
}
