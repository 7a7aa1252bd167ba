// Stand-in for ShareSDK's cn.sharesdk.framework.Platform (a sign-in and sharing service, not
// served here): signing in fills the PlatformDb from the stand-in account in sharesdk.properties
// (keys "<platform name>.<db key>"); results arrive on the main thread through the listener.
package cn.sharesdk.framework;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Properties;

public class Platform {
    public static final int ACTION_USER_INFOR = 1;
    public static final int ACTION_SHARE = 2;
    public static final int SHARE_IMAGE = 1;
    private static final String[] DB_KEYS = {"userID", "unionid", "token", "nickname", "icon", "gender"};

    public static class ShareParams {
        private int shareType;
        private String title;
        private String text;
        private Bitmap imageData;

        public void setShareType(int shareType) {
            this.shareType = shareType;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setImageData(Bitmap imageData) {
            this.imageData = imageData;
        }
    }

    private final String name;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PlatformDb db = new PlatformDb();
    private PlatformActionListener listener;
    private boolean sso = true;

    protected Platform(String name) {
        this.name = name;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public PlatformDb getDb() {
        return db;
    }

    public boolean isAuthValid() {
        String token = db.getToken();
        return token != null && !token.isEmpty();
    }

    public void removeAccount(boolean removeCookie) {
        db = new PlatformDb();
    }

    /**
     * The flag is stored but never read, so it does not change sign-in here. ShareSDK uses it to
     * switch between the client app and web authorization.
     */
    public void SSOSetting(boolean disable) {
        sso = !disable;
    }

    /**
     * The account argument and sso are ignored here.
     */
    public void showUser(String account) {
        PlatformDb filled = new PlatformDb();
        HashMap<String, Object> info = new HashMap<>();
        Throwable failure = null;
        try {
            Properties accounts = ShareSDK.accounts();
            for (String key : DB_KEYS) {
                String value = accounts.getProperty(name + "." + key);
                if (value == null) {
                    throw new IllegalStateException("no " + name + "." + key + " in sharesdk.properties");
                }
                filled.put(key, value);
                info.put(key, value);
            }
        } catch (Throwable e) {
            failure = e;
        }
        Throwable error = failure;
        mainHandler.post(() -> {
            if (error == null) {
                db = filled;
            }
            if (listener == null) {
                return;
            }
            if (error == null) {
                listener.onComplete(this, ACTION_USER_INFOR, info);
            } else {
                listener.onError(this, ACTION_USER_INFOR, error);
            }
        });
    }

    public void share(ShareParams params) {
        // Any share reports success without sending anything or reading params, unlike ShareSDK,
        // which opens the target app.
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onComplete(this, ACTION_SHARE, new HashMap<>());
            }
        });
    }
}
