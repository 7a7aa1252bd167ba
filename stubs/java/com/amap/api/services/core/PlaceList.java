// Part of the stand-in for the AMap SDKs (not an AMap class): the place list that answers POI
// search, reverse geocoding and "my location", read from amap_places.json on the class path.
package com.amap.api.services.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PlaceList {
    private static JSONObject data;
    /** Set by a test: the next POI search or reverse geocoding answers with this code and no result. */
    public static volatile int failNext;

    /** The code of a search answered now: 1000, or once the failure a test set. */
    public static synchronized int answerCode() {
        int code = failNext == 0 ? 1000 : failNext;
        failNext = 0;
        return code;
    }

    private static synchronized JSONObject data() {
        if (data == null) {
            try (InputStream in = PlaceList.class.getResourceAsStream("/amap_places.json")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                data = JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            } catch (IOException | NullPointerException e) {
                throw new IllegalStateException("amap_places.json missing from the class path", e);
            }
        }
        return data;
    }

    public static LatLonPoint myLocation() {
        JSONObject p = data().getJSONObject("myLocation");
        return new LatLonPoint(p.getDoubleValue("lat"), p.getDoubleValue("lng"));
    }

    public static ArrayList<PoiItem> all() {
        ArrayList<PoiItem> list = new ArrayList<>();
        JSONArray places = data().getJSONArray("places");
        for (int i = 0; i < places.size(); i++) {
            JSONObject p = places.getJSONObject(i);
            list.add(new PoiItem(p.getString("name"), p.getString("address"), p.getString("province"),
                    p.getString("city"), p.getString("district"),
                    new LatLonPoint(p.getDoubleValue("lat"), p.getDoubleValue("lng"))));
        }
        return list;
    }

    /** Entries whose name or address contains the keyword (all when it is empty). */
    public static ArrayList<PoiItem> search(String keyword) {
        String k = keyword == null ? "" : keyword.trim();
        ArrayList<PoiItem> found = new ArrayList<>();
        for (PoiItem p : all()) {
            if (p.title.contains(k) || p.address.contains(k)) {
                found.add(p);
            }
        }
        return found;
    }

    public static List<PoiItem> nearestFirst(LatLonPoint point) {
        ArrayList<PoiItem> list = all();
        Collections.sort(list, (a, b) -> Double.compare(distance(point, a.point), distance(point, b.point)));
        return list;
    }

    /** Approximate distance in metres. */
    public static double distance(LatLonPoint a, LatLonPoint b) {
        double dy = Math.toRadians(b.getLatitude() - a.getLatitude());
        double dx = Math.toRadians(b.getLongitude() - a.getLongitude())
                * Math.cos(Math.toRadians((a.getLatitude() + b.getLatitude()) / 2));
        return 6371000 * Math.sqrt(dx * dx + dy * dy);
    }

    public static String formatAddress(PoiItem p) {
        return p.province + (p.city.equals(p.province) ? "" : p.city) + p.district + p.address;
    }
}
