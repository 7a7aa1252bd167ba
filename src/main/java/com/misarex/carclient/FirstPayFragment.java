/*
 * Runs the deposit payment step of an order. On first creation it resets the contract flag, wires
 * all buttons, starts a five-minute countdown and calls a cloud function with the order, driver
 * and coupon selections held in App globals. The result flows through resultSubject, which fills
 * the labels and stores the pay string and deposit rate. Paying requires isConfirm, which changes
 * only through confirmSubject: onResume pushes App's contract flag, and the confirm button either
 * clears it or opens the contract screen. A successful or failed payment sets App.payStatus and
 * shows the result screen, while the timer's expiry offers a way back.
 */
package com.misarex.carclient;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.leancloud.AVCloud;
import cn.leancloud.AVObject;

import com.alipay.sdk.app.PayTask;
import com.bumptech.glide.Glide;
import com.jakewharton.rxbinding3.view.RxView;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

//首款支付
public class FirstPayFragment extends Fragment {

    /**
     * Kept across view recreation, so onCreateView only detaches it from its old parent and
     * initView and loadData run once per fragment instance.
     */
    private View currentView;
    private LayoutInflater mInflater;
    private CountDownTimer timer;
    /**
     * Back clicks are funneled through this subject; its subscriber pops only when the back stack
     * has an entry, so on an empty stack a tap does nothing.
     */
    private PublishSubject<Boolean> backSubject = PublishSubject.create();
    /**
     * These hold whole percentages rather than fractions, 10 and 90 until order data arrives. For
     * example, a server firstRate of 0.3 becomes 30 and 70.
     */
    private float firstRate = 10f, secondRate = 90f; //首款比例
    /**
     * Carries the cloud function result, which the subscriber casts to HashMap and reads by key.
     */
    private PublishSubject<Object> resultSubject = PublishSubject.create();
    private PublishSubject<Boolean> confirmSubject = PublishSubject.create();
    /**
     * Gates the pay button; it is only written by the confirmSubject subscriber, which also sets
     * the button image, so both stay in step.
     */
    private Boolean isConfirm = false;
    private String payString;  //支付信息


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if ( currentView!=null ) {
            ViewGroup parent = (ViewGroup)currentView.getParent();
            if ( parent!=null ) {
                parent.removeView(currentView);
            }
        }else {
            // initView must run before loadData: the result subscription is created in initView,
            // and a PublishSubject does not replay a value emitted before anyone subscribed.
            mInflater = inflater;
            currentView = mInflater.inflate(R.layout.fragment_first_pay, container, false);
            initView(currentView);
            loadData();
        }
        return currentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back from the contract screen recreates and resumes this fragment, so the global
        // flag is re-read here and pushed through confirmSubject to restore isConfirm and the
        // button image.
        confirmSubject.onNext( App.getInstance().isConfirmContract );
    }

    private void initView(final View view) {

        // Cleared on each fresh view so a confirmation left from an earlier order does not unlock
        // payment here.
        App.getInstance().isConfirmContract = false;

        ImageView timeImage = view.findViewById(R.id.timeImg);
        Glide.with(this.getContext()).load(R.drawable.ic_time).into(timeImage);

        // throttleFirst passes the first tap and drops any others within the next 1000 ms.
        RxView.clicks(view.findViewById(R.id.backBtn))
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(item -> backSubject.onNext(true) );
        backSubject.subscribe( result -> {
            FragmentManager manager = getActivity().getSupportFragmentManager();
            if ( manager.getBackStackEntryCount() > 0 ) {
                manager.popBackStack();
            }
        });

        RxView.clicks(view.findViewById(R.id.questionBtn))
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(item -> {

                    // %.0f rounds the whole-percent rates and %% prints a literal percent sign, so
                    // a firstRate of 30 shows 30% and 70%; before data arrives it shows 10% and
                    // 90%.
                    String message = String.format("预定车辆请先支付车款的%.0f%%作为婚车定金，支付完成后视为预定成功，此车辆将无法再接到同日期的婚车订单。\n婚车余款%.0f%%在新人填写集合信息前支付余款（一般为婚礼前3天-7天）所有司机收到集合信息后会第一时间给予回复“已知晓”。", firstRate, secondRate);

                    new AlertDialog.Builder(getActivity())
                            .setTitle("车辆定金")
                            .setMessage(message)
                            .setPositiveButton("好的", null)
                            .create()
                            .show();

                });


        RxView.clicks(view.findViewById(R.id.alipayBtn))
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(item -> {
                    // Payment is refused with a prompt until the contract has been confirmed.
                    if ( isConfirm == false ){

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage("请先确认订单").setPositiveButton("好的", (dialogInterface, i) -> {
                        });
                        builder.create().show();
                        return;
                    }

                    //支付宝
                    Runnable payRunnable = () -> {
                        // payV2 blocks until the payment flow ends, so the whole call and its
                        // handling run on a new thread rather than the click thread.
                        PayTask alipay = new PayTask(getActivity());
                        Map<String, String> result = alipay.payV2( payString  , true);

                        PayResult payResult = new PayResult(result);
                        String resultStatus = payResult.getResultStatus();
                        // 判断resultStatus 为9000则代表支付成功
                        App.getInstance().payStatus = TextUtils.equals( resultStatus , "9000") ? "firstSuccess" : "firstFail";
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new PayResultFragment() ).commitAllowingStateLoss();

                        // The countdown is cancelled after a payment attempt so its timeout dialog
                        // cannot appear over the result screen.
                        timer.cancel();
                    };
                    Thread payThread = new Thread(payRunnable);
                    payThread.start();
                });




        ImageButton confirmBtn = view.findViewById(R.id.confirmBtn);
        confirmBtn.setOnClickListener( item -> {

            // The button toggles: when confirmed it clears both the global and local flag,
            // otherwise it opens the contract under the back stack name "firstPay" so back returns
            // here.
            if ( isConfirm ) {

                App.getInstance().isConfirmContract = false;
                confirmSubject.onNext( false );

            } else {

                //合同
                FragmentManager fm = getActivity().getSupportFragmentManager();
                FragmentTransaction tr = fm.beginTransaction();
                tr.replace( R.id.fragment_container , new ContractFragment() );
                tr.addToBackStack("firstPay").commit();
            }

        });
        confirmSubject.subscribe( result -> {
            isConfirm = result;
            if ( isConfirm ) {
                confirmBtn.setImageDrawable( getResources().getDrawable(R.drawable.btn_choose_red , null) );
            } else {
                confirmBtn.setImageDrawable( getResources().getDrawable(R.drawable.btn_choose_gray , null) );
            }

        });



        resultSubject.subscribe(result -> {
            HashMap hashMap = (HashMap) result;
            payString = hashMap.get("payString").toString();
            AVObject order = App.getInstance().order_GV;
            // The server rate is a fraction and is scaled to whole percent, e.g. 0.25 gives
            // firstRate 25 and secondRate 75.
            firstRate = Float.parseFloat( hashMap.get("firstRate").toString() ) * 100;
            secondRate = 100 - firstRate;

            ((TextView)currentView.findViewById(R.id.weddingDateLbl)).setText(new SimpleDateFormat("yyyy年MM月dd日").format(order.getDate("weddingDate")));
            ((TextView)currentView.findViewById(R.id.label1)).setText(String.format("¥%.2f", Float.parseFloat(hashMap.get("enrollPrice").toString())));
            ((TextView)currentView.findViewById(R.id.label2)).setText(String.format("%d辆", Integer.parseInt(hashMap.get("count").toString())));
            ((TextView)currentView.findViewById(R.id.label3)).setText(order.getString("seriesName"));
            ((TextView)currentView.findViewById(R.id.label4)).setText(String.format("%d小时%d公里（送半小时）", order.getInt("needDuration"), order.getInt("needDistance")));
            ((TextView)currentView.findViewById(R.id.firstRateLbl)).setText(String.format("车辆定金%.0f%%", firstRate));
            ((TextView)currentView.findViewById(R.id.priceLbl1)).setText(String.format("¥%.2f", Float.parseFloat(hashMap.get("firstPrice").toString())));
            ((TextView)currentView.findViewById(R.id.priceLbl3)).setText(String.format("¥%.2f", Float.parseFloat(hashMap.get("totalPrice").toString())));
            // A coupon value of zero or less shows the no-coupon text instead of an amount.
            float couponPrice = Float.parseFloat( hashMap.get("couponPrice").toString() );
            ((TextView)currentView.findViewById(R.id.priceLbl2)).setText(couponPrice > 0 ? String.format("¥%.2f", couponPrice) : "暂无可用");
        });

        // Started last because it looks up timeLbl in currentView, which is already assigned at
        // this point.
        countDown();
    }

    //MARK: 获取订单信息
    //{orderObjectId: 订单ObjectId, selectDriverIdArray: 司机ObjectId数组, selectCouponIdArray: 优惠券ObjectId数组}
    private void loadData() {
        HashMap parameter = new HashMap();
        parameter.put("orderObjectId", App.getInstance().orderObjectId_GV);
        parameter.put("selectDriverIdArray", App.getInstance().selectDriverIdArray_GV);
        parameter.put("selectCouponIdArray", App.getInstance().selectCouponIdArray_GV);

        // Driver and coupon selections come from App globals set on earlier screens. On failure
        // the error is shown and the labels keep their layout values.
        AVCloud.callRPCInBackground("alipay_initOrder_first_client" , parameter)
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onSubscribe(Disposable d) {}
                    @Override
                    public void onNext(Object result) {
                        // Forwards the single result to resultSubject, whose subscriber does all
                        // the parsing and label updates.
                        resultSubject.onNext(result);
                    }
                    @Override
                    public void onError(Throwable e) {
                        System.out.println("获取订单失败"+e);
                        // The dialog is skipped when the fragment is no longer attached, since it
                        // needs an activity context.
                        if (getActivity() != null) alert(getActivity(), App.getInstance().getErrorMessage(e));
                    }
                    @Override
                    public void onComplete() { }
                });
    }

    //MARK: 更新时间
    private void countDown(){

        // The duration is the gap between now and five minutes later, 300000 ms, ticking every
        // 1000 ms.
        Calendar calendar = Calendar.getInstance();
        long now = calendar.getTimeInMillis();
        calendar.add(Calendar.MINUTE, 5);
        long timeEnd = calendar.getTimeInMillis();
        final TextView timeLbl = currentView.findViewById(R.id.timeLbl);

        timer = new CountDownTimer(timeEnd - now, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Remaining time is split into minutes and seconds, e.g. 125400 ms gives 125 s,
                // shown as 02分05秒.
                int seconds = (int)(millisUntilFinished / 1000) ;
                int minutes = seconds / 60;
                seconds = seconds % 60;
                timeLbl.setText( String.format("剩余：%02d分%02d秒", minutes, seconds) );
            }
            @Override
            public void onFinish() {

                new AlertDialog.Builder(getActivity())
                        .setTitle("提示")
                        .setMessage("订单支付超时，请返回重试")
                        .setPositiveButton("好的", (dialogInterface, i) -> {
                            FragmentManager manager = getActivity().getSupportFragmentManager();
                            // Pops every back stack entry synchronously before the new fragments
                            // are placed.
                            manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            manager.beginTransaction().add(R.id.fragment_container, new HomeFragment());
                            // Adds the order detail screen recorded under the back stack name
                            // "home".
                            manager.beginTransaction().add(R.id.fragment_container, new OrderDetailCallingFragment()).addToBackStack("home").commit();


                        })
                        .create()
                        .show();
            }
        };
        timer.start();

    }

    /**
     * Static, so the caller passes the context; loadData checks getActivity first.
     */
    private static void alert(Context context , String message) {
        AlertDialog.Builder dialog = new  AlertDialog.Builder(context);
        dialog.setTitle("提示").setMessage(message).setPositiveButton("好的", null).show();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the countdown so no tick or timeout dialog runs after the fragment is destroyed.
        timer.cancel();
    }
}
