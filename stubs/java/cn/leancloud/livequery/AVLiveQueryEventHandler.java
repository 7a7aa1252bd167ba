// Stand-in for LeanCloud's cn.leancloud.livequery.AVLiveQueryEventHandler (realtime service,
// not reachable here): receives changes to the objects a live query matches.
package cn.leancloud.livequery;

import cn.leancloud.AVObject;

import java.util.List;

public abstract class AVLiveQueryEventHandler {
    public void onObjectUpdated(AVObject object, List<String> updateKeyList) {
    }
}
