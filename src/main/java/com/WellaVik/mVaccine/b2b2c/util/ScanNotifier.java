/*
 * Routes detection events to either an activity launch or a high-priority notification, with
 * handleDetectionIntent as the entry point. On API 28 and below, or while the app is in the
 * foreground, it launches an activity directly. Otherwise a missing intent or missing code posts a
 * log notification (id 123456) that opens ResultLogActivity. A present code is broadcast and, for
 * a fixed set of codes, also posts a detection notification (id 481747582) that reopens the
 * detection intent. Resource ids are resolved by name at runtime, and extra keys, channel ids and
 * actions come from ActionKeys and DebugLog lookups.
 */
package com.WellaVik.mVaccine.b2b2c.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Build;

import com.WellaVik.mVaccine.b2b2c.activity.BackgroundScan;
import com.WellaVik.mVaccine.b2b2c.activity.ResultLogActivity;
import com.WellaVik.mVaccine.b2b2c.service.DetectionResultSendService;
import com.solrelia.smartmedic.VLog;

import java.util.List;

public final class ScanNotifier {

    private static final String logTag = "";

    private static void showDetectionNotification(Context context, String title, String text, Intent notificationIntent) {
        // The whole method acts only on API 29 and above. Lower levels are handled by launching
        // the activity directly.
        if (Build.VERSION.SDK_INT > 28) {
            ActionKeys.lookupString("");
            DebugLog.xorDecode("");
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(ActionKeys.lookupString(""));
            // Removes any earlier detection notification under this id before the new one is
            // posted under the same id.
            notificationManager.cancel(481747582);
            String notificationChannel = context.getString(
                    getResourceId(context, DebugLog.xorDecode(""), ActionKeys.lookupString("")));
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationChannel channel = new NotificationChannel(DebugLog.xorDecode(""), ActionKeys.lookupString(""), NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription(notificationChannel);
                channel.enableLights(true);
                channel.setLightColor(Color.RED);
                channel.enableVibration(false);
                channel.setSound(null, null);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                notificationManager.createNotificationChannel(channel);
            }
            // With request code 0 and FLAG_UPDATE_CURRENT, a matching existing PendingIntent gets
            // the new intent's extras. The notification therefore opens the latest detection
            // intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder builder = new Notification.Builder(context, DebugLog.xorDecode(""));
            builder.setSmallIcon(getResourceId(context, ActionKeys.lookupString(""),
                                Build.VERSION.SDK_INT >= 21 ? DebugLog.xorDecode("") : ActionKeys.lookupString("")));
            builder.setContentTitle(title);
            builder.setContentText(text);
            builder.setPriority(Notification.PRIORITY_MAX);
            builder.setCategory(DebugLog.xorDecode(""));
            builder.setAutoCancel(true);
            // A one-element pattern of 0 ms produces no vibration, consistent with the channel's
            // disabled vibration.
            builder.setVibrate(new long[]{0L});
            builder.setContentIntent(pendingIntent);
            // A full-screen intent on a high-priority notification lets the system open the
            // activity directly or show a heads-up alert.
            builder.setFullScreenIntent(pendingIntent, true);
            Notification notification = builder.build();
            notificationManager.notify(481747582, notification);
        }
    }

    private static void showLogNotification(Context context, String extra) {
        // Returns early on API 28 and below, matching the threshold in handleDetectionIntent.
        if (Build.VERSION.SDK_INT <= 28)
        {
            return;
        }
        ActionKeys.lookupString("");
        DebugLog.xorDecode("");
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(ActionKeys.lookupString(""));
        notificationManager.cancel(123456);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(
                    DebugLog.xorDecode(""),
                    ActionKeys.lookupString(""),
                    NotificationManager.IMPORTANCE_HIGH);
            String description = context.getString(getResourceId(context, DebugLog.xorDecode(""),
                                                                          ActionKeys.lookupString("")));
            channel.setDescription(description);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(false);
            channel.setSound(null, null);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(channel);
        }
        // Checked after cancelling id 123456 and before posting the new notification. The result
        // is passed to ResultLogActivity as an extra.
        boolean containScanNotification = NotificationHelper.hasActiveNotification(context);
        Intent resultLogIntent = new Intent(context, ResultLogActivity.class);
        resultLogIntent.putExtra(DebugLog.xorDecode(""), extra);
        resultLogIntent.putExtra(ActionKeys.lookupString(""), false);
        resultLogIntent.putExtra(DebugLog.xorDecode(""), false);
        resultLogIntent.putExtra(ActionKeys.lookupString(""), false);
        resultLogIntent.putExtra(DebugLog.xorDecode(""), containScanNotification);
        resultLogIntent.putExtra(ActionKeys.lookupString(""), DebugLog.xorDecode(""));
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, resultLogIntent,  PendingIntent.FLAG_UPDATE_CURRENT);
        Intent detectionIntent = new Intent(context, DetectionResultSendService.class);
        // When the user dismisses the notification, DetectionResultSendService is started.
        PendingIntent deleteIntent = PendingIntent.getService(context, 0, detectionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(context, ActionKeys.lookupString(""));
        builder.setSmallIcon(
                getResourceId(context,
                        DebugLog.xorDecode(""),
                        Build.VERSION.SDK_INT >= 21 ? ActionKeys.lookupString("") : DebugLog.xorDecode("")));
        builder.setContentTitle(context.getString(getResourceId(context,
                ActionKeys.lookupString(""),
                DebugLog.xorDecode(""))));
        builder.setContentText(context.getString(getResourceId(context,
                ActionKeys.lookupString(""),
                DebugLog.xorDecode(""))));
        builder.setPriority(Notification.PRIORITY_MAX);
        builder.setCategory(ActionKeys.lookupString(""));
        builder.setAutoCancel(true);
        builder.setDeleteIntent(deleteIntent);
        builder.setVibrate(new long[]{0L});
        // The full-screen intent opens ResultLogActivity with the extras set above.
        builder.setFullScreenIntent(contentIntent, true);
        Notification notification = builder.build();
        notificationManager.notify(123456, notification);
    }

    public static void handleDetectionIntent(Context context, Intent detectionIntent) {
        boolean appOnForeground = CommonUtil.isAppOnForeground(context, context.getPackageName());
        VLog.log(logTag, DebugLog.xorDecode("") + appOnForeground);
        // From API 29 the platform restricts starting activities from the background. In that case
        // a notification is used unless the app is in the foreground.
        if (Build.VERSION.SDK_INT <= 28 || appOnForeground)
        {
            VLog.log(logTag, DebugLog.xorDecode(""));
            launchScanActivity(context, detectionIntent);
            return;
        }
        else {
            if (detectionIntent == null) {
                VLog.log(logTag, ActionKeys.lookupString(""));
                // A null intent and an intent without a code both post the log notification, but
                // each passes a different extra string.
                showLogNotification(context, DebugLog.xorDecode(""));

            } else {
                // -1 is the default when the first code extra is absent, and it selects the log
                // notification path.
                int detectionCode = detectionIntent.getIntExtra(ActionKeys.lookupString(""), -1);
                if (detectionCode == -1) {
                    VLog.log(logTag, DebugLog.xorDecode(""));
                    showLogNotification(context, "");
                } else {
                    VLog.log(logTag, ActionKeys.lookupString(""));
                    // The code is re-read from a second extra lookup, again defaulting to -1. That
                    // value is broadcast even when it matches no notification branch.
                    detectionCode = detectionIntent.getIntExtra(DebugLog.xorDecode(""), -1);
                    String detectionMessage = detectionIntent.getStringExtra(ActionKeys.lookupString(""));
                    broadcastDetection(context, detectionCode);
                    // Codes 1200, 1210, 1220 and 1240 share one title resource, and 1250 uses
                    // another. Any other code, such as 1230, is only broadcast.
                    if (detectionCode == 1200 ||
                        detectionCode == 1210 ||
                        detectionCode == 1220 ||
                        detectionCode == 1240) {
                        showDetectionNotification(context, context.getString(getResourceId(context, DebugLog.xorDecode(""), ActionKeys.lookupString(""))), detectionMessage, detectionIntent);
                    } else if (detectionCode == 1250) {
                        showDetectionNotification(context, context.getString(getResourceId(context, DebugLog.xorDecode(""), ActionKeys.lookupString(""))), detectionMessage, detectionIntent);
                    }
                }
            }
        }
    }

    /**
     * Each receiver in this app's own package gets an explicit copy of the intent. If none exists,
     * a single implicit broadcast is sent with the action replaced by the package name plus a
     * looked-up suffix, for example "pkg" plus that suffix.
     */
    public static void broadcastDetection(Context context, int detectionCode) {
        Intent intent = new Intent(ActionKeys.lookupString(""));
        intent.putExtra(DebugLog.xorDecode(""), detectionCode);
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        boolean found = false;
        for (ResolveInfo resolveInfo : receivers) {
            // The package match ignores case, so receivers from other packages are skipped.
            if (
                    context
                            .getPackageName()
                            .equalsIgnoreCase(resolveInfo.activityInfo.applicationInfo.packageName))
            {

                // 같은 패키지의 수신자에게는 컴포넌트를 지정해 전달한다.
                found = true;
                VLog.log(logTag, ActionKeys.lookupString("") + context.getPackageName() + DebugLog.xorDecode("") + intent.getAction());
                VLog.log(logTag, ActionKeys.lookupString("") + resolveInfo.activityInfo.applicationInfo.packageName + DebugLog.xorDecode("") + resolveInfo.activityInfo.name);
                Intent notificationIntent = new Intent(intent);
                // Naming the component makes the broadcast explicit. Since API 26, implicit
                // broadcasts do not reach most manifest-declared receivers.
                notificationIntent.setComponent(new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name));
                context.sendBroadcast(notificationIntent);
            }
        }
        if(!found){
            // setAction replaces the original action, so receivers registered for the first action
            // do not get this fallback.
            intent.setAction(context.getPackageName()+ ActionKeys.lookupString(""));
            context.sendBroadcast(intent);
            VLog.log(logTag, DebugLog.xorDecode("")+intent.getAction());
        }

    }

    private static void launchScanActivity(Context context, Intent detectionIntent) {
        // With no intent, BackgroundScan is started in a new task, which startActivity requires
        // when the context is not an activity.
        if(detectionIntent==null){
            Intent scanIntent = new Intent(context, BackgroundScan.class);
            scanIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            scanIntent.putExtra(ActionKeys.lookupString(""), DebugLog.xorDecode(""));
            scanIntent.putExtra(ActionKeys.lookupString(""), false);
            context.startActivity(scanIntent);
        }else {
            // Requires the context to be an Activity, otherwise the cast throws
            // ClassCastException. The result returns with request code 777.
            Activity activity = (Activity) context;
            activity.startActivityForResult(detectionIntent, 777);
        }

    }



    private static int getResourceId(Context context, String type, String name) {
        // getIdentifier returns 0 when no resource matches. Passing that 0 to getString throws
        // Resources.NotFoundException.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

}
