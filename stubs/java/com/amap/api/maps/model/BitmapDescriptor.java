// Stand-in for AMap map SDK com.amap.api.maps.model.BitmapDescriptor: a marker icon (drawable id).
package com.amap.api.maps.model;

public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
