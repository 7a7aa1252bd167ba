// Stand-in for LeanCloud's cn.leancloud.livequery.AVLiveQuery (realtime service, not reachable
// here): while subscribed, re-runs the query every few seconds through storage-core and reports
// objects whose fields changed since the previous run to the handler, on the main thread.
// Unsubscribing stops the runs and the reports.
package cn.leancloud.livequery;

import android.os.Handler;
import android.os.Looper;

import cn.leancloud.AVObject;
import cn.leancloud.AVQuery;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class AVLiveQuery {
    private static final long POLL_MILLIS = 3000;
    private final AVQuery<? extends AVObject> query;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AVLiveQueryEventHandler eventHandler;
    private Map<String, AVObject> previous;
    private boolean subscribed;

    private AVLiveQuery(AVQuery<? extends AVObject> query) {
        this.query = query;
    }

    public static AVLiveQuery initWithQuery(AVQuery<? extends AVObject> query) {
        return new AVLiveQuery(query);
    }

    public void setEventHandler(AVLiveQueryEventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    public void subscribeInBackground(AVLiveQuerySubscribeCallback callback) {
        subscribed = true;
        handler.post(() -> {
            if (callback != null) {
                // The callback always gets null here, so a subscription never reports failure,
                // unlike the LeanCloud service.
                callback.done(null);
            }
            poll();
        });
    }

    public void unsubscribeInBackground(AVLiveQuerySubscribeCallback callback) {
        subscribed = false;
        handler.post(() -> {
            if (callback != null) {
                callback.done(null);
            }
        });
    }

    private void poll() {
        if (!subscribed) {
            return;
        }
        query.findInBackground().subscribe(
                list -> handler.post(() -> compare(list)),
                error -> handler.postDelayed(this::poll, POLL_MILLIS));
    }

    private void compare(List<? extends AVObject> results) {
        if (!subscribed) {
            return;
        }
        Map<String, AVObject> current = new HashMap<>();
        for (AVObject object : results) {
            current.put(object.getObjectId(), object);
            AVObject before = previous == null ? null : previous.get(object.getObjectId());
            // Objects missing from the previous run are skipped without any event, whereas
            // LeanCloud's service also reports created objects.
            if (before == null) {
                continue;
            }
            Set<String> keys = new HashSet<>(before.getServerData().keySet());
            keys.addAll(object.getServerData().keySet());
            List<String> changed = new ArrayList<>();
            for (String key : keys) {
                if (!key.equals("updatedAt") && !Objects.equals(
                        JSON.toJSONString(before.get(key)), JSON.toJSONString(object.get(key)))) {
                    changed.add(key);
                }
            }
            if (!changed.isEmpty() && eventHandler != null) {
                eventHandler.onObjectUpdated(object, changed);
            }
        }
        previous = current;
        handler.postDelayed(this::poll, POLL_MILLIS);
    }
}
