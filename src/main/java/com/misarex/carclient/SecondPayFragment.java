/*
 * Presents the balance-payment step of an order: it fetches payment data from a LeanCloud cloud
 * function, fills the order and price labels, and pays through the Alipay SDK within a five-minute
 * window. onCreateView builds the view once, then initView wires the clicks and subscribers and
 * loadData starts the request. The reply reaches the labels through resultSubject, so initView
 * must subscribe before loadData can emit. Paying needs a confirmed contract, a flag kept in
 * isConfirm and mirrored in App.isConfirmContract through confirmSubject. Order data, request ids
 * and the payment outcome are shared through the App singleton, and the countdown timer is
 * cancelled on payment or on destruction.
 */
package com.misarex.carclient;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import cn.leancloud.AVCloud;
import cn.leancloud.AVObject;

import com.alipay.sdk.app.PayTask;
import com.bumptech.glide.Glide;
import com.jakewharton.rxbinding3.view.RxView;
import com.kongzue.dialog.v2.WaitDialog;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SecondPayFragment extends Fragment {
    private View currentView;
    /**
     * Carries throttled back clicks to the single subscriber in initView that pops the back stack.
     */
    private PublishSubject<Boolean> backSubject = PublishSubject.create();
    private LayoutInflater mInflater;
    private ImageView timeImg;
    private CountDownTimer timer;
    /**
     * Deposit and balance shares as whole percentages; once the cloud reply arrives, secondRate is
     * always recomputed as 100 minus firstRate.
     */
    private float firstRate = 10f;
    private float secondRate = 90f;
    /**
     * Signed order string handed to payV2; it is set only from the cloud reply and stays null
     * until then.
     */
    private String payString;
    /**
     * A PublishSubject does not replay, so only subscribers attached before loadData's reply see
     * it.
     */
    private PublishSubject<Object> resultSubject = PublishSubject.create();
    private ImageButton confirmBtn;
    private PublishSubject<Boolean> confirmSubject = PublishSubject.create();
    /**
     * Local copy of the confirmation state, written only by the confirmSubject subscriber.
     */
    private Boolean isConfirm = false;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the view built the first time, so a fragment returning from the back stack keeps
        // its labels and subscriptions and does not repeat initView or loadData; the view must
        // first leave its old parent because a view can have only one parent.
        if (currentView != null) {
            ViewGroup parent = (ViewGroup) currentView.getParent();
            if (parent != null) {
                parent.removeView(currentView);
            }
        } else {
            mInflater = inflater;
            currentView = inflater.inflate(R.layout.fragment_second_pay, container, false);
            this.initView(currentView);
            this.loadData();
        }
        return currentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies the shared flag on every resume, so a value changed while this fragment was
        // covered (for example by the ContractFragment that confirmBtn opens) updates the button;
        // the first resume emits the false set in initView.
        confirmSubject.onNext(App.getInstance().isConfirmContract);
    }

    private void initView(View view) {
        // Each newly built payment screen starts unconfirmed.
        App.getInstance().isConfirmContract = false;
        ImageView timeImg = view.findViewById(R.id.timeImg);
        Glide.with(getContext()).load(R.drawable.ic_time).into(timeImg);

        //返回点击处理
        RxView.clicks(view.findViewById(R.id.backBtn))
                .throttleFirst(1000, TimeUnit.MILLISECONDS)   //1秒中防抖
                .subscribe((v1) -> {
                    backSubject.onNext(true);
                });
        backSubject.subscribe((v1) -> {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            // With an empty back stack the back button does nothing.
            if (fm.getBackStackEntryCount() > 0) fm.popBackStack();
        });

        Button alipayBtn = view.findViewById(R.id.alipayBtn);
        RxView.clicks(alipayBtn)
                .throttleFirst(1000, TimeUnit.MILLISECONDS)   //1秒中防抖
                .subscribe((v1) -> {
                    // Without a confirmed contract the tap only shows a prompt and never reaches
                    // Alipay.
                    if (isConfirm == false) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("提示")
                                .setMessage("请先确认订单")
                                .setPositiveButton("好的", (dialog, which) -> {
                                })
                                .create()
                                .show();
                        return;
                    }
                    // payV2 waits until the payment flow ends, so it runs on a new thread rather
                    // than on the click thread.
                    Runnable payRunnable = () -> {
                        PayTask alipay = new PayTask(getActivity());
                        Map<String, String> result = alipay.payV2(payString, true);
                        PayResult payResult = new PayResult(result);
                        String resultStatus = payResult.getResultStatus();
                        // Status "9000" records "secondSuccess" in App; every other status records
                        // "secondFail".
                        App.getInstance().payStatus = TextUtils.equals(resultStatus, "9000") ? "secondSuccess" : "secondFail";
                        getActivity().getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.fragment_container, new PayResultFragment())
                                .commitAllowingStateLoss();
                        // Stops the countdown so the timeout dialog cannot appear once the result
                        // page is shown.
                        timer.cancel();
                    };

                    Thread payThread = new Thread(payRunnable);
                    payThread.start();
                });
        confirmBtn = view.findViewById(R.id.confirmBtn);
        // Acts as a toggle: a confirmed state is cleared here, an unconfirmed one sends the user
        // to the contract page.
        confirmBtn.setOnClickListener(v -> {
            if (isConfirm) {
                App.getInstance().isConfirmContract = false;
                // Clearing the App flag as well keeps the next onResume from restoring the
                // confirmed state.
                confirmSubject.onNext(false);
            } else {
                // The back stack entry lets back return to this same fragment instance, whose
                // reused view keeps its data.
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container, new ContractFragment())
                        .addToBackStack("firstPay")
                        .commit();
            }
        });
        // The only writer of isConfirm; the lambda parameter shadows the field, hence
        // this.isConfirm.
        confirmSubject.subscribe(isConfirm -> {
            this.isConfirm = isConfirm;
            if (this.isConfirm) {
                confirmBtn.setImageDrawable(getResources().getDrawable(R.drawable.btn_choose_red, null));
            } else {
                confirmBtn.setImageDrawable(getResources().getDrawable(R.drawable.btn_choose_gray, null));
            }
        });

        View questionBtn1 = currentView.findViewById(R.id.questionBtn1);
        RxView.clicks(questionBtn1)
                .throttleFirst(1000, TimeUnit.MILLISECONDS)   //1秒中防抖
                .subscribe((v1) -> {
                    String format = "预定车辆请先支付车款的%.0f%%作为婚车定金，支付完成后视为预定成功，此车辆将无法再接到同日期的婚车订单。\n" +
                            "婚车余款%.0f%%在新人填写集合信息前支付余款（一般为婚礼前3天-7天）所有司机收到集合信息后会第一时间给予回复“已知晓”。";
                    // Both rates are whole percentages here, 10 and 90 until the loaded order sets
                    // them, e.g. to 30 and 70.
                    String message = String.format(format, firstRate, secondRate);
                    new AlertDialog.Builder(getActivity())
                            .setTitle("车辆定金")
                            .setMessage(message)
                            .setPositiveButton("好的", null)
                            .create()
                            .show();
                });
        View questionBtn2 = currentView.findViewById(R.id.questionBtn2);
        RxView.clicks(questionBtn2)
                .throttleFirst(1000, TimeUnit.MILLISECONDS)   //1秒中防抖
                .subscribe((v1) -> {
                    String message = "支付婚车余款后方可使用填写集合信息功能来告知司机婚礼当天婚车的集合时间和地址，司机在收到信息后会第一时间给予回复“已知晓”，如始终未填写集合信息司机将无法出车，过婚礼日23:59分后，系统将自动取消订单，视为客户违约，将做违约条款处理，详情请查看帮助中心。";
                    new AlertDialog.Builder(getActivity())
                            .setTitle("车辆余款")
                            .setMessage(message)
                            .setPositiveButton("好的", null)
                            .create()
                            .show();
                });

        // Expects a HashMap reply holding payString, firstRate, enrollPrice, count, firstPrice,
        // secondPrice, totalPrice and couponPrice, each read through toString, so each key must be
        // present; wedding date, series, duration and distance come from App.order_GV instead.
        resultSubject.subscribe((result) -> {
            HashMap hashMap = (HashMap) result;
            payString = hashMap.get("payString").toString();

            AVObject order_GV = App.getInstance().order_GV;

            // firstRate arrives as a fraction: 0.2 becomes 20.0 here, secondRate becomes 80.0, and
            // the labels below show 20% and 80%.
            firstRate = Float.parseFloat(hashMap.get("firstRate").toString()) * 100;
            secondRate = 100 - firstRate;

            //婚期
            TextView weddingDateLbl = currentView.findViewById(R.id.weddingDateLbl);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日");
            // App.order_GV must already hold the order with a weddingDate when the reply arrives.
            weddingDateLbl.setText(dateFormat.format(order_GV.getDate("weddingDate")));
            //左列描述
            TextView label1 = currentView.findViewById(R.id.label1);
            Float enrollPrice = Float.parseFloat(hashMap.get("enrollPrice").toString());
            label1.setText(String.format("¥%.2f", enrollPrice));
            TextView label2 = currentView.findViewById(R.id.label2);
            int count = Integer.parseInt(hashMap.get("count").toString());
            label2.setText(String.format("%d辆", count));
            TextView label3 = currentView.findViewById(R.id.label3);
            label3.setText(order_GV.getString("seriesName"));
            TextView label4 = currentView.findViewById(R.id.label4);
            label4.setText(String.format("%d小时%d公里（送半小时）",
                    order_GV.getInt("needDuration"),
                    order_GV.getInt("needDistance")));
            //右列描述
            TextView firstRateLbl = currentView.findViewById(R.id.firstRateLbl);
            firstRateLbl.setText(String.format("车辆定金%.0f%%", firstRate));
            TextView secondRateLbl = currentView.findViewById(R.id.secondRateLbl);
            secondRateLbl.setText(String.format("车辆余款%.0f%%", secondRate));
            //底部费用
            TextView priceLbl1 = currentView.findViewById(R.id.priceLbl1);
            float firstPrice = Float.parseFloat(hashMap.get("firstPrice").toString());
            priceLbl1.setText(String.format("¥%.2f", firstPrice));
            priceLbl1.setPaintFlags(priceLbl1.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);  //中线
            TextView priceLbl2 = currentView.findViewById(R.id.priceLbl2);
            priceLbl2.setText(String.format("¥%.2f", Float.parseFloat(hashMap.get("secondPrice").toString())));
            TextView priceLbl4 = currentView.findViewById(R.id.priceLbl4);
            priceLbl4.setText(String.format("¥%.2f", Float.parseFloat(hashMap.get("totalPrice").toString())));
            TextView priceLbl3 = currentView.findViewById(R.id.priceLbl3);
            float couponPrice = Float.parseFloat(hashMap.get("couponPrice").toString());
            // Zero or a negative amount shows the placeholder text instead of a price; 12.5 shows
            // ¥12.50.
            String couponPriceTxt = couponPrice > 0 ? String.format("¥%.2f", couponPrice) : "暂无可用";
            priceLbl3.setText(couponPriceTxt);
        });

        // The five-minute window starts as soon as the view is built, before the cloud reply has
        // arrived.
        this.countDown();
    }

    /**
     * The request sends the order id plus the selected drivers and coupons. On error it shows the
     * error, payString stays unset and the labels keep their layout values.
     */
    private void loadData() {
        // The dialog is dismissed in both onNext and onError, so it closes whether the call
        // succeeds or fails.
        WaitDialog.show(getContext(), "加载中");

        HashMap<String, Object> params = new HashMap<>();
        params.put("orderObjectId", App.getInstance().orderObjectId_GV);
        params.put("selectDriverIdArray", App.getInstance().selectDriverIdArray_GV);
        params.put("selectCouponIdArray", App.getInstance().selectCouponIdArray_GV);

        AVCloud.callRPCInBackground("alipay_initOrder_second_client", params).subscribe(new Observer<Object>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(Object object) {
                WaitDialog.dismiss();
                // The reply is forwarded unchanged; all parsing happens in the resultSubject
                // subscriber.
                resultSubject.onNext(object);
            }

            @Override
            public void onError(Throwable e) {
                WaitDialog.dismiss();
                System.out.println("获取订单失败" + e);
                // Shows the text App derives from the error, using the hosting activity as the
                // dialog context.
                alert(getActivity(), App.getInstance().getErrorMessage(e));
            }

            @Override
            public void onComplete() {
            }
        });
    }

    private void countDown() {
        Calendar calendar = Calendar.getInstance();
        long now = calendar.getTimeInMillis();
        // The span is five minutes measured through Calendar, so future minus now is 300000 ms.
        calendar.add(Calendar.MINUTE, 5);
        long future = calendar.getTimeInMillis();
        TextView timeLbl = currentView.findViewById(R.id.timeLbl);
        timer = new CountDownTimer(future - now, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Truncates to whole seconds: 125400 ms left gives 125 s, so 2 minutes and 5
                // seconds, shown as 02分05秒.
                int time = (int) (millisUntilFinished / 1000);
                int minute = time / 60;
                int second = time % 60;
                timeLbl.setText(String.format("剩余：%02d分%02d秒", minute, second));
            }

            @Override
            public void onFinish() {
                // On timeout only the dialog's button leads away from this screen.
                new AlertDialog.Builder(getActivity())
                        .setTitle("提示")
                        .setMessage("订单支付超时，请返回重试")
                        .setPositiveButton("好的", (dialog, which) -> {
                            FragmentManager manager = getActivity().getSupportFragmentManager();
                            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, and the
                            // Immediate variant finishes before the next transaction starts.
                            manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            manager.beginTransaction()
                                    .add(R.id.fragment_container, new HomeFragment());
                            // Puts OrderDetailStartFragment on the back stack under the name
                            // "home".
                            manager.beginTransaction()
                                    .add(R.id.fragment_container, new OrderDetailStartFragment())
                                    .addToBackStack("home")
                                    .commit();
                        })
                        .create()
                        .show();
            }
        };
        timer.start();
    }

    /**
     * Static, so the dialog context is passed in explicitly by the caller.
     */
    private static void alert(Context context, String message) {
        new AlertDialog.Builder(context)
                .setTitle("提示")
                .setMessage(message)
                .setPositiveButton("好的", null)
                .show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the countdown so onFinish cannot build a dialog for a destroyed fragment.
        timer.cancel();
    }
}
