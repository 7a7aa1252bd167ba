/*
 * First step of the WeChat login path. It shows the nickname and avatar stored in the ShareSDK
 * PlatformDb on the App singleton and accepts an 11-character phone number. Submitting writes the
 * number to App's phone_GV and requests an SMS code for it. On success it pushes
 * LoginWechatNextFragment onto the back stack, and that fragment reads the number back from
 * phone_GV. The view is cached across onCreateView calls, so initView and loadData run once per
 * instance.
 */
package com.misarex.carclient;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import cn.leancloud.sms.AVSMS;
import cn.leancloud.sms.AVSMSOption;
import cn.leancloud.types.AVNull;
import cn.sharesdk.framework.PlatformDb;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.jakewharton.rxbinding3.view.RxView;
import com.jakewharton.rxbinding3.widget.RxTextView;
import com.kongzue.dialog.v2.WaitDialog;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class LoginWechatFragment extends Fragment {
    private View currentView;
    private LayoutInflater mInflater;
    /**
     * Internal back event: throttled back-button clicks publish into it, and its subscriber pops
     * the back stack.
     */
    private PublishSubject<Boolean> backSubject = PublishSubject.create();
    private TextView nicknameLbl;
    private ImageView avaImg;
    private EditText phoneTxt;
    private Button nextBtn;

    public LoginWechatFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns the cached view instead of inflating again, after detaching it from any old
        // parent, because adding a view that still has a parent throws.
        if (this.currentView != null) {
            // if this fragment is added before, just retrieve last state and return
            ViewGroup parent = (ViewGroup) this.currentView.getParent();
            if (parent != null) {
                parent.removeView(this.currentView);
            }
        } else {
            this.mInflater = inflater;
            this.currentView = inflater.inflate(R.layout.fragment_login_wechat, container, false);
            initView(this.currentView);
        }
        return this.currentView;
    }

    private void initView(View view) {
        // Clicks within 1000 ms of a passed click are dropped, so a double tap navigates back only
        // once.
        RxView.clicks(view.findViewById(R.id.backBtn)).throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe(v -> {
            backSubject.onNext(true);
        });
        this.backSubject.subscribe((v) -> {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
            }
        });

        this.nicknameLbl = view.findViewById(R.id.nicknameLbl);
        this.avaImg = view.findViewById(R.id.avaImg);
        this.phoneTxt = view.findViewById(R.id.phoneTxt);
        this.nextBtn = view.findViewById(R.id.nextBtn);

        RxTextView.textChanges(this.phoneTxt).subscribe(v -> {
            // Only a length of exactly 11 enables the button; 10 or 12 characters leave it gray
            // and disabled. The current text is emitted on subscribe, so the initial state is set
            // too.
            if (v.length() == 11) {
                this.nextBtn.setBackground(getResources().getDrawable(R.drawable.round_button_red, null));
                this.nextBtn.setEnabled(true);
            } else {
                this.nextBtn.setBackground(getResources().getDrawable(R.drawable.round_button_gray, null));
                this.nextBtn.setEnabled(false);
            }
        });

        this.nextBtn.setOnClickListener(v -> {
            String phone = this.phoneTxt.getText().toString();
            // Stored before the request so the next screen can read it from the App singleton. It
            // stays set even if the request fails.
            App.getInstance().phone_GV = phone;
            WaitDialog.show(getContext(), "加载中");

            // LoginWechatNextFragment sends the same option values when the user asks for the code
            // again.
            AVSMSOption option = new AVSMSOption();
            option.setOperation("用户注册");
            option.setApplicationName("婚车多多");
            option.setSignatureName("婚车多多");
            AVSMS.requestSMSCodeInBackground(phone, option).subscribe(new Observer<AVNull>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(AVNull avNull) {
                    WaitDialog.dismiss();
                    // replace plus addToBackStack lets back on the next screen pop to this
                    // fragment, whose cached view is then reused.
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new LoginWechatNextFragment()).addToBackStack("loginWechat").commit();
                }

                @Override
                public void onError(Throwable e) {
                    // The loading dialog is dismissed before the error is shown. App builds the
                    // message from the throwable.
                    WaitDialog.dismiss();
                    new AlertDialog.Builder(getActivity()).setTitle("验证码获取失败").setMessage(App.getInstance().getErrorMessage(e)).setPositiveButton("好的", null).create().show();
                }

                @Override
                public void onComplete() {

                }
            });
        });

        // loadData fills nicknameLbl and avaImg, so it must run after those views are looked up
        // above.
        loadData();
    }

    private void loadData() {

        // App.db is used without a null check, so it must already hold the WeChat authorization
        // data when this fragment's view is built.
        PlatformDb db = App.getInstance().db;
        String token = db.getToken();
        String openId = db.getUserId();
        String unionId= db.get("unionid");
        String nickname = db.getUserName();
        String ava = db.getUserIcon();

        this.nicknameLbl.setText(nickname);
        // Glide shows R.drawable.pp until the icon loads, and CircleCrop draws the loaded image as
        // a circle.
        Glide.with(getContext()).load(ava).placeholder(R.drawable.pp).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(this.avaImg);

        System.out.println("openid = " + openId);
        System.out.println("unionId = " + unionId);

        if (token.equals("") || openId.equals("") || unionId.equals("")) {
            HashMap authData = new HashMap<String, Object>();
            authData.put("openid", openId);
            authData.put("unionid", unionId);
            authData.put("access_token", token);
            authData.put("expires_in", 7200);
            authData.put("platform", "weixin_client");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
