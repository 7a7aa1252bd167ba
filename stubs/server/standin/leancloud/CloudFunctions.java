// Stand-in for the app's LeanCloud cloud functions (LeanEngine): one public static method per function name,
// taking the call's params and the current user (stored JSON, or null) and returning the result.
package standin.leancloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CloudFunctions {

    public static Object getBrandAndCarList(JSONObject params, JSONObject user) {
        Map<String, Object> r = new HashMap<>();
        r.put("brandList", objects("CarBrand", null, null, "sn"));
        r.put("carList", objects("CarSeries", null, null, "sn"));
        return r;
    }

    public static Object getNotice(JSONObject params, JSONObject user) {
        List<JSONObject> list = objects("Notice", "app", params.getString("app"), "createdAt");
        java.util.Collections.reverse(list);
        return list;
    }

    public static Object getHelp(JSONObject params, JSONObject user) {
        return objects("Help", "app", params.getString("app"), "sn");
    }

    /** Records which drivers (series and city match) a new order is pushed to. */
    public static Object pushToDriver_newOrder(JSONObject params, JSONObject user) {
        JSONArray series = params.getJSONArray("seriesNameArray");
        String city = params.getString("city");
        JSONArray driverIds = new JSONArray();
        for (JSONObject u : LeanCloudServer.all("_User")) {
            JSONObject info = LeanCloudServer.deref(u.get("driverInfoPointer"));
            if (info != null && series != null && series.contains(info.getString("seriesName"))
                    && (city == null || info.getString("city") == null || city.equals(info.getString("city")))) {
                driverIds.add(u.getString("objectId"));
            }
        }
        JSONObject push = new JSONObject();
        push.put("city", city);
        push.put("seriesNameArray", series);
        push.put("driverIds", driverIds);
        push.put("ownerId", user == null ? null : user.getString("objectId"));
        LeanCloudServer.save("DriverPush", push);
        Map<String, Object> r = new HashMap<>();
        r.put("isSuccess", true);
        r.put("count", driverIds.size());
        return r;
    }

    /** Objects of a class as results encode them, optionally where field == value, ordered by sortKey. */
    static List<JSONObject> objects(String cls, String field, Object value, String sortKey) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject o : LeanCloudServer.all(cls)) if (field == null || java.util.Objects.equals(o.get(field), value)) rows.add(o);
        rows.sort((a, b) -> a.get(sortKey) instanceof Number && b.get(sortKey) instanceof Number
                ? Double.compare(a.getDoubleValue(sortKey), b.getDoubleValue(sortKey))
                : String.valueOf(a.get(sortKey)).compareTo(String.valueOf(b.get(sortKey))));
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : rows) out.add(LeanCloudServer.object(cls, o.getString("objectId"), null));
        return out;
    }
}
