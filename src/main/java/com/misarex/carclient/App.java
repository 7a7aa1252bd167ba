/*
 * Holds the process-wide state the screens share and connects the LeanCloud SDK at startup.
 * onCreate stores the instance that getInstance hands out, so getInstance returns null until the
 * application has been created. The _GV fields and the others are public fields that screens read
 * and write directly to pass orders, selections and account data between them. getErrorMessage
 * maps a failure from any layer to a user message by walking the cause chain to the LeanCloud
 * exception.
 */
package com.misarex.carclient;

import android.app.Application;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import cn.leancloud.AVException;
import cn.leancloud.AVOSCloud;
import cn.leancloud.AVObject;
import cn.sharesdk.framework.PlatformDb;
import io.reactivex.subjects.PublishSubject;

/**
 * The application: starts LeanCloud and holds the state that the screens share (the _GV globals).
 */
public class App extends Application {

    /**
     * Set in onCreate and read through getInstance by every screen.
     */
    private static App instance;

    //推送通知和推送导航
    public PublishSubject<String> notificationSubject = PublishSubject.create();
    public PublishSubject<String> navSubject = PublishSubject.create();

    //订单
    public AVObject order_GV = new AVObject();
    public AVObject gather_GV = new AVObject();
    public AVObject car_GV;
    public AVObject driver_GV;
    public String driverId_GV = "";
    public String orderObjectId_GV = "";
    public int orderStatusIndex_GV = 1;
    public ArrayList<AVObject> enrollArray_GV = new ArrayList<>();
    public ArrayList<String> selectDriverIdArray_GV = new ArrayList<>();
    public ArrayList<String> selectCouponIdArray_GV = new ArrayList<>();
    public String payStatus = "";
    public boolean isConfirmContract = false;

    //选车
    public ArrayList<AVObject> selectArray = new ArrayList<>();
    public int selectIndex = 0;
    public String seriesName = "";
    public Date weddingDate;
    public ArrayList<AVObject> locationArray = new ArrayList<>();

    //图片预览：0 网络图片，1 帮助图片
    public int previewType = 0;
    public List<String> imageUrlArray_GV = new ArrayList<>();
    /**
     * A fixed-size list of eight drawable resources, used for previews when previewType is 1.
     */
    public List<Integer> helpImageArray_GV = Arrays.asList(R.drawable.help_0, R.drawable.help_1,
            R.drawable.help_2, R.drawable.help_3, R.drawable.help_4, R.drawable.help_5, R.drawable.help_6,
            R.drawable.help_7);

    //账户
    public String phone_GV = "";
    public String code_GV = "";
    public PlatformDb db;
    public int balanceDetailIndex = 0;
    public String alipayId = "";
    public String alipayName = "";
    public String webURL_GV;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Must run before any AVUser or AVObject call, which is why it sits in the application's
        // onCreate, ahead of every screen.
        AVOSCloud.initialize(this, getString(R.string.leancloud_app_id), getString(R.string.leancloud_app_key),
                getString(R.string.leancloud_server_url));
        webURL_GV = getString(R.string.web_url);
        //婚期默认为一周后
        Calendar calendar = Calendar.getInstance();
        // Adding to DAY_OF_MONTH rolls over months and years, e.g. 28 March plus 7 days gives 4
        // April.
        calendar.add(Calendar.DAY_OF_MONTH, 7);
        weddingDate = calendar.getTime();
    }

    /**
     * Walks getCause until it reaches an AVException, so a wrapped one, e.g. a RuntimeException
     * caused by an AVException, still yields its code. Returns null when the chain has none, and
     * also for a null input.
     */
    private AVException getAVException(Throwable e) {
        while (e != null && !(e instanceof AVException)) {
            e = e.getCause();
        }
        return (AVException) e;
    }

    public int getErrorCode(Throwable e) {
        AVException avException = getAVException(e);
        // A failure with no AVException in its chain, such as a plain IOException, is treated as
        // OTHER_CAUSE.
        return avException == null ? AVException.OTHER_CAUSE : avException.getCode();
    }

    public String getErrorMessage(Throwable e) {
        switch (getErrorCode(e)) {
            // Code 0 gets the same network message as OTHER_CAUSE.
            case 0:
            case AVException.OTHER_CAUSE:
                return "网络连接失败，请稍后再试";
            case AVException.USERNAME_TAKEN:
            case AVException.USER_MOBILE_PHONENUMBER_TAKEN:
                return "该手机号已被注册";
            case AVException.USERNAME_PASSWORD_MISMATCH:
                return "密码错误";
            case AVException.USER_DOESNOT_EXIST:
            case AVException.USER_WITH_MOBILEPHONE_NOT_FOUND:
                return "该用户不存在";
            case AVException.INVALID_PHONE_NUMBER:
                return "手机号格式不正确";
            // 601 and 603 are matched as raw numbers and give the messages about asking for a code
            // too often and about a wrong code.
            case 601:
                return "发送验证码过于频繁，请稍后再试";
            case 603:
                return "验证码错误";
            default:
                // Only codes not listed above reach this branch. OTHER_CAUSE, the code used when
                // no AVException exists, is handled above, so avException is never null here.
                AVException avException = getAVException(e);
                return avException.getMessage();
        }
    }

    /**
     * Asks for the package's info with no flags; NameNotFoundException is the sign that the
     * package is absent.
     */
    private boolean isInstalled(String packageName) {
        try {
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isHaveWeixin() {
        return isInstalled("com.tencent.mm");
    }

    public boolean isHaveQQ() {
        return isInstalled("com.tencent.mobileqq");
    }

    public boolean isHaveGaodeMap() {
        return isInstalled("com.autonavi.minimap");
    }
}
