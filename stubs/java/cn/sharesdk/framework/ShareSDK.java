// Stand-in for ShareSDK's cn.sharesdk.framework.ShareSDK (a sign-in and sharing service, not
// served here): hands out the platforms and reads the stand-in accounts from sharesdk.properties.
package cn.sharesdk.framework;

import android.app.Activity;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Properties;

public class ShareSDK {
    private static final HashMap<String, Platform> platforms = new HashMap<>();
    private static Activity activity;
    private static Properties accounts;

    public static synchronized Platform getPlatform(String name) {
        Platform platform = platforms.get(name);
        if (platform == null) {
            if (Wechat.NAME.equals(name)) {
                platform = new Wechat();
            } else if (WechatMoments.NAME.equals(name)) {
                platform = new WechatMoments();
            } else if (QQ.NAME.equals(name)) {
                platform = new QQ();
            } else if (SinaWeibo.NAME.equals(name)) {
                platform = new SinaWeibo();
            } else {
                return null;
            }
            platforms.put(name, platform);
        }
        return platform;
    }

    public static void setActivity(Activity current) {
        activity = current;
    }

    static synchronized Properties accounts() throws Exception {
        if (accounts == null) {
            Properties loaded = new Properties();
            try (InputStream in = ShareSDK.class.getResourceAsStream("/sharesdk.properties")) {
                if (in == null) {
                    throw new IllegalStateException("sharesdk.properties not on the class path");
                }
                loaded.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
            accounts = loaded;
        }
        return accounts;
    }
}
