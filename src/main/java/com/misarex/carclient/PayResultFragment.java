/*
 * Shows the outcome of a payment and routes the user onward from it. It reads the shared payment
 * status string in App, maps it to an index from 0 to 3, and sets a success or failure icon and
 * label from that index. The button reads the status again when tapped. On a first-stage failure
 * it sets App.orderStatusIndex_GV to 1 and goes back one screen. In every other case it sets the
 * index to 2 and rebuilds the order detail screen under the "myOrder" back-stack name.
 */
package com.misarex.carclient;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import io.reactivex.subjects.PublishSubject;

public class PayResultFragment extends Fragment {
    private PublishSubject<Boolean> backSubject = PublishSubject.create();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_pay_result,container,false);
        ImageView statusImg = v.findViewById(R.id.statusImg);
        TextView statusLbl = v.findViewById(R.id.statusLbl);
        // 获取并显示支付结果
        String payStatus = App.getInstance().payStatus;
        // Any status other than the four known strings leaves state at -1, which falls to default
        // below, so the layout's own image and text stay as inflated.
        int state = -1;
        switch(payStatus){
            case "firstSuccess":
                state = 0;
                break;
            case "firstFail":
                state = 1;
                break;
            case "secondSuccess":
                state = 2;
                break;
            case "secondFail":
                state = 3;
                break;
        }
        // States 0 and 2 are successes and 1 and 3 are failures; 0 and 1 are the first-stage
        // payment, 2 and 3 the second.
        switch (state){
            case 0:
                statusImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_success,null));
                statusLbl.setText("定金支付成功");
                break;
            case 1:
                statusImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_fail,null));
                statusLbl.setText("定金支付失败");
                break;
            case 2:
                statusImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_success,null));
                statusLbl.setText("余款支付成功");
                break;
            case 3:
                statusImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_fail,null));
                statusLbl.setText("余款支付失败");
                break;
            default:
                break;
        }
        View button = v.findViewById(R.id.goBtn);
        // The status is read again at click time, so the branch follows App.payStatus as it is
        // then, not as it was when the view was built.
        button.setOnClickListener(view -> {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            int count = fragmentManager.getBackStackEntryCount();
            if(App.getInstance().payStatus.equals("firstFail")){
                // 定金支付失败，返回上一页
                App.getInstance().orderStatusIndex_GV = 1;
                // A pop is requested only when there is an entry to return to.
                if(count > 0){
                    fragmentManager.popBackStack();
                }
            }else{
                // 其他情况，到订单详情页
                App.getInstance().orderStatusIndex_GV = 2;
                // The pop is synchronous and inclusive: it removes the entry named "myOrder" and
                // every entry above it before the detail screen is added. If no entry has that
                // name, nothing is popped.
                fragmentManager.popBackStackImmediate("myOrder", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                // Registering the new screen under "myOrder" lets a later visit to this screen
                // find and replace it the same way.
                transaction.add(R.id.fragment_container, new OrderDetailStartFragment())
                        .addToBackStack("myOrder")
                        .commit();
            }
        });
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
