/*
 * Shows a screen that shares one bundled image to four social platforms through ShareSDK, or saves
 * that image as a JPEG to external storage. onCreateView inflates the layout once and calls
 * initView. initView decodes the image into the image field and builds one ShareParams object that
 * all four share listeners use. It also wires the back, cancel and save buttons. Back goes through
 * backSubject, and both back and cancel pop the activity's back stack only when it has an entry.
 */
package com.misarex.carclient;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.jakewharton.rxbinding3.view.RxView;

import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class ShareFragment extends Fragment {
    /**
     * Carries throttled back-button clicks to the single subscriber set up in initView, and that
     * subscriber pops the back stack.
     */
    private PublishSubject<Boolean> backSubject = PublishSubject.create();

    /**
     * Kept across view recreation, so returning through the back stack reuses the same view and
     * the listeners already wired on it.
     */
    private View currentView;
    private LayoutInflater mInflater;

    /**
     * Decoded once in initView, then used both for the share parameters and by the save handler.
     */
    private Bitmap image;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A non-null view means initView already ran. Detaching the view from its old parent lets
        // it be returned again, since adding a view that still has a parent throws. Skipping
        // initView stops listeners and subscriptions from being added twice.
        if (currentView != null) {
            ViewGroup parent = (ViewGroup) currentView.getParent();
            if (parent != null) {
                parent.removeView(currentView);
            }
        }else {
            mInflater = inflater;
            currentView = inflater.inflate(R.layout.fragment_share, container, false);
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
        // throttleFirst above lets only the first click in each 1000 ms window through, so a
        // double tap pops at most one entry. When the stack is empty nothing is popped.
        backSubject.subscribe(v -> {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            }
        });

        // 获取要分享的图片
        image = BitmapFactory.decodeResource(getResources(), R.drawable.logo_client);

        // 要分享的参数
        Platform.ShareParams shareParams = new Platform.ShareParams();
        // Image share type, with the bitmap passed as raw data. The same object goes to every
        // platform below, so a change here affects all four.
        shareParams.setShareType(Platform.SHARE_IMAGE);
        shareParams.setTitle("婚车多多");
        shareParams.setText("婚车多多更新啦");
        shareParams.setImageData(image);

        // 微信好友
        currentView.findViewById(R.id.wechatBgView).setOnClickListener(v -> {
            Platform platformWechat = ShareSDK.getPlatform(Wechat.NAME);
            platformWechat.share(shareParams);
        });

        // 朋友圈
        currentView.findViewById(R.id.friendBgView).setOnClickListener(v -> {
            Platform platformWechat = ShareSDK.getPlatform(WechatMoments.NAME);
            platformWechat.share(shareParams);
        });

        // QQ
        currentView.findViewById(R.id.qqBgView).setOnClickListener(v -> {
            Platform platformQQ = ShareSDK.getPlatform(QQ.NAME);
            platformQQ.share(shareParams);
        });

        // 新浪微博
        currentView.findViewById(R.id.weiboBgView).setOnClickListener(v -> {
            Platform platformWeibo = ShareSDK.getPlatform(SinaWeibo.NAME);
            platformWeibo.share(shareParams);
        });

        // 取消返回
        currentView.findViewById(R.id.cancelBtn).setOnClickListener(v -> {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            }
        });

        // 保存图片
        currentView.findViewById(R.id.saveBtn).setOnClickListener(v -> {
            try {
                SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMddHHmmss");
                Date dt = new Date();
                String str = sdf2.format(dt);

                // The 14-digit yyyyMMddHHmmss timestamp names the file. Two saves within the same
                // second therefore use the same name, and the second overwrites the first.
                String fileName = android.os.Environment.getExternalStorageDirectory() + "/share" + str + ".jpg";
                File file = new File(fileName);
                // try-with-resources closes the stream before the success dialog appears. A
                // failure to open or write the file lands in the IOException branch, which shows
                // the exception's message.
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    image.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                }

                new AlertDialog.Builder(getActivity())
                        .setTitle("提示")
                        .setMessage("图片保存成功")
                        .setPositiveButton("好的", null)
                        .create().show();

            } catch (IOException e) {
                e.printStackTrace();
                new AlertDialog.Builder(getActivity())
                        .setTitle("图片保存失败")
                        .setMessage(e.getLocalizedMessage())
                        .setPositiveButton("好的", null)
                        .create().show();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
