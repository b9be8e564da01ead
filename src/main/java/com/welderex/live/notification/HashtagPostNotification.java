/*
 * Posts a custom-layout notification whose tap opens MyPostActivity. The first count shows only
 * the message; later counts also write the count into the layout. Each path starts
 * HashtagAvatarTask to place a circled launcher icon in the picture slot. When imageUrl is set,
 * each path loads that image, crops it to a circle and posts once the download succeeds or fails;
 * without a URL it posts at once.
 */
package com.welderex.live.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.welderex.home_page.MyPostActivity;
import com.welderex.utils.Application;
import com.welderex.utils.MediaUtils;
import com.live.hootout.R;

import app.net.toolbox.ImageRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;

public class HashtagPostNotification extends BaseNotification {
	
	public HashtagPostNotification(Context context) {
		super(context);
		prefsKey = "WELDEREX_HASHTAG_POST";
	}
	
	private void showPostCountNotification(){
		Intent resultIntent = new Intent(context, MyPostActivity.class);
		// Layout with message, counter and picture slots, shared by both show paths.
		final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.notification_remote_postrecd);
		views.setTextViewText(R.id.nrp_message, message);
		// The count is written as plain text; counter 4 appears as "4".
		views.setTextViewText(R.id.nrp_notification_counter, ""+counter);
		
		// avatar icon initial 
		AsyncTask<Void, Void, Bitmap> avatarTask = new HashtagAvatarTask(this, views);
		// The task changes only views; a notification that is already posted shows the icon only
		// if a later post builds again.
		avatarTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		// Request code 0 with FLAG_UPDATE_CURRENT makes each call reuse the same PendingIntent and
		// replace its intent.
		PendingIntent resultPendingIntent =
		    PendingIntent.getActivity(
		    context,
		    0,
		    resultIntent,
		    PendingIntent.FLAG_UPDATE_CURRENT);
		
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        final NotificationCompat.Builder builder = this.builder;
        builder.setAutoCancel(true);
        builder.setWhen(5000L);
        builder.setSound(alarmSound);
        builder.setContentIntent(resultPendingIntent);
        // views is held by reference, so image changes made before showNotification end up in the
        // built notification.
        builder.setContent(views);
        if (imageUrl != null) {
            Application.addRequest(new ImageRequest(imageUrl, new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap resultBm) {
                    // The downloaded image is cropped to a circle before it replaces the
                    // placeholder.
                    Bitmap bitmapResized = MediaUtils.toCircleBitmap(resultBm);
                    views.setImageViewBitmap(R.id.nrp_profilepic, bitmapResized);
                    showNotification(0);
                }
            }, 0, 0, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failed download still posts the notification, without the downloaded
                    // picture.
                    showNotification(0);
                }
            }));
        } else {
            // Without an image URL the notification is posted at once.
            showNotification(0);
        }
	}

	private void showPostNotificationAvatarLater(){
		Intent resultIntent = new Intent(context, MyPostActivity.class);
		final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.notification_remote_postrecd);
		// No counter text is set here, so the counter view keeps what the layout defines.
		views.setTextViewText(R.id.nrp_message, message);
		
		// avatar icon initial 
		AsyncTask<Void, Void, Bitmap> avatarTask = new HashtagAvatarTask(this, views);
		avatarTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		PendingIntent resultPendingIntent =
		    PendingIntent.getActivity(
		    context,
		    0,
		    resultIntent,
		    PendingIntent.FLAG_UPDATE_CURRENT);
		
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        
        final NotificationCompat.Builder builder = this.builder;
        builder.setAutoCancel(true);
        builder.setSound(alarmSound);
        builder.setContentIntent(resultPendingIntent);
        builder.setContent(views);
        builder.setWhen(5000L);
        
        if (imageUrl != null) {
            Application.addRequest(new ImageRequest(imageUrl, new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap resultBm) {
                    Bitmap bitmapResized = MediaUtils.toCircleBitmap(resultBm);
                    views.setImageViewBitmap(R.id.nrp_profilepic, bitmapResized);
                    showNotification(1);
                }
            }, 0, 0, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showNotification(1);
                }
            }));
        } else {
            showNotification(0);
        }
	}
	
	/**
	 * Decodes the launcher icon and crops it to a circle off the main thread. The weak reference
	 * lets the notification be collected while the task runs, in which case nothing is set.
	 */
	private static class HashtagAvatarTask extends AsyncTask<Void, Void, Bitmap>{
		
		private WeakReference<HashtagPostNotification> ownerRef;
		
		private RemoteViews views;
		
		HashtagAvatarTask(HashtagPostNotification owner, RemoteViews views){
			ownerRef = new WeakReference<>(owner);
			this.views = views;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			HashtagPostNotification owner = ownerRef.get();
			if(owner == null){
				return null;
			}
			
			Bitmap bitmap = BitmapFactory.decodeResource(owner.context.getResources(),R.drawable.ic_launcher);
			bitmap = MediaUtils.toCircleBitmap(bitmap);
			
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			HashtagPostNotification owner = ownerRef.get();
			if(owner == null){
				return;
			}
			
			// Runs on the main thread after decoding and fills the same picture slot that a
			// finished download uses.
			views.setImageViewBitmap(R.id.nrp_profilepic, result);
		}
		
	}

	@Override
	protected void onCountChanged() {

		// Example: a stored 0 becomes 1 and takes the single-post path; a stored 1 becomes 2 and
		// takes the count path.
		counter += 1;

		if(counter <= 1){
			showPostNotificationAvatarLater();
		}else{
			showPostCountNotification();
		}
	}

}
