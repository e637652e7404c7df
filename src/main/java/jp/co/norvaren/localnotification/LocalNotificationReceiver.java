/*
 * Builds and posts the notification when the alarm scheduled by
 * LocalNotification.LNRegisterNotification broadcasts. It reads the title, message and id extras,
 * makes a tap open the app's launch activity, and picks the icons. On API 26 and above it posts to
 * LocalNotification's channel; below that it uses NotificationCompat without a channel.
 */
package jp.co.norvaren.localnotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 *  Local Notification
 *  プッシュ通知受け取り用Receiver
 */
public class LocalNotificationReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {

		String title = intent.getStringExtra(LocalNotification.TAG_TITLE);
		String message = intent.getStringExtra(LocalNotification.TAG_MESSAGE);
        // A missing id falls back to 0.
        int id = intent.getIntExtra(LocalNotification.TAG_ID, 0);

		// PackageName
		String thisPkgName = context.getPackageName();

		// プッシュ通知タップでアプリ起動設定
		PackageManager packageManager = context.getPackageManager();
		// This is null when the package has no launcher activity; the received broadcast intent is
		// then used instead.
		Intent launchIntent = packageManager.getLaunchIntentForPackage(thisPkgName);
		// Request code 0 is shared by every notification, so FLAG_UPDATE_CURRENT makes them reuse
		// one PendingIntent.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                launchIntent == null ? intent : launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		ApplicationInfo applicationInfo;
		try {
			applicationInfo = packageManager.getApplicationInfo(thisPkgName, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// If the package's own info cannot be read, no notification is posted.
			return;
		}
		int appIconResId = applicationInfo.icon;
		// Acquire icon bitmap
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), appIconResId);

		// getIdentifier returns 0 when no drawable named statusbar_icon exists; in that case the
		// app icon becomes the small icon.
		int notificationIconResId = context.getResources().getIdentifier(LocalNotification.SMALL_ICON_NAME,"drawable", thisPkgName);
		if(notificationIconResId == 0){
			notificationIconResId = appIconResId;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// If LNInitialize never ran, the channel does not exist and the notification is not shown.
			Notification.Builder builder = new Notification.Builder(context, LocalNotification.NOTIFICATION_CHANNEL_ID);
			// setContentIntent is skipped when the PendingIntent is null, which leaves a
			// notification that opens nothing on tap.
			if(pendingIntent != null){
				builder.setContentIntent(pendingIntent);
			}
			builder.setTicker(title);
			builder.setSmallIcon(notificationIconResId);
			builder.setContentTitle(title);
			builder.setContentText(message);
			builder.setLargeIcon(icon);
			builder.setWhen(System.currentTimeMillis());
			builder.setDefaults(NotificationCompat.DEFAULT_ALL);
			// The notification is dismissed when the user taps it.
			builder.setAutoCancel(true);

			// Notification 発行
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Posting with an id that is already shown replaces that notification instead of
			// adding another.
			notificationManager.notify(id, builder.build());
		}else {
			// This constructor takes no channel id, which is acceptable only below API 26.
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			if(pendingIntent != null){
				builder.setContentIntent(pendingIntent);
			}
			builder.setTicker(title);
			builder.setSmallIcon(notificationIconResId);
			builder.setContentTitle(title);
			builder.setContentText(message);
			builder.setLargeIcon(icon);
			builder.setWhen(System.currentTimeMillis());
			builder.setDefaults(NotificationCompat.DEFAULT_ALL);
			builder.setAutoCancel(true);

			// Notification 発行
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(id, builder.build());
		}
	}
}
