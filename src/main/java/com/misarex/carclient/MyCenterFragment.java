/*
 * Shows the signed-in user's profile (avatar, nickname, phone and enterprise check status) and
 * serves as a menu of links to other screens. Each resume calls loadData, which refreshes the
 * current user from the server and checks the session and the device binding. It then emits either
 * the user or an empty AVObject through objSubject, and the subscriber set up in initView renders
 * the profile or the signed-out placeholders. Menu rows replace fragment_container and push onto
 * the back stack under the name myCenter; most of them send a signed-out user to LoginFragment
 * first. logOut signs the user out, clears the whole back stack and adds HomeFragment.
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.leancloud.AVFile;
import cn.leancloud.AVInstallation;
import cn.leancloud.AVObject;
import cn.leancloud.AVUser;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.jakewharton.rxbinding3.view.RxView;
import com.kongzue.dialog.v2.WaitDialog;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MyCenterFragment extends Fragment {
    /**
     * Cached root view; initView, and with it every subscription and listener, is set up only once
     * per fragment instance.
     */
    private View currentView;
    /**
     * Back-button clicks are routed through this subject to one subscriber that pops the back
     * stack.
     */
    private PublishSubject<Boolean> backSubject = PublishSubject.create();
    /**
     * Holds the avatar URL when the profile has one and is empty otherwise; this same list is
     * handed to App as the image list for preview.
     */
    private List<String> avaUrlArray = new ArrayList<>();
    /**
     * Carries the user object from loadData to the renderer in initView. A PublishSubject does not
     * replay, so only emissions made after initView subscribed are rendered.
     */
    private PublishSubject<AVObject> objSubject = PublishSubject.create();

    public MyCenterFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An existing view is detached from its old parent, because a view can have only one
        // parent and the container adds it again.
        if (currentView != null) {
            ViewGroup parent = (ViewGroup) currentView.getParent();
            if (parent != null) {
                parent.removeView(currentView);
            }
        } else {
            currentView = inflater.inflate(R.layout.fragment_my_center, container, false);
            initView(currentView);
        }
        return currentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, including returns from the edit, login and other pushed screens,
        // so the profile reflects changes made there. onCreateView has already run by this point,
        // so objSubject already has its subscriber when loadData emits.
        loadData();
    }

    private void initView(View view) {
        TextView nicknameLbl = view.findViewById(R.id.nicknameLbl);
        TextView phoneLbl = view.findViewById(R.id.phoneLbl);
        TextView enterpriseStatusLbl = view.findViewById(R.id.enterpriseStatusLbl);
        ImageView avaImg = view.findViewById(R.id.avaImg);

        objSubject.subscribe((obj) -> {
            // An object without username is treated as signed out. loadData emits an empty
            // AVObject for a missing user or a failed fetch, and that object lands in the else
            // branch.
            if (obj.get("username")  != null) {
                AVFile avFile = obj.getAVFile("ava");
                if (avFile != null) {
                    // The avatar is centre-cropped and then clipped to a circle, with the pp
                    // drawable shown as a placeholder while the URL loads.
                    MultiTransformation multi = new MultiTransformation(new CenterCrop(), new CircleCrop());

                    Glide.with(getContext()).load(avFile.getUrl())
                            .placeholder(R.drawable.pp)
                            .apply(RequestOptions.bitmapTransform(multi))
                            .into(avaImg);

                    // The list is cleared before adding, so it holds at most one URL: the current
                    // avatar.
                    avaUrlArray.clear();
                    avaUrlArray.add(avFile.getUrl());
                } else {
                    Glide.with(getContext()).load(R.drawable.pp)
                            .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                            .into(avaImg);

                    // With no avatar the list is left empty, so tapping the avatar opens no
                    // preview.
                    avaUrlArray.clear();
                }

                nicknameLbl.setText(obj.getString("nickname"));
                phoneLbl.setText(obj.getString("mobilePhoneNumber"));

                // The label stays hidden only when enterpriseStatus equals passed; a null or any
                // other value shows it.
                if (obj.getString("enterpriseStatus") != null &&obj.getString("enterpriseStatus").equals("passed")) {
                    enterpriseStatusLbl.setVisibility(View.INVISIBLE);
                } else {
                    enterpriseStatusLbl.setVisibility(View.VISIBLE);
                }
            } else {
                Glide.with(getContext())
                        .load(R.drawable.pp)
                        .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                        .into(avaImg);
                // Signed-out look: placeholder avatar, prompt texts in both labels, and the
                // enterprise label hidden.
                nicknameLbl.setText("未登录");
                phoneLbl.setText("点击登录");
                enterpriseStatusLbl.setVisibility(View.INVISIBLE);
            }
        });

        // Throttled to one click per second. previewType and imageUrlArray_GV are set on App
        // before the size check, so they change even when no preview opens; with an empty list the
        // tap stops there.
        RxView.clicks(view.findViewById(R.id.avaImg)).throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe(object -> {
            App.getInstance().previewType = 0;
            App.getInstance().imageUrlArray_GV = avaUrlArray;
            if (App.getInstance().imageUrlArray_GV.size() == 0 ) {
                return;
            }

            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ImagePreviewFragment fragment = new ImagePreviewFragment();
            fragment.setSelectIndex(0);
            ft.replace(R.id.fragment_container, fragment)
                    .addToBackStack("driverCenter")
                    .commit();
        });

        RxView.clicks(view.findViewById(R.id.backBtn)).throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe(unit -> {
            backSubject.onNext(true);
        });

        // Pops only when an entry exists; with an empty back stack the tap changes nothing.
        backSubject.subscribe(aBoolean -> {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
            }
        });

        // Notices and help open without signing in; the other rows below check AVUser first.
        View noticeBtn = view.findViewById(R.id.noticeBtn);
        noticeBtn.setOnClickListener((v)->{
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, new NoticeFragment())
                    .addToBackStack("myCenter")
                    .commit();
        });

        View signInView = view.findViewById(R.id.signInView);
        signInView.setOnClickListener((v)-> {
            // The transaction is begun before the user check; for a signed-in user it is committed
            // later, inside the permission callback.
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

            AVUser user = AVUser.getCurrentUser();
            if (user == null) {
                ft.replace(R.id.fragment_container, new LoginFragment())
                        .addToBackStack("myCenter")
                        .commit();
            } else {
                // RxPermissions emits true only when all three permissions are granted. A denial
                // of any one shows a dialog whose button opens this app's page in system settings.
                new RxPermissions(getActivity()).request(
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                ).subscribe(granted -> {
                    if (granted) {
                        ft.replace(R.id.fragment_container, new EditInfoFragment())
                                .addToBackStack("myCenter")
                                .commit();
                    } else {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("提示")
                                .setMessage("请开启相机和存储，否则上传头像将无法使用")
                                .setPositiveButton("好的", (dialog, which) -> {
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    // The package-scheme URI targets this app's own details page.
                                    intent.setData(Uri.fromParts("package", getContext().getPackageName(), null));
                                    startActivityForResult(intent, 0);
                                })
                                .create().show();
                    }
                });
            }
        });

        View orderBgView = view.findViewById(R.id.orderBgView);
        orderBgView.setOnClickListener((v)-> {
            AVUser user = AVUser.getCurrentUser();
            if (user == null) {
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container, new LoginFragment())
                        .addToBackStack("myCenter")
                        .commit();
            } else {
                // Sets the shared order status index to 1 before MyOrderFragment is shown.
                App.getInstance().orderStatusIndex_GV = 1;
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container, new MyOrderFragment())
                        .addToBackStack("myCenter")
                        .commit();
            }
        });

        View settingBgView = view.findViewById(R.id.settingBgView);
        settingBgView.setOnClickListener((v)-> {
            AVUser user = AVUser.getCurrentUser();
            if (user == null) {
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container, new LoginFragment())
                        .addToBackStack("myCenter")
                        .commit();
            } else {
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container, new SettingFragment())
                        .addToBackStack("myCenter")
                        .commit();
            }
        });

        View helpBgView = view.findViewById(R.id.helpBgView);
        helpBgView.setOnClickListener((v)-> {
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, new HelpFragment())
                    .addToBackStack("myCenter")
                    .commit();
        });

        View csBgView = view.findViewById(R.id.csBgView);
        csBgView.setOnClickListener((v)-> {

            AVUser user = AVUser.getCurrentUser();
            if (user == null) {
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container, new LoginFragment())
                        .addToBackStack("myCenter")
                        .commit();
            } else {
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container, new ConversationFragment())
                        .addToBackStack("myCenter")
                        .commit();
            }
        });

        View walletBgView = view.findViewById(R.id.walletBgView);
        walletBgView.setOnClickListener((v)-> {
            AVUser user = AVUser.getCurrentUser();
            if (user == null) {
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container, new LoginFragment())
                        .addToBackStack("myCenter")
                        .commit();
            } else {
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container, new WalletFragment())
                        .addToBackStack("myCenter")
                        .commit();
            }
        });

        View inviteBgView = view.findViewById(R.id.inviteBgView);
        inviteBgView.setOnClickListener((v)-> {
            AVUser user = AVUser.getCurrentUser();
            if (user == null) {
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container, new LoginFragment())
                        .addToBackStack("myCenter")
                        .commit();
            } else {
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container, new InviteFragment())
                        .addToBackStack("myCenter")
                        .commit();
            }
        });

        View downloadBgView = view.findViewById(R.id.downloadBgView);
        downloadBgView.setOnClickListener((v)-> {
            AVUser user = AVUser.getCurrentUser();
            if (user == null) {
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container, new LoginFragment())
                        .addToBackStack("myCenter")
                        .commit();
            } else {
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container, new DownloadFragment())
                        .addToBackStack("myCenter")
                        .commit();
            }
        });
    }

    /**
     * When signed out, emits an empty AVObject at once, so the placeholder look shows without a
     * server call. When signed in, shows a wait dialog and refreshes the user with
     * fetchInBackground before anything is rendered.
     */
    private void loadData() {
        if (AVUser.getCurrentUser() == null) {
            objSubject.onNext(new AVObject());
            return;
        }

        WaitDialog.show(getContext(), "加载中");

        AVUser.getCurrentUser().fetchInBackground().subscribe(new Observer<AVObject>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(AVObject avObject) {
                WaitDialog.dismiss();
                // The wait dialog is dismissed first. The callback then stops if the fragment is
                // no longer attached, because the code below needs the activity and its context.
                if (getActivity() == null) return;

                AVUser user = AVUser.getCurrentUser();
                // If the session is no longer authenticated, the user gets a notice whose button
                // logs out, and nothing is rendered.
                if (!user.isAuthenticated()) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("提示")
                            .setMessage("登录状态已过期，请重新登录")
                            .setPositiveButton("好的", (d, i)-> {
                                logOut();
                            })
                            .create().show();
                    return;
                }

                // clientDeviceUUID is compared with this device's ANDROID_ID. A mismatch is
                // reported as a sign-in on another device and leads to logout after the notice.
                String androidId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

                if (!user.getString("clientDeviceUUID").equals(androidId)) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("提示")
                            .setMessage("您的账号已在别的设备上登录")
                            .setPositiveButton("好的", (d, i)-> {
                                logOut();
                            })
                            .create().show();
                    return;
                }

                // Only a user who passed both checks reaches the renderer.
                objSubject.onNext(avObject);
            }

            @Override
            public void onError(Throwable e) {
                // On a failed fetch the empty object is emitted, so the screen shows the
                // signed-out placeholders even if a user is still signed in locally.
                WaitDialog.dismiss();
                if (getActivity() == null) return;
                objSubject.onNext(new AVObject());
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Does nothing when no user is signed in.
     */
    private void logOut() {
        AVUser currentUser = AVUser.getCurrentUser();
        if (currentUser != null) {
            AVInstallation installation = AVInstallation.getCurrentInstallation();
            // Blanks the user fields on this installation. The save runs in the background and is
            // not awaited before logging out, and a failed save is ignored.
            installation.put("userId", "");
            installation.put("clientId", "");
            installation.put("seriesName", "");
            installation.saveInBackground().subscribe(ins -> {}, e -> {});

            // Signs out locally right after the installation save is issued.
            AVUser.logOut();

            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            // Pops every back-stack entry at once and synchronously, so the HomeFragment added
            // next sits on an empty stack with nothing to go back to.
            fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            FragmentTransaction ft = fragmentManager.beginTransaction();
            HomeFragment fragment = new HomeFragment();

            // HomeFragment is added without addToBackStack, so it becomes the base screen.
            ft.add(R.id.fragment_container, fragment)
                    .commit();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
