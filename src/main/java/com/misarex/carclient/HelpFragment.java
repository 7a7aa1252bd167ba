/*
 * Shows help questions and answers fetched from the cloud RPC getHelp in an expandable list, where
 * each question is a group with its answer as the single child and opening one group collapses any
 * other. The root view is inflated once and kept in currentView, so initView and therefore
 * loadData run only on the first onCreateView; later calls detach and return the same view.
 * Back-button clicks pass through backSubject, which pops the activity's fragment back stack. The
 * adapter shares objArray, noDataLbl and mInflater with the fragment, and its group count also
 * decides whether the no-data label shows.
 */
package com.misarex.carclient;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import cn.leancloud.AVCloud;
import cn.leancloud.AVObject;

import com.jakewharton.rxbinding3.view.RxView;
import com.kongzue.dialog.v2.WaitDialog;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class HelpFragment extends Fragment {
    private View currentView;
    private ExpandableListView listView;
    private LayoutInflater mInflater;

    private TextView noDataLbl;

    private PublishSubject<Boolean> backSubject = PublishSubject.create();

    private ArrayList<AVObject> objArray = new ArrayList<AVObject>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A kept view may still sit in the container of the previous creation; it is removed first
        // because a view that has a parent cannot be added to another container.
        if (currentView != null) {
            ViewGroup parent = (ViewGroup) currentView.getParent();
            if (parent != null) {
                parent.removeView(currentView);
            }
        } else {
            mInflater = inflater;
            currentView = inflater.inflate(R.layout.fragment_help, container, false);
            initView(currentView);
        }
        return currentView;
    }

    private void initView(View rootView) {
        // throttleFirst lets the first click through and drops the others for 1000 ms, so a quick
        // double tap pops one entry, not two.
        RxView.clicks(rootView.findViewById(R.id.backBtn)).throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe(o -> {
            backSubject.onNext(true);
        });
        backSubject.subscribe(o -> {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            // With an empty back stack the click does nothing.
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            }
        });

        noDataLbl = rootView.findViewById(R.id.noDataLbl);
        noDataLbl.setVisibility(View.INVISIBLE);

        listView = rootView.findViewById(R.id.listView);
        // This first adapter wraps the still empty list, so the no-data label shows until the RPC
        // result brings entries.
        listView.setAdapter(new MyAdapter(getContext(), objArray));
        loadData();
    }

    private boolean expandOnlyOne(int groupPosition) {
        boolean retVal = true;
        int groupCount = listView.getExpandableListAdapter().getGroupCount();
        for (int i = 0; i < groupCount; i++) {
            if (i != groupPosition && listView.isGroupExpanded(i)) {
                retVal &= listView.collapseGroup(i);
            }
        }
        return retVal;
    }

    /**
     * Sends app=driver to getHelp behind a wait dialog; both onNext and onError dismiss that
     * dialog, and the list and its group listeners are set up only on success.
     */
    private void loadData() {
        WaitDialog.show(getContext(), "加载中");

        HashMap<String, Object> params = new HashMap<>();
        params.put("app", "driver");

        AVCloud.callRPCInBackground("getHelp", params).subscribe(new Observer<Object>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Object result) {
                WaitDialog.dismiss();

                objArray = (ArrayList<AVObject>) result;

                // A new adapter is needed because objArray now points to a new list, while the
                // previous adapter still holds the old one.
                listView.setAdapter(new MyAdapter(getContext(), objArray));

                // Returning false leaves the expand or collapse on tap to the list view itself.
                listView.setOnGroupClickListener((ExpandableListView parent, View v, int groupPosition, long id) -> {
                    return false;
                });

                listView.setOnGroupExpandListener(groupPosition -> {
                    //点击展开时回调 ，当一个二级分类展开其他展开的全部关闭
                    expandOnlyOne(groupPosition);
                });
            }

            @Override
            public void onError(Throwable e) {
                WaitDialog.dismiss();
                System.out.println("获取订单失败" + e);
                new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage(App.getInstance().getErrorMessage(e)).setPositiveButton("好的", null).create().show();
            }

            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Each AVObject is one group showing its ask text, with exactly one child showing its answer
     * text; getGroup and getChild both return that same object.
     */
    public class MyAdapter extends BaseExpandableListAdapter {
        private Context mContext;
        private ArrayList<AVObject> objArray;

        public MyAdapter(Context context, ArrayList<AVObject> array) {
            this.mContext = context;
            this.objArray = array;
            // This replaces the fragment's mInflater, which getGroupView and getChildView use to
            // inflate rows.
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getGroupCount() {
            int count = 0;

            // Every count query also sets the no-data label: a null or empty list gives 0 and
            // shows it, and any other list gives its size and hides it.
            if (objArray == null || objArray.size() == 0) {
                noDataLbl.setVisibility(View.VISIBLE);
            } else {
                noDataLbl.setVisibility(View.INVISIBLE);

                count = objArray.size();
            }

            return count;
        }

        @Override
        public int getChildrenCount(int i) {
            return 1;
        }

        @Override
        public Object getGroup(int i) {
            return objArray.get(i);
        }

        @Override
        public Object getChild(int i, int i1) {
            return objArray.get(i);
        }

        @Override
        public long getGroupId(int i) {
            // Ids are just positions, which matches hasStableIds returning false.
            return i;
        }

        @Override
        public long getChildId(int i, int i1) {
            return i1;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int i, boolean b, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = mInflater.inflate(R.layout.layout_expend_parent, null);
            }

            TextView titleLbl = view.findViewById(R.id.titleLbl);
            titleLbl.setText(objArray.get(i).getString("ask"));

            ImageView hideBtn = view.findViewById(R.id.hideBtn);
            // b is the expanded flag: an open group shows the up arrow, a closed one the down
            // arrow.
            hideBtn.setImageResource(b ? R.drawable.ic_up : R.drawable.ic_down);

            return view;
        }

        @Override
        public View getChildView(int i, int i1, boolean b, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = mInflater.inflate(R.layout.layout_expend_child, null);
            }

            TextView contentLbl = view.findViewById(R.id.contentLbl);
            contentLbl.setText(objArray.get(i).getString("answer"));

            return view;
        }

        @Override
        public boolean isChildSelectable(int i, int i1) {
            return false;
        }
    }
}
