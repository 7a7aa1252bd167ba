// Stand-in for the app's LeanCloud cloud functions of wallet, balance and invite awards: see CloudFunctions.
// A client's balance: the paid deposit (the order's firstPointer price) comes back when another party ends the order
// ("Over", not "clientCancel"), and is in progress while the order runs ("Start"). Invite award: AWARD_RATE of the
// selected cars' prices on orders owned or driven by users whose superCode is the user's shortCode, due once the
// order is "Finish", in progress while it is "Start". Withdrawals are stored as Withdraw rows.
package standin.leancloud;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Each handler rebuilds its figures from the stored rows on every call, and nothing is cached
 * between calls. For balance, records scans all Orders rows. For award, it scans all selected
 * Enroll rows together with their orders and the user's invitees. In both cases it then appends
 * the user's Withdraw rows of the same kind. available subtracts those withdrawals from the
 * finished income. withdraw saves one Withdraw row for that whole amount, so the next call already
 * nets it out; it raises error 142 when nothing is available or no alipayId is bound. Sums are
 * rounded to cents. A null user is rejected with error 211 through me.
 */
public class WalletFunctions {
    static final double AWARD_RATE = 0.05;

    public static Object client_getWalletInfo(JSONObject params, JSONObject user) {
        Map<String, Object> r = new HashMap<>();
        r.put("alipayId", str(me(user), "alipayId"));
        r.put("alipayName", str(user, "alipayName"));
        r.put("finishPrice", available(user, "balance"));
        r.put("couponCount", CloudFunctions.objects("Coupon", "ownerId", user.getString("objectId"), "createdAt").size());
        return r;
    }

    public static Object client_getBalance(JSONObject params, JSONObject user) {
        Map<String, Object> r = new HashMap<>();
        r.put("finishPrice", available(me(user), "balance"));
        r.put("unFinishPrice", sum(records(user, "balance").get("unFinishArray")));
        return r;
    }

    public static Object client_getBalanceDetail(JSONObject params, JSONObject user) {
        return records(me(user), "balance");
    }

    public static Object client_withdraw(JSONObject params, JSONObject user) {
        return withdraw(me(user), "balance");
    }

    public static Object getAwardBalance(JSONObject params, JSONObject user) {
        Map<String, Object> r = new HashMap<>();
        r.put("notWithdrawPrice", available(me(user), "award"));
        r.put("unFinishPrice", sum(records(user, "award").get("unFinishArray")));
        r.put("alipayId", str(user, "alipayId"));
        return r;
    }

    public static Object awardWithdraw(JSONObject params, JSONObject user) {
        return withdraw(me(user), "award");
    }

    public static Object getAwardDetail(JSONObject params, JSONObject user) {
        Map<String, List<JSONObject>> r = records(me(user), "award");
        r.get("finishArray").addAll(r.remove("expenseArray"));
        r.get("finishArray").sort((a, b) -> b.getJSONObject("showDate").getString("iso").compareTo(a.getJSONObject("showDate").getString("iso")));
        return r;
    }

    public static Object getAwardRankingList(JSONObject params, JSONObject user) {
        List<JSONObject> finished = records(me(user), "award").get("finishArray");
        List<Map<String, Object>> list = new ArrayList<>();
        for (JSONObject sub : invitees(user)) {
            double price = 0;
            int count = 0;
            for (JSONObject a : finished) if (a.getString("subId").equals(sub.getString("objectId"))) { price += a.getDoubleValue("price"); count++; }
            Map<String, Object> m = new HashMap<>();
            m.put("subPointer", LeanCloudServer.object("_User", sub.getString("objectId"), null));
            m.put("price", round(price));
            m.put("count", count);
            list.add(m);
        }
        list.sort((a, b) -> Double.compare((Double) b.get("price"), (Double) a.get("price")));
        Map<String, Object> r = new HashMap<>();
        r.put("subCount", list.size());
        r.put("finishCount", finished.size());
        r.put("price", sum(finished));
        r.put("driverAwardArray", list);
        return r;
    }

    /** finishArray / unFinishArray (income due / in progress) and expenseArray (withdrawals) of kind "balance" or "award". */
    static Map<String, List<JSONObject>> records(JSONObject user, String kind) {
        Map<String, List<JSONObject>> r = new HashMap<>();
        r.put("finishArray", new ArrayList<>());
        r.put("unFinishArray", new ArrayList<>());
        r.put("expenseArray", new ArrayList<>());
        String id = user.getString("objectId");
        if (kind.equals("balance")) {
            for (JSONObject o : LeanCloudServer.all("Orders")) {
                JSONObject pay = LeanCloudServer.deref(o.get("firstPointer"));
                if (pay == null || !id.equals(o.getString("ownerId"))) continue;
                if ("Over".equals(o.getString("status")) && !"clientCancel".equals(o.getString("remark")))
                    r.get("finishArray").add(record("refund", "订单退款", pay.getDoubleValue("price"), o, ""));
                else if ("Start".equals(o.getString("status")))
                    r.get("unFinishArray").add(record("deposit", "订单定金", pay.getDoubleValue("price"), o, ""));
            }
        } else {
            Map<String, JSONObject> awards = new LinkedHashMap<>();
            List<JSONObject> subs = invitees(user);
            for (JSONObject e : LeanCloudServer.all("Enroll")) {
                JSONObject o = LeanCloudServer.find("Orders", String.valueOf(e.getString("orderObjectId")));
                if (!"select".equals(e.getString("status")) || o == null) continue;
                String status = String.valueOf(o.getString("status"));
                for (JSONObject sub : subs) {
                    String subId = sub.getString("objectId");
                    if (!status.equals("Finish") && !status.equals("Start") || !subId.equals(o.getString("ownerId")) && !subId.equals(e.getString("driverId"))) continue;
                    String name = "邀请奖励-" + (str(sub, "nickname").isEmpty() ? str(sub, "driverName") : str(sub, "nickname"));
                    JSONObject a = awards.computeIfAbsent(o.getString("objectId") + subId, k -> record("award", name, 0, o, subId));
                    a.put("price", round(a.getDoubleValue("price") + e.getDoubleValue("price") * AWARD_RATE));
                    if (a.getString("status") == null) r.get(status.equals("Finish") ? "finishArray" : "unFinishArray").add(a);
                    a.put("status", status);
                }
            }
        }
        for (JSONObject w : CloudFunctions.objects("Withdraw", "ownerId", id, "createdAt")) {
            if (!kind.equals(w.getString("kind"))) continue;
            w.put("showDate", date(w.getString("createdAt")));
            r.get("expenseArray").add(0, w);
        }
        return r;
    }

    static JSONObject record(String type, String name, double price, JSONObject order, String subId) {
        JSONObject a = new JSONObject(true);
        a.put("__type", "Object");
        a.put("className", "BalanceRecord");
        a.put("objectId", order.getString("objectId") + subId);
        a.put("type", type);
        a.put("name", name);
        a.put("price", round(price));
        a.put("outTradeId", order.getString("orderId"));
        a.put("orderObjectId", order.getString("objectId"));
        a.put("showDate", date(order.getString("updatedAt")));
        a.put("subId", subId);
        return a;
    }

    static Object withdraw(JSONObject user, String kind) {
        double price = available(user, kind);
        if (price <= 0 || str(user, "alipayId").isEmpty()) throw new LeanCloudServer.LcException(142, price <= 0 ? "没有余额可以提现" : "请先绑定支付宝");
        JSONObject w = new JSONObject();
        w.put("ownerId", user.getString("objectId"));
        w.put("kind", kind);
        w.put("type", "withdrawing");
        w.put("name", "提现到支付宝 " + user.getString("alipayId"));
        w.put("price", price);
        w.put("alipayId", user.getString("alipayId"));
        w.put("alipayName", str(user, "alipayName"));
        w.put("outTradeId", "W" + System.currentTimeMillis());
        LeanCloudServer.save("Withdraw", w);
        Map<String, Object> r = new HashMap<>();
        r.put("isSuccess", true);
        r.put("price", price);
        return r;
    }

    static double available(JSONObject user, String kind) {
        Map<String, List<JSONObject>> r = records(user, kind);
        return round(sum(r.get("finishArray")) - sum(r.get("expenseArray")));
    }

    static List<JSONObject> invitees(JSONObject user) {
        List<JSONObject> subs = new ArrayList<>();
        for (JSONObject u : LeanCloudServer.all("_User"))
            if (u.get("superCode") != null && Objects.equals(String.valueOf(u.get("superCode")), String.valueOf(user.get("shortCode")))) subs.add(u);
        return subs;
    }

    static double sum(List<JSONObject> list) {
        double s = 0;
        for (JSONObject o : list) s += o.getDoubleValue("price");
        return round(s);
    }

    static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    static JSONObject date(String iso) {
        JSONObject d = new JSONObject();
        d.put("__type", "Date");
        d.put("iso", iso);
        return d;
    }

    static String str(JSONObject o, String key) {
        return o.getString(key) == null ? "" : o.getString(key);
    }

    static JSONObject me(JSONObject user) {
        if (user == null) throw new LeanCloudServer.LcException(211, "Could not find user.");
        return user;
    }
}
