/*
 * Shows a read-only contract summary built from the order, enrollments and car held on the App
 * singleton, and records acceptance. initView wires a throttled back button and a confirm button
 * that sets App.isConfirmContract and pops the back stack. It then fills eight labels from that
 * shared data, which must already be set when the view is created because each value is read once
 * here.
 */
package com.misarex.carclient;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import cn.leancloud.AVObject;

import com.jakewharton.rxbinding3.view.RxView;

import io.reactivex.subjects.PublishSubject;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ContractFragment extends Fragment {

    private PublishSubject<Boolean> backSubject = PublishSubject.create();

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_contract, container, false);

        this.initView(view);

        return view;
    }

    private void initView(View view) {

        RxView.clicks(view.findViewById(R.id.backBtn)).throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe(unit -> {
            backSubject.onNext(true);
        });

        backSubject.subscribe(x -> {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
            }
        });

        view.findViewById(R.id.confirmBtn).setOnClickListener(v -> {
            App.getInstance().isConfirmContract = true;
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
            }
        });



        AVObject order_GV = App.getInstance().order_GV;
        List<AVObject> enrollArray_GV = App.getInstance().enrollArray_GV;
        AVObject car_GV = App.getInstance().car_GV;
        TextView label1 = view.findViewById(R.id.label1);
        TextView label2 = view.findViewById(R.id.label2);
        TextView label3 = view.findViewById(R.id.label3);
        TextView label4 = view.findViewById(R.id.label4);
        TextView label5 = view.findViewById(R.id.label5);
        TextView label6 = view.findViewById(R.id.label6);
        TextView label7 = view.findViewById(R.id.label7);
        TextView label8 = view.findViewById(R.id.label8);
        // Sums each enrollment's price and joins its driver's plate and color one per line, with
        // no trailing newline. For example, prices 1200.5 and 800 give ¥2000.50, and two
        // enrollments give two plate lines. An empty list gives ¥0.00, blank plates and a count of
        // 0.
        double totalPrice = 0;
        StringBuilder platesText = new StringBuilder();
        for (int i = 0; i < enrollArray_GV.size(); i++) {

            AVObject enroll = enrollArray_GV.get(i);
            // Each enrollment needs a loaded ownerPointer whose driverInfoPointer is loaded too,
            // since plate and color are read from that nested object.
            AVObject driverInfo = enroll.getAVObject("ownerPointer").getAVObject("driverInfoPointer");
            double price = enroll.getDouble("price");
            totalPrice += price;

            String plateItem = String.format("%s (%s)", driverInfo.getString("plateNumber"), driverInfo.getString("color"));
            platesText.append(plateItem);
            if (i < enrollArray_GV.size() - 1) {
                platesText.append("\n");
            }
        }
        // SimpleDateFormat here uses the device's default locale and time zone.
        label1.setText(new SimpleDateFormat("yyyy年MM月dd日").format(order_GV.getDate("weddingDate")));
        label2.setText(String.format("¥%.2f", totalPrice));
        label3.setText("待定（婚礼前由新人填写）");
        label4.setText(order_GV.getString("seriesName"));
        label5.setText(String.format("%d小时%d公里", order_GV.getInt("needDuration"), order_GV.getInt("needDistance")));
        // The car count is the size of the enrollment list, not a field of the order.
        label6.setText(String.format("%d辆", enrollArray_GV.size()));
        label7.setText(platesText.toString());
        // Overtime rates come from car_GV, not from the order or the enrollments.
        label8.setText(String.format("每超一小时每辆车%d元，每超一公里每辆车%d元，（不足一小时按一小时计算，不足一公里按一公里计算）超出费用由婚礼当天司机收取。（合理预定有助于节省费用，提前预定的费用不予退还）", car_GV.getInt("overDuration"), car_GV.getInt("overDistance")));


    }


    public void onDestroy() {
        super.onDestroy();
    }
}
