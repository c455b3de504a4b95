package com.fsecure.ms.push;

/** A push message shown as notice -48. */
public final class PushNotificationMessage {
    public String title;
    public String body;
}
