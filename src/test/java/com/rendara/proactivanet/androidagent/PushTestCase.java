package com.rendara.proactivanet.androidagent;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.rendara.proactivanet.androidagent.receivers.ProactivanetDeviceAdminReceiver;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import playservices.FcmPush;

/** The EMM server pushes an operation to the phone, as FCM delivers it. */
public abstract class PushTestCase extends AgentTestCase {

    private int pushed;

    /** Pushes the operation, lets the phone run it, and returns the result the server received. */
    protected JSONObject push(String method, String params) throws Exception {
        String id = "N" + (++pushed);
        Map<String, String> data = new HashMap<>();
        data.put(app.getString(R.string.extra_method), method);
        if (params != null) data.put(app.getString(R.string.extra_params), params);
        data.put(app.getString(R.string.extra_notification_id), id);
        FcmPush.deliver(data);
        runHost();
        return server.notifications.get(id);
    }

    protected ComponentName admin() {
        return new ComponentName(app, ProactivanetDeviceAdminReceiver.class);
    }

    /** The user taps the notification with this id: the intent it opens. */
    protected Intent tap(int id) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent content = shadowOf(manager).getNotification(id).contentIntent;
        return shadowOf(content).getSavedIntent();
    }

    /** The importance of the channel the notification with this id is posted on; none without a channel. */
    protected int importance(int id) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String channel = shadowOf(manager).getNotification(id).getChannelId();
        NotificationChannel shown = channel == null ? null : manager.getNotificationChannel(channel);
        return shown == null ? NotificationManager.IMPORTANCE_NONE : shown.getImportance();
    }
}
