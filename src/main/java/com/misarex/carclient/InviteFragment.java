/*
 * Shows the invite screen: a back button, links to the face-to-face, rules and bonus screens, and
 * an invite button that opens a full-screen share popup. The popup builds a card with the user's
 * nickname, avatar and a QR code of webURL_GV plus the user's "shortCode". At tap time the popup
 * turns that card into a bitmap through viewToParams and shares it as an image via ShareSDK.
 * setAlpha dims the activity window while the popup is open and restores it when the popup is
 * dismissed. Like the other fragments, the root view is inflated once and reused on later
 * onCreateView calls.
 */
package com.misarex.carclient;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.leancloud.AVFile;
import cn.leancloud.AVUser;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.bumptech.glide.Glide;
import com.jakewharton.rxbinding3.view.RxView;

import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.TimeUnit;

public class InviteFragment extends Fragment {

    private View currentView;
    private LayoutInflater mInflater;

    private PublishSubject<Boolean> backSubject = PublishSubject.create(); //返回Subject

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState
    ) {
        // A reused view is detached from its previous parent first, because adding a view that
        // still has a parent throws.
        if (currentView != null) {
            ViewGroup parent = (ViewGroup) currentView.getParent();
            if (parent != null) {
                parent.removeView(currentView);
            }
        } else {
            mInflater = inflater;
            currentView = inflater.inflate(R.layout.fragment_invite, container,
                    false);
            initView(currentView);
        }
        return currentView;
    }

    private void initView(View currentView) {

        /**
         *返回按钮
         */
        RxView.clicks(currentView.findViewById(R.id.backBtn))
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(unit -> backSubject.onNext(true));
        // The back subject pops the fragment back stack only when it has entries; the clicks
        // feeding it are throttled to one per second.
        backSubject.subscribe(b -> {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            }
        });

        /**
         * 点击邀请
         */
        currentView.findViewById(R.id.inviteBtn).setOnClickListener(v -> {
            showPop(currentView);
        });

        /**
         * 点击面对面
         */
        currentView.findViewById(R.id.faceToFaceBtn)
                .setOnClickListener(v -> {
                    // Each navigation replaces the shared container and adds a back-stack entry
                    // named "invite", so Back returns here.
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.fragment_container,
                                    new ShareFaceToFaceFragment())
                            .addToBackStack("invite")
                            .commit();
                });

        /**
         * 点击规则
         */
        currentView.findViewById(R.id.ruleBtn).setOnClickListener(v -> {

            FragmentTransaction fragmentTransaction = getActivity()
                    .getSupportFragmentManager()
                    .beginTransaction();

            // The type field is set before the commit, so it is in place when the rule screen
            // creates its view.
            RuleFragment frag = new RuleFragment();
            frag.type = "share";
            fragmentTransaction.replace(R.id.fragment_container,
                    frag).addToBackStack("invite");
            fragmentTransaction.commit();
        });

        /**
         * 点击奖励金
         */
        currentView.findViewById(R.id.detailView)
                .setOnClickListener(v -> {
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.fragment_container,
                                    new InviteBonusFragment())
                            .addToBackStack("invite")
                            .commit();
                });

    }

    /**
     * 弹出分享
     */
    private void showPop(View currentView) {
        // The popup view is inflated fresh on each invite tap, so nickname, avatar and QR code are
        // read again from the current user every time.
        View popView = View.inflate(getContext(), R.layout.layout_share_pop_invite,
                null);
        // The popup fills the screen; the last argument makes it focusable so it receives Back and
        // outside touches.
        PopupWindow popWindow = new PopupWindow(popView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        popWindow.setOutsideTouchable(true); // 设置是否允许在外点击使其消失
        popWindow.setFocusable(true); //点击返回，弹窗消失
        // A fully transparent background drawable lets the full-screen popup show the dimmed
        // activity behind it.
        popWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        // 设置弹窗位置
        popWindow.showAtLocation(currentView, Gravity.CENTER, 0, 0);

        // 当弹出Popupwindow时，背景变半透明
        popWindow.setOnDismissListener(() -> setAlpha(1f));
        // Dimming is applied after the dismiss listener is set, so every way of closing the popup
        // restores the alpha to 1.
        setAlpha(0.1f);

        //点击空白，弹窗消失
        popView.setOnClickListener(v -> {
            popWindow.dismiss();
        });

        View shareView = popView.findViewById(R.id.shareView);
        TextView nicknameLbl = popView.findViewById(R.id.nicknameLbl);
        ImageView avaImg = popView.findViewById(R.id.avaImg);
        ImageView qrCodeImg = popView.findViewById(R.id.qrCodeImg);

        nicknameLbl.setText(AVUser.getCurrentUser().getString("nickname"));

        // The QR code encodes webURL_GV followed by the user's shortCode. It relies on the current
        // user and that field being present, and is rendered at 800 by 800 pixels.
        String shortUrl = App.getInstance().webURL_GV + AVUser.getCurrentUser()
                .get("shortCode").toString();
        Bitmap qrCodeImage = QRCodeClass.createQRImage(shortUrl, 800, 800);

        Glide.with(getContext()).load(qrCodeImage).into(qrCodeImg);

        // The avatar is loaded by URL from the user's "ava" file.
        AVFile file = AVUser.getCurrentUser().getAVFile("ava");
        Glide.with(getContext()).load(file.getUrl()).into(avaImg);

        //微信好友
        popView.findViewById(R.id.wechatBgView).setOnClickListener(v -> {
            // The app check runs on each tap, so a client installed while the popup is open is
            // found on the next tap.
            if (App.getInstance().isHaveWeixin()) {
                Platform weixin = ShareSDK.getPlatform(Wechat.NAME);
                weixin.share(viewToParams(shareView));
            } else {
                AlertDialog alertDialog = new AlertDialog.Builder(
                        getActivity()).
                        setTitle("提示")
                        .setMessage("您尚未安装微信")
                        .setPositiveButton("好的", null)
                        .create();
                alertDialog.show();
            }
        });
        //微信朋友圈
        popView.findViewById(R.id.friendBgView).setOnClickListener(v -> {
            if (App.getInstance().isHaveWeixin()) {
                Platform weixin = ShareSDK.getPlatform(WechatMoments.NAME);
                weixin.share(viewToParams(shareView));
            } else {
                AlertDialog alertDialog = new AlertDialog.Builder(
                        getActivity()).
                        setTitle("提示")
                        .setMessage("您尚未安装微信")
                        .setPositiveButton("好的", null)
                        .create();
                alertDialog.show();
            }
        });
        //QQ好友
        popView.findViewById(R.id.qqBgView).setOnClickListener(v -> {
            // QQ sharing uses its own installed check; without the client an alert is shown
            // instead of sharing.
            if (App.getInstance().isHaveQQ()) {
                Platform qq = ShareSDK.getPlatform(QQ.NAME);
                qq.share(viewToParams(shareView));
            } else {
                AlertDialog alertDialog = new AlertDialog.Builder(
                        getActivity()).
                        setTitle("提示")
                        .setMessage("您尚未安装QQ")
                        .setPositiveButton("好的", null)
                        .create();
                alertDialog.show();
            }
        });
        //新浪微博
        popView.findViewById(R.id.weiboBgView).setOnClickListener(v -> {
            // Weibo has no installed check and always hands the image to ShareSDK.
            Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
            weibo.share(viewToParams(shareView));
        });
    }

    /**
     * 将view转换成参数
     *
     * @param iconView
     * @return
     */
    private Platform.ShareParams viewToParams(View iconView) {
        // The drawing cache renders the card as it is currently shown, including the loaded avatar
        // and QR images.
        iconView.setDrawingCacheEnabled(true);
        iconView.buildDrawingCache();
        // The cache bitmap is copied because turning the cache off next destroys it; the copy
        // stays valid for the share call.
        Bitmap bitmap = Bitmap.createBitmap(
                iconView.getDrawingCache());
        iconView.setDrawingCacheEnabled(false);
        Platform.ShareParams sp = new Platform.ShareParams();
        // SHARE_IMAGE sends the rendered card as the image data; the title and text are fixed
        // strings.
        sp.setShareType(Platform.SHARE_IMAGE);
        sp.setTitle("婚车多多");
        sp.setText("婚车多多更新啦");
        sp.setImageData(bitmap);
        return sp;
    }

    /**
     * 设置添加屏幕的背景透明度
     *
     * @param bgAlpha
     */
    private void setAlpha(float bgAlpha) {
        // Changes the alpha of the whole activity window: 0.1 while the popup is up, 1 after it
        // closes.
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        getActivity().getWindow().setAttributes(lp);
    }

    @Override
    public void onDestroy() {
        // Only calls the superclass; no subscriptions or popup are released here.
        super.onDestroy();
    }
}
