/*
 * Receives a broadcast, reads its message string extra, logs it and pushes it into the App
 * singleton's navSubject for its subscribers; a missing extra is pushed as null.
 */
package com.misarex.carclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String message = intent.getStringExtra("message");
        System.out.println("MyNotificationReceiver收到新通知： " + message);

        App.getInstance().navSubject.onNext(message);
    }
}
