package com.jalranex.droidtranslator.model.events.videocall;

import android.app.Notification;

/**
 * Asks the service to show the call notification and stay in the foreground with it.
 */
public class ShowCallNotification {

    private final Notification notification;
    private final int notificationId;

    public ShowCallNotification(Notification notification, int notificationId) {
        this.notification = notification;
        this.notificationId = notificationId;
    }

    public Notification getNotification() {
        return notification;
    }

    public int getNotificationId() {
        return notificationId;
    }
}
