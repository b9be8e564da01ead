/*
 * Posts the comment notification. Each onCountChanged call adds one to the stored count. The first
 * call shows the message from setMessage; later calls show a count sentence built from string
 * resources. Both variants reuse the inherited builder and id 0, so the count version replaces the
 * single one.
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

public class CommentPostNotification extends BaseNotification {

    /**
     * Static, so each new instance overwrites it for every instance.
     */
    private static Context appContext;
    
	public CommentPostNotification(Context context) {
		super(context);
		prefsKey = "WELDEREX_COMMENT_POST";
        appContext = context;
	}

	private void showCommentCountNotification(){
        String quantityString = appContext.getResources().getString(R.string.you_received);
        // No space is added before the count. For counter 3 the text is the you_received string,
        // then "3", a space and the comments_on_your_hoots string.
        quantityString += counter + " " + appContext.getResources().getString(R.string.comments_on_your_hoots);
        // Replaces any message given to setMessage, so later reads of message see the count
        // sentence.
        message  = quantityString;

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        PendingIntent resultPendingIntent = createPendingIntent();

        NotificationCompat.Builder builder = this.builder;
        builder.setSmallIcon(R.drawable.ic_white_logo);
        builder.setContentTitle(appContext.getResources().getString(R.string.friends_notifications));
        builder.setContentText(message);
        builder.setNumber(counter);
        builder.setSound(alarmSound);
        builder.setContentIntent(resultPendingIntent);
        // With the same id, a repeat post updates the shown notification without playing the sound
        // again.
        builder.setOnlyAlertOnce(true);
        builder.setAutoCancel(true);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        // The message category is set only on versions above KitKat.
        if( android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT ){
            builder.setCategory(Notification.CATEGORY_MESSAGE);
        }
        showNotification(0);
	}
	
	@SuppressLint("NewApi")
	private void showSingleCommentNotification(){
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
		
		// Example: a stored 0 becomes 1 and shows the single comment; a stored 4 becomes 5 and
		// shows the count text.
		counter += 1;
		
		if(counter <= 1){
			showSingleCommentNotification();
		}else{
			showCommentCountNotification();
		}
	}

}
