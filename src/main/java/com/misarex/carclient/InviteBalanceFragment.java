/*
 * Shows the current user's award balances and lets them withdraw the withdrawable part. Each
 * onCreateView calls the cloud function getAwardBalance, which fills the two price labels and
 * stores balance and alipayId for the withdraw button. That button alerts when the balance is zero
 * or no Alipay id is known, and otherwise asks for confirmation, whose OK emits into
 * withdrawSubject, which calls withdraw; a successful withdraw reloads the balances. Three views
 * open InviteDetailFragment after setting App's balanceDetailIndex. The root view is built once
 * and reused across recreations.
 */
package com.misarex.carclient;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import cn.leancloud.AVCloud;
import cn.leancloud.AVUser;

import com.jakewharton.rxbinding3.view.RxView;
import com.kongzue.dialog.v2.WaitDialog;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class InviteBalanceFragment extends Fragment {
    private View currentView;
    private LayoutInflater mInflater;

    private TextView label1, label2;

    private PublishSubject<Boolean> backSubject = PublishSubject.create();
    private PublishSubject<Boolean> withdrawSubject = PublishSubject.create();

    /**
     * Until loadData succeeds these stay 0 and empty, so a tap on withdraw shows the no-balance
     * alert.
     */
    private float balance = 0;
    private String alipayId = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (currentView != null) {
            ViewGroup parent = (ViewGroup) currentView.getParent();
            if (parent != null) {
                parent.removeView(currentView);
            }
        } else {
            mInflater = inflater;
            currentView = inflater.inflate(R.layout.fragment_invite_balance, container, false);
            initView(currentView);
        }

        // Outside the else, so balances reload on every view creation, including a return through
        // the back stack, not just the first.
        loadData();

        return currentView;
    }

    private void initView(View rootView) {
        RxView.clicks(rootView.findViewById(R.id.backBtn)).throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe(o -> {
            backSubject.onNext(true);
        });
        backSubject.subscribe(o -> {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            }
        });

        label1 = rootView.findViewById(R.id.label1);
        label2 = rootView.findViewById(R.id.label2);

        rootView.findViewById(R.id.detailBtn).setOnClickListener(v -> {
            // App's balanceDetailIndex is the only value handed to the new InviteDetailFragment
            // here, so it is set before the transaction: detailBtn and finishView use 0,
            // unFinishView uses 1. Each opening adds an entry named inviteBalance to the back
            // stack.
            App.getInstance().balanceDetailIndex = 0;

            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new InviteDetailFragment())
                    .addToBackStack("inviteBalance").commit();
        });

        rootView.findViewById(R.id.finishView).setOnClickListener(v -> {
            App.getInstance().balanceDetailIndex = 0;

            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new InviteDetailFragment())
                    .addToBackStack("inviteBalance").commit();
        });

        rootView.findViewById(R.id.unFinishView).setOnClickListener(v -> {
            App.getInstance().balanceDetailIndex = 1;

            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new InviteDetailFragment())
                    .addToBackStack("inviteBalance").commit();
        });

        rootView.findViewById(R.id.withdrawBtn).setOnClickListener(v -> {
            // The checks run in order: a zero balance wins over a missing Alipay id, and only with
            // both present does the confirmation appear.
            if (0 == balance) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("提示")
                        .setMessage("没有余额可以提现")
                        .setPositiveButton("好的", (dialog1, which) -> {
                        }).create().show();
            } else if (alipayId.equals("")) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("提示")
                        .setMessage("请先绑定支付宝")
                        .setPositiveButton("好的", (dialog1, which) -> {
                        }).create().show();
            } else {
                // The account id sits on its own line between the two message lines.
                String message = String.format("将提现到支付宝账户\n%s\n预计3-7个工作日内到账", alipayId);

                new AlertDialog.Builder(getActivity())
                        .setTitle("提示")
                        .setMessage(message)
                        .setPositiveButton("好的", (dialog1, which) -> {
                            // Only the positive button emits; the subscriber below calls withdraw
                            // for a true value.
                            withdrawSubject.onNext(true);
                        }).create().show();
            }
        });

        withdrawSubject.subscribe(o -> {
            if (o) {
                withdraw();
            }
        });
    }

    /**
     * Sends the current user's objectId to the cloud function awardWithdraw behind a wait dialog;
     * a user must be logged in, since the result of getCurrentUser is dereferenced directly.
     */
    private void withdraw() {
        WaitDialog.show(getContext(), "加载中");

        HashMap<String, Object> params = new HashMap<>();
        params.put("userId", AVUser.getCurrentUser().getObjectId());

        AVCloud.callFunctionInBackground("awardWithdraw", params).subscribe(new Observer<Object>() {
            @Override
            public void onSubscribe(Disposable disposable) {

            }

            @Override
            public void onNext(Object o) {
                // On success the balances are loaded again, so the labels show what is left.
                WaitDialog.dismiss();
                loadData();
            }

            @Override
            public void onError(Throwable e) {
                WaitDialog.dismiss();

                new AlertDialog.Builder(getActivity())
                        .setTitle("提现失败")
                        .setMessage(App.getInstance().getErrorMessage(e))
                        .setPositiveButton("好的", (dialog1, which) -> {
                        }).create().show();
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Asks getAwardBalance for the current user's figures; the result map must hold
     * notWithdrawPrice, unFinishPrice and alipayId, each read through toString, and a missing key
     * throws in onNext before the labels change.
     */
    private void loadData() {
        WaitDialog.show(getContext(), "加载中");

        HashMap<String, Object> params = new HashMap<>();
        params.put("userId", AVUser.getCurrentUser().getObjectId());

        AVCloud.callFunctionInBackground("getAwardBalance", params).subscribe(new Observer<Object>() {
            @Override
            public void onSubscribe(Disposable disposable) {

            }

            @Override
            public void onNext(Object o) {
                WaitDialog.dismiss();

                HashMap map = (HashMap) o;
                float notWithdrawPrice = Float.parseFloat(map.get("notWithdrawPrice").toString());
                float unFinishPrice = Float.parseFloat(map.get("unFinishPrice").toString());
                // An empty alipayId is what the withdraw button treats as no bound account.
                alipayId = map.get("alipayId").toString();
                balance = notWithdrawPrice;

                // %.2f rounds to two decimals, so a notWithdrawPrice of 12.5 shows as ¥12.50 and
                // 3.456 as ¥3.46.
                label1.setText(String.format("¥%.2f", notWithdrawPrice));
                label2.setText(String.format("¥%.2f", unFinishPrice));
            }

            @Override
            public void onError(Throwable e) {
                WaitDialog.dismiss();

                new AlertDialog.Builder(getActivity())
                        .setTitle("提示")
                        .setMessage(App.getInstance().getErrorMessage(e))
                        .setPositiveButton("好的", (dialog1, which) -> {
                        }).create().show();
            }

            @Override
            public void onComplete() {

            }
        });
    }
}
