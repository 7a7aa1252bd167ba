/*
 * Edits the Alipay account and real name kept on the signed-in user. The two fields start from the
 * copies held in App. Saving trims both and refuses an empty one with a notice, then writes both
 * to the current AVUser in the background. The App copies are updated and the screen popped
 * through backSubject only after the server accepts the save. On failure App keeps its old values,
 * an error dialog appears and the screen stays open for another try.
 */
package com.misarex.carclient;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.jakewharton.rxbinding3.view.RxView;
import com.kongzue.dialog.v2.WaitDialog;

import java.util.concurrent.TimeUnit;

import cn.leancloud.AVObject;
import cn.leancloud.AVUser;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

/**
 * The bound Alipay account: shows App.alipayId / alipayName and saves them on the current user,
 * where client_getWalletInfo reads them.
 */
public class AlipayInfoFragment extends Fragment {
    /**
     * Cached across onCreateView calls, so the typed text and the listeners survive a return to
     * this screen.
     */
    private View currentView;
    private PublishSubject<Boolean> backSubject = PublishSubject.create();

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The reused view must be detached from its previous parent before the new container can
        // take it.
        if (currentView != null) {
            ViewGroup parent = (ViewGroup) currentView.getParent();
            if (parent != null) {
                parent.removeView(currentView);
            }
        } else {
            currentView = inflater.inflate(R.layout.fragment_alipay_info, container, false);
            this.initView(currentView);
        }
        return currentView;
    }

    private void initView(View view) {
        //返回按钮
        RxView.clicks(view.findViewById(R.id.backBtn))
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe((v1) -> backSubject.onNext(true));
        // Both the back button and a successful save emit here, so both leave the screen the same
        // way; nothing is popped when the back stack is empty.
        backSubject.subscribe((v1) -> {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            }
        });
        EditText alipayIdText = view.findViewById(R.id.alipayIdText);
        EditText alipayNameText = view.findViewById(R.id.alipayNameText);
        alipayIdText.setText(App.getInstance().alipayId);
        alipayNameText.setText(App.getInstance().alipayName);

        view.findViewById(R.id.saveBtn).setOnClickListener(v -> {
            // Trimming makes input of only spaces count as empty, e.g. "  " becomes "" and is
            // refused below.
            String alipayId = alipayIdText.getText().toString().trim();
            String alipayName = alipayNameText.getText().toString().trim();
            if (alipayId.equals("") || alipayName.equals("")) {
                new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage("请填写支付宝账号和真实姓名")
                        .setPositiveButton("好的", (dialogInterface, i) -> { }).create().show();
                return;
            }
            WaitDialog.show(getContext(), "保存中");
            // Requires a signed-in user, because the current user is used directly.
            AVUser user = AVUser.getCurrentUser();
            user.put("alipayId", alipayId);
            user.put("alipayName", alipayName);
            // The put calls only change the local object; saveInBackground sends them, and onNext
            // receives the saved object on success.
            user.saveInBackground().subscribe(new Observer<AVObject>() {
                public void onSubscribe(Disposable d) { }

                public void onNext(AVObject avObject) {
                    WaitDialog.dismiss();
                    // App's copies change only after the server confirmed, so they match what was
                    // stored, and the next visit shows the saved values.
                    App.getInstance().alipayId = alipayId;
                    App.getInstance().alipayName = alipayName;
                    backSubject.onNext(true);
                }

                // The wait dialog is closed before the error is shown. getErrorMessage turns the
                // failure into a readable message.
                public void onError(Throwable e) {
                    WaitDialog.dismiss();
                    new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage(App.getInstance().getErrorMessage(e))
                            .setPositiveButton("好的", (dialogInterface, i) -> { }).create().show();
                }

                public void onComplete() { }
            });
        });
    }
}
