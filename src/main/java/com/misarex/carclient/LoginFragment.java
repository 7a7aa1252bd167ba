/*
 * Acts as the login entry screen, offering SMS-code login, password login, WeChat login through
 * ShareSDK, and a rules page. Each route except WeChat replaces the container and pushes a back
 * stack entry, so back returns here. For WeChat, authorize() clears any stored authorization and
 * requests the user's info. When the info arrives, LeanCloud logs in with the WeChat auth data,
 * the device's ANDROID_ID is saved on the user, and the push installation is linked to the account
 * the same way as after code login. Success clears the back stack and shows HomeFragment. A
 * USER_DOESNOT_EXIST error instead opens LoginWechatFragment, and any other error shows a dialog.
 */
package com.misarex.carclient;

import android.app.AlertDialog;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.leancloud.AVException;
import cn.leancloud.AVInstallation;
import cn.leancloud.AVObject;
import cn.leancloud.AVUser;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import com.jakewharton.rxbinding3.view.RxView;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class LoginFragment extends Fragment {
    private LayoutInflater mInflater;
    private View currentView;
    /**
     * Back taps are pushed into this subject, and the subscriber in initView pops one back stack
     * entry for each emission.
     */
    private PublishSubject<Boolean> backSubject = PublishSubject.create();

    /**
     * The view is inflated and wired only once. Later calls detach the cached view from its old
     * parent and return it, because a View may have only one parent.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // reuse the cached view, detaching it from its previous parent
        if (currentView != null) {
            ViewGroup parent = (ViewGroup) currentView.getParent();
            if (parent != null) {
                parent.removeView(currentView);
            }
        } else {
            mInflater = inflater;
            currentView = inflater.inflate(R.layout.fragment_login, container, false);
            initView(currentView);
        }
        return currentView;
    }

    private void initView(@NonNull View view) {
        // Taps within 1000 ms of the first are dropped, so one back press pops only one entry.
        RxView.clicks(view.findViewById(R.id.backBtn))
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(unit -> backSubject.onNext(true));

        backSubject.subscribe(data -> {
            FragmentManager manager = getActivity().getSupportFragmentManager();
            if (manager.getBackStackEntryCount() > 0) {
                manager.popBackStack();
            }
        });

        // The type must be set before the transaction commits, so that the RuleFragment is created
        // with "sign" already in place.
        view.findViewById(R.id.ruleBtn).setOnClickListener(v -> {
            FragmentManager manager = getActivity().getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            RuleFragment fragment = new RuleFragment();
            fragment.type = "sign";
            transaction.replace(R.id.fragment_container, fragment).addToBackStack("invite").commit();
        });
        // Both login-method buttons push onto the back stack under "login", so back from either
        // screen returns here.
        view.findViewById(R.id.loginBtn1).setOnClickListener(v -> {
            FragmentManager manager = getActivity().getSupportFragmentManager();
            manager.beginTransaction().replace(R.id.fragment_container, new LoginCodeFragment()).addToBackStack("login").commit();
        });
        view.findViewById(R.id.loginBtn2).setOnClickListener(v -> {
            FragmentManager manager = getActivity().getSupportFragmentManager();
            manager.beginTransaction().replace(R.id.fragment_container, new LoginPasswordFragment()).addToBackStack("login").commit();
        });
        view.findViewById(R.id.loginBtn3).setOnClickListener(v -> {
            // The WeChat route starts only if isHaveWeixin() reports WeChat as installed.
            // Otherwise a notice dialog is shown and nothing else happens.
            if (App.getInstance().isHaveWeixin()) {
                authorize();
            } else {
                new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage("您尚未安装微信").setPositiveButton("好的", (d, which) -> {}).create().show();
            }
        });
    }
    private void authorize() {
        Platform plat = ShareSDK.getPlatform(Wechat.NAME);
        // A still-valid stored authorization is removed so that the user authorizes again and a
        // fresh token is read into the platform db.
        if (plat.isAuthValid()) {
            plat.removeAccount(true);
        }
        plat.SSOSetting(false);

        // Gives ShareSDK the current activity to launch the WeChat authorization from.
        ShareSDK.setActivity(getActivity());
        plat.showUser(null);

        plat.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                // Only the ACTION_USER_INFOR result is acted on, and any other action code falls
                // through with no effect.
                switch (i) {
                    case Platform.ACTION_USER_INFOR: {

                        PlatformDb db = platform.getDb();
                        // The platform db is also kept on the App singleton.
                        App.getInstance().db = db;
                        String token = db.getToken(); //access_token
                        String openId = db.getUserId();
                        String unionId = db.get("unionid");

                        // Builds the WeChat auth payload from the token, openid and unionid in the
                        // platform db. "weixin_client" is used both as the payload's platform
                        // entry and as the platform name passed to loginWithAuthData.
                        HashMap<String, Object> authData = new HashMap<>();
                        authData.put("openid", openId);
                        authData.put("unionid",unionId);
                        authData.put("access_token",token);
                        authData.put("expires_in", 7200);
                        authData.put("platform","weixin_client");

                        new AVUser().loginWithAuthData(authData, "weixin_client", true)
                                .flatMap(user -> {
                                    String deviceUUID = Settings.Secure.getString(App.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
                                    user.put("clientDeviceUUID", deviceUUID);
                                    return user.saveInBackground();
                                })
                                .flatMap(avUser -> {
                                    // This links the installation exactly as code login does: role
                                    // "client", the user's objectId in both userId and clientId,
                                    // push flags from the _client fields, and "全国" when the city
                                    // is null or empty.
                                    AVInstallation ins = AVInstallation.getCurrentInstallation();
                                    ins.put("role", "client");
                                    ins.put("userId",avUser.getObjectId());
                                    ins.put("clientId",avUser.getObjectId());
                                    ins.put("seriesName", "");

                                    ins.put("allowNewPush", avUser.getBoolean("allowNewPush_client"));
                                    ins.put("allowSound", avUser.getBoolean("allowSound_client"));

                                    if (avUser.getString("city") != null && !avUser.getString("city").equals("")) {
                                        ins.put("city", avUser.getString("city"));
                                    } else {
                                        ins.put("city", "全国");
                                    }

                                    return ins.saveInBackground();
                                })
                                .subscribe(new Observer<AVObject>() {
                                    @Override
                                    public void onSubscribe(Disposable d) {}

                                    @Override
                                    public void onNext(AVObject avObject) {
                                        // Once the fragment is detached there is no activity to
                                        // navigate with, so the result is dropped.
                                        if (getActivity() == null) return;
                                        System.out.println("所有环节均成功，avObject = " + avObject);

                                        FragmentManager manager = getActivity().getSupportFragmentManager();
                                        // Pops every back stack entry before HomeFragment is added
                                        // without a back stack entry, so back cannot reach the
                                        // login screens.
                                        manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                        manager.beginTransaction()
                                                .add(R.id.fragment_container, new HomeFragment())
                                                .commit();
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        if (getActivity() == null) return;
                                        System.out.println("发生错误:" + e.getMessage());
                                        // Error code 211 opens LoginWechatFragment. Every other
                                        // error shows the login failure message.
                                        int code = App.getInstance().getErrorCode(e);
                                        if (code == AVException.USER_DOESNOT_EXIST) {
                                            System.out.println("code = 211");

                                            FragmentManager manager = getActivity().getSupportFragmentManager();
                                            // The WeChat registration screen is pushed under
                                            // "login", so back returns to this screen.
                                            manager.beginTransaction().replace(R.id.fragment_container, new LoginWechatFragment()).addToBackStack("login").commit();
                                        } else {
                                            new AlertDialog.Builder(getActivity()).setTitle("登录失败").setMessage(App.getInstance().getErrorMessage(e)).setPositiveButton("好的", null).create().show();
                                        }
                                    }

                                    @Override
                                    public void onComplete() {}
                                });
                    }
                }
            }

            // Authorization errors and cancellation end the flow with no message, and this screen
            // stays as it is.
            @Override
            public void onError(Platform platform, int i, Throwable throwable) {}

            @Override
            public void onCancel(Platform platform, int i) {}
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
