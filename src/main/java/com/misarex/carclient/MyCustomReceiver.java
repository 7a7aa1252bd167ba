/*
 * Receives a broadcast, reads its com.avoscloud.Data string extra, logs it and forwards it through
 * the App singleton's notificationSubject; a missing extra is forwarded as null.
 */
package com.misarex.carclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyCustomReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String data = intent.getStringExtra("com.avoscloud.Data");
        System.out.println("MyCustomReceiver收到新通知： " + data);

        App.getInstance().notificationSubject.onNext(data);
    }
}
