/*
 * Shows the user's settled and unsettled balances from the cloud function client_getBalance, opens
 * a detail list for one of three entries, and requests a withdrawal through client_withdraw. The
 * root view is inflated and wired once, then reused. Every onCreateView call reloads the balances.
 * A withdraw click passes a zero-balance check and a bound-account check, then shows a
 * confirmation dialog; confirming emits on withdrawSubject, whose subscriber calls withdraw, and a
 * successful withdrawal reloads the balances. The balance field is written by loadData and read by
 * the withdraw click handler.
 */
package com.misarex.carclient;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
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
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class BalanceInfoFragment extends Fragment {
    private LayoutInflater mInflater;
    /**
     * Cached root view, so a return from the back stack reuses the same views and subscriptions
     * instead of inflating and subscribing again.
     */
    private View currentView;
    /**
     * Throttled back clicks are routed through this subject; its single subscriber pops the back
     * stack.
     */
    private PublishSubject<Boolean> backSubject = PublishSubject.create();
    private PublishSubject<Boolean> withdrawSubject = PublishSubject.create();

    private TextView label1;
    private TextView label2;
    /**
     * Settled amount from the last successful loadData. It starts at 0, so withdrawal is refused
     * until a load succeeds.
     */
    private float balance = 0f;
    /**
     * Refreshed from App.getInstance().alipayId on each withdraw click, so a newly bound account
     * is picked up without recreating the fragment.
     */
    private String alipayId = "";

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // A view can have only one parent, so the cached view is detached from its old container
        // before it is returned for the new one.
        if (currentView != null) {
            ViewGroup parent = (ViewGroup) currentView.getParent();
            if (parent != null) {
                parent.removeView(currentView);
            }
        } else {
            mInflater = inflater;
            currentView = inflater.inflate(R.layout.fragment_balance_info, container, false);
            initView(currentView);
        }
        // Runs on each creation, including a return from BalanceDetailFragment, so the labels show
        // current figures.
        loadData();
        return currentView;
    }

    private void initView(View view) {
        // throttleFirst lets only the first click in each 1000 ms window through, so a double tap
        // pops only one entry.
        RxView.clicks(view.findViewById(R.id.backBtn))
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(x -> {
                    backSubject.onNext(true);
                });
        backSubject.subscribe(x -> {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            // With an empty back stack the click does nothing rather than closing the activity.
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            }
        });

        label1 = view.findViewById(R.id.label1);
        label2 = view.findViewById(R.id.label2);

        view.findViewById(R.id.detailBtn).setOnClickListener(v -> {
            // Each of the three entries writes its own value (0, 1 or 2) to the shared
            // balanceDetailIndex and then opens the same BalanceDetailFragment; addToBackStack
            // makes back return here.
            App.getInstance().balanceDetailIndex = 0;
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, new BalanceDetailFragment())
                    .addToBackStack("balanceInfo")
                    .commit();
        });
        view.findViewById(R.id.finishView).setOnClickListener(v -> {
            App.getInstance().balanceDetailIndex = 1;
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, new BalanceDetailFragment())
                    .addToBackStack("balanceInfo")
                    .commit();
        });
        view.findViewById(R.id.unFinishView).setOnClickListener(v -> {
            App.getInstance().balanceDetailIndex = 2;
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, new BalanceDetailFragment())
                    .addToBackStack("balanceInfo")
                    .commit();
        });

        view.findViewById(R.id.withdrawBtn).setOnClickListener(v -> {
            // The check uses the cached balance, so it reflects the last successful load rather
            // than the server's current value.
            if (balance == 0) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("提示")
                        .setMessage("没有余额可以提现")
                        .setPositiveButton("好的", ((dialog, which) -> {

                        }))
                        .create()
                        .show();
                return;
            }

            alipayId = App.getInstance().alipayId;
            // An empty account id stops the flow with a prompt to bind an account first.
            if (alipayId.equals("")) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("提示")
                        .setMessage("请先绑定支付宝")
                        .setPositiveButton("好的", ((dialog, which) -> {

                        }))
                        .create()
                        .show();
                return;
            }

            // The confirmation names the account on its own line, between the two text lines.
            final String message = String.format("将提现到支付宝账户\n%s\n预计3-7个工作日内到账", alipayId);
            new AlertDialog.Builder(getActivity())
                    .setTitle("提示")
                    .setMessage(message)
                    .setPositiveButton("好的", ((dialog, which) -> {
                        // Only the positive button emits; dismissing the dialog any other way
                        // sends nothing and nothing is withdrawn.
                        withdrawSubject.onNext(true);
                    }))
                    .create()
                    .show();
        });

        // Only true values trigger the request.
        withdrawSubject.subscribe(x -> {
            if (x) {
                withdraw();
            }
        });
    }

    /**
     * Calls client_withdraw for the current user. On success it dismisses the spinner and loads the
     * balances again, so the labels show what is left. On failure it shows the error in a dialog.
     */
    private void withdraw() {
        WaitDialog.show(getContext(), "加载中");
        Map<String, Object> params = new HashMap<>();
        // The request is keyed by the logged-in user's object id, so a user must be logged in.
        params.put("userId", AVUser.getCurrentUser().getObjectId());
        AVCloud.callFunctionInBackground("client_withdraw", params)
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Object o) {
                        WaitDialog.dismiss();
                        // Reloading after success resets balance and both labels from the server
                        // instead of computing the new figures locally.
                        loadData();
                    }

                    @Override
                    public void onError(Throwable e) {
                        WaitDialog.dismiss();
                        new AlertDialog.Builder(getActivity())
                                .setTitle("提现失败")
                                .setMessage(App.getInstance().getErrorMessage(e))
                                .setPositiveButton("好的", (dialog, which) -> {

                                })
                                .create()
                                .show();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private void loadData() {
        WaitDialog.show(getContext(), "加载中");
        Map<String, Object> params = new HashMap<>();
        params.put("userId", AVUser.getCurrentUser().getObjectId());
        AVCloud.callFunctionInBackground("client_getBalance", params)
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Object o) {
                        WaitDialog.dismiss();
                        // The cloud function's result arrives as a map; each price is read through
                        // toString and then parsed, so numeric and string values both work, e.g.
                        // 12.5 becomes "12.5", then 12.5f.
                        Map<String, Object> map = (HashMap<String, Object>)o;
                        float finishPrice = Float.parseFloat(map.get("finishPrice").toString());
                        float unFinishPrice = Float.parseFloat(map.get("unFinishPrice").toString());

                        // Only the settled amount is withdrawable; the unsettled amount is display
                        // only.
                        balance = finishPrice;
                        // %.2f rounds to two decimals, e.g. 3.456 shows as ¥3.46.
                        label1.setText(String.format("¥%.2f", finishPrice));
                        label2.setText(String.format("¥%.2f", unFinishPrice));
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure the labels and balance keep their previous values, and the
                        // error is shown.
                        WaitDialog.dismiss();
                        new AlertDialog.Builder(getActivity())
                                .setTitle("提示")
                                .setMessage(App.getInstance().getErrorMessage(e))
                                .setPositiveButton("好的", (dialog, which) -> {

                                })
                                .create()
                                .show();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
