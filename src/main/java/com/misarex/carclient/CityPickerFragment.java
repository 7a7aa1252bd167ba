/*
 * Lets the user pick a province, city and district from a bundled property list and saves the
 * choice into the shared order. Three RecyclerViews cascade: loadData1 parses the file and takes
 * the first province, loadData2 fills cities for the current province, and loadData3 fills
 * districts for the current city. Each step defaults to index 0 and then calls the next. Tapping a
 * row updates that level's field and highlight and reruns the steps below it, and the OK button
 * writes the current fields and pops the back stack.
 */
package com.misarex.carclient;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListFormatException;
import com.dd.plist.PropertyListParser;
import com.jakewharton.rxbinding3.view.RxView;

import io.reactivex.subjects.PublishSubject;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class CityPickerFragment extends Fragment {

    private PublishSubject<Boolean> backSubject = PublishSubject.create();

    private LayoutInflater mInflater;
    private RecyclerView listView1;
    private RecyclerView listView2;
    private RecyclerView listView3;

    private NSDictionary provinceDict;
    private Object[] provinceArray;
    private String province;
    private NSDictionary cityDict;
    private Object[] cityArray;
    private String city;
    private NSObject[] districtArray;
    private String district;

    /**
     * Highlighted row in each list. Comparing one to an int position unboxes it, so the check is
     * by value. Lower levels are reset to 0 whenever a higher level changes, which matches the
     * first-entry defaults of loadData2 and loadData3.
     */
    private Integer selectIndex1;
    private Integer selectIndex2;
    private Integer selectIndex3;

    public CityPickerFragment() {
        this.selectIndex1 = 0;
        this.selectIndex2 = 0;
        this.selectIndex3 = 0;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for the adapters' onCreateViewHolder, which runs only after this method returns, so
        // it is set before any row is built.
        mInflater = inflater;
        View view = inflater.inflate(R.layout.fragment_city_picker, container, false);
        // Each view gets its own subject, so a view built again does not add a second pop per tap.
        backSubject = PublishSubject.create();

        // throttleFirst passes one tap and then drops taps for 1000 ms, so taps at 0, 400 and 1200
        // ms give two pops, at 0 and 1200 ms.
        RxView.clicks(view.findViewById(R.id.backBtn)).throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe(unit -> {
            backSubject.onNext(true);
        });

        backSubject.subscribe(x -> {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
            }
        });

        // Saves whatever the fields hold when tapped; with no taps that is the first province, its
        // first city and that city's first district. gatherAddress joins province and city with
        // one space, so province P and city C give "P C", and the district is left out.
        view.findViewById(R.id.okBtn).setOnClickListener(v -> {
            App.getInstance().order_GV.put("province", this.province);
            App.getInstance().order_GV.put("city", this.city);
            App.getInstance().order_GV.put("district", this.district);
            App.getInstance().order_GV.put("gatherAddress", String.format("%s %s", this.province, this.city));

            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
            }
        });

        listView1 = view.findViewById(R.id.provinceListView);
        listView2 = view.findViewById(R.id.cityListView);
        listView3 = view.findViewById(R.id.districtListView);

        listView1.setLayoutManager(new LinearLayoutManager(this.getContext()));
        listView2.setLayoutManager(new LinearLayoutManager(this.getContext()));
        listView3.setLayoutManager(new LinearLayoutManager(this.getContext()));

        // Adapters must be attached before loadData1, because every loadData step calls
        // getAdapter().notifyDataSetChanged().
        listView1.setAdapter(new MyAdapter1());
        listView2.setAdapter(new MyAdapter2());
        listView3.setAdapter(new MyAdapter3());

        loadData1();

        return view;
    }

    // Bundled plist: province -> city -> list of districts
    private void loadData1() {
        try (InputStream in = this.getResources().openRawResource(R.raw.city_list)) {
            NSDictionary rootDict = (NSDictionary)PropertyListParser.parse(in);
            provinceDict = (NSDictionary)rootDict.objectForKey("province");
            provinceArray = provinceDict.keySet().toArray();
            // Requires at least one province. The same first-entry rule holds for cities and
            // districts, so any empty level throws ArrayIndexOutOfBoundsException at index 0.
            province = provinceArray[0].toString();

            listView1.getAdapter().notifyDataSetChanged();
            loadData2();
        }
        catch (IOException | PropertyListFormatException | ParseException | ParserConfigurationException | SAXException e) {
            // A caught parse error is only printed to standard output and does not propagate, and
            // the list fields are not assigned by this call.
            System.out.println("解析失败");
        }
    }

    private void loadData2() {

        // Looks up by the province field rather than an index, so callers set province first. Each
        // city key maps to an NSArray of districts, which loadData3 reads.
        cityDict = (NSDictionary)provinceDict.objectForKey(this.province);
        cityArray = cityDict.keySet().toArray();
        city = cityArray[0].toString();
        listView2.getAdapter().notifyDataSetChanged();
        loadData3();
    }

    private void loadData3() {

        NSArray districtSet = (NSArray)cityDict.objectForKey(this.city);
        districtArray = districtSet.getArray();
        // toJavaObject turns the plist entry into a Java value before toString, the same
        // conversion the district adapter uses for its labels.
        district = districtArray[0].toJavaObject().toString();
        listView3.getAdapter().notifyDataSetChanged();
    }

    private class MyViewHolder extends RecyclerView.ViewHolder {

        public MyViewHolder(View itemView) {
            super(itemView);
        }
    }


    /**
     * Province list backed by provinceArray. Each bind sets the label, paints the row by
     * selectIndex1 and installs a tap handler that captures this position.
     */
    private class MyAdapter1 extends RecyclerView.Adapter<MyViewHolder> {

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View convertView = mInflater.inflate(R.layout.fragment_city_cell, parent, false);
            return new MyViewHolder(convertView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            View view = holder.itemView;
            TextView textLbl = view.findViewById(R.id.textLbl);
            textLbl.setText(provinceArray[position].toString());

            View bgView = view.findViewById(R.id.bgView);
            bgView.setBackgroundColor(getResources().getColor(selectIndex1 == position ? R.color.selectColor : R.color.whiteColor, null));
            bgView.setOnClickListener(v -> {

                province = provinceArray[position].toString();
                selectIndex1 = position;
                selectIndex2 = 0;
                selectIndex3 = 0;
                // Rebinds the whole list so the old row loses the highlight and the new row gains
                // it. loadData2 then refreshes the cities and, through loadData3, the districts.
                listView1.getAdapter().notifyDataSetChanged();
                loadData2();
            });

        }

        @Override
        public int getItemCount() {
            return provinceArray.length;
        }
    }

    private class MyAdapter2 extends RecyclerView.Adapter<MyViewHolder> {

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View convertView = mInflater.inflate(R.layout.fragment_city_cell, parent, false);
            return new MyViewHolder(convertView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            View view = holder.itemView;
            TextView textLbl = view.findViewById(R.id.textLbl);
            textLbl.setText(cityArray[position].toString());

            View bgView = view.findViewById(R.id.bgView);
            bgView.setBackgroundColor(getResources().getColor(selectIndex2 == position ? R.color.selectColor : R.color.whiteColor, null));
            bgView.setOnClickListener(v -> {

                city = cityArray[position].toString();
                selectIndex2 = position;
                // A city change keeps the province and selectIndex1 but restarts the district
                // highlight at 0, which loadData3 matches by taking the first district.
                selectIndex3 = 0;
                listView2.getAdapter().notifyDataSetChanged();
                loadData3();
            });
        }

        @Override
        public int getItemCount() {
            return cityArray.length;
        }
    }

    private class MyAdapter3 extends RecyclerView.Adapter<MyViewHolder> {

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View convertView = mInflater.inflate(R.layout.fragment_city_cell, parent, false);
            return new MyViewHolder(convertView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            View view = holder.itemView;
            TextView textLbl = view.findViewById(R.id.textLbl);
            textLbl.setText(districtArray[position].toJavaObject().toString());

            View bgView = view.findViewById(R.id.bgView);
            bgView.setBackgroundColor(getResources().getColor(selectIndex3 == position ? R.color.selectColor : R.color.whiteColor, null));
            bgView.setOnClickListener(v -> {

                // A district tap changes only this level, and no other list is reloaded.
                district = districtArray[position].toJavaObject().toString();
                selectIndex3 = position;
                listView3.getAdapter().notifyDataSetChanged();
            });
        }

        @Override
        public int getItemCount() {
            return districtArray.length;
        }
    }


    public void onDestroy() {
        super.onDestroy();
    }
}
