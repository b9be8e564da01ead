/*
 * Shows an app notification whose wording depends on a count stored per notification type. A
 * caller sets the message, image or item fields and then calls loadCounter. CounterLoadTask reads
 * the stored count from the "notification" preferences under prefsKey off the main thread, puts it
 * in counter and calls the subclass's onCountChanged on the main thread. The subclass adds one,
 * fills the shared builder and calls showNotification, which posts through NotificationManager and
 * then starts BadgeUpdateTask to write counter back under prefsKey and set the launcher badge.
 * Setters must run before loadCounter, because onCountChanged reads their fields.
 */
package com.welderex.live.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.welderex.NotificationActivity;
import com.welderex.feed2.ThumbnailItem;
import com.welderex.utils.AppUtils;
import com.welderex.utils.WelderexHelper;
import com.live.hootout.R;

import java.lang.ref.WeakReference;

public abstract class BaseNotification {

	protected Context context;
	protected String message;
	protected String imageUrl;
    protected String subtitle;
	/**
	 * Null until CounterLoadTask has run; BadgeUpdateTask skips the preference write while it is
	 * still null.
	 */
	private SharedPreferences prefs = null;
	protected int counter = 0;
	/**
	 * Preference key for the stored count; each subclass replaces it in its constructor, so each
	 * type keeps its own count unless two subclasses pick the same key.
	 */
	protected String prefsKey = "WELDEREX";
	protected android.app.Notification notification = null;
	/**
	 * One builder per instance, reused by every show call, so settings from an earlier call carry
	 * over unless they are set again.
	 */
	protected NotificationCompat.Builder builder = null;
	
	public BaseNotification(Context context) {
		this.context = context;

		NotificationCompat.Builder defaultBuilder = new NotificationCompat.Builder(context, "10001");
		defaultBuilder.setSmallIcon(R.drawable.ic_white_logo);
		defaultBuilder.setColor(R.drawable.ic_launcher);
		
		// Channel id "10001" here must match the channel that showNotification creates and sets on
		// Android O and later.
		NotificationCompat.Builder android7Builder = new NotificationCompat.Builder(context, "10001");
		android7Builder.setSmallIcon(R.drawable.ic_white_logo);
		android7Builder.setColor(NotificationCompat.COLOR_DEFAULT);
		builder = android7Builder;
	}
	
	private void updateBadgeCount() {
		AsyncTask<Object, Void, Void> badgeTask = new BadgeUpdateTask(this);
		// Count and preferences are passed in this order; BadgeUpdateTask reads params[0] as the
		// count and params[1] as the preferences.
		badgeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, counter, prefs);
	}

	/**
	 * Called on the main thread once the stored count is in counter; implementations increment it
	 * and choose which notification to build.
	 */
	protected abstract void onCountChanged();
	
	protected void showNotification(int id){
		// When notifications are turned off for the user, nothing is posted, and the stored count
		// and the badge stay unchanged.
		if(WelderexHelper.getNotificationsOff(context, AppUtils.userPrefix)){
			return;
		}

		if(notification != null){
			// Becomes the version shown on a secure lock screen when a subclass has set
			// notification.
			builder.setPublicVersion(notification);
		}

		if(builder != null){
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
				String channelId = "10001";
				// Android keeps a single channel per id, so repeating this call on each post does
				// not add channels.
				NotificationChannel channel = new NotificationChannel(channelId,"APP_NOTIFICATION",NotificationManager.IMPORTANCE_HIGH);
				channel.enableLights(true);
				channel.setLightColor(Color.RED);
				channel.enableVibration(true);
				// Android reads this array as alternating off and on durations in milliseconds,
				// starting with a 100 ms wait.
				channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

				builder.setChannelId("10001");

				mNotificationManager.createNotificationChannel(channel);
			}

			// Posting with an id that is already shown replaces that notification instead of
			// adding another.
			mNotificationManager.notify(id, builder.build());

			// Runs only after a post, so the count is persisted only when a notification was
			// actually shown.
			updateBadgeCount();
		}
	}
	
	public void setNotificationDto(ThumbnailItem dto){
		
	}
	
	public void setImageUrl(String url){
		imageUrl = url;
	}
	
	protected PendingIntent createPendingIntent(){
	    Intent resultIntent = new Intent(context, NotificationActivity.class);
	    resultIntent.putExtra("isNotification", true);
	    resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	    resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    
	    // This ensures that navigating backward from the Activity leads out of your application to the Home screen.
	    TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
	    // Adds the back stack for the Intent (but not the Intent itself)
	    stackBuilder.addParentStack(NotificationActivity.class);

	    // Adds the Intent that starts the Activity to the top of the stack
	    stackBuilder.addNextIntent(resultIntent);

	    // Request code 0 with FLAG_UPDATE_CURRENT makes each call reuse the same PendingIntent and
	    // replace its extras.
	    return stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	public void setMessage(String msg){
		message = msg;
	}
	
	/**
	 * The notification appears only after this task and onCountChanged have run. For example, a
	 * stored 0 becomes counter 1 in the subclass, which takes the single-item path.
	 */
	public void loadCounter(){
		CounterLoadTask counterTask = new CounterLoadTask(this);
		counterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

    public void setSubtitle(String s){
        this.subtitle = s;
    }

	public static class CounterLoadTask extends AsyncTask<Void, Void, Integer> {
		// Held strongly: loadCounter's caller keeps no reference, so a weak one let garbage
		// collection drop the notification before it was shown.
		private final BaseNotification ownerRef;

		CounterLoadTask(BaseNotification owner){
			ownerRef = owner;
		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			BaseNotification owner = ownerRef;
			if(owner == null){
				return null;
			}

			owner.prefs = AppUtils.getAppContext(owner.context).getSharedPreferences("notification", Context.MODE_PRIVATE);
			// Defaults to 0 when nothing has been stored under prefsKey yet.
			return owner.prefs.getInt(owner.prefsKey, 0);
		}

		@Override
		protected void onPostExecute(Integer result) {
			BaseNotification owner = ownerRef;
			if(owner == null){
				return;
			}

			// Assigned on the main thread before onCountChanged, which relies on it.
			owner.counter = result;
			owner.onCountChanged();
		}
	}

	public static class BadgeUpdateTask extends AsyncTask<Object, Void, Void> {

		private WeakReference<BaseNotification> ownerRef;

		BadgeUpdateTask(BaseNotification owner){
			ownerRef = new WeakReference<>(owner);
		}

		@Override
		protected Void doInBackground(Object... params) {
			BaseNotification owner = ownerRef.get();
			if(owner == null){
				return null;
			}

			if (params[1] != null && params[0] != null) {
				// The count arrives as an Object, so it is turned into text and parsed back to an
				// int before it is stored.
				WelderexHelper.putIntSafely((SharedPreferences) params[1], owner.prefsKey, Integer.parseInt("" + params[0]));
			}

			if (params[0] != null) {
				try {
					// Sets the badge on launchers the library supports, using the same count that
					// was just stored.
					me.leolin.shortcutbadger.ShortcutBadger.applyCount(owner.context, Integer.parseInt("" + params[0]));
				} catch (Exception e) {
					// failures to set the launcher badge are ignored
				}
			}

			return null;
		}
	}
}
