package com.alipay.sdk.app;

import androidx.arch.core.util.Function;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/** Test code alone: the Alipay stand-in answers paid, after Alipay's notification of the trade reaches the server. */
public class PaidAlipay {
    /** Returns the answer before, for {@link #restore}. */
    public static Function<String, Map<String, String>> answerPaid(Consumer<String> notifyServer) {
        Function<String, Map<String, String>> before = PayTask.answer;
        PayTask.answer = orderInfo -> {
            notifyServer.accept(orderInfo.replaceAll("^out_trade_no=([^&]*).*$", "$1"));
            Map<String, String> paid = new HashMap<>();
            paid.put("resultStatus", "9000");
            return paid;
        };
        return before;
    }

    public static void restore(Function<String, Map<String, String>> answer) {
        PayTask.answer = answer;
    }
}
