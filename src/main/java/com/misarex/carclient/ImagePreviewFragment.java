/*
 * Pages through full-size images with one BigImageFragment per entry, each given only its index.
 * App's previewType chooses which list is counted: 0 uses imageUrlArray_GV, 1 uses
 * helpImageArray_GV. The page to show is held in selectIndex, which setSelectIndex sets, onResume
 * applies and onPause stores back, so returning to the fragment reopens the last page viewed.
 */
package com.misarex.carclient;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class ImagePreviewFragment extends Fragment {
    private ViewPager viewPager;

    private Integer selectIndex = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_image_preview, container, false);

        initView(rootView);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        viewPager.setCurrentItem(selectIndex);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The page shown now is the one the next resume goes back to.
        selectIndex = viewPager.getCurrentItem();
    }

    private void initView(View rootView) {
        viewPager = rootView.findViewById(R.id.viewPager);

        List<Fragment> pagerList = new ArrayList<>();
        // Any other previewType leaves pagerList empty, so the pager has no pages.
        switch (App.getInstance().previewType) {
            case 0:
                List<String> imageUrlArray = App.getInstance().imageUrlArray_GV;
                for (int i = 0; i < imageUrlArray.size(); i++) {
                    BigImageFragment fragment = new BigImageFragment();
                    fragment.setSelectIndex(i);

                    pagerList.add(fragment);
                }

                break;
            case 1:
                List<Integer> helpImageArray = App.getInstance().helpImageArray_GV;
                for (int i = 0; i < helpImageArray.size(); i++) {
                    BigImageFragment fragment = new BigImageFragment();
                    fragment.setSelectIndex(i);

                    pagerList.add(fragment);
                }

                break;
        }

        // Keeps one page on each side of the current one alive.
        viewPager.setOffscreenPageLimit(1);
        // The child fragment manager owns the page fragments because they are nested inside this
        // fragment.
        viewPager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pagerList.get(position);
            }

            @Override
            public int getCount() {
                return pagerList.size();
            }

            @Override
            public int getItemPosition(Object object) {
                // POSITION_NONE makes the pager treat every page as changed and rebuild it
                // whenever the adapter is notified.
                return POSITION_NONE;
            }
        });
    }

    /**
     * Takes effect at the next onResume; ViewPager clamps an index past the last page to the last
     * page.
     */
    public void setSelectIndex(Integer index) {
        this.selectIndex = index;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
