/*
 * Shows one of two fixed texts, the user agreement or the invite reward rules, with a matching
 * title. The public type field picks the text and is read once, when the view is first built. The
 * texts are written in the code, not loaded from the server. The back button pops the back stack
 * through backSubject.
 */
package com.misarex.carclient;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.jakewharton.rxbinding3.view.RxView;

import java.util.concurrent.TimeUnit;

import io.reactivex.subjects.PublishSubject;

/**
 * Rules page: type "sign" shows the user agreement, type "share" the invite reward rules.
 */
public class RuleFragment extends Fragment {
    /**
     * Read only in initView. A caller must set it before the fragment's view is first created,
     * because the cached view is reused afterwards and this field is not read again.
     */
    public String type = "sign";
    private View currentView;
    private PublishSubject<Boolean> backSubject = PublishSubject.create();

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (currentView != null) {
            ViewGroup parent = (ViewGroup) currentView.getParent();
            if (parent != null) {
                parent.removeView(currentView);
            }
        } else {
            currentView = inflater.inflate(R.layout.fragment_rule, container, false);
            this.initView(currentView);
        }
        return currentView;
    }

    private void initView(View view) {
        //返回按钮
        RxView.clicks(view.findViewById(R.id.backBtn))
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe((v1) -> backSubject.onNext(true));
        // Pops only when the back stack has an entry.
        backSubject.subscribe((v1) -> {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            }
        });
        TextView navTitle = view.findViewById(R.id.navTitle);
        TextView contentLbl = view.findViewById(R.id.contentLbl);
        // equals is called on the field, so type must not be null. Any value other than "share",
        // e.g. "sign" or "", takes the agreement branch.
        if (type.equals("share")) {
            navTitle.setText("邀请奖励规则");
            contentLbl.setText("1. 邀请好友使用您的邀请码注册，好友即成为您邀请的用户。\n"
                    + "2. 您邀请的用户每完成一笔婚车订单，您可获得相应的奖励金。\n"
                    + "3. 奖励金可在“奖励余额”中提现到已绑定的支付宝账户。\n"
                    + "4. 如有作弊行为，平台有权取消奖励。");
        } else {
            navTitle.setText("用户协议");
            contentLbl.setText("1. 用户使用本应用预约婚车，应提供真实的婚期、地址和联系方式。\n"
                    + "2. 订单确认司机后需支付定金，婚礼结束后支付尾款。\n"
                    + "3. 用户应按约定时间和地点集合，因用户原因取消订单的，定金不予退还。\n"
                    + "4. 平台对用户信息严格保密，仅用于完成订单。");
        }
    }
}
