/*
 * Runs the sign-in screen: phone-and-password login with LeanCloud's AVUser, links to sign-up and
 * password recovery, and WeChat login through ShareSDK. Both login paths end the same way on
 * success: they clear the back stack and add a HomeFragment to fragment_container. The WeChat path
 * has two asynchronous stages. showUser first triggers authorization and a user-info callback, and
 * the token, openid and unionid from that callback are then sent to loginWithAuthData. Each
 * asynchronous callback checks getActivity() first, so a reply that arrives after the fragment is
 * detached does nothing.
 */
package com.misarex.carclient;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import cn.leancloud.AVException;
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

public class SignInFragment extends Fragment {
    private PublishSubject<Boolean> backSubject = PublishSubject.create();

    private View currentView;
    private EditText phoneTxt, passwordTxt;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the view kept from an earlier call, for example after coming back from
        // SignUpFragment, and detaches it from its old parent first. initView runs only on first
        // creation, so click handlers are never wired twice.
        if (currentView != null) {
            ViewGroup parent = (ViewGroup) currentView.getParent();
            if (parent != null) {
                parent.removeView(currentView);
            }
        }else {
            currentView = inflater.inflate(R.layout.fragment_sign_in, container, false);
            // 初始化界面
            initView(currentView);
        }
        return currentView;
    }

    private void initView(View currentView) {
        // 返回
        RxView.clicks(currentView.findViewById(R.id.backBtn))
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(v -> backSubject.onNext(true));
        // throttleFirst above passes only the first click in each second, so a double tap pops at
        // most one entry. When the stack is empty nothing is popped.
        backSubject.subscribe(v -> {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            }
        });

        // 手机号和密码
        phoneTxt = currentView.findViewById(R.id.phoneTxt);
        passwordTxt = currentView.findViewById(R.id.passwordTxt);

        // 登录
        currentView.findViewById(R.id.signInBtn).setOnClickListener(v -> {
            String phone = phoneTxt.getText().toString().trim();
            String password = passwordTxt.getText().toString().trim();
            // Only the length is checked, so any 11 characters pass. The password needs at least 6
            // characters after trimming.
            if (phone.length() != 11) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("提示")
                        .setMessage("请输入正确的手机号")
                        .setPositiveButton("好的", null)
                        .create().show();
                return;
            }
            if (password.length() < 6) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("提示")
                        .setMessage("请输入至少6位密码")
                        .setPositiveButton("好的", null)
                        .create().show();
                return;
            }
            // The trimmed phone is sent as the username. The result arrives as one onNext on
            // success or one onError on failure.
            AVUser.logIn(phone, password).subscribe(new Observer<AVUser>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(AVUser user) {
                    if (getActivity() == null) return;
                    // 进入主界面
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    // Pops every back-stack entry synchronously, before the add below is
                    // committed. HomeFragment is therefore added on an empty stack, and back
                    // cannot return to screens reached through the stack.
                    fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    fm.beginTransaction().add(R.id.fragment_container, new HomeFragment()).commit();
                }

                @Override
                public void onError(Throwable e) {
                    if (getActivity() == null) return;
                    new AlertDialog.Builder(getActivity())
                            .setTitle("登录失败")
                            .setMessage(App.getInstance().getErrorMessage(e))
                            .setPositiveButton("好的", (dialog, which) -> {})
                            .create().show();
                }

                @Override
                public void onComplete() {

                }
            });
        });

        // 注册
        currentView.findViewById(R.id.signUpBtn).setOnClickListener(v -> {
            // The transaction is recorded under the name signIn, so back returns here, where
            // onCreateView reuses the cached view.
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new SignUpFragment()).addToBackStack("signIn").commit();
        });

        // 忘记密码
        currentView.findViewById(R.id.forgotPasswordBtn).setOnClickListener(v -> {
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new ForgotPasswordFragment()).addToBackStack("signIn").commit();
        });

        // 微信登录
        currentView.findViewById(R.id.weixinBtn).setOnClickListener(v -> {
            Platform platform = ShareSDK.getPlatform(Wechat.NAME);
            // Clears any stored authorization, so the showUser call below has to authorize again
            // before user info arrives.
            if (platform.isAuthValid()) {
                platform.removeAccount(true);
            }
            platform.SSOSetting(false);
            platform.setPlatformActionListener(new PlatformActionListener() {
                @Override
                public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                    // Only the user-info action continues, and the showUser call at the end of
                    // this handler is what produces it.
                    if (i == Platform.ACTION_USER_INFOR) {
                        PlatformDb db = platform.getDb();	// 获取数据库的类

                        // 输出数据，可以在控制台或者logcat中看到
                        String access_token = db.getToken();
                        String openId = db.getUserId();
                        // unionid is read from the platform database by key and may be null, which
                        // is why the check below tests it for null before comparing.
                        String unionId = db.get("unionid");

                        System.out.println("openid = " + openId);
                        System.out.println("unionId = " + unionId);

                        // access_token openid unionid都成功获取到再执行
                        if (!access_token.equals("") && !openId.equals("") && unionId != null && !unionId.equals("")) {
                            HashMap<String, Object> authInfo = new HashMap<>();
                            authInfo.put("openid", openId);
                            authInfo.put("unionid", unionId);
                            authInfo.put("access_token", access_token);
                            // expires_in is a fixed 7200 here, not a value read from the platform
                            // database.
                            authInfo.put("expires_in", 7200);
                            authInfo.put("platform", "weixin_client");
                            // The auth data is registered under weixin_client, the same name as
                            // the platform entry in the map. The USER_DOESNOT_EXIST branch below
                            // handles the case where no account carries this auth data.
                            new AVUser().loginWithAuthData(authInfo, "weixin_client", true).subscribe(new Observer<AVUser>() {
                                @Override
                                public void onSubscribe(Disposable d) {

                                }

                                @Override
                                public void onNext(AVUser loginUser) {
                                    System.out.println("存在匹配的用户，登录成功");
                                    if (getActivity() == null) return;
                                    FragmentManager fm = getActivity().getSupportFragmentManager();
                                    fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                    fm.beginTransaction().add(R.id.fragment_container, new HomeFragment()).commit();
                                }

                                @Override
                                public void onError(Throwable e) {
                                    if (getActivity() == null) return;
                                    // For a missing account, tapping the dialog's button opens
                                    // SignUpFragment on the back stack. Any other error code only
                                    // shows the message.
                                    if ((App.getInstance().getErrorCode(e)) == AVException.USER_DOESNOT_EXIST) {
                                        System.out.println("code = 211");
                                        // 到注册界面
                                        new AlertDialog.Builder(getActivity())
                                                .setTitle("登录失败")
                                                .setMessage("该微信尚未绑定账号")
                                                .setPositiveButton("好的", (dialog, which) -> {
                                                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new SignUpFragment()).addToBackStack("signIn").commit();
                                                })
                                                .create().show();
                                    }else {
                                        new AlertDialog.Builder(getActivity())
                                                .setTitle("登录失败")
                                                .setMessage(App.getInstance().getErrorMessage(e))
                                                .setPositiveButton("好的", (dialog, which) -> {})
                                                .create().show();
                                        System.out.println("发生错误:" + e.getMessage());
                                    }
                                }

                                @Override
                                public void onComplete() {

                                }
                            });
                        }
                    }
                }

                // Authorization errors and cancellations are ignored, so the screen stays as it
                // was.
                @Override
                public void onError(Platform platform, int i, Throwable throwable) {

                }

                @Override
                public void onCancel(Platform platform, int i) {

                }
            });
            // ShareSDK receives the current activity before showUser starts authorization.
            // showUser then fetches the user info that reaches onComplete with ACTION_USER_INFOR.
            ShareSDK.setActivity(getActivity());
            platform.showUser(null);
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
