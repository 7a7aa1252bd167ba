/*
 * Takes the first step of password login. The next button is enabled only while the phone field
 * holds exactly 11 characters. Pressing it stores the number in App.getInstance().phone_GV and
 * opens LoginPasswordNextFragment on the back stack. A separate button opens
 * ResetPasswordFragment. The view caching and throttled back handling work the same way as on the
 * other login screens.
 */
package com.misarex.carclient;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.jakewharton.rxbinding3.view.RxView;
import com.jakewharton.rxbinding3.widget.RxTextView;

import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.TimeUnit;

public class LoginPasswordFragment extends Fragment {
    private LayoutInflater mInflater;
    private View currentView;
    private PublishSubject<Boolean> backSubject = PublishSubject.create();
    private EditText phoneTxt;
    private Button nextBtn;

    /**
     * Inflates and wires the layout only once, and reuses the cached view after detaching it from
     * any old parent.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // reuse the cached view, detaching it from its previous parent
        if (currentView != null) {
            ViewGroup parent = (ViewGroup) currentView.getParent();
            if (parent != null) {
                parent.removeView(currentView);
            }
        } else {
            mInflater = inflater;
            currentView = inflater.inflate(R.layout.fragment_login_password, container, false);
            initView(currentView);
        }
        return currentView;
    }

    private void initView(@NonNull View view) {
        RxView.clicks(view.findViewById(R.id.backBtn))
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(unit -> backSubject.onNext(true));

        backSubject.subscribe(data -> {
            FragmentManager manager = getActivity().getSupportFragmentManager();
            if (manager.getBackStackEntryCount() > 0) {
                manager.popBackStack();
            }
        });

        phoneTxt = view.findViewById(R.id.phoneTxt);
        nextBtn = view.findViewById(R.id.nextBtn);

        // textChanges emits the current text on subscribe, so the empty field starts the button
        // disabled. "1380000000" (10 characters) stays disabled, while 11 characters enable it.
        RxTextView.textChanges(phoneTxt)
                .subscribe(v ->{
                    if (v.length() == 11) {
                        nextBtn.setBackground(getResources().getDrawable(R.drawable.round_button_red, null));
                        nextBtn.setEnabled(true);
                    } else {
                        nextBtn.setBackground(getResources().getDrawable(R.drawable.round_button_gray, null));
                        nextBtn.setEnabled(false);
                    }
                });

        nextBtn.setOnClickListener(v -> {
            String phone = phoneTxt.getText().toString();

            // The number is passed to the next screen through the App singleton's phone_GV field
            // rather than through fragment arguments.
            App.getInstance().phone_GV = phone;
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new LoginPasswordNextFragment()).addToBackStack("loginPassword").commit();
        });

        view.findViewById(R.id.resetPasswordBtn).setOnClickListener(v -> {
            FragmentManager manager = getActivity().getSupportFragmentManager();
            manager.beginTransaction().replace(R.id.fragment_container, new ResetPasswordFragment()).addToBackStack("loginPassword").commit();
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
