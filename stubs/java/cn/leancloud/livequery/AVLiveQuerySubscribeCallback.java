// Stand-in for LeanCloud's cn.leancloud.livequery.AVLiveQuerySubscribeCallback (realtime
// service, not reachable here): told when a live query subscription is in place.
package cn.leancloud.livequery;

import cn.leancloud.AVException;

public abstract class AVLiveQuerySubscribeCallback {
    public abstract void done(AVException e);
}
