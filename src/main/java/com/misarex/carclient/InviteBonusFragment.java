/*
 * Shows the award summary and a ranking of referral entries, filled from the cloud RPC
 * getAwardRankingList called with withDetail set. The RPC result is forwarded through
 * resultSubject, whose subscriber reads the summary counts and price into three labels, replaces
 * objArray with the driverAwardArray list and notifies the adapter. The RecyclerView adapter reads
 * objArray from the fragment on every count and bind, so swapping the list and notifying is enough
 * to redraw. The root view is built once, so the ranking loads only on the first onCreateView; the
 * withdraw button opens InviteBalanceFragment.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.leancloud.AVCloud;
import cn.leancloud.AVFile;
import cn.leancloud.AVObject;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.jakewharton.rxbinding3.view.RxView;
import com.kongzue.dialog.v2.WaitDialog;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class InviteBonusFragment extends Fragment {
    private View currentView;
    private LayoutInflater mInflater;

    private TextView label1, label2, label3;

    private RecyclerView listView;
    private TextView noDataLbl;

    private PublishSubject<Boolean> backSubject = PublishSubject.create();
    /**
     * A PublishSubject hands each value only to observers subscribed at that moment, so the
     * subscriber set up in initView must be in place when loadData's result is emitted.
     */
    private PublishSubject<Object> resultSubject = PublishSubject.create();

    private ArrayList<HashMap<String, Object>> objArray = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (currentView != null) {
            ViewGroup parent = (ViewGroup) currentView.getParent();
            if (parent != null) {
                parent.removeView(currentView);
            }
        } else {
            mInflater = inflater;
            currentView = inflater.inflate(R.layout.fragment_invite_bonus, container, false);
            initView(currentView);
        }

        return currentView;
    }

    private void initView(View rootView) {
        RxView.clicks(rootView.findViewById(R.id.backBtn)).throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe(o -> {
            backSubject.onNext(true);
        });
        backSubject.subscribe(o -> {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            }
        });

        label1 = rootView.findViewById(R.id.label1);
        label2 = rootView.findViewById(R.id.label2);
        label3 = rootView.findViewById(R.id.label3);

        noDataLbl = rootView.findViewById(R.id.noDataLbl);
        noDataLbl.setVisibility(View.INVISIBLE);

        listView = rootView.findViewById(R.id.listView);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        // One adapter serves for the fragment's lifetime because it reads the outer objArray field
        // rather than holding its own reference to a list.
        listView.setAdapter(new MyAdapter());

        loadData();

        rootView.findViewById(R.id.withdrawBtn).setOnClickListener(v -> {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new InviteBalanceFragment())
                    .addToBackStack("inviteBonus").commit();
        });

        // The map must carry subCount, finishCount, price and driverAwardArray; each number is
        // parsed from its toString, so for example a price of 20 shows as ¥20.00.
        resultSubject.subscribe(o -> {
            HashMap map = (HashMap) o;

            int subCount = Integer.parseInt(map.get("subCount").toString());
            int finishCount = Integer.parseInt(map.get("finishCount").toString());
            float price = Float.parseFloat(map.get("price").toString());

            // The list is replaced, not filled, and an absent driverAwardArray makes objArray
            // null, which getItemCount turns into zero rows and the no-data label.
            objArray = (ArrayList<HashMap<String, Object>>) map.get("driverAwardArray");

            label1.setText(subCount + "人");
            label2.setText(String.format("¥%.2f", price));
            label3.setText(finishCount + "单");

            listView.getAdapter().notifyDataSetChanged();
        });
    }

    private void loadData() {
        WaitDialog.show(getContext(), "加载中");

        HashMap<String, Object> params = new HashMap<>();
        params.put("withDetail", true);

        AVCloud.callRPCInBackground("getAwardRankingList", params).subscribe(new Observer<Object>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Object result) {
                WaitDialog.dismiss();

                resultSubject.onNext(result);
            }

            @Override
            public void onError(Throwable e) {
                WaitDialog.dismiss();
                System.out.println("获取订单失败" + e);
                new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage(App.getInstance().getErrorMessage(e))
                        .setPositiveButton("好的", null).create().show();
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Binds each map in objArray to a ranking row; it has no state of its own and uses the
     * fragment's inflater, list and no-data label.
     */
    private class MyAdapter extends RecyclerView.Adapter<MyViewHolder> {
        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View cellView = mInflater.inflate(R.layout.layout_invite_bonus_cell, parent, false);
            return new MyViewHolder(cellView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            View cellView = holder.itemView;
            ImageView snImg = cellView.findViewById(R.id.snImg);
            TextView snLbl = cellView.findViewById(R.id.snLbl);
            // Rows are numbered from 1, so position 0 reads 1.
            snLbl.setText("" + (position + 1));

            // The first three positions show the cups ic_cup1 to ic_cup3 instead of the number,
            // and later ones show the number only; every branch sets both visibilities because
            // recycled rows keep whatever the last bind left.
            switch (position) {
                case 0: {
                    snImg.setVisibility(View.VISIBLE);
                    snLbl.setVisibility(View.INVISIBLE);

                    snImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_cup1, null));
                }
                break;
                case 1: {
                    snImg.setVisibility(View.VISIBLE);
                    snLbl.setVisibility(View.INVISIBLE);

                    snImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_cup2, null));
                }
                break;
                case 2: {
                    snImg.setVisibility(View.VISIBLE);
                    snLbl.setVisibility(View.INVISIBLE);

                    snImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_cup3, null));
                }
                break;
                default: {
                    snImg.setVisibility(View.INVISIBLE);
                    snLbl.setVisibility(View.VISIBLE);
                }
                break;
            }

            // Each entry holds an AVObject under subPointer plus price and count values, all
            // required: a missing one throws while binding.
            HashMap<String, Object> objMap = objArray.get(position);

            AVObject subAVObject = (AVObject) objMap.get("subPointer");

            // A missing nickname or driverName becomes an empty string, and the name label shows
            // the nickname unless it is empty, then falls back to driverName.
            String nickName = subAVObject.get("nickname") != null ? subAVObject.get("nickname").toString() : "";
            String driverName = subAVObject.get("driverName") != null ? subAVObject.get("driverName").toString() : "";
            float price = Float.parseFloat(objMap.get("price").toString());
            // Count and price are parsed from their text form, so a price of 8.5 is shown as
            // ¥8.50.
            int count = Integer.parseInt(objMap.get("count").toString());

            ((TextView) cellView.findViewById(R.id.nicknameLbl)).setText(nickName.equals("") ? driverName : nickName);
            ((TextView) cellView.findViewById(R.id.finishCountLbl)).setText(count + "单");
            ((TextView) cellView.findViewById(R.id.priceLbl)).setText(String.format("¥%.2f", price));

            AVFile avaFile = subAVObject.getAVFile("ava");
            // The avatar is loaded only when a file with a URL exists; otherwise pp replaces what a
            // recycled row showed. CenterCrop then CircleCrop gives a filled circle, and pp shows
            // while the image loads.
            ImageView avaImg = cellView.findViewById(R.id.avaImg);
            if (avaFile != null && avaFile.getUrl() != null) {
                MultiTransformation multi = new MultiTransformation(
                        new CenterCrop(), new CircleCrop());
                Glide.with(getContext()).load(avaFile.getUrl()).placeholder(R.drawable.pp).apply(RequestOptions.bitmapTransform(multi)).into(avaImg);
            } else {
                Glide.with(getContext()).load(R.drawable.pp).into(avaImg);
            }
        }

        @Override
        public int getItemCount() {
            int count = 0;
            // Counting also sets the no-data label: null or empty gives 0 rows and shows it, and
            // otherwise it is hidden.
            if (objArray == null || objArray.size() == 0) {
                noDataLbl.setVisibility(View.VISIBLE);
            } else {
                noDataLbl.setVisibility(View.INVISIBLE);
                count = objArray.size();
            }
            return count;
        }
    }

    /**
     * A bare holder; onBindViewHolder looks each child view up by id on every bind.
     */
    private class MyViewHolder extends RecyclerView.ViewHolder {
        public MyViewHolder(View itemView) {
            super(itemView);
        }
    }
}
