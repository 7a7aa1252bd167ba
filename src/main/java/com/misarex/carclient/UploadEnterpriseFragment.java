/*
 * Collects a user's enterprise details and two photos and saves them as an EnterpriseInfo record
 * on LeanCloud. On first display, initView binds the widgets and calls loadData, which fills the
 * form from the record whose ownerId is the current user's objectId, if one is found. Picking a
 * photo goes out through an image-pick intent and comes back in onActivityResult, which keeps the
 * chosen file in imageFile1 or imageFile2. uploadData validates the form, writes every field into
 * the loaded record or a new one, saves it, and then links the current user to it.
 */
package com.misarex.carclient;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import cn.leancloud.AVFile;
import cn.leancloud.AVObject;
import cn.leancloud.AVQuery;
import cn.leancloud.AVUser;

import com.bumptech.glide.Glide;
import com.jakewharton.rxbinding3.view.RxView;
import com.kongzue.dialog.v2.WaitDialog;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.io.FileNotFoundException;
import java.util.concurrent.TimeUnit;

/**
 * The fragment keeps its inflated view across view recreation, so field values and pending picked
 * images survive a back-stack return.
 */
public class UploadEnterpriseFragment extends Fragment {
    private LayoutInflater mInflater;
    private View currentView;
    /**
     * Back clicks are routed through this subject so the throttled click stream and the pop logic
     * stay separate; it has one subscriber, added in initView.
     */
    private PublishSubject<Boolean> backSubject = PublishSubject.create();
    private EditText enterpriseNameTxt;
    private EditText leaderNameTxt;
    private EditText leaderPhoneTxt;
    private EditText enterpriseAddressTxt;
    private EditText linkmanTxt;
    private ImageView picImg1;
    private ImageView picImg2;
    /**
     * This is null until loadData finds a record or uploadData creates one. While it is non-null,
     * uploadData updates that same record instead of inserting another.
     */
    private AVObject enterpriseInfo;
    /**
     * These are set only by onActivityResult and stay null until a picture is picked, so
     * uploadData writes pic1 or pic2 only when the user chose a new image.
     */
    private AVFile imageFile1;
    private AVFile imageFile2;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A cached view may still be attached to its previous container, and adding it to a new
        // one would fail, so it is detached first. initView runs only on the first inflation, so
        // listeners and subscriptions are never registered twice.
        if (currentView != null) {
            ViewGroup parent = (ViewGroup) currentView.getParent();
            if (parent != null) {
                parent.removeView(currentView);
            }
        } else {
            mInflater = inflater;
            currentView = inflater.inflate(R.layout.fragment_upload_enterprise, container, false);
            initView(currentView);
        }
        return currentView;
    }

    private void initView(View view) {
        enterpriseNameTxt = view.findViewById(R.id.enterpriseNameTxt);
        leaderNameTxt = view.findViewById(R.id.leaderNameTxt);
        leaderPhoneTxt = view.findViewById(R.id.leaderPhoneTxt);
        enterpriseAddressTxt = view.findViewById(R.id.enterpriseAddressTxt);
        linkmanTxt = view.findViewById(R.id.linkmanTxt);
        picImg1 = view.findViewById(R.id.picImg1);
        picImg2 = view.findViewById(R.id.picImg2);


        //返回按钮
        RxView
                .clicks(view.findViewById(R.id.backBtn))
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(unit -> backSubject.onNext(true));
        // The back stack is popped only when it has entries. With an empty stack the click does
        // nothing.
        backSubject.subscribe(b -> {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0)
                fm.popBackStack();
        });
        picImg1.setOnClickListener(v->{
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*"); //选择图片
            // Request code 2 targets the first picture and 3 the second. onActivityResult uses the
            // same numbers to choose which file and preview to replace.
            startActivityForResult(intent, 2);
        });
        picImg2.setOnClickListener(v->{
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*"); //选择图片
            startActivityForResult(intent, 3);
        });
        //提交
        view.findViewById(R.id.okBtn).setOnClickListener(v->{
            uploadData();
        });
        loadData();
    }
    //添加附件
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        System.out.println("结果回调requestCode = "+requestCode);
        System.out.println("结果回调resultCode = "+resultCode);

        // A cancelled pick returns no data, and resultCode is not consulted, so this check is what
        // ignores cancellations.
        if(data == null || data.getData() == null)
            return;

        Uri uri  = data.getData();
        // The content Uri is resolved through MediaStore because AVFile needs an absolute local
        // path, not a Uri.
        Cursor cursor = getContext().getContentResolver().query(uri, null, null, null, null);
        String filePath = "";
        if (cursor == null || !cursor.moveToFirst()) {
            if (cursor != null) cursor.close();
            return;
        } else {
            // getColumnIndex returns -1 if the provider has no DATA column. The path then comes
            // from cursor.getString(-1).
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            filePath = cursor.getString(column_index);
            cursor.close();
            try {
                if(requestCode == 2){
                    // The upload name is fixed, whatever the source format. The file is only
                    // attached to the record in uploadData. The preview changes only once the file
                    // could be taken.
                    imageFile1 = AVFile.withAbsoluteLocalPath("enterprisePic1.png", filePath);
                    Glide.with(getContext()).load(uri).placeholder(R.drawable.ic_enterprise_place).into(picImg1);
                }else if(requestCode == 3){
                    imageFile2 = AVFile.withAbsoluteLocalPath("enterprisePic2.png", filePath);
                    Glide.with(getContext()).load(uri).placeholder(R.drawable.ic_enterprise_place).into(picImg2);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    private void loadData() {
        AVUser currentUser = AVUser.getCurrentUser();
        // With no logged-in user there is nothing to look up, and the form stays empty.
        if(currentUser == null) return;
        WaitDialog.show(getContext(),"加载中");
        AVQuery<AVObject> query = new AVQuery<>("EnterpriseInfo");
        // At most one record per owner is expected, since getFirstInBackground yields only the
        // first match.
        query.whereEqualTo("ownerId", currentUser.getObjectId());
        query.getFirstInBackground().subscribe(new Observer<AVObject>() {
            @Override
            public void onSubscribe(Disposable d) {
            }
            @Override
            public void onNext(AVObject object) {
                WaitDialog.dismiss();
                System.out.println("企业认证信息="+object);
                enterpriseInfo = object;

                enterpriseNameTxt.setText(object.getString("enterpriseName"));
                leaderNameTxt.setText(object.getString("leaderName"));
                leaderPhoneTxt.setText(object.getString("leaderPhone"));
                enterpriseAddressTxt.setText(object.getString("enterpriseAddress"));
                linkmanTxt.setText(object.getString("linkman"));
                AVFile pic1 = object.getAVFile("pic1");
                AVFile pic2 = object.getAVFile("pic2");
                // Stored pictures are shown from their server URLs. If a field has no file, the
                // layout's default image stays.
                if(pic1 != null) Glide.with(getContext()).load(pic1.getUrl()).placeholder(R.drawable.ic_enterprise_place).into(picImg1);
                if(pic2 != null) Glide.with(getContext()).load(pic2.getUrl()).placeholder(R.drawable.ic_enterprise_place).into(picImg2);

            }
            @Override
            public void onError(Throwable e) {
                WaitDialog.dismiss();
                System.out.println("企业认证信息查找失败"+e);
            }
            @Override
            public void onComplete() {
                // dismiss is called on every terminal path, so the dialog closes whether a record
                // was found or not.
                WaitDialog.dismiss();
            }
        });
    }

    private void uploadData(){
        String enterpriseName = enterpriseNameTxt.getText().toString().trim();
        String leaderName = leaderNameTxt.getText().toString().trim();
        String leaderPhone = leaderPhoneTxt.getText().toString().trim();
        String enterpriseAddress = enterpriseAddressTxt.getText().toString().trim();
        String linkman = linkmanTxt.getText().toString().trim();
        // Fields are trimmed first, so input made only of spaces counts as empty. For example, "
        // " becomes "" and the prompt appears.
        if(enterpriseName.equals("") || leaderName.equals("") || leaderPhone.equals("") || enterpriseAddress.equals("") || linkman.equals("")) {
            new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage("所有信息都要填写").setPositiveButton("好的",null).create().show();
            return;
        }
        // Two new images are required only for a first submission. When a record already exists,
        // its stored pictures are kept unless the user picks replacements.
        if(enterpriseInfo == null && (imageFile1 == null || imageFile2 == null)){
            new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage("需要添加两张图片").setPositiveButton("好的",null).create().show();
            return;
        }
        if(enterpriseInfo == null){
            enterpriseInfo = new AVObject("EnterpriseInfo"); //表名
        }
        enterpriseInfo.put("enterpriseName", enterpriseName);
        enterpriseInfo.put("leaderName", leaderName);
        enterpriseInfo.put("leaderPhone", leaderPhone);
        enterpriseInfo.put("enterpriseAddress", enterpriseAddress);
        enterpriseInfo.put("linkman", linkman);
        enterpriseInfo.put("ownerId",AVUser.getCurrentUser().getObjectId());
        // Every submission, including an edit of an approved record, sets status back to "wait".
        enterpriseInfo.put("status","wait");
        // The owner is stored both as a plain objectId string, which loadData queries on, and as a
        // pointer to the _User row.
        enterpriseInfo.put("ownerPointer", AVObject.createWithoutData("_User", AVUser.getCurrentUser().getObjectId()));
        if(imageFile1!=null) enterpriseInfo.put("pic1",imageFile1);
        if(imageFile2!=null)enterpriseInfo.put("pic2",imageFile2);

        WaitDialog.show(getContext(),"加载中");
        // The dialog shown just above is dismissed in onNext on success or in onError on failure.
        enterpriseInfo.saveInBackground().subscribe(new Observer<AVObject>() {
            @Override
            public void onSubscribe(Disposable d) {
            }
            @Override
            public void onNext(AVObject object) {
                WaitDialog.dismiss();
                // The user fields are written only after the save succeeds, because the pointer
                // needs the saved record's objectId. The result of the user save is not checked, and a
                // failure is ignored.
                AVUser.getCurrentUser().put("enterpriseStatus", "wait");
                AVUser.getCurrentUser().put("enterpriseName", enterpriseName);
                AVUser.getCurrentUser().put("enterpriseInfoPointer", AVObject.createWithoutData("EnterpriseInfo", object.getObjectId()));
                AVUser.getCurrentUser().saveInBackground().subscribe(user -> {}, err -> {});
                System.out.println("企业信息保存成功 = "+object);
            }
            @Override
            public void onError(Throwable e) {
                WaitDialog.dismiss();
                // The error text comes from the application class's getErrorMessage. The form
                // keeps its input, so the user can retry.
                new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage(App.getInstance().getErrorMessage(e)).setPositiveButton("好的",null).create().show();
            }
            @Override
            public void onComplete() {
            }
        });
    }

    @Override
    public void onDestroy() {
        // There is nothing here to release. The back-click subscriptions are not disposed.
        super.onDestroy();
    }




}
