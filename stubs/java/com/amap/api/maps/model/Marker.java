// Stand-in for AMap map SDK com.amap.api.maps.model.Marker: a marker placed on an AMap.
package com.amap.api.maps.model;

public final class Marker {
    private final MarkerOptions options;
    private final Marker[] infoWindowSlot;

    /** infoWindowSlot is shared by the markers of one map: at most one info window is open. */
    public Marker(MarkerOptions options, Marker[] infoWindowSlot) {
        this.options = options;
        this.infoWindowSlot = infoWindowSlot;
    }

    public MarkerOptions getOptions() {
        return options;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public void showInfoWindow() {
        infoWindowSlot[0] = this;
    }

    public boolean isInfoWindowShown() {
        return infoWindowSlot[0] == this;
    }
}
