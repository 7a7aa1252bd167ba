/*
 * Shows the shared car selection held in App.getInstance().selectArray and lets each entry be
 * edited: main/vice role toggles, plus buttons that open a picker for duration, distance and
 * count. carArray is pointed at that shared list on every view creation, so entries added in
 * CarListFragment or values set in the picker appear on return. Row edits mutate the shared
 * AVObjects directly. The next button checks every entry and, only after the fine-location
 * permission is granted, opens FullAddressFragment.
 */
package com.misarex.carclient;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.leancloud.AVObject;

import com.jakewharton.rxbinding3.view.RxView;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class ChooseCarsFragment extends Fragment{
    private PublishSubject<Boolean> backSubject = PublishSubject.create();
    private RecyclerView listView;
    /**
     * Aliases App.selectArray rather than copying it, so removing or editing here changes the list
     * that CarListFragment appends to.
     */
    public ArrayList<AVObject> carArray;
    private LayoutInflater mInflater;
    private View currentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A cached view is reused on back-stack returns, so it is detached from its old parent
        // before being returned again.
        if (currentView != null) {
            ViewGroup parent = (ViewGroup) currentView.getParent();
            if (parent != null) {
                parent.removeView(currentView);
            }
        } else {
            mInflater = inflater;
            currentView = inflater.inflate(R.layout.fragment_choose_cars, container, false);
            initView(currentView);
        }
        return currentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs after onCreateView on every view creation, including reuse of the cached view, so
        // the list is re-pointed and refreshed each time this screen reappears. initView has
        // already set listView by then.
        this.carArray = App.getInstance().selectArray;
        listView.getAdapter().notifyDataSetChanged();
    }

    private void initView(View currentView) {
        listView = currentView.findViewById(R.id.listView);
        listView.setLayoutManager(new LinearLayoutManager(this.getContext()));
        MyAdapter adapter = new MyAdapter();
        listView.setAdapter(adapter);
        // Only the first click in each 1000 ms window reaches backSubject, so a double tap pops
        // once.
        RxView.clicks(currentView.findViewById(R.id.backBtn)).throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe(v->backSubject.onNext(true));
        backSubject.subscribe(v->{
            FragmentManager fm = getActivity().getSupportFragmentManager();
            if (fm.getBackStackEntryCount()>0) fm.popBackStack();
        });

        currentView.findViewById(R.id.helpGuideBtn).setOnClickListener(v->{
            // The preview page is configured through App.previewType and setSelectIndex before the
            // transaction is committed.
            App.getInstance().previewType = 1;
            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            ImagePreviewFragment previewPage = new ImagePreviewFragment();
            previewPage.setSelectIndex(2);
            transaction.replace(R.id.fragment_container, previewPage);
            transaction.addToBackStack("home");
            transaction.commit();
        });
        currentView.findViewById(R.id.addBtn).setOnClickListener(v->{
            // Below 10 entries, going back returns to the car list to add more. At 10, a dialog
            // explains the limit, and confirming only closes it.
            if (carArray.size() < 10) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                if (fm.getBackStackEntryCount()>0) fm.popBackStack();
            } else {
                new AlertDialog.Builder(getActivity())
                        .setTitle("提示")
                        .setMessage("最多只能添加10个车型，每个车型允许多位车主报名")
                        .setPositiveButton("好的", null)
                        .create()
                        .show();
            }
        });
        currentView.findViewById(R.id.nextBtn).setOnClickListener(v->{
            // An empty selection stops here with a dialog, before any per-entry checks.
            if (App.getInstance().selectArray.size() <= 0) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("提示")
                        .setMessage("请至少选择一辆车")
                        .setPositiveButton("好的", null)
                        .create()
                        .show();
                return;
            }
            // Entries are checked in order, and the first failing entry shows one dialog and ends
            // the handler. The role check comes before the value check, so an entry with isMain
            // true but count 0 gets the second message.
            for (int i=0; i<App.getInstance().selectArray.size(); i++) {
                AVObject object = App.getInstance().selectArray.get(i);
                int duration = object.getInt("duration");
                int distance = object.getInt("distance");
                int count = object.getInt("count");
                boolean isMain = object.getBoolean("isMain");
                boolean isVice = object.getBoolean("isVice");
                // The toggles below never leave both flags true, so this rejects only entries with
                // neither role chosen.
                if (!isMain && !isVice) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("提示")
                            .setMessage("每个车型都要指定主、副婚车")
                            .setPositiveButton("好的", null)
                            .create()
                            .show();
                    return;
                }

                // Zero is the unset value CarListFragment gives new entries, so any field still at
                // 0 fails, for example duration 3, distance 50, count 0.
                if (duration==0 || distance==0 || count==0) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("提示")
                            .setMessage("每个车型都要选择时长、里程、数量")
                            .setPositiveButton("好的", null)
                            .create()
                            .show();
                    return;
                }
            }

            // Permission is requested only after every entry passes. If it is denied, the dialog's
            // confirm button opens this app's system details settings page.
            RxPermissions rxPermissions = new RxPermissions(this);
            rxPermissions.request(Manifest.permission.ACCESS_FINE_LOCATION)
                    .subscribe(granted -> {
                        if (granted) {
                            FragmentManager fm = getActivity().getSupportFragmentManager();
                            FragmentTransaction transaction = fm.beginTransaction();
                            FullAddressFragment addressPage = new FullAddressFragment();
                            transaction.replace(R.id.fragment_container, addressPage);
                            transaction.addToBackStack("chooseCars");
                            transaction.commit();
                        } else {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("提示")
                                    .setMessage("请开启定位权限，否则地图功能无法使用")
                                    .setPositiveButton("好的", (dialog, which) -> {
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setData(Uri.fromParts("package", getContext().getPackageName(), null));
                                        startActivityForResult(intent,0);
                                    })
                                    .create()
                                    .show();
                        }
                    });
        });
    }

    private class MyViewHolder extends RecyclerView.ViewHolder {
        public MyViewHolder(View view) {
            super(view);
        }
    }

    private class MyAdapter extends RecyclerView.Adapter<MyViewHolder> {

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.fragment_choose_cars_cell, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            View cellView = holder.itemView;
            // The row's AVObject is the shared entry itself, so the put calls below change
            // selectArray directly.
            AVObject carObject = carArray.get(position);

            ImageButton mainBtn = cellView.findViewById(R.id.mainBtn);
            ImageButton viceBtn = cellView.findViewById(R.id.viceBtn);
            Button durationBtn = cellView.findViewById(R.id.durationBtn);
            Button distanceBtn = cellView.findViewById(R.id.distanceBtn);
            Button countBtn = cellView.findViewById(R.id.countBtn);

            TextView seriesNameLbl = cellView.findViewById(R.id.seriesNameLbl);
            seriesNameLbl.setText(carObject.getString("name"));
            // Icons are set from the stored flags on every bind, red when set and gray otherwise,
            // so recycled rows don't keep an earlier row's state.
            mainBtn.setImageDrawable(getResources().getDrawable(carObject.getBoolean("isMain")? R.drawable.ic_main_red:R.drawable.ic_main_gray, null));
            viceBtn.setImageDrawable(getResources().getDrawable(carObject.getBoolean("isVice")? R.drawable.ic_vice_red: R.drawable.ic_vice_gray,null));
            // A zero value shows as a question mark followed by the unit, marking the field as not
            // yet chosen.
            durationBtn.setText(carObject.getInt("duration")!=0? carObject.getInt("duration")+"小时": "?小时");
            distanceBtn.setText(carObject.getInt("distance")!=0? carObject.getInt("distance")+"公里": "?公里");
            countBtn.setText(carObject.getInt("count")!=0? carObject.getInt("count")+"辆": "?辆");

            // Removes by the position captured at bind time, writes the same list back to
            // App.selectArray, and rebinds all rows so the remaining ones get new positions.
            cellView.findViewById(R.id.deleteBtn).setOnClickListener(v->{
                carArray.remove(position);
                App.getInstance().selectArray = carArray;
                listView.getAdapter().notifyDataSetChanged();
            });
            // Turning main on also clears vice, so an entry never has both roles. Turning it off
            // leaves both false, which the next button rejects.
            mainBtn.setOnClickListener(v->{
                boolean isMain = carObject.getBoolean("isMain");
                if (isMain) {
                    mainBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_main_gray, null));
                    carObject.put("isMain",false);
                } else {
                    mainBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_main_red, null));
                    viceBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_vice_gray, null));
                    carObject.put("isVice",false);
                    carObject.put("isMain",true);
                }
                // Stores the same object the put calls already changed, so the list content is the
                // same before and after.
                carArray.set(position, carObject);
                App.getInstance().selectArray = carArray;
            });
            // Mirrors the main toggle: turning vice on clears main, and turning it off leaves
            // neither role set.
            viceBtn.setOnClickListener(v->{
                boolean isVice = carObject.getBoolean("isVice");
                if (isVice) {
                    viceBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_vice_gray, null));
                    carObject.put("isVice",false);
                } else {
                    mainBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_main_gray, null));
                    viceBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_vice_red, null));
                    carObject.put("isMain",false);
                    carObject.put("isVice",true);
                }
                carArray.set(position, carObject);
                App.getInstance().selectArray = carArray;
            });
            durationBtn.setOnClickListener((v)->{
                // The row position goes through App.selectIndex for MixPickerFragment. The
                // duration, distance and count buttons all do the same thing and open the same
                // picker.
                App.getInstance().selectIndex = position;
                FragmentManager manager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.replace(R.id.fragment_container, new MixPickerFragment());
                transaction.addToBackStack("chooseCar");
                transaction.commit();
            });
            distanceBtn.setOnClickListener((v)->{
                App.getInstance().selectIndex = position;
                FragmentManager manager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.replace(R.id.fragment_container, new MixPickerFragment());
                transaction.addToBackStack("chooseCar");
                transaction.commit();
            });
            countBtn.setOnClickListener((v)->{
                App.getInstance().selectIndex = position;
                FragmentManager manager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.replace(R.id.fragment_container, new MixPickerFragment());
                transaction.addToBackStack("chooseCar");
                transaction.commit();
            });
        }

        @Override
        public int getItemCount() {
            return carArray.size();
        }
    }

    public void onDestroy() {
        super.onDestroy();
    }
}
