// Stand-in for the app's LeanCloud cloud functions of calling orders (my orders, enrolled drivers, deposit): see CloudFunctions.
package standin.leancloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallingOrderFunctions {
    /** The share of the enrolled price paid as deposit. */
    static final double FIRST_RATE = 0.1;
    static final List<String> STATUSES = Arrays.asList("Calling", "Start", "Finish", "Over");
    static final String DRIVERS = "ownerPointer.driverInfoPointer,ownerPointer.driverCarPicPointer";

    /** The user's orders of one status, newest first, the first `limit`; remindArray counts reminded orders per status. */
    public static Object loadMyOrders_client(JSONObject params, JSONObject user) {
        List<JSONObject> rows = new ArrayList<>();
        Integer[] remind = {0, 0, 0, 0};
        for (JSONObject o : LeanCloudServer.all("Orders")) {
            if (user == null || !user.getString("objectId").equals(o.getString("ownerId"))) continue;
            expire(o);
            int i = STATUSES.indexOf(o.getString("status"));
            if ("yes".equals(o.getString("remind"))) remind[i < 0 ? 3 : i]++;
            if (o.getString("status").equals(params.getString("status"))) rows.add(o);
        }
        rows.sort((a, b) -> b.getString("createdAt").compareTo(a.getString("createdAt")));
        List<JSONObject> orders = new ArrayList<>();
        for (JSONObject o : rows.subList(0, Math.min(rows.size(), params.getIntValue("limit"))))
            orders.add(LeanCloudServer.object("Orders", o.getString("objectId"), null));
        Map<String, Object> r = new HashMap<>();
        r.put("orderArray", orders);
        r.put("remindArray", Arrays.asList(remind));
        return r;
    }

    /** A calling order with its car series, the enrolled drivers, those booked elsewhere that day, and the average price. */
    public static Object loadOrder_calling_client(JSONObject params, JSONObject user) {
        JSONObject order = order(params.getString("orderObjectId"), user);
        expire(order);
        JSONObject seen = new JSONObject();
        seen.put("objectId", order.getString("objectId"));
        seen.put("remind", "no");
        LeanCloudServer.save("Orders", seen);
        List<JSONObject> enrolls = new ArrayList<>();
        List<String> locked = new ArrayList<>();
        double total = 0;
        for (JSONObject e : enrolments(order.getString("objectId"))) {
            enrolls.add(LeanCloudServer.object("Enroll", e.getString("objectId"), DRIVERS));
            total += e.getDoubleValue("price");
            if (locked(e.getString("driverId"), order.get("weddingDate"), order.getString("objectId"))) locked.add(e.getString("driverId"));
        }
        Map<String, Object> r = new HashMap<>();
        r.put("order", LeanCloudServer.object("Orders", order.getString("objectId"), null));
        r.put("car", car(order.getString("seriesName")));
        r.put("enrollArray", enrolls);
        r.put("lockArray", locked);
        r.put("averagePrice", enrolls.isEmpty() ? 0 : Math.round(total / enrolls.size() * 100) / 100.0);
        return r;
    }

    /** How many of the chosen drivers have been booked (deposit paid) for another order on the wedding day. */
    public static Object checkSelectDriverIdLock(JSONObject params, JSONObject user) {
        JSONObject order = order(params.getString("orderObjectId"), user);
        int count = 0;
        for (Object d : params.getJSONArray("driverIdArray"))
            if (locked((String) d, params.get("weddingDate"), order.getString("objectId"))) count++;
        Map<String, Object> r = new HashMap<>();
        r.put("lockCount", count);
        return r;
    }

    /** The client cancels an order that is still calling; its enrolments are cancelled with it. */
    public static Object cancelCallingOrder_client(JSONObject params, JSONObject user) {
        JSONObject order = order(params.getString("orderObjectId"), user);
        if (!"Calling".equals(order.getString("status"))) throw new LeanCloudServer.LcException(1, "订单已不在选车中，无法取消");
        order.put("status", "Over");
        order.put("remark", "clientCancel");
        LeanCloudServer.save("Orders", order);
        for (JSONObject e : enrolments(order.getString("objectId"))) {
            e.put("status", "clientCancel");
            LeanCloudServer.save("Enroll", e);
        }
        Map<String, Object> r = new HashMap<>();
        r.put("isSuccess", true);
        return r;
    }

    /** Prices the deposit for the chosen drivers and coupons and records it (FirstPay, unpaid) for Alipay. */
    public static Object alipay_initOrder_first_client(JSONObject params, JSONObject user) {
        JSONObject order = order(params.getString("orderObjectId"), user);
        if (!"Calling".equals(order.getString("status"))) throw new LeanCloudServer.LcException(1, "订单已不在选车中");
        JSONArray drivers = params.getJSONArray("selectDriverIdArray");
        double enrollPrice = 0, couponPrice = 0;
        int count = 0;
        for (JSONObject e : enrolments(order.getString("objectId")))
            if (drivers.contains(e.getString("driverId"))) {
                enrollPrice += e.getDoubleValue("price");
                count++;
            }
        if (count == 0) throw new LeanCloudServer.LcException(1, "至少要选择一辆车");
        JSONArray coupons = params.getJSONArray("selectCouponIdArray");
        for (Object id : coupons == null ? new JSONArray() : coupons) {
            JSONObject c = LeanCloudServer.find("Coupon", (String) id);
            if (c != null && user.getString("objectId").equals(c.getString("ownerId"))) couponPrice += c.getDoubleValue("price");
        }
        double firstPrice = Math.round(enrollPrice * FIRST_RATE * 100) / 100.0;
        double totalPrice = Math.max(0, firstPrice - couponPrice);
        JSONObject pay = new JSONObject();
        pay.put("orderPointer", LeanCloudServer.pointer("Orders", order.getString("objectId")));
        pay.put("orderObjectId", order.getString("objectId"));
        pay.put("driverIdArray", drivers);
        pay.put("couponIdArray", coupons);
        pay.put("preEnrollPrice", enrollPrice);
        pay.put("firstRate", FIRST_RATE);
        pay.put("discountRate", 0);
        pay.put("price", totalPrice);
        pay.put("status", "unpaid");
        pay = LeanCloudServer.save("FirstPay", pay);
        Map<String, Object> r = new HashMap<>();
        // Alipay's app-pay order string carries app_id, method, a biz_content JSON and a sign;
        // this one holds only three plain fields.
        r.put("payString", "out_trade_no=" + pay.getString("objectId") + "&total_amount=" + String.format("%.2f", totalPrice) + "&subject=婚车定金");
        r.put("firstRate", FIRST_RATE);
        r.put("enrollPrice", enrollPrice);
        r.put("count", count);
        r.put("firstPrice", firstPrice);
        r.put("couponPrice", couponPrice);
        r.put("totalPrice", totalPrice);
        return r;
    }

    /** Alipay's notification that the deposit of FirstPay outTradeNo is paid: the chosen drivers are booked, the order starts. */
    public static void firstPayNotify(String outTradeNo) {
        JSONObject pay = LeanCloudServer.find("FirstPay", outTradeNo);
        pay.put("status", "paid");
        LeanCloudServer.save("FirstPay", pay);
        JSONObject order = LeanCloudServer.find("Orders", pay.getString("orderObjectId"));
        order.put("status", "Start");
        order.put("firstPointer", LeanCloudServer.pointer("FirstPay", outTradeNo));
        LeanCloudServer.save("Orders", order);
        for (JSONObject e : enrolments(order.getString("objectId"))) {
            e.put("status", pay.getJSONArray("driverIdArray").contains(e.getString("driverId")) ? "select" : "lose");
            LeanCloudServer.save("Enroll", e);
        }
    }

    static JSONObject order(String id, JSONObject user) {
        JSONObject order = id == null ? null : LeanCloudServer.find("Orders", id);
        if (order == null || user == null || !user.getString("objectId").equals(order.getString("ownerId")))
            throw new LeanCloudServer.LcException(101, "Object not found.");
        return order;
    }

    /** A calling order not paid for within 3 days of its orderCreatDate, as OrderDetailCallingFragment counts, is cancelled by the system. */
    static void expire(JSONObject order) {
        if (!"Calling".equals(order.getString("status")) || Instant.parse(order.getJSONObject("orderCreatDate").getString("iso"))
                .atZone(ZoneId.systemDefault()).plusDays(3).toInstant().isAfter(Instant.now())) return;
        order.put("status", "Over");
        order.put("remark", "autoCancel");
        LeanCloudServer.save("Orders", order);
    }

    static List<JSONObject> enrolments(String orderObjectId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject e : LeanCloudServer.all("Enroll")) if (orderObjectId.equals(e.getString("orderObjectId"))) list.add(e);
        return list;
    }

    static JSONObject car(String seriesName) {
        for (JSONObject c : LeanCloudServer.all("CarSeries"))
            if (c.getString("name").equals(seriesName)) return LeanCloudServer.object("CarSeries", c.getString("objectId"), null);
        return null;
    }

    /** Whether the driver is booked for another order on the same day as weddingDate ({"__type":"Date"}). */
    static boolean locked(String driverId, Object weddingDate, String exceptOrder) {
        for (JSONObject e : LeanCloudServer.all("Enroll")) {
            JSONObject other = LeanCloudServer.find("Orders", e.getString("orderObjectId"));
            if (driverId.equals(e.getString("driverId")) && "select".equals(e.getString("status")) && other != null
                    && !other.getString("objectId").equals(exceptOrder) && day(other.get("weddingDate")).equals(day(weddingDate))) return true;
        }
        return false;
    }

    static String day(Object date) {
        try {
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            iso.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            return new SimpleDateFormat("yyyyMMdd").format(iso.parse(((JSONObject) date).getString("iso")));
        } catch (java.text.ParseException e) {
            throw new LeanCloudServer.LcException(107, "Invalid date.");
        }
    }
}
