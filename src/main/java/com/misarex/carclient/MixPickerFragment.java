/*
 * Lets the user choose a duration, a distance and a vehicle count on three wheel pickers, then
 * writes the choices into the currently selected AVObject held by the App singleton. The view is
 * inflated and wired once and then reused. The back button and the confirm button both pop the
 * fragment back stack, and a help button opens an image preview. Nothing is sent to the server
 * here; only the shared in-memory list is changed.
 */
package com.misarex.carclient;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import cn.leancloud.AVObject;

import com.jakewharton.rxbinding3.view.RxView;

import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.TimeUnit;

public class MixPickerFragment extends Fragment {
    /**
     * Cached root view, kept across view recreation so that initView and its subscriptions run
     * only once per fragment instance.
     */
    private View currentView;
    /**
     * Back-button clicks are pushed here and handled by a single subscriber that pops the back
     * stack.
     */
    private PublishSubject<Boolean> backSubject = PublishSubject.create();
    /**
     * Labels for the three pickers, 99 entries each; entry i is shown when the picker value is i +
     * 1.
     */
    private String[] array1;
    private String[] array2;
    private String[] array3;
    private NumberPicker picker1;
    private NumberPicker picker2;
    private NumberPicker picker3;

    public MixPickerFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An existing view is detached from its old parent before being returned, because a view
        // can have only one parent and the container will add it again.
        if (currentView != null) {
            ViewGroup parent = (ViewGroup) currentView.getParent();
            if (parent != null) {
                parent.removeView(currentView);
            }
        } else {
            // Inflated without attaching; the fragment manager adds it to the container.
            currentView = inflater.inflate(R.layout.fragment_mix_picker, container, false);
            initView(currentView);
        }
        return currentView;
    }

    private void initView(View view) {
        array1 = new String[99];
        array2 = new String[99];
        array3 = new String[99];

        // Entry i gets the number i + 1, and distance goes in steps of ten: i = 4 gives the labels
        // for 5 hours, 50 kilometres and 5 vehicles.
        for (int i = 0; i < 99; i++) {
            array1[i] = (i + 1) + "小时";
            array2[i] = ((i + 1) * 10) + "公里";
            array3[i] = (i + 1) + "辆";
        }

        picker1 = view.findViewById(R.id.durationPicker);
        picker2 = view.findViewById(R.id.distancePicker);
        picker3 = view.findViewById(R.id.countPicker);

        // The 99 labels cover the range 1 to 99 exactly, so value 5 shows array1[4]. Wrapping is
        // off, so the wheel stops at both ends. Blocking descendant focus keeps the inner text
        // field from being edited by keyboard.
        picker1.setDisplayedValues(array1);
        picker1.setMinValue(1);
        picker1.setMaxValue(99);
        picker1.setValue(5);
        picker1.setWrapSelectorWheel(false);
        picker1.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        picker1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            }
        });

        // Starts at value 5, which shows 50 kilometres; on confirm the stored distance is derived
        // as value times 10.
        picker2.setDisplayedValues(array2);
        picker2.setMinValue(1);
        picker2.setMaxValue(99);
        picker2.setValue(5);
        picker2.setWrapSelectorWheel(false);
        picker2.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        picker2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            }
        });

        picker3.setDisplayedValues(array3);
        picker3.setMinValue(1);
        picker3.setMaxValue(99);
        // The vehicle count starts at 1, while the other two pickers start at 5.
        picker3.setValue(1);
        picker3.setWrapSelectorWheel(false);
        picker3.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        picker3.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            }
        });

        // throttleFirst drops further clicks within one second of the first, so a double tap
        // cannot pop two entries.
        RxView.clicks(view.findViewById(R.id.backBtn)).throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe(unit -> {
            backSubject.onNext(true);
        });

        backSubject.subscribe(aBoolean -> {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
            }
        });

        View helpBtn = view.findViewById(R.id.helpGuideBtn);
        helpBtn.setOnClickListener((v)->{
            // Shared state on the App singleton and the select index 2 are set before the preview
            // fragment is pushed; the transaction is recorded under the name home, so back returns
            // here.
            App.getInstance().previewType = 1;
            ImagePreviewFragment fragment = new ImagePreviewFragment();
            fragment.setSelectIndex(2);
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .addToBackStack("home")
                    .commit();
        });

        View okBtn = view.findViewById(R.id.okBtn);
        okBtn.setOnClickListener((v)->{
            // Reads the object at selectIndex, so selectIndex must be a valid position in
            // selectArray. Picker values are stored as chosen except distance: with the defaults
            // this stores duration 5, distance 5 * 10 = 50 and count 1.
            AVObject obj = App.getInstance().selectArray.get(App.getInstance().selectIndex);
            obj.put("duration", picker1.getValue());
            obj.put("distance", picker2.getValue() * 10);
            obj.put("count", picker3.getValue());

            // Puts the updated object back at the same index, then returns to the previous screen
            // if there is one.
            App.getInstance().selectArray.set(App.getInstance().selectIndex, obj);

            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
