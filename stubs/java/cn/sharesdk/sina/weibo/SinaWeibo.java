// Stand-in for ShareSDK's cn.sharesdk.sina.weibo.SinaWeibo platform (not served here).
package cn.sharesdk.sina.weibo;

import cn.sharesdk.framework.Platform;

public class SinaWeibo extends Platform {
    public static final String NAME = "SinaWeibo";

    public SinaWeibo() {
        super(NAME);
    }
}
