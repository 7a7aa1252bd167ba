/*
 * Shows one driver's profile: avatar, six car photos, name, car details, intro and a star rating.
 * onCreateView inflates the layout once and reuses it afterwards. initView wires throttled taps on
 * the back button and on each image, then calls loadData. loadData fetches the driver user
 * together with the objects behind its info and car-photo pointers, and passes the result to
 * showData. showData fills the views and rebuilds avaUrlArray, picUrlArray and picIndexArray. The
 * tap handlers later hand these to ImagePreviewFragment through App, as the URL list and the start
 * index.
 */
package com.misarex.carclient;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.leancloud.AVFile;
import cn.leancloud.AVObject;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.jakewharton.rxbinding3.view.RxView;
import com.kongzue.dialog.v2.WaitDialog;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DriverCenterFragment extends Fragment {

    private LayoutInflater mInflater;
    /**
     * Cached root view, null until the first onCreateView; later calls return this same view
     * instead of inflating again.
     */
    private View currentView;
    /**
     * Back taps are routed through this subject, and its single subscriber in initView pops the
     * back stack.
     */
    private PublishSubject<Boolean> backSubject = PublishSubject.create();
    /**
     * Holds zero or one avatar URL, filled by showData; the list itself, not a copy, is assigned
     * to App.imageUrlArray_GV when the avatar is tapped.
     */
    private List<String> avaUrlArray = new ArrayList<>();
    /**
     * Car photo URLs in slot order, holding only the slots that have a file, so it has no gaps;
     * picIndexArray maps each slot into it.
     */
    private List<String> picUrlArray = new ArrayList<>();
    // For each car photo slot, the position of its photo in picUrlArray, or -1 when it has none.
    private int[] picIndexArray = {-1, -1, -1, -1, -1, -1};


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (currentView != null) {
            // A View can have only one parent, so the cached view is detached from its old
            // container before being returned for the new one; otherwise adding it again would
            // throw.
            ViewGroup parent = (ViewGroup) currentView.getParent();
            if (parent != null) {
                parent.removeView(currentView);
            }
        } else {
            mInflater = inflater;
            currentView = inflater.inflate(R.layout.fragment_driver_center, container, false);
            // Runs only on the first inflation, so click subscriptions and the fetch happen once
            // per fragment instance even when the view is shown again after returning from the
            // back stack.
            initView(currentView);
        }
        return currentView;
    }

    private void initView(View view){

        //返回
        RxView.clicks(view.findViewById(R.id.backBtn))
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(unit -> {
                    // throttleFirst passes the first tap and drops any others in the next 1000 ms,
                    // so a double tap pops only one entry.
                    backSubject.onNext(true);
                });
        backSubject.subscribe(b -> {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            // With an empty back stack nothing happens, and this fragment stays on screen.
            if(fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            }
        });

        //头像图片预览
        RxView.clicks(view.findViewById(R.id.avaImg))
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(unit -> {
                    // previewType and the shared list are set before the emptiness check, so they
                    // change even when no preview opens.
                    App.getInstance().previewType = 0;
                    App.getInstance().imageUrlArray_GV = avaUrlArray;
                    // Empty until showData has found an avatar file, so a tap before the fetch
                    // returns, or on a driver with no avatar, does nothing.
                    if (App.getInstance().imageUrlArray_GV.size() == 0) {
                        return;
                    }
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    ImagePreviewFragment fragment = new ImagePreviewFragment();
                    // The avatar is the only entry in its list, so the preview starts at 0.
                    fragment.setSelectIndex(0);
                    // Replacing with addToBackStack lets the preview's back return here, and
                    // onCreateView then reuses currentView.
                    transaction.replace(R.id.fragment_container,
                            fragment)
                            .addToBackStack("driverCenter")
                            .commit();
                });

        //车辆图片1预览
        RxView.clicks(view.findViewById(R.id.picImg1))
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(unit -> {
                    App.getInstance().previewType = 0;
                    App.getInstance().imageUrlArray_GV = picUrlArray;
                    // A slot still at -1 has no file in the fetched data, or the fetch has not
                    // finished, so the tap is ignored.
                    if (picIndexArray[0] < 0) {
                        return;
                    }
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    ImagePreviewFragment fragment = new ImagePreviewFragment();
                    // The index is this slot's position in picUrlArray, which skips slots with no
                    // file; a slot with no file opens no preview.
                    fragment.setSelectIndex(picIndexArray[0]);
                    transaction.replace(R.id.fragment_container,
                            fragment)
                            .addToBackStack("driverCenter")
                            .commit();
                });

        //车辆图片2预览
        RxView.clicks(view.findViewById(R.id.picImg2))
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(unit -> {
                    App.getInstance().previewType = 0;
                    App.getInstance().imageUrlArray_GV = picUrlArray;
                    if (picIndexArray[1] < 0) {
                        return;
                    }
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    ImagePreviewFragment fragment = new ImagePreviewFragment();
                    // Same mapping rule: the index is this slot's own photo in picUrlArray.
                    fragment.setSelectIndex(picIndexArray[1]);
                    transaction.replace(R.id.fragment_container,
                            fragment)
                            .addToBackStack("driverCenter")
                            .commit();
                });

        //车辆图片3预览
        RxView.clicks(view.findViewById(R.id.picImg3))
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(unit -> {
                    App.getInstance().previewType = 0;
                    App.getInstance().imageUrlArray_GV = picUrlArray;
                    if (picIndexArray[2] < 0) {
                        return;
                    }
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    ImagePreviewFragment fragment = new ImagePreviewFragment();
                    fragment.setSelectIndex(picIndexArray[2]);
                    transaction.replace(R.id.fragment_container,
                            fragment)
                            .addToBackStack("driverCenter")
                            .commit();
                });

        //车辆图片4预览
        RxView.clicks(view.findViewById(R.id.picImg4))
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(unit -> {
                    App.getInstance().previewType = 0;
                    App.getInstance().imageUrlArray_GV = picUrlArray;
                    if (picIndexArray[3] < 0) {
                        return;
                    }
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    ImagePreviewFragment fragment = new ImagePreviewFragment();
                    fragment.setSelectIndex(picIndexArray[3]);
                    transaction.replace(R.id.fragment_container,
                            fragment)
                            .addToBackStack("driverCenter")
                            .commit();
                });

        //车辆图片5预览
        RxView.clicks(view.findViewById(R.id.picImg5))
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(unit -> {
                    App.getInstance().previewType = 0;
                    App.getInstance().imageUrlArray_GV = picUrlArray;
                    if (picIndexArray[4] < 0) {
                        return;
                    }
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    ImagePreviewFragment fragment = new ImagePreviewFragment();
                    fragment.setSelectIndex(picIndexArray[4]);
                    transaction.replace(R.id.fragment_container,
                            fragment)
                            .addToBackStack("driverCenter")
                            .commit();
                });

        //车辆图片6预览
        RxView.clicks(view.findViewById(R.id.picImg6))
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(unit -> {
                    App.getInstance().previewType = 0;
                    App.getInstance().imageUrlArray_GV = picUrlArray;
                    if (picIndexArray[5] < 0) {
                        return;
                    }
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    ImagePreviewFragment fragment = new ImagePreviewFragment();
                    // Slots 3 to 6 repeat the slot 1 pattern, each reading its own picIndexArray
                    // entry.
                    fragment.setSelectIndex(picIndexArray[5]);
                    transaction.replace(R.id.fragment_container,
                            fragment)
                            .addToBackStack("driverCenter")
                            .commit();
                });


        //加载数据
        loadData();

    }

    // 加载数据
    private void loadData() {

        // The dialog is closed in both onNext and onError, so it never outlives the fetch.
        WaitDialog.show(getContext(), "加载中");

        // Builds a reference to the user by id only; fetchInBackground with the two pointer keys
        // also loads the pointed objects, so showData can read their fields without another
        // request.
        AVObject user = AVObject.createWithoutData("_User", App.getInstance().driverId_GV);
        user
                .fetchInBackground("driverInfoPointer,driverCarPicPointer")
                .subscribe(new Observer<AVObject>() {
                    public void onSubscribe(Disposable disposable) {

                    }
                    public void onNext(AVObject avObject) {
                        WaitDialog.dismiss();
                        // If the fragment is no longer attached when the response arrives, the
                        // views are left alone.
                        if (getActivity() == null) return;
                        showData(avObject);
                    }
                    public void onError(Throwable throwable) {
                        WaitDialog.dismiss();
                        if (getActivity() == null) return;
                        // The error text comes from App.getErrorMessage; the page stays, with the
                        // views in their layout state.
                        new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage(App.getInstance().getErrorMessage(throwable)).setPositiveButton("好的", null).create().show();
                    }
                    public void onComplete() {

                    }
                });

    }

    //展示数据
    private void showData(AVObject driver) {

        ImageView avaImage = currentView.findViewById(R.id.avaImg);
        ImageView picImage1 = currentView.findViewById(R.id.picImg1);
        ImageView picImage2 = currentView.findViewById(R.id.picImg2);
        ImageView picImage3 = currentView.findViewById(R.id.picImg3);
        ImageView picImage4 = currentView.findViewById(R.id.picImg4);
        ImageView picImage5 = currentView.findViewById(R.id.picImg5);
        ImageView picImage6 = currentView.findViewById(R.id.picImg6);

        ImageView starImage1 = currentView.findViewById(R.id.starImg1);
        ImageView starImage2 = currentView.findViewById(R.id.starImg2);
        ImageView starImage3 = currentView.findViewById(R.id.starImg3);
        ImageView starImage4 = currentView.findViewById(R.id.starImg4);
        ImageView starImage5 = currentView.findViewById(R.id.starImg5);

        TextView nameLabel = currentView.findViewById(R.id.nameLbl);
        TextView colorLabel = currentView.findViewById(R.id.colorLbl);
        TextView seriesNameLabel = currentView.findViewById(R.id.seriesNameLbl);
        TextView plateNumberLabel = currentView.findViewById(R.id.plateNumberLbl);
        TextView introLabel = currentView.findViewById(R.id.introLbl);
        TextView scoreLabel = currentView.findViewById(R.id.scoreLbl);
        TextView finishCountLabel = currentView.findViewById(R.id.finishCountLbl);
        TextView scoreLabel1 = currentView.findViewById(R.id.scoreLbl1);
        TextView scoreLabel2 = currentView.findViewById(R.id.scoreLbl2);
        TextView scoreLabel3 = currentView.findViewById(R.id.scoreLbl3);
        TextView scoreLabel4 = currentView.findViewById(R.id.scoreLbl4);
        TextView scoreLabel5 = currentView.findViewById(R.id.scoreLbl5);

        // Source of the name, color, series, plate, intro and the five star counts used below.
        AVObject driverInfo = driver.getAVObject("driverInfoPointer");

        AVObject driverCarPic = driver.getAVObject("driverCarPicPointer");
        System.out.println("driverCarPic = " + driverCarPic);

        // One transformation shared by every image: center crop to the view's size, then round the
        // corners with radius 20.
        MultiTransformation multi = new MultiTransformation(new CenterCrop(),new RoundedCorners(20));

        // The avatar load here checks the URL for null; the load below does it again and also
        // records the URL for preview.
        AVFile driverAvaFile = driver.getAVFile("ava");
        if(driverAvaFile != null && driverAvaFile.getUrl() != null){
            Glide.with(getContext())
                    .load(driverAvaFile.getUrl())
                    .placeholder(R.drawable.pp) //占位图
                    .apply(RequestOptions.bitmapTransform(multi))  //设置自定义变换
                    .into(avaImage);
        }

        // The lists and the slot map are rebuilt from this fetch only, so stale entries from
        // earlier data cannot shift preview indexes.
        avaUrlArray.clear();
        picUrlArray.clear();
        Arrays.fill(picIndexArray, -1);

        AVFile ava = driver.getAVFile("ava");
        AVFile picFile1 = driverCarPic.getAVFile("carPic001");
        AVFile picFile2 = driverCarPic.getAVFile("carPic002");
        AVFile picFile3 = driverCarPic.getAVFile("carPic003");
        AVFile picFile4 = driverCarPic.getAVFile("carPic004");
        AVFile picFile5 = driverCarPic.getAVFile("carPic005");
        AVFile picFile6 = driverCarPic.getAVFile("carPic006");

        if(ava != null){
            avaUrlArray.add(ava.getUrl());
            Glide.with(getContext())
                    .load(ava.getUrl())
                    .placeholder(R.drawable.pp) //占位图
                    .apply(RequestOptions.bitmapTransform(multi))  //设置自定义变换
                    .into(avaImage);
        }
        if(picFile1 != null){
            // The slot's index is the list size before adding. Example: files only in slots 2, 3
            // and 5 give indexes 0, 1 and 2 for those slots, and -1 for slots 1, 4 and 6.
            picIndexArray[0] = picUrlArray.size();
            picUrlArray.add(picFile1.getUrl());

            Glide.with(getContext())
                    .load(picFile1.getUrl())
                    .placeholder(R.drawable.car_forward) //占位图
                    .apply(RequestOptions.bitmapTransform(multi))  //设置自定义变换
                    .into(picImage1);
        }
        // A missing file leaves the image with what the layout set, because Glide is only called
        // when a file exists.
        if(picFile2 != null){
            picIndexArray[1] = picUrlArray.size();
            picUrlArray.add(picFile2.getUrl());

            Glide.with(getContext())
                    .load(picFile2.getUrl())
                    .placeholder(R.drawable.car_after) //占位图
                    .apply(RequestOptions.bitmapTransform(multi))  //设置自定义变换
                    .into(picImage2);
        }
        if(picFile3 != null){
            picIndexArray[2] = picUrlArray.size();
            picUrlArray.add(picFile3.getUrl());

            Glide.with(getContext())
                    .load(picFile3.getUrl())
                    .placeholder(R.drawable.car_left_front) //占位图
                    .apply(RequestOptions.bitmapTransform(multi))  //设置自定义变换
                    .into(picImage3);
        }
        if(picFile4 != null){
            picIndexArray[3] = picUrlArray.size();
            picUrlArray.add(picFile4.getUrl());

            Glide.with(getContext())
                    .load(picFile4.getUrl())
                    .placeholder(R.drawable.car_right_back) //占位图
                    .apply(RequestOptions.bitmapTransform(multi))  //设置自定义变换
                    .into(picImage4);
        }
        if(picFile5 != null){
            picIndexArray[4] = picUrlArray.size();
            picUrlArray.add(picFile5.getUrl());

            Glide.with(getContext())
                    .load(picFile5.getUrl())
                    .placeholder(R.drawable.car_front_seat) //占位图
                    .apply(RequestOptions.bitmapTransform(multi))  //设置自定义变换
                    .into(picImage5);
        }
        if(picFile6 != null){
            picIndexArray[5] = picUrlArray.size();
            picUrlArray.add(picFile6.getUrl());

            Glide.with(getContext())
                    .load(picFile6.getUrl())
                    .placeholder(R.drawable.car_back_seat) //占位图
                    .apply(RequestOptions.bitmapTransform(multi))  //设置自定义变换
                    .into(picImage6);
        }

        // Text fields are set straight from driverInfo strings.
        nameLabel.setText(driverInfo.getString("driverName"));
        colorLabel.setText(driverInfo.getString("color"));
        seriesNameLabel.setText(driverInfo.getString("seriesName"));
        plateNumberLabel.setText(driverInfo.getString("plateNumber"));

        // The intro is shown after a fixed label prefix.
        introLabel.setText(String.format("车辆简介：%s", driverInfo.getString("intro")));

        int starCount1 = driverInfo.getInt("star1");
        int starCount2 = driverInfo.getInt("star2");
        int starCount3 = driverInfo.getInt("star3");
        int starCount4 = driverInfo.getInt("star4");
        int starCount5 = driverInfo.getInt("star5");
        // Total finished orders is the sum of the five rating buckets, where starN counts ratings
        // of N stars.
        int finishCount = starCount1 + starCount2 + starCount3 + starCount4 + starCount5;
        // Weighted mean of the ratings, with no orders counting as 5.0. Example: counts 0, 0, 1,
        // 2, 7 give 10 orders and (3 + 8 + 35) / 10 = 4.6.
        float score = finishCount == 0 ? 5.0f : (starCount1 * 1 + starCount2 * 2 + starCount3 * 3 + starCount4 * 4 + starCount5 * 5) / (float) finishCount;

        // One decimal place, so 4.6 shows as "4.6" and 5 shows as "5.0".
        scoreLabel.setText(String.format("%.1f", score));
        finishCountLabel.setText(String.format("%d单", finishCount));

        scoreLabel1.setText(String.format("%d", starCount1));
        scoreLabel2.setText(String.format("%d", starCount2));
        scoreLabel3.setText(String.format("%d", starCount3));
        scoreLabel4.setText(String.format("%d", starCount4));
        scoreLabel5.setText(String.format("%d", starCount5));

        // Star N turns yellow when score >= N, so 4.6 lights stars 1 to 4 and leaves star 5 gray;
        // no partial stars are drawn.
        starImage1.setImageDrawable(getResources().getDrawable(score >= 1 ? R.drawable.ic_star_yellow : R.drawable.ic_star_gray, null));
        starImage2.setImageDrawable(getResources().getDrawable(score >= 2 ? R.drawable.ic_star_yellow : R.drawable.ic_star_gray, null));
        starImage3.setImageDrawable(getResources().getDrawable(score >= 3 ? R.drawable.ic_star_yellow : R.drawable.ic_star_gray, null));
        starImage4.setImageDrawable(getResources().getDrawable(score >= 4 ? R.drawable.ic_star_yellow : R.drawable.ic_star_gray, null));
        starImage5.setImageDrawable(getResources().getDrawable(score >= 5 ? R.drawable.ic_star_yellow : R.drawable.ic_star_gray, null));

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


}
