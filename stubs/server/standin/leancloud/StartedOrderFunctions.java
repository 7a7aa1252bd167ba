// Stand-in for the app's LeanCloud cloud functions of started orders (details, balance, gather info, finish): see CloudFunctions.
package standin.leancloud;

import com.alibaba.fastjson.JSONObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StartedOrderFunctions {

    /** A started order with its car series, the drivers paid for, and the day flags the screen reads. */
    public static Object loadOrderDetail_client(JSONObject params, JSONObject user) {
        String id = params.getString("orderObjectId");
        JSONObject order = order(id);
        order.put("remind", "no");
        LeanCloudServer.save("Orders", order);
        long days = ChronoUnit.DAYS.between(LocalDate.now(), Instant.parse(order.getJSONObject("weddingDate")
                .getString("iso")).atZone(ZoneId.systemDefault()).toLocalDate());
        Map<String, Object> r = new HashMap<>();
        r.put("order", LeanCloudServer.object("Orders", id, "firstPointer,secondPointer"));
        for (JSONObject car : LeanCloudServer.all("CarSeries"))
            if (car.getString("name").equals(order.getString("seriesName"))) r.put("car", LeanCloudServer.object("CarSeries", car.getString("objectId"), null));
        List<Object> enrolls = new ArrayList<>();
        for (JSONObject e : selected(id))
            enrolls.add(LeanCloudServer.object("Enroll", e.getString("objectId"), "ownerPointer.driverInfoPointer,ownerPointer.driverCarPicPointer"));
        r.put("enrollArray", enrolls);
        r.put("isSecondPay", order.get("secondPointer") != null);
        r.put("isToday", days == 0);
        r.put("isInSevenDays", days >= 0 && days <= 7);
        r.put("today", new Date());
        r.put("status", order.getString("status"));
        return r;
    }

    /** The client cancels a started order: the deposit is kept, the order is over and its drivers are free for that day again. */
    public static Object clientCancelOrder(JSONObject params, JSONObject user) {
        JSONObject order = order(params.getString("orderObjectId"));
        if (!"Start".equals(order.getString("status"))) throw new LeanCloudServer.LcException(1, "订单状态已改变");
        order.put("status", "Over");
        order.put("remark", "clientCancel");
        LeanCloudServer.save("Orders", order);
        for (JSONObject e : selected(order.getString("objectId"))) {
            e.put("status", "clientCancel");
            LeanCloudServer.save("Enroll", e);
        }
        return success(true);
    }

    public static Object editGatherInfo_client(JSONObject params, JSONObject user) {
        JSONObject order = order(params.getString("orderObjectId"));
        for (String k : new String[]{"gatherTime", "gatherAddress", "gatherHouseNumber", "gatherName", "gatherPhone", "gatherLatitude", "gatherLongitude"})
            order.put(k, params.get(k));
        LeanCloudServer.save("Orders", order);
        return success(true);
    }

    /** Alipay's notification that the balance of SecondPay outTradeNo is paid. */
    public static void secondPayNotify(String outTradeNo) {
        JSONObject pay = LeanCloudServer.find("SecondPay", outTradeNo);
        pay.put("status", "paid");
        LeanCloudServer.save("SecondPay", pay);
        JSONObject order = LeanCloudServer.find("Orders", pay.getString("orderObjectId"));
        order.put("secondPointer", LeanCloudServer.pointer("SecondPay", outTradeNo));
        LeanCloudServer.save("Orders", order);
    }

    /** The balance (recorded unpaid for Alipay): the share of the drivers' prices not paid as deposit, less the discount fixed at the deposit. */
    public static Object alipay_initOrder_second_client(JSONObject params, JSONObject user) {
        JSONObject order = order(params.getString("orderObjectId"));
        JSONObject first = LeanCloudServer.deref(order.get("firstPointer"));
        if (first == null) throw new LeanCloudServer.LcException(1, "定金尚未支付");
        double enrollPrice = first.getDoubleValue("preEnrollPrice"), firstRate = first.getDoubleValue("firstRate");
        double secondPrice = cents((1 - firstRate) * enrollPrice), couponPrice = cents(secondPrice * first.getDoubleValue("discountRate"));
        double totalPrice = cents(secondPrice - couponPrice);
        JSONObject pay = new JSONObject();
        pay.put("orderPointer", LeanCloudServer.pointer("Orders", order.getString("objectId")));
        pay.put("orderObjectId", order.getString("objectId"));
        pay.put("price", totalPrice);
        pay.put("status", "unpaid");
        pay = LeanCloudServer.save("SecondPay", pay);
        Map<String, Object> r = new HashMap<>();
        r.put("payString", "out_trade_no=" + pay.getString("objectId") + "&total_amount=" + String.format("%.2f", totalPrice) + "&subject=婚车余款");
        r.put("firstRate", firstRate);
        r.put("enrollPrice", enrollPrice);
        r.put("count", selected(order.getString("objectId")).size());
        r.put("firstPrice", first.getDoubleValue("price"));
        r.put("secondPrice", secondPrice);
        r.put("couponPrice", couponPrice);
        r.put("totalPrice", totalPrice);
        return r;
    }

    /** Adds each driver's score (1-5) to the star counts of their DriverInfo; the order is finished and rated. */
    public static Object finishOrder(JSONObject params, JSONObject user) {
        JSONObject order = order(params.getString("orderObjectId"));
        JSONObject scores = params.getJSONObject("scoreDic");
        for (JSONObject e : selected(order.getString("objectId"))) if (scores.getIntValue(e.getString("driverId")) == 0) return success(false);
        for (String driverId : scores.keySet()) {
            JSONObject info = LeanCloudServer.deref(LeanCloudServer.find("_User", driverId).get("driverInfoPointer"));
            String star = "star" + scores.getIntValue(driverId);
            info.put(star, info.getIntValue(star) + 1);
            LeanCloudServer.save("DriverInfo", info);
        }
        order.put("status", "Finish");
        order.put("appraise", "yes");
        LeanCloudServer.save("Orders", order);
        return success(true);
    }

    private static JSONObject order(String id) {
        JSONObject order = id == null ? null : LeanCloudServer.find("Orders", id);
        if (order == null) throw new LeanCloudServer.LcException(101, "Object not found.");
        return order;
    }

    /** The order's Enroll rows of the drivers booked by the deposit (status "select"), oldest first. */
    private static List<JSONObject> selected(String orderObjectId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject e : LeanCloudServer.all("Enroll"))
            if (orderObjectId.equals(e.getString("orderObjectId")) && "select".equals(e.getString("status"))) list.add(e);
        list.sort((a, b) -> a.getString("createdAt").compareTo(b.getString("createdAt")));
        return list;
    }

    private static double cents(double x) {
        return Math.rint(100 * x) / 100;
    }

    private static Map<String, Object> success(boolean ok) {
        Map<String, Object> r = new HashMap<>();
        r.put("isSuccess", ok);
        return r;
    }
}
