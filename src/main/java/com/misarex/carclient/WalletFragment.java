/*
 * Shows the signed-in user's wallet summary: the bound Alipay account, a balance and a count of
 * usable coupons. The view is inflated once and cached, so returning from a detail screen reuses
 * it. Every resume calls a cloud function and fills the three labels from its map result, while
 * also caching the Alipay fields on the App singleton. Back clicks are throttled and routed
 * through a subject that pops the fragment back stack, and each of the three rows opens its detail
 * fragment on that stack.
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

public class WalletFragment extends Fragment {

    private LayoutInflater mInflater;
    /**
     * Kept across onCreateView calls so the labels and listeners set up in initView survive when
     * the fragment comes back from the back stack.
     */
    private View currentView;
    private TextView label1, label2, label3;

    /**
     * Bridges the throttled back-button clicks to the subscriber in initView that pops the back
     * stack.
     */
    private PublishSubject<Boolean> backSubject = PublishSubject.create();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Reuse the already inflated view, detaching it from its previous parent
        if (currentView != null) {
            ViewGroup parent = (ViewGroup) currentView.getParent();
            if (parent != null) {
                parent.removeView(currentView);
            }
        } else {
            mInflater = inflater;
            // attachToRoot is false because the fragment manager attaches the returned view
            // itself.
            currentView = inflater.inflate(R.layout.fragment_wallet, container, false);
            initView(currentView);
        }
        return currentView;
    }

    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from one of the detail screens refetches and
        // redraws the summary.
        loadData();
    }

    private void initView(View view) {

        // throttleFirst passes the first click in each 1000 ms window, so a double tap pops the
        // back stack only once.
        RxView.clicks(view.findViewById(R.id.backBtn))
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(unit -> backSubject.onNext(true));
        backSubject.subscribe(aBoolean -> {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            // The pop only happens when there is an entry, so at the bottom of the stack the click
            // does nothing.
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            }
        });

        label1 = view.findViewById(R.id.label1);
        label2 = view.findViewById(R.id.label2);
        label3 = view.findViewById(R.id.label3);

        // Each row replaces the shared container and is added to the back stack under "wallet", so
        // back returns here, where onCreateView reuses the cached view.
        view.findViewById(R.id.alipayInfoBgView).setOnClickListener(v -> getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new AlipayInfoFragment()).addToBackStack("wallet").commit());
        view.findViewById(R.id.balanceInfoBgView).setOnClickListener(v -> getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new BalanceInfoFragment()).addToBackStack("wallet").commit());
        view.findViewById(R.id.couponBgView).setOnClickListener(v -> getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new CouponFragment()).addToBackStack("wallet").commit());
    }

    private void loadData() {
        WaitDialog.show(getContext(), "加载中");
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Assumes a user is logged in, because getObjectId is called on the current user without a
        // null check.
        params.put("userId", AVUser.getCurrentUser().getObjectId());
        AVCloud.callFunctionInBackground("client_getWalletInfo", params)
                .subscribe(new Observer<Object>() {
                    public void onSubscribe(Disposable disposable) { }

                    public void onNext(Object object) {
                        WaitDialog.dismiss();
                        // The result is treated as a map that must hold alipayId, alipayName,
                        // finishPrice and couponCount.
                        HashMap map = (HashMap) object;
                        String alipayId = map.get("alipayId").toString();
                        String alipayName = map.get("alipayName").toString();
                        App.getInstance().alipayId = alipayId;
                        App.getInstance().alipayName = alipayName;
                        // For example, a finishPrice of "12.5" becomes the label text "¥12.50".
                        float balance = Float.parseFloat(map.get("finishPrice").toString());
                        int couponCount = Integer.parseInt(map.get("couponCount").toString());
                        // An empty alipayId means no account is bound, so a placeholder text is
                        // shown instead.
                        label1.setText(alipayId.equals("") ? "未绑定" : alipayId);
                        label2.setText(String.format("¥%.2f", balance));
                        label3.setText(couponCount + "张可用");
                    }

                    public void onError(Throwable throwable) {
                        WaitDialog.dismiss();
                        // Clears the cached Alipay values; the labels keep their previous text and
                        // the error is shown.
                        App.getInstance().alipayId = "";
                        App.getInstance().alipayName = "";
                        new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage(App.getInstance().getErrorMessage(throwable))
                                .setPositiveButton("好的", null).create().show();
                    }

                    public void onComplete() {
                    }
                });
    }

    public void onDestroy() {
        super.onDestroy();
    }
}
