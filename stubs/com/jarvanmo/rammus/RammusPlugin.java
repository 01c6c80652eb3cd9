// Stand-in for the push plugin (not served): initPushService only creates the app's push notification
// channel, with the sound the app gives for that channel.
package com.jarvanmo.rammus;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.os.Build;

public class RammusPlugin {
    public static final String CHANNEL_ID = "push";

    public static void initPushService(Application application, NotificationSound notificationSound) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_HIGH);
        channel.setSound(notificationSound.getSoundUri(CHANNEL_ID),
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        application.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }
}
