/*
 * Receives Google Cloud Messaging callbacks for the sender id in StaticClass.SENDER_ID and turns
 * each pushed message into a status-bar notification. Registration, unregistration,
 * deleted-message and error callbacks only write to the log. onMessage reads the "msg" extra, logs
 * it and passes it to generateNotification. Tapping the notification opens MainActivity and clears
 * the notification.
 */
package kr.go.pelraro.nip.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {
	
    private static final String TAG = "GCMIntentService";

    public GCMIntentService() {
        // The base service uses this sender id when it registers the device with GCM.
        super(StaticClass.SENDER_ID);
    }

    @Override 
    protected void onRegistered(Context context, String registrationId) {
        Log.i(TAG, "Device registered: regId = " + registrationId);
    }
    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.i(TAG, "Device unregistered");
    }
    @Override
    protected void onMessage(Context context, Intent intent) {
    	
    	/*
    	 * 푸시 받았을때 실행되는 메소드
    	 */
    	String message = intent.getExtras().getString("msg");
        Log.d(TAG, message);
        
        generateNotification(context, message);
    }
    @Override
    protected void onDeletedMessages(Context context, int total) {
        Log.i(TAG, "Received deleted messages notification");
    }
    @Override
    public void onError(Context context, String errorId) {
        Log.i(TAG, "Received error: " + errorId);
    }
    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        Log.i(TAG, "Received recoverable error: " + errorId);
        // Returning the base class result keeps the library's default retry decision.
        return super.onRecoverableError(context, errorId);
    }
    
    
    private static void generateNotification(Context context, String message) {
    	
        long when = System.currentTimeMillis();
        
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);
        
        Intent notificationIntent = new Intent(context, MainActivity.class);
        
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and closes the
        // activities above it, so no second copy is started.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        
        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        
        // API 16 added Notification.Builder.build(), and older releases only have
        // getNotification(). The two branches set the same content and differ only in how the
        // builder is finished.
        if (Build.VERSION.SDK_INT < 16){	//build number < 16
	        Notification notification = null;
	        notification = new Notification.Builder(context)
	                .setSmallIcon(R.drawable.icon)
	                .setWhen(when)
	                .setContentTitle("예방접종도우미")
	                .setContentText(message)
	                .setContentIntent(intent)
	                .getNotification();
	        
	        // FLAG_AUTO_CANCEL removes the notification when it is tapped. Using the fixed id 0
	        // makes each new push replace the previous notification instead of stacking.
	        notification.flags |= Notification.FLAG_AUTO_CANCEL;
	        notificationManager.notify(0, notification);
        } else{	// 16 <= build number
        	Notification notification = null;
	        notification = new Notification.Builder(context)
            .setSmallIcon(R.drawable.icon)
            .setWhen(when)
            .setContentTitle("예방접종도우미")
            .setContentText(message)
            .setContentIntent(intent)
            .build();
	        notification.flags |= Notification.FLAG_AUTO_CANCEL;
	        notificationManager.notify(0, notification);
        }
    }
}
