/*
 * Posts a reaction notification for a feed item, fed through setNotificationDto, setMessage and
 * setFallbackImageUrl. The first count shows the reaction text with a badge icon and a picture
 * from the fallback URL or the item. Later counts show a fixed resource message with the count,
 * and take the picture from the item only. A tap opens the item's reactions page, or
 * NotificationActivity when no item was set. The prefsKey is the same as EmotePostNotification's,
 * so both types add to one stored count.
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
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.welderex.FeedReactionsActivity;
import com.welderex.NotificationActivity;
import com.welderex.feed2.ThumbnailItem;
import com.welderex.utils.Application;
import com.welderex.utils.MediaUtils;
import com.welderex.utils.media.ImageUrlUtils;
import com.live.hootout.R;

import app.net.toolbox.ImageRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;

public class ReactionNotification extends BaseNotification{

	/**
	 * Null until setNotificationDto is called; null changes both the tap target and the image
	 * source.
	 */
	private ThumbnailItem notificationDto;
	/**
	 * Filled by the overridden setMessage; the inherited message field is left untouched.
	 */
	private String reactionMessage;
	/**
	 * Preferred over the item's getAL() value, but only on the single-reaction path.
	 */
	private String fallbackImageUrl;
	
	public ReactionNotification(Context context) {
		super(context);
		// Same key as EmotePostNotification, so reactions and emotions read and write one shared
		// count.
		prefsKey = "WELDEREX_EMOTTTED_POST";
	}
    
	/**
	 * Builds the intent that opens the reactions page for the given item.
	 */
    private Intent buildReactionIntent(ThumbnailItem thumbnailItem) {

        Intent intent = new Intent(context,FeedReactionsActivity.class);
        // putExtra accepts the item only because ThumbnailItem is Parcelable or Serializable.
        intent.putExtra("notificationThumbDTO",thumbnailItem);
        intent.putExtra("FROM_LINK",true);
        // The image path is derived from thumbnailItem.getContentVersion() with a fixed png suffix and size query.
        String url = "https://cdnobject.photoapp.example/" + thumbnailItem.getContentVersion() +".png?s=480";
        intent.putExtra("imagePath",url);
        // The transition-name extra is keyed by a string resource and carries an empty value.
        intent.putExtra(context.getResources().getString(R.string.transitionname),"");
		
		return intent;
	}
	private void showReactionCountNotification(){
		Intent resultIntent = createReactionIntent();
		
		final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.notification_remote_postrecd);
		// The count path shows a fixed resource message instead of the reaction text.
		views.setTextViewText(R.id.nrp_message, context.getResources().getString(R.string.friends_notification_message));
		views.setTextViewText(R.id.nrp_notification_counter, ""+counter);
		
		// avatar icon initial 
		AsyncTask<Void, Void, Bitmap> avatarTask = new ReactionAvatarTask(this, views);
		// Places the circled launcher icon in the picture slot; it changes only views.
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
        
        String loadImage = null;
        // Without an item or its getAL() value, no image request is made and the notification is
        // posted right away.
        String load = notificationDto != null ? notificationDto.getAL() : null;

		// ImageUrlUtils turns the raw getAL() value into a full URL; a null value stays null and
		// skips the request.
		if (load != null)
			loadImage = ImageUrlUtils.buildProfileImageUrl(load);
		else
			loadImage = load;
		
		if (loadImage != null) {
			Application.addRequest(new ImageRequest(loadImage, new Response.Listener<Bitmap>() {
				@Override
				public void onResponse(Bitmap resultBm) {
					Bitmap bitmapResized = MediaUtils.toCircleBitmap(resultBm);
					// views was passed to setContent by reference, so the picture set here is part
					// of the notification that showNotification builds.
					views.setImageViewBitmap(R.id.nrp_profilepic, bitmapResized);
					showNotification(0);
				}
			}, 0, 0, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// A failed download still posts the notification, without the picture.
					showNotification(0);
				}
			}));
		} else {
			showNotification(0);
		}
	}
	
	private void showReactionNotification() {

		Intent resultIntent = createReactionIntent();
		final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.notification_remote_postrecd);
		views.setTextViewText(R.id.nrp_message, reactionMessage);
		// avatar icon initial
		AsyncTask<Void, Void, Bitmap> avatarTask = new ReactionBadgeTask(this, views);
		avatarTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		PendingIntent resultPendingIntent = PendingIntent.getActivity(context,
																		0,
																		resultIntent,
																		PendingIntent.FLAG_UPDATE_CURRENT);
		
		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		
		NotificationCompat.Builder builder = this.builder;
		builder.setAutoCancel(true);
		builder.setSound(alarmSound);
		builder.setContentIntent(resultPendingIntent);
		builder.setContent(views);

		/**
		 * Use the fallback image URL if set, otherwise the one from the item
		 */
		String loadImage = null;
		String load = fallbackImageUrl;
		// Example: a set fallback wins even when the item has a getAL() value; with no fallback
		// and no item there is no request, and the notification posts at once.
		if(load == null && notificationDto != null){
			load = notificationDto.getAL();
		}
		if (load != null)
			loadImage = ImageUrlUtils.buildProfileImageUrl(load);
		else
			loadImage = load;

		if (loadImage != null) {
			Application.addRequest(new ImageRequest(loadImage, new Response.Listener<Bitmap>() {
				@Override
				public void onResponse(Bitmap resultBm) {
					Bitmap bitmapResized = MediaUtils.toCircleBitmap(resultBm);
					views.setImageViewBitmap(R.id.nrp_profilepic, bitmapResized);
					showNotification(0);
				}
			}, 0, 0, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888,
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							showNotification(0);
						}
			}));
		} else {
			showNotification(0);
		}
	}

	/**
	 * Without an item, the intent matches the one in createPendingIntent, but it is later wrapped
	 * with PendingIntent.getActivity and no back stack.
	 */
	private Intent createReactionIntent() {

		Bundle bundle = new Bundle();
		bundle.putBoolean("isFromAppLink",false);
		Intent resultIntent;
		if(notificationDto == null)
		{
			resultIntent = new Intent(context, NotificationActivity.class);
			resultIntent.putExtra("isNotification", true);
			// Starts NotificationActivity in a new task and clears any existing task first.
			resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}else
		{
			notificationDto.getParId();
			resultIntent = buildReactionIntent(notificationDto);
		}
		return resultIntent;
	}

	/**
	 * Decodes the launcher icon, crops it to a circle and puts it in the picture slot; the weak
	 * reference lets a collected notification skip the update.
	 */
	private static class ReactionAvatarTask extends AsyncTask<Void, Void, Bitmap>{
		
		private WeakReference<ReactionNotification> ownerRef;
		
		private RemoteViews views;
		
		ReactionAvatarTask(ReactionNotification owner, RemoteViews views){
			ownerRef = new WeakReference<>(owner);
			this.views = views;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			ReactionNotification owner = ownerRef.get();
			if(owner == null){
				return null;
			}
			
			Bitmap bitmap = BitmapFactory.decodeResource(owner.context.getResources(),R.drawable.ic_launcher);
			bitmap = MediaUtils.toCircleBitmap(bitmap);
			
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			ReactionNotification owner = ownerRef.get();
			if(owner == null){
				return;
			}
			views.setImageViewBitmap(R.id.nrp_profilepic, result);
		}
	}
	
	/**
	 * Same decoding as ReactionAvatarTask, but the result goes to the badge slot instead of the
	 * picture slot.
	 */
	private static class ReactionBadgeTask extends AsyncTask<Void, Void, Bitmap>{
		
		private WeakReference<ReactionNotification> ownerRef;
		
		private RemoteViews views;
		
		ReactionBadgeTask(ReactionNotification owner, RemoteViews views){
			ownerRef = new WeakReference<>(owner);
			this.views = views;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			ReactionNotification owner = ownerRef.get();
			if(owner == null){
				return null;
			}
			
			Bitmap bitmap = BitmapFactory.decodeResource(owner.context.getResources(),R.drawable.ic_launcher);
			bitmap = MediaUtils.toCircleBitmap(bitmap);
			
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			ReactionNotification owner = ownerRef.get();
			if(owner == null){
				return;
			}
			
			views.setImageViewBitmap(R.id.nrp_badgeIcon, result);
		}

	}
	
	@Override
	protected void onCountChanged() {
		
		// Example: a stored 0 becomes 1 and shows the single reaction; a stored 1 becomes 2 and
		// shows the count message.
		counter += 1;
		
		if(counter <= 1){
			showReactionNotification();
		}else{
			showReactionCountNotification();
		}
	}
	
	@Override
	public void setNotificationDto(ThumbnailItem dto){
		notificationDto = dto;
	}
	
	/**
	 * Sends the text to reactionMessage, so only the single-reaction path shows it.
	 */
	@Override
	public void setMessage(String message){
		reactionMessage = message;
	}
	/**
	 * Must be called before loadCounter; only the single-reaction path reads this URL.
	 */
	public void setFallbackImageUrl(String imageUrl) {
		fallbackImageUrl = imageUrl;
	}
}
