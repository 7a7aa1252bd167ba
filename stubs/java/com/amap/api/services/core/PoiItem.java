// Stand-in for AMap search SDK com.amap.api.services.core.PoiItem: one place of the place list.
package com.amap.api.services.core;

/**
 * Unlike AMap's PoiItem, this one has no getters for address, city or province.
 */
public class PoiItem {
    final String title;
    final String address;
    final String province;
    final String city;
    final String district;
    final LatLonPoint point;

    PoiItem(String title, String address, String province, String city, String district, LatLonPoint point) {
        this.title = title;
        this.address = address;
        this.province = province;
        this.city = city;
        this.district = district;
        this.point = point;
    }

    public String getTitle() {
        return title;
    }

    public String getAdName() {
        return district;
    }

    public LatLonPoint getLatLonPoint() {
        return point;
    }
}
