/*
 * Builds, detects and cancels notifications across Android API levels, with static methods and no
 * state beyond a log tag. buildNotification chooses the path. On API 11+ it registers a
 * low-importance channel when the platform has channels, then fills a Notification.Builder. Below
 * API 11 it constructs a Notification directly and fills it through a method found by reflection.
 * hasActiveNotification reports whether a notification with id 12345 or 123456 is showing, and
 * 123456 is the id ScanNotifier uses for its log notification.
 */
package com.WellaVik.mVaccine.b2b2c.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.media.RingtoneManager;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import com.WellaVik.mVaccine.b2b2c.BannerListener;
import com.solrelia.smartmedic.VLog;

import java.lang.reflect.Method;

public final class NotificationHelper {

    private static String logTag = "";

    /**
     * @see android.app.Notification.Builder
     * @see android.app.Notification
     * @param context
     * @param title
     * @param ticker
     * @param text
     * @param deleteable
     * @param onGoing
     * @return Notification
     */
    public static Notification buildNotification(Context context, PendingIntent pendingIntent, String title, String ticker,
                                                 String text, int icon, boolean deleteable, boolean onGoing) {
        // isSdkSupported also logs the SDK level and its verdict on every call.
        if(isSdkSupported()) {
            // The channel is created before building so it exists when the notification is posted
            // on API 26+. The title doubles as the channel's visible name, and onGoing decides
            // whether the channel shows a badge.
            createChannel(context, title, onGoing);
            return buildBasicNotification(context, pendingIntent, title, ticker, text, icon, deleteable);
        }
        else
            return buildReflectedNotification(context, pendingIntent, title, ticker, text, icon, deleteable);
    }

    public static boolean hasActiveNotification(Context context) {
        // getActiveNotifications exists only from API 23, so older devices always report false.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(BannerListener.lookupString(""));
        StatusBarNotification[] notifications = notificationManager.getActiveNotifications();

        // Any one match is enough. For example, an active notification with id 123456 returns true
        // even if 12345 is absent.
        for (StatusBarNotification notification : notifications)
            if (notification.getId() == 12345 || notification.getId() == 123456)
                return true;

        return false;
    }

    /**
     * Notification.Builder로 알림을 생성한다.
     */
    @TargetApi(11)
    private static Notification buildBasicNotification(Context context, PendingIntent pendingIntent, String title, String ticker,
                                                       String text, int icon, boolean deleteable) {
        Notification.Builder builder;
        // From API 26 the builder constructor needs a channel id. The default notification sound
        // is set on the builder only on this path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context, "");
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), null);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setContentTitle(title);
        builder.setTicker(ticker);
        builder.setContentText(text);
        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(icon);
        builder.setWhen(System.currentTimeMillis());
        // A non-deletable notification is made ongoing, so the user cannot swipe it away.
        if (!deleteable) {
            builder.setOngoing(true);
        }
        // build() exists from API 16. getNotification() is the older equivalent for API 11–15.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return builder.build();
        }
        return builder.getNotification();
    }

    /**
     * Cancels by numeric id, for example 123456 to remove the log notification posted by
     * ScanNotifier.
     */
    public static void cancelNotification(Context context, int id) {
        ((NotificationManager)context.getSystemService(BannerListener.lookupString(""))).cancel(id);
    }

    private static boolean isSdkSupported() {
        // True for API 11 (HONEYCOMB) and above, which is when Notification.Builder became
        // available.
        boolean supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

        VLog.log(logTag, BannerListener.lookupString("") + android.os.Build.VERSION.SDK_INT);
        VLog.log(logTag, BannerListener.lookupString("") + supported);
        return supported;
    }

    /**
     * 알림 채널을 생성한다.
     *
     * @param context
     */
    private static void createChannel(Context context, String transactionName, boolean containScanResult) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getNotificationManager(context);
            // IMPORTANCE_LOW shows the notification without making a sound. Vibration and sound
            // are also switched off explicitly below.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel("", transactionName, importance);
            notificationChannel.setShowBadge(containScanResult);
            notificationChannel.enableVibration(false);
            notificationChannel.setSound(null, null);
            // Calling this again with an existing channel id updates only the channel's name and
            // description. Importance and sound settings stay as first created.
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    private static Notification buildReflectedNotification(Context context, PendingIntent pendingIntent, String title, String ticker,
                                                           String text, int icon, boolean deleteable) {
        // SDK 11 미만에서 알림 표시
        Notification notification = new Notification(icon, ticker,
                System.currentTimeMillis());
        try {
            // The method is looked up by name with a (Context, CharSequence, CharSequence,
            // PendingIntent) signature. If the lookup or the invoke throws, the notification keeps
            // only its icon, ticker and timestamp.
            Method deprecatedMethod = notification.getClass().getMethod(BannerListener.lookupString(""),
                    new Class[] { Context.class, CharSequence.class,
                            CharSequence.class, PendingIntent.class });
            deprecatedMethod.invoke(notification, context, title,
                    text, pendingIntent);
        } catch (Exception e) {
        } catch (Throwable t) {
        }
        if (!deleteable) {
            // The ongoing flag is ORed in so that any flags already set are preserved.
            notification.flags = notification.flags | Notification.FLAG_ONGOING_EVENT;
        }
        return notification;
    }

    private static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(BannerListener.lookupString(""));
    }

}
