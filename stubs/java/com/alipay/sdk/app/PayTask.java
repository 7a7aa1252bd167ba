// Stand-in for Alipay's com.alipay.sdk.app.PayTask (billing, not served here): no payment can be
// made, so every payment answers as cancelled by the user. Only test code (PaidAlipay) replaces the answer.
package com.alipay.sdk.app;

import android.app.Activity;

import androidx.arch.core.util.Function;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    static Function<String, Map<String, String>> answer = orderInfo -> {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("memo", "用户中途取消");
        result.put("result", "");
        return result;
    };

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        return answer.apply(orderInfo);
    }
}
