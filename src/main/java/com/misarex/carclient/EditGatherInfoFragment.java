/*
 * Lets the user edit an order's gathering point: time, address with coordinates, house number,
 * contact name and phone. It saves them through the editGatherInfo_client cloud function for the
 * order in App.orderObjectId_GV. The time comes from a TimePickerDialog. loadData copies the
 * address and coordinates from App.gather_GV each time the view state is restored. The address
 * button opens MapFragment after setting whichAddress in App.order_GV. The OK button reads the
 * text fields, validates everything, calls the function, and pops back only when the result
 * reports success.
 */
package com.misarex.carclient;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import cn.leancloud.AVCloud;
import cn.leancloud.AVObject;

import com.jakewharton.rxbinding3.view.RxView;
import com.kongzue.dialog.v2.WaitDialog;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class EditGatherInfoFragment extends Fragment {

    /**
     * Cached root view; onCreateView inflates and wires it once, then detaches and returns it
     * again on later calls.
     */
    private View currentView;
    private PublishSubject<Boolean> backSubject = PublishSubject.create();
    /**
     * Null until a time is chosen in the picker; the save check rejects null.
     */
    private String gatherTime;
    private String gatherAddress;
    private String gatherHouseNumber;
    private String gatherName;
    private String gatherPhone;
    /**
     * 0 means no coordinates have been loaded; the save check treats either coordinate equal to 0
     * as missing.
     */
    private double gatherLatitude = 0;
    private double gatherLongitude = 0;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (currentView != null) {
            ViewGroup parent = (ViewGroup) currentView.getParent();
            if (parent != null) {
                parent.removeView(currentView);
            }
        } else {
            currentView = inflater.inflate(R.layout.fragment_edit_gather_info, container, false);
            initView(currentView);
        }
        return currentView;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Called on each restore, including a return from the back stack, so address and
        // coordinates are re-read from App.gather_GV after the map screen closes.
        loadData();
    }

    private void initView(View view){

        //返回
        RxView.clicks(view.findViewById(R.id.backBtn))
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(unit -> {
                    backSubject.onNext(true);
                });
        backSubject.subscribe(b -> {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            if(fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            }
        });

        //集合帮助
        view.findViewById(R.id.helpGuideBtn).setOnClickListener(view1 -> {
            // Opens the preview in mode 1 at index 6, pushed under back stack name "home".
            App.getInstance().previewType = 1;
            ImagePreviewFragment fragment = new ImagePreviewFragment();
            fragment.setSelectIndex(6);

            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,
                    fragment)
                    .addToBackStack("home")
                    .commit();

        });

        //获取集合时间
        Button button = view.findViewById(R.id.timeBtn);
        button.setOnClickListener(view1 -> {
            // The picker opens at 08:00 in 24-hour mode and fills gatherTime only when a time is
            // set.
            TimePickerDialog dialog = new TimePickerDialog(getContext(),
                    android.R.style.Theme_DeviceDefault_Light_Dialog,
                    (timePicker, hourOfDay, minute) -> {
                        // The prefix depends on the hour, but the hour itself stays 24-hour.
                        // Example: 14:05 gives "下午 14时05分" and 8:00 gives "上午 08时00分".
                        gatherTime = String.format("%s %02d时%02d分", hourOfDay < 12 ? "上午" : "下午", hourOfDay, minute);
                        button.setText(gatherTime);
                    }, 8, 0, true);
            dialog.show();
        });

        //获取集合地址
        view.findViewById(R.id.addressBtn).setOnClickListener(view1 -> {
            //进入编辑集合地址界面
            App.getInstance().order_GV.put("whichAddress", "集合地址");
            // whichAddress is set before the transaction, so the map screen can read it when it
            // starts.
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new MapFragment())
                    .addToBackStack("editGatherInfo")
                    .commit();
        });

        //保存
        view.findViewById(R.id.okBtn).setOnClickListener(view1 -> {

            // The text fields are read only when OK is tapped; typing alone does not change these
            // fields.
            gatherHouseNumber = ((EditText) view.findViewById(R.id.houseNumberTxt)).getText().toString();
            gatherName = ((EditText) view.findViewById(R.id.nameTxt)).getText().toString();
            gatherPhone = ((EditText) view.findViewById(R.id.phoneTxt)).getText().toString();

            // Nulls are checked before the trim calls below, which would throw on null.
            if (gatherTime == null || gatherAddress == null || gatherName == null || gatherPhone == null) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("提示")
                        .setMessage("所有信息均要填写")
                        .setPositiveButton("好的", (dialog, which) -> {
                        })
                        .create()
                        .show();
                return;
            }

            gatherTime = gatherTime.trim();
            gatherAddress = gatherAddress.trim();
            gatherHouseNumber = gatherHouseNumber.trim();
            gatherName = gatherName.trim();
            gatherPhone = gatherPhone.trim();
            // After trimming, blank time, address, name or phone, or a zero coordinate, is
            // rejected; the house number may be blank.
            if (gatherTime.equals("") || gatherAddress.equals("") || gatherName.equals("") || gatherPhone.equals("") || gatherLatitude == 0 || gatherLongitude == 0) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("提示")
                        .setMessage("所有信息均要填写")
                        .setPositiveButton("好的", (dialog, which) -> {
                        })
                        .create()
                        .show();
                return;
            }

            // Only the length is checked, so any 11 characters pass.
            if(gatherPhone.length() != 11){
                new AlertDialog.Builder(getActivity())
                        .setTitle("提示")
                        .setMessage("手机号格式不正确")
                        .setPositiveButton("好的", (dialog, which) -> {
                        })
                        .create()
                        .show();
                return;
            }

            WaitDialog.show(getContext(), "加载中");
            // Every value is sent, including the coordinates as doubles and the order id from App.
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("orderObjectId", App.getInstance().orderObjectId_GV);
            params.put("gatherTime", gatherTime);
            params.put("gatherAddress", gatherAddress);
            params.put("gatherHouseNumber", gatherHouseNumber);
            params.put("gatherName", gatherName);
            params.put("gatherPhone", gatherPhone);
            params.put("gatherLatitude", gatherLatitude);
            params.put("gatherLongitude", gatherLongitude);
            AVCloud
                    .callFunctionInBackground("editGatherInfo_client", params)
                    .subscribe(new Observer<Object>() {
                        public void onSubscribe(Disposable disposable) {}
                        public void onNext(Object resultMap) {
                            WaitDialog.dismiss();
                            if (getActivity() == null) return;
                            // The result is read as a map whose isSuccess entry must be a Boolean.
                            boolean isSuccess = ((Boolean) ((HashMap<String, Object>) resultMap).get("isSuccess"));
                            if(isSuccess){
                                // On success one back stack entry is popped, if any; no values are
                                // written back to App here.
                                FragmentManager fm = getActivity().getSupportFragmentManager();
                                if(fm.getBackStackEntryCount() > 0) {
                                    fm.popBackStack();
                                }
                            }else{
                                new AlertDialog.Builder(getActivity())
                                        .setTitle("提示")
                                        .setMessage("集合信息保存失败")
                                        .setPositiveButton("好的", (dialog12, which) -> {
                                        })
                                        .create()
                                        .show();
                            }
                        }
                        // A failed call shows the same notice as a refused save, and the form stays
                        // open with its values.
                        public void onError(Throwable throwable) {
                            WaitDialog.dismiss();
                            System.out.println("修改集合信息失败" + throwable);
                            if (getActivity() == null) return;
                            new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage("集合信息保存失败").setPositiveButton("好的", null).create().show();
                        }
                        public void onComplete() {}
                    });

        });


    }

    // 加载数据
    private void loadData(){
        // Shared object held in App; loadData changes nothing when it has no gatherAddress.
        AVObject gather = App.getInstance().gather_GV;

        //修改地址
        if(gather.getString("gatherAddress") != null){
            // Address and both coordinates are copied together, so a loaded address always comes
            // with its coordinates.
            gatherAddress = gather.getString("gatherAddress");
            gatherLatitude = gather.getDouble("gatherLatitude");
            gatherLongitude = gather.getDouble("gatherLongitude");
            ((Button)currentView.findViewById(R.id.addressBtn)).setText(gatherAddress);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


}
