// Stand-in for AMap search SDK com.amap.api.services.geocoder.GeocodeSearch: reverse geocoding from
// the stand-in's place list (the nearest entry's address), answered on the main looper with 1000
// (or once with the failure a test set in PlaceList.failNext, and no result).
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.PlaceList;
import com.amap.api.services.core.PoiItem;

public class GeocodeSearch {
    public static final String AMAP = "amap";

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int code);

        void onGeocodeSearched(GeocodeResult result, int code);
    }

    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(RegeocodeQuery query) {
        new Handler(Looper.getMainLooper()).post(() -> {
            PoiItem nearest = PlaceList.nearestFirst(query.point).get(0);
            RegeocodeAddress address = new RegeocodeAddress(PlaceList.formatAddress(nearest), nearest.getAdName());
            int code = PlaceList.answerCode();
            if (listener != null) {
                listener.onRegeocodeSearched(code == 1000 ? new RegeocodeResult(address) : null, code);
            }
        });
    }
}
