/*
 * Posts, cancels and builds the app's notifications. On API 26 and up each builder first makes
 * sure the default channel exists. A notification with a custom sound gets its own channel,
 * because from that level on the sound belongs to the channel, not the notification. Ids come from
 * callers, and getNotificationBaseId splits the id space into one block per peer.
 */
package com.daltedex.andes.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.daltedex.andes.TPApplication;
import com.daltedex.walkietalkie.R;

/**
 * The app's status bar notifications.
 */
public class NotificationCenter {
    private static final String CHANNEL_ID = "andes_default";

    public static void cancelNotification(int id) {
        getManager().cancel(id);
    }

    public static void generalNotification(int id, String ticker, String title, String content,
                                           Intent intent, boolean autoCancel) {
        // Same as the full form with sound 0, so no custom sound.
        generalNotification(id, ticker, title, content, 0, intent, autoCancel);
    }

    /** A notification that opens {@code intent}; {@code soundRes} is a raw sound resource, or 0 for none. */
    public static void generalNotification(int id, String ticker, String title, String content, int soundRes,
                                           Intent intent, boolean autoCancel) {
        Context context = TPApplication.getAppContext();
        // The request code is the notification id, so with FLAG_UPDATE_CURRENT the pending intent
        // of one id doesn't replace that of another.
        Notification.Builder builder = newBuilder(context)
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(autoCancel)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        if (soundRes != 0) {
            Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + soundRes);
            builder.setSound(sound);
            if (Build.VERSION.SDK_INT >= 26) {
                // The channel id is named after the sound resource, e.g. "andes_default_ring", so
                // each sound has its own channel and calls with the same sound reuse it.
                String channelId = CHANNEL_ID + "_" + context.getResources().getResourceEntryName(soundRes);
                NotificationChannel channel = new NotificationChannel(channelId,
                        context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
                channel.setSound(sound, Notification.AUDIO_ATTRIBUTES_DEFAULT);
                getManager().createNotificationChannel(channel);
                builder.setChannelId(channelId);
            }
        }
        // Posting again with the same id replaces the earlier notification.
        getManager().notify(id, builder.build());
    }

    /** The ongoing notification of the call service. */
    public static Notification generateForegroundNotification() {
        Context context = TPApplication.getAppContext();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Notification.Builder builder = newBuilder(context)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.notification_foreground_text))
                .setOngoing(true);
        // getLaunchIntentForPackage can return null, and the notification is then posted without a
        // tap action.
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    /** A base for notification ids of one peer; callers add their own offset. */
    public static int getNotificationBaseId(String peerId) {
        // The hash is masked to 20 bits, then 1 is added and the result shifted by 10. Hash bits 5
        // give 6 << 10 = 6144. Every block is 1024 ids wide and starts between 1024 and 2^30, so
        // offsets 0 to 1023 stay in the peer's block, and a null peer gives 0.
        return peerId == null ? 0 : ((peerId.hashCode() & 0xFFFFF) + 1) << 10;
    }

    private static Notification.Builder newBuilder(Context context) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            // Creating a channel whose id already exists is allowed, so this runs on every
            // builder.
            getManager().createNotificationChannel(channel);
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        return builder.setSmallIcon(R.drawable.notification_bar_app_icon);
    }

    private static NotificationManager getManager() {
        return (NotificationManager) TPApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
