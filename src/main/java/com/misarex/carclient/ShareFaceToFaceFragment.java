/*
 * Shows the signed-in user's invite code as text and as a QR code for another person to scan.
 * initView reads shortCode from the current user, appends it to App.webURL_GV, renders that string
 * as an 800 by 800 bitmap through QRCodeClass and hands it to Glide. The back button pops the back
 * stack only when it has entries.
 */
package com.misarex.carclient;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import cn.leancloud.AVUser;

import com.bumptech.glide.Glide;
import com.jakewharton.rxbinding3.view.RxView;

import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.TimeUnit;

public class ShareFaceToFaceFragment extends Fragment {
    private View currentView;
    private PublishSubject<Boolean> backSubject = PublishSubject.create();
    private LayoutInflater mInflater;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the view after first creation, detaching it from its old parent, so initView runs
        // once per instance.
        if (currentView != null) {
            ViewGroup parent = (ViewGroup) currentView.getParent();
            if (parent != null) {
                parent.removeView(currentView);
            }
        } else {
            mInflater = inflater;
            currentView = inflater.inflate(R.layout.fragment_share_face_to_face, container, false);
            this.initView(currentView);
        }
        return currentView;
    }

    private void initView(View view) {
        //返回点击处理
        RxView.clicks(view.findViewById(R.id.backBtn))
                .throttleFirst(1000, TimeUnit.MILLISECONDS)   //1秒中防抖
                .subscribe((v1) -> {
                    backSubject.onNext(true);
                });
        backSubject.subscribe((v1) -> {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0) fm.popBackStack();
        });

        // Needs a signed-in user, since getCurrentUser() is dereferenced directly; the code is an
        // int, so it is printed without padding.
        int shortCode = AVUser.getCurrentUser().getInt("shortCode");

        TextView shareTxt = view.findViewById(R.id.shortCodeLbl);
        shareTxt.setText("专属邀请码：" + shortCode);

        //1.二维码内容：网页地址加邀请码
        String url = App.getInstance().webURL_GV + shortCode;
        //2.生成二维码图片
        Bitmap bitmap = QRCodeClass.createQRImage(url, 800, 800);
        //3.展示二维码图片
        ImageView shareQrCodeImg = view.findViewById(R.id.qrCodeImg);
        // The QR content is webURL_GV followed directly by the code with no separator, so code
        // 4821 appends just 4821; Glide then shows the generated bitmap.
        Glide.with(getContext()).load(bitmap).into(shareQrCodeImg);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
