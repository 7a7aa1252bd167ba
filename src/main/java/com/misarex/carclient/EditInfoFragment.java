/*
 * Shows the logged-in user's profile (avatar, nickname, phone, gender, short code with a QR image
 * and WeChat binding), lets the user edit it, and writes changes back through LeanCloud. Every
 * refresh of the views goes through objSubject: loadData and both WeChat chains push a user object
 * into it, and the one subscriber created in initView fills the widgets. Button clicks are
 * throttled, and the back button reaches the back stack through backSubject. A gallery pick sets
 * avaFile in onActivityResult, and saveData uploads that file before saving the user, then pops
 * the fragment on success.
 */
package com.misarex.carclient;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import cn.leancloud.AVFile;
import cn.leancloud.AVObject;
import cn.leancloud.AVUser;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.jakewharton.rxbinding3.view.RxView;
import com.kongzue.dialog.v2.WaitDialog;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import segmented_control.widget.custom.android.com.segmentedcontrol.SegmentedControl;

import static com.bumptech.glide.request.RequestOptions.bitmapTransform;

/**
 * The layout and all Rx subscriptions are created once per instance, because onCreateView keeps
 * the inflated view in currentView.
 */
public class EditInfoFragment extends Fragment {

    /**
     * Kept across onCreateView calls, so returning to this fragment reuses the same widgets and
     * does not subscribe a second time.
     */
    private View currentView;
    private EditText nicknameTxt;
    private TextView phoneLbl;
    private TextView shortCodeLbl;
    private ImageView avaImg;
    private SegmentedControl segment;
    private ImageView qrCodeImg;
    private TextView weixinLbl;
    private Button weixinBtn;

    /**
     * Each emission makes the subscriber in initView pop the back stack; the back button feeds it.
     */
    private PublishSubject<Boolean> backSubject = PublishSubject.create();
    /**
     * Carries the object to render; an object without a "username" value is shown as the blank,
     * logged-out state.
     */
    private PublishSubject<AVObject> objSubject = PublishSubject.create();
    private LayoutInflater mInflater;
    /**
     * It stays null until the user picks an image, and saveData uploads it first when it is
     * non-null.
     */
    private AVFile avaFile = null;    // 数据更新时，判断ava是否有更新的标记

    public EditInfoFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A View can have only one parent, so the cached view is detached from its old container
        // before it is returned again.
        if (this.currentView != null) {
            ViewGroup parent = (ViewGroup) this.currentView.getParent();
            if (parent != null) {
                parent.removeView(this.currentView);
            }
        } else {
            // Runs on the first call only; later calls take the branch above and return the
            // existing view.
            mInflater = inflater;
            this.currentView = inflater.inflate(R.layout.fragment_edit_info, container, false);
            initView(this.currentView);
            // 初始化试图
        }
        return currentView;
    }

    /**
     * Finds the widgets and builds every subscription, then calls loadData last: a PublishSubject
     * does not replay, so the first emission would be lost if it came before the subscriber.
     */
    private void initView(View view) {
        nicknameTxt = view.findViewById(R.id.nicknameTxt);
        phoneLbl = view.findViewById(R.id.phoneLbl);
        shortCodeLbl = view.findViewById(R.id.shortCodeLbl);
        avaImg = view.findViewById(R.id.avaImg);
        qrCodeImg = view.findViewById(R.id.qrCodeImg);
        segment = view.findViewById(R.id.segment);
        weixinLbl = view.findViewById(R.id.weixinLbl);
        weixinBtn = view.findViewById(R.id.weixinBtn);

        // Segment
        List<String> segmentArr = new ArrayList<>();
        // Index 0 means "男" and index 1 means "女"; both rendering and saveData depend on this
        // order.
        segmentArr.add("男");
        segmentArr.add("女");
        segment.addSegments(segmentArr);

        // Fills every view from the emitted object; the else branch resets them for the logged-out
        // case.
        this.objSubject.subscribe( (obj) -> {
            // The empty AVObject that loadData builds when nobody is logged in has no username, so
            // it takes the reset branch.
            if (obj.get("username") != null) {
                AVFile file = obj.getAVFile("ava");
                if (file != null && file.getUrl() != null) {
                    Glide.with(getContext()).
                            load(file.getUrl()).
                            placeholder(R.drawable.pp).apply(bitmapTransform(new CircleCrop())).into(avaImg);
                } else {
                    Glide.with(getContext()).load(R.drawable.pp).apply(bitmapTransform(new CircleCrop())).into(avaImg);
                }
                nicknameTxt.setText(obj.getString("nickname"));
                phoneLbl.setText(obj.getString("mobilePhoneNumber"));
                // Any other stored value, including null, selects segment 0.
                if (obj.getString("gender") != null && obj.getString("gender").equals("女")) {
                    segment.setSelectedSegment(1);
                } else {
                    segment.setSelectedSegment(0);
                }
                String weixinName = obj.getString("weixinName_client");
                // A null or empty WeChat name counts as unbound; the button text set here is what
                // the weixinBtn click handler compares against.
                if (weixinName != null && !weixinName.equals("")) {
                    weixinLbl.setText("已绑定微信：" + weixinName);
                    weixinBtn.setText("解除绑定");
                    weixinBtn.setTextColor(getResources().getColor(R.color.lightGray, null));
                } else {
                    weixinLbl.setText("绑定微信：无");
                    weixinBtn.setText("立即绑定");
                    weixinBtn.setTextColor(getResources().getColor(R.color.themeColor, null));
                }
                String shortCode = obj.get("shortCode").toString();
                shortCodeLbl.setText(shortCode);
                // The QR image encodes webURL_GV followed by the short code and is drawn at 800 by
                // 800 pixels; for example, short code "123" encodes webURL_GV + "123".
                Bitmap qrBitmap = QRCodeClass.createQRImage(App.getInstance().webURL_GV + shortCode, 800, 800);
                Glide.with(getContext()).load(qrBitmap).into(qrCodeImg);
            } else {
                // In the reset state the WeChat button text is empty, so a click on it takes the
                // unbind path, which the AVUser null check then blocks.
                Glide.with(getContext()).load(R.drawable.pp).apply(bitmapTransform(new CircleCrop())).into(avaImg);
                nicknameTxt.setText("");
                phoneLbl.setText("");
                segment.setSelectedSegment(0);
                weixinLbl.setText("绑定微信：无");
                weixinBtn.setText("");
                weixinBtn.setTextColor(getResources().getColor(R.color.themeColor, null));
                shortCodeLbl.setText("0");
                // The reset state still draws a QR image, using "0" as the code to match
                // shortCodeLbl.
                Bitmap qrBitmap = QRCodeClass.createQRImage(App.getInstance().webURL_GV + "0", 800, 800);
                Glide.with(getContext()).load(qrBitmap).into(qrCodeImg);
            }
        });

        // throttleFirst passes the first click and drops any further clicks during the next 1000
        // ms; the same throttle guards the other three buttons.
        RxView.clicks(view.findViewById(R.id.backBtn)).throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe( (void_t) -> {
            backSubject.onNext(true);
        });
        // Pops only when the back stack has an entry; otherwise the click has no effect.
        backSubject.subscribe( (bool) -> {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            if(fm.getBackStackEntryCount() > 0){
                fm.popBackStack();
            }
        });

        // Request code 1 is what onActivityResult checks to recognise this pick.
        RxView.clicks(view.findViewById(R.id.avaBgView)).throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe( (void_t) -> {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");//相片类型
            startActivityForResult(intent, 1);
        });

        RxView.clicks(view.findViewById(R.id.okBtn)).throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe( (void_t) -> {
            saveData();
        });

        RxView.clicks(weixinBtn).throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe( (void_t) -> {
            // The label set by the objSubject subscriber decides the action. "立即绑定" starts
            // binding, and any other text takes the unbind path while a user is logged in.
            if (weixinBtn.getText().toString().equals("立即绑定")) {
                // When WeChat is not installed, an information dialog with an empty button action
                // is shown instead of starting authorization.
                if (App.getInstance().isHaveWeixin()) {
                    authorize();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("提示").setMessage("您尚未安装微信")
                            .setPositiveButton("好的", (dialog, which) -> {
                            })
                            .create()
                            .show();
                }
            } else if (AVUser.getCurrentUser() != null) {
                disAuthorize();
            }
        });

        // Shows the current user, or the blank state, as soon as the subscriptions above exist.
        loadData();
    }

    // 卸载微信关联
    private void disAuthorize() {
        // The wait dialog is dismissed in both onNext and onError, so it closes whether the unbind
        // succeeds or fails.
        WaitDialog.show(getContext(), "加载中");
        // flatMap chains the steps, so the stored WeChat name is cleared and saved only after the
        // "weixin_client" auth data has been dissociated successfully.
        AVUser.getCurrentUser().dissociateWithAuthData("weixin_client")
                .flatMap(user -> {
                    AVUser.getCurrentUser().put("weixinName_client", "");
                    return AVUser.getCurrentUser().saveInBackground();
                })
                .subscribe( new Observer<AVObject>() {
                    @Override
                    public void onSubscribe(Disposable d) {}
                    @Override
                    public void onNext(AVObject avObject) {
                        WaitDialog.dismiss();
                        // Re-emitting the user redraws the label and button as unbound.
                        objSubject.onNext(AVUser.getCurrentUser());
                    }
                    @Override
                    public void onError(Throwable e) {
                        WaitDialog.dismiss();
                        Toast.makeText(getContext(), App.getInstance().getErrorMessage(e), Toast.LENGTH_SHORT).show();
                    }
                    @Override
                    public void onComplete() {}
                });
    }

    // 绑定微信
    private void authorize() {
        // Starts a WeChat login whose result comes back in the listener below; that listener links
        // the account to the current user.
        Platform weixin = ShareSDK.getPlatform(Wechat.NAME);   //调用第三方平台
        //SSO授权，传false默认是客户端授权，没有客户端授权或者不支持客户端授权会跳web授权
        //在授权之前先移除授权
        if (weixin.isAuthValid()) {
            // An existing valid authorization is removed first so that a fresh one runs and
            // returns current user data.
            weixin.removeAccount(true);
        }
        weixin.SSOSetting(false);  //设置false表示使用SSO授权方式
        ShareSDK.setActivity(getActivity());
        weixin.showUser(null);   //授权并获取用户信息
        //授权回调监听，监听oncomplete，onerror，oncancel三种状态
        weixin.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                // Only the user-info action is handled, and any other action code is ignored.
                switch (i) {
                    case Platform.ACTION_USER_INFOR: {
                        PlatformDb platDB = platform.getDb();  //获取数平台数据DB
                        // 通过DB获取各种数据
                        App.getInstance().db = platDB;

                        String accessToken = platDB.getToken();
                        String openId = platDB.getUserId();
                        String unionId = platDB.get("unionid");


                        // Builds the auth-data map for LeanCloud from the WeChat token, openid and
                        // unionid; expires_in is set to a fixed 7200 rather than read from the
                        // platform.
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("openid", openId);
                        map.put("unionid", unionId);
                        map.put("access_token", accessToken);
                        map.put("expires_in", 7200);
                        map.put("platform", "weixin_client");
                        // After the association succeeds, the flatMap copies gender, WeChat name,
                        // nickname and avatar into the user and saves it, so one failure at any
                        // step reaches onError.
                        AVUser.getCurrentUser()
                                .associateWithAuthData(map, "weixin_client")
                                .flatMap(user -> {
                                    // 获取性别
                                    String gender = "男";
                                    String s = platDB.getUserGender();
                                    // Only "m" maps to "男", and every other value maps to "女".
                                    if (s.equals("m")) {
                                        gender = "男";
                                    } else {
                                        gender = "女";
                                    }
                                    AVUser.getCurrentUser().put("gender", gender);
                                    // 绑定微信昵称
                                    AVUser.getCurrentUser().put("weixinName_client", platDB.getUserName());
                                    // 存入App昵称
                                    AVUser.getCurrentUser().put("nickname", platDB.getUserName());
                                    // 存入头像
                                    AVFile avaFile = new AVFile("ava.png", platDB.getUserIcon(), new HashMap<>());
                                    AVUser.getCurrentUser().put("ava", avaFile);
                                   return AVUser.getCurrentUser().saveInBackground();
                                })
                                .subscribe( new Observer<AVObject>() {
                                    @Override
                                    public void onSubscribe(Disposable d) {}
                                    @Override
                                    public void onNext(AVObject avObject) {
                                        System.out.println("所有环节均成功，avObject = " + avObject.getObjectId());
                                        // Redraws the profile with the WeChat name, nickname,
                                        // gender and avatar that were just saved.
                                        objSubject.onNext(AVUser.getCurrentUser());
                                    }
                                    @Override
                                    public void onError(Throwable e) {
                                        System.out.println("发生错误:" + e.getMessage());
                                        // Unlike disAuthorize, this path shows no wait dialog, so
                                        // on failure there is only the toast.
                                        Toast.makeText(getContext(), App.getInstance().getErrorMessage(e), Toast.LENGTH_SHORT).show();
                                    }
                                    @Override
                                    public void onComplete() {}
                                });

                    }
                    break;
                    default:
                        break;
                }
            }

            // Authorization errors and cancellations are ignored here, and the user gets no
            // feedback from this listener.
            @Override
            public void onError(Platform platform, int i, Throwable throwable) {

            }

            @Override
            public void onCancel(Platform platform, int i) {

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        System.out.println("结果回调requestCode = " + requestCode);
        System.out.println("结果回调resultCode = " + resultCode);
        // Handles only the result of the avatar picker started with request code 1.
        if (requestCode == 1){
            if (data != null && data.getData() != null) {
                Uri uri = data.getData();
                // The picked image is shown as a preview right away, before a file path has been
                // resolved or anything has been uploaded.
                Glide.with(getContext()).
                        load(uri).
                        placeholder(R.drawable.pp).apply(bitmapTransform(new CircleCrop())).into(avaImg);

                try {
                    // Resolves the content URI to a file path through the MediaStore DATA column,
                    // then makes an AVFile from that path.
                    Cursor cursor = getContext().getContentResolver().query(uri, null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        String path = cursor.getString(columnIndex);
                        cursor.close();
                        // If the file cannot be opened, the exception is caught, the user is told
                        // and avaFile keeps its previous value, either null or an earlier pick.
                        avaFile = AVFile.withAbsoluteLocalPath("ava.png", path);
                    } else if (cursor != null) {
                        // The cursor is closed on the empty-result path too; with no row, avaFile
                        // is left unchanged.
                        cursor.close();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), "图片读取失败", Toast.LENGTH_SHORT).show();
                }
                System.out.println("avaFile = " + avaFile);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * With nobody logged in, an empty AVObject is emitted so that the subscriber shows the blank
     * state.
     */
    private void loadData() {
        AVObject obj = AVUser.getCurrentUser() != null ?
                AVUser.getCurrentUser() : new AVObject();
        objSubject.onNext(obj);
    }

    /**
     * Stops at the first failed check: the user must be logged in, the nickname must not be empty,
     * and there must be either a stored or a newly picked avatar. It then marks the user for
     * saving only when the nickname or gender differs from the stored value.
     */
    private void saveData() {

        AVUser user = AVUser.getCurrentUser();
        if (user == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("提示").setMessage("登录状态已失效，请重新登录")
                    .setPositiveButton("好的", null)
                    .create()
                    .show();
            return;
        }

        // trim() means a nickname made only of spaces counts as empty and is rejected below.
        String nickname = nicknameTxt.getText().toString().trim();


        if (nickname.equals("")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("提示").setMessage("请输入昵称")
                    .setPositiveButton("好的", null)
                    .create()
                    .show();
            return;
        }
        // Saving is blocked only when no avatar is stored and none has been picked.
        if (user.getAVFile("ava") == null && avaFile == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("提示").setMessage("请上传头像")
                    .setPositiveButton("好的", null)
                    .create()
                    .show();
            return;
        }

        String gender = "男";
        Boolean isResave = false;  // 经过检测后，如不需保存，则直接跳回

        // 昵称
        if (!nickname.equals(user.getString("nickname"))) {
            isResave = true;
            user.put("nickname", nickname);
        }
        // 性别
        if (segment.getLastSelectedAbsolutePosition() == 1) {
            gender = "女";
        } else {
            gender = "男";
        }
        if (!gender.equals(user.getString("gender"))) {
            isResave = true;
            user.put("gender", gender);
        }

        // 如不需保存，则直接返回
        if (isResave == false && avaFile == null) {
            System.out.println("无需保存，直接返回");
            FragmentManager fm = getActivity().getSupportFragmentManager();
            if(fm.getBackStackEntryCount() > 0){
                fm.popBackStack();
            }
            return;
        }

        // 正式保存
        if (avaFile != null) {

            WaitDialog.show(getContext(), "加载中");
            // The file upload finishes first; then "ava" is set to a pointer built from the new
            // file's objectId, and the user is saved, so a failed upload saves nothing.
            avaFile.saveInBackground(true)
                    .flatMap( (file) -> {
                        user.put("ava", AVFile.createWithoutData("_File", file.getObjectId()));
                        return user.saveInBackground();
                    })
                    .subscribe( new Observer<AVObject>() {
                @Override
                public void onSubscribe(Disposable d) {}
                @Override
                public void onNext(AVObject avObject) {
                    WaitDialog.dismiss();
                    // The fragment may already be detached when the callback runs; in that case
                    // nothing is popped or shown.
                    if (getActivity() == null) return;
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    if(fm.getBackStackEntryCount() > 0){
                        fm.popBackStack();
                    }
                }
                @Override
                public void onError(Throwable e) {
                    WaitDialog.dismiss();
                    if (getActivity() == null) return;
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("提示").setMessage("用户信息保存失败" + e)
                            .setPositiveButton("好的", null)
                            .create()
                            .show();
                }
                @Override
                public void onComplete() {}
            });
        } else {
            WaitDialog.show(getContext(), "加载中");
            // Only the changed fields are sent here, because avaFile is null on this branch.
            user.saveInBackground()
                    .subscribe( new Observer<AVObject>() {
                        @Override
                        public void onSubscribe(Disposable d) {}
                        @Override
                        public void onNext(AVObject avObject) {
                            WaitDialog.dismiss();
                            if (getActivity() == null) return;
                            FragmentManager fm = getActivity().getSupportFragmentManager();
                            if(fm.getBackStackEntryCount() > 0){
                                fm.popBackStack();
                            }
                        }
                        @Override
                        public void onError(Throwable e) {
                            WaitDialog.dismiss();
                            if (getActivity() == null) return;
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("提示").setMessage("用户信息保存失败" + e)
                                    .setPositiveButton("好的", null)
                                    .create()
                                    .show();
                        }
                        @Override
                        public void onComplete() {}
                    });
            return;
        }

    }
}
