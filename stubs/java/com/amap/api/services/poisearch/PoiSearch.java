// Stand-in for AMap search SDK com.amap.api.services.poisearch.PoiSearch: keyword search over the
// stand-in's place list (amap_places.json), answered on the main looper with code 1000
// (or once with the failure a test set in PlaceList.failNext, and no result).
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.PlaceList;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;

public class PoiSearch {
    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int code);

        /**
         * Nothing here calls this, since this stub has no searchPOIIdAsyn, which is the call AMap
         * answers through it.
         */
        void onPoiItemSearched(PoiItem item, int code);
    }

    public static class Query {
        private final String keyword;
        private final String type;
        private final String city;
        private int pageSize = 20;
        private int pageNum = 1;

        public Query(String keyword, String type, String city) {
            this.keyword = keyword;
            this.type = type;
            this.city = city;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }
    }

    private final Query query;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void searchPOIAsyn() {
        new Handler(Looper.getMainLooper()).post(() -> {
            // Only the keyword filters the places here; type and city, which AMap's query applies,
            // are ignored.
            ArrayList<PoiItem> found = PlaceList.search(query.keyword);
            int from = Math.min(found.size(), (Math.max(query.pageNum, 1) - 1) * query.pageSize);
            int to = Math.min(found.size(), from + query.pageSize);
            int code = PlaceList.answerCode();
            if (listener != null) {
                listener.onPoiSearched(code == 1000 ? new PoiResult(new ArrayList<>(found.subList(from, to))) : null, code);
            }
        });
    }
}
