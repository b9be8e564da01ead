/*
 * Posts the emotion notification, following the same flow as the comment notification. Each
 * onCountChanged call adds one to the stored count. The first call shows the message from
 * setMessage; later calls show a count sentence built from string resources. Both variants post
 * through the shared builder with id 0, so the count version replaces the single one.
 */
package com.welderex.live.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.live.hootout.R;

public class EmotePostNotification extends BaseNotification {

    /**
     * Static, so each new instance overwrites it for every instance.
     */
    private static Context appContext;
	
	public EmotePostNotification(Context context) {
		super(context);
		prefsKey = "WELDEREX_EMOTTTED_POST";
        appContext = context;
	}

	private void showEmotionCountNotification(){
		// For counter 2 the text is the you_received string, a space, "2", a space and the
		// emotions_on_your_hoots string.
		String quantityString = appContext.getResources().getString(R.string.you_received)+" "+counter+" "+appContext.getResources().getString(R.string.emotions_on_your_hoots);

		// Replaces any message given to setMessage.
		message = quantityString;
	
		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		PendingIntent resultPendingIntent = createPendingIntent();
		
		NotificationCompat.Builder builder = this.builder;
		builder.setSmallIcon(R.drawable.ic_white_logo);
		builder.setContentTitle(appContext.getResources().getString(R.string.friends_notifications));
		builder.setContentText(message);
		builder.setNumber(counter);
		builder.setSound(alarmSound);
		builder.setContentIntent(resultPendingIntent);
		// A repeat post with id 0 updates the shown notification without sounding again.
		builder.setOnlyAlertOnce(true);
		builder.setAutoCancel(true);
		builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
		if( android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT )
		builder.setCategory(Notification.CATEGORY_MESSAGE);

		showNotification(0);
	}
	
	@SuppressLint("NewApi")
	private void showSingleEmotionNotification(){
		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		PendingIntent resultPendingIntent = createPendingIntent();
		
		NotificationCompat.Builder builder = this.builder;
		builder.setSmallIcon(R.drawable.ic_white_logo);
		builder.setContentTitle(appContext.getResources().getString(R.string.friends_notifications));
		// Uses message exactly as given to setMessage.
		builder.setContentText(message);
		builder.setNumber(counter);
		builder.setSound(alarmSound);
		builder.setContentIntent(resultPendingIntent);
		builder.setOnlyAlertOnce(true);
		builder.setAutoCancel(true);
		builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
		if( android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT )
		builder.setCategory(Notification.CATEGORY_MESSAGE);

		showNotification(0);
	}
	
	@Override
	protected void onCountChanged() {
		
		// Example: a stored 0 becomes 1 and shows the single emotion; a stored 2 becomes 3 and
		// shows the count sentence.
		counter += 1;

		if(counter <= 1){
			showSingleEmotionNotification();
		}else{
			showEmotionCountNotification();
		}
	}
}
