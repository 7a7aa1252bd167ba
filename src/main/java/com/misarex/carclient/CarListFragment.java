/*
 * Fetches all brands and cars in one cloud-function call, builds one tappable cell per brand, and
 * lists only the selected brand's cars in a RecyclerView. onCreateView inflates once and hands
 * back the cached view on later calls, so initView and the network load run only the first time.
 * The response fills brandArray and allCarArray, and loadCarListView copies the matching cars into
 * carArray, which the adapter reads. Tapping a car picture stores its name on the App singleton
 * and opens CarDetailFragment. The add button appends a new entry to the App's shared selectArray
 * while it holds fewer than 10, then opens ChooseCarsFragment.
 */
package com.misarex.carclient;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.leancloud.AVCloud;
import cn.leancloud.AVFile;
import cn.leancloud.AVObject;

import com.bumptech.glide.Glide;
import com.jakewharton.rxbinding3.view.RxView;
import com.kongzue.dialog.v2.WaitDialog;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class CarListFragment extends Fragment{
    /**
     * Throttled back-button clicks are pushed into this subject, and its single subscriber pops
     * the fragment back stack when it has entries.
     */
    private PublishSubject<Boolean> backSubject = PublishSubject.create();
    private LayoutInflater mInflater;
    /**
     * brandArray and allCarArray are replaced wholesale by the server response; carArray is the
     * filtered subset that the adapter reads and is refilled in place on each brand change.
     */
    private ArrayList<AVObject> brandArray = new ArrayList<>();
    private ArrayList<AVObject> allCarArray = new ArrayList<>();
    private ArrayList<AVObject> carArray = new ArrayList<>();
    private RecyclerView carListView;
    private LinearLayout brandBgView;
    /**
     * Track the highlighted brand: the first brand is selected after loading, and a tap turns the
     * previous label back to dark gray before highlighting the new one.
     */
    private String selectBrand;
    private TextView selectTextView;
    private View currentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Returning from the back stack calls this again. The cached view is detached from its old
        // parent first, because a view can have only one parent and adding it again would throw.
        if (currentView != null) {
            ViewGroup parent = (ViewGroup) currentView.getParent();
            if (parent != null) {
                parent.removeView(currentView);
            }
        } else {
            // Kept because brand cells and adapter rows are inflated later with this same
            // inflater.
            mInflater = inflater;
            currentView = inflater.inflate(R.layout.fragment_car_list, container, false);
            initView(currentView);
        }
        return currentView;
    }

    private void initView(View currentView) {
        // throttleFirst lets the first click through and drops any others within 1000 ms, so a
        // double tap pops only one entry.
        RxView.clicks(currentView.findViewById(R.id.backBtn)).throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe(v->backSubject.onNext(true));
        backSubject.subscribe(v->{
            FragmentManager fm = getActivity().getSupportFragmentManager();
            if (fm.getBackStackEntryCount()>0) fm.popBackStack();
        });
        brandBgView = currentView.findViewById(R.id.brandBgView);

        carListView = currentView.findViewById(R.id.carListView);
        carListView.setLayoutManager(new LinearLayoutManager(this.getContext()));

        MyAdapter adapter = new MyAdapter();
        carListView.setAdapter(adapter);
        // Fresh empty lists give the adapter an item count of 0 until the response arrives.
        this.allCarArray = new ArrayList<>();
        this.carArray = new ArrayList<>();

        loadData();
    }

    private void loadData() {
        // The wait dialog is dismissed in both onNext and onError, so it closes whether the call
        // succeeds or fails.
        WaitDialog.show(getContext(),"加载中");

        AVCloud.callRPCInBackground("getBrandAndCarList", new HashMap()).subscribe(new Observer<Object>(){
            @Override
            public void onSubscribe(Disposable disposable) {

            }

            @Override
            public void onNext(Object object) {
                WaitDialog.dismiss();
                // The result is cast to a map whose "brandList" and "carList" values are read as
                // lists of AVObject.
                HashMap dict = (HashMap) object;
                brandArray = (ArrayList<AVObject>) dict.get("brandList");
                allCarArray = (ArrayList<AVObject>) dict.get("carList");

                // Each brand cell is inflated with attachToRoot false and then added to
                // brandBgView explicitly below.
                for (int i=0; i<brandArray.size(); i++) {
                    View brandCellView = mInflater.inflate(R.layout.fragment_brand_cell, brandBgView, false);
                    AVObject brandObject = brandArray.get(i);
                    ImageView brandImgView = brandCellView.findViewById(R.id.brandImg);
                    AVFile picFile = brandObject.getAVFile("pic");
                    Glide.with(getContext()).load(picFile.getUrl()).into(brandImgView);
                    TextView brandNameLabel = brandCellView.findViewById(R.id.brandLbl);
                    brandNameLabel.setText(brandObject.getString("brand"));
                    // The brand name is read back from the tapped cell's label, and that text is
                    // what loadCarListView compares against each car's "brand" field.
                    brandCellView.setOnClickListener((v) -> {
                        selectTextView.setTextColor(getResources().getColor(R.color.darkGray,null));
                        selectTextView = v.findViewById(R.id.brandLbl);
                        selectTextView.setTextColor(getResources().getColor(R.color.themeColor,null));
                        selectBrand = selectTextView.getText().toString();
                        loadCarListView(selectBrand);
                    });
                    brandBgView.addView(brandCellView);
                    // Preselects the first brand. For example, with brands A and B, A is
                    // highlighted in the theme colour and its cars are shown once the loop ends.
                    if (i==0) {
                        selectBrand = brandObject.getString("brand");
                        selectTextView = brandNameLabel;
                        selectTextView.setTextColor(getResources().getColor(R.color.themeColor,null));
                    }
                }
                loadCarListView(selectBrand);
            }

            @Override
            public void onError(Throwable throwable) {
                WaitDialog.dismiss();
                System.out.println("获取订单失败"+throwable);
                new AlertDialog.Builder(getActivity())
                        .setTitle("提示")
                        .setMessage(App.getInstance().getErrorMessage(throwable))
                        .setPositiveButton("好的", null)
                        .create()
                        .show();
            }

            @Override
            public void onComplete() {

            }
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
            View view = mInflater.inflate(R.layout.fragment_car_cell, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {

            View cellView = holder.itemView;
            ImageView picImgView = cellView.findViewById(R.id.picImg);
            TextView seriesNameLbl = cellView.findViewById(R.id.seriesNameLbl);
            TextView priceLbl = cellView.findViewById(R.id.priceLbl);

            // position indexes the filtered carArray, not allCarArray.
            AVObject carObject = carArray.get(position);
            AVFile picFile = carObject.getAVFile("pic");

            Glide.with(getContext()).load(picFile.getUrl()).into(picImgView);
            String carName = carObject.getString("name");
            seriesNameLbl.setText(carName);
            priceLbl.setText("参考价:"+carObject.getInt("price")+"元");

            // The car name goes through App.seriesName, which is how CarDetailFragment receives
            // the chosen car. The entry is added to the back stack, so back returns to this list.
            picImgView.setOnClickListener(view -> {
                App.getInstance().seriesName = carName;
                FragmentManager fm = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.replace(R.id.fragment_container, new CarDetailFragment());
                transaction.addToBackStack("carList");
                transaction.commit();

            });

            cellView.findViewById(R.id.addBtn).setOnClickListener(view -> {
                // With 9 entries, a tap adds a 10th and navigates. With 10, a dialog explains the
                // limit, and confirming it opens ChooseCarsFragment without adding anything.
                if (App.getInstance().selectArray.size() < 10) {
                    // New entries start with zero duration, distance and count and both role flags
                    // false. ChooseCarsFragment's next button rejects an entry until all of these
                    // are filled.
                    AVObject object = new AVObject("Cars");
                    object.put("name", carObject.getString("name"));
                    object.put("duration",0);
                    object.put("distance",0);
                    object.put("count", 0);
                    object.put("isMain", false);
                    object.put("isVice", false);
                    App.getInstance().selectArray.add(object);
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    FragmentTransaction transaction = fm.beginTransaction();
                    ChooseCarsFragment addPage = new ChooseCarsFragment();
                    transaction.replace(R.id.fragment_container, addPage);
                    transaction.addToBackStack("carList");
                    transaction.commit();
                } else {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("提示")
                            .setMessage("最多只能添加10个车型，每个车型允许多位车主报名")
                            .setPositiveButton("好的", (dialog, which) -> {
                                FragmentManager manager = getActivity().getSupportFragmentManager();
                                FragmentTransaction transaction = manager.beginTransaction();
                                transaction.replace(R.id.fragment_container, new ChooseCarsFragment());
                                transaction.addToBackStack("carList");
                                transaction.commit();
                            })
                            .create()
                            .show();

                }
            });
        }

        @Override
        public int getItemCount() {
            return carArray.size();
        }
    }

    private void loadCarListView(String brand) {
        // Filters by exact, case-sensitive match on "brand". For example, cars with brands A, B, A
        // and brand A leave two items in carArray.
        carArray.clear();
        for(int i=0; i<allCarArray.size(); i++) {
            AVObject carObject = allCarArray.get(i);
            String carBrand = carObject.getString("brand");
            if (carBrand.equals(brand)) {
                carArray.add(carObject);
            }
        }
        // Rebinds every visible row, because the contents of the list were replaced.
        carListView.getAdapter().notifyDataSetChanged();

    }

    public void onDestroy() {
        super.onDestroy();
    }
}
