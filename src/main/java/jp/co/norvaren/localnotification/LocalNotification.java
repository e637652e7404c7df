/*
 * Schedules and cancels delayed local notifications for a Unity app, and checks whether the app
 * may post notifications. LNRegisterNotification sets an AlarmManager alarm that later broadcasts
 * to LocalNotificationReceiver, which builds the notification. Registration and cancellation build
 * an Intent with the same component and action and use the id as the PendingIntent request code,
 * so both calls resolve to the same alarm. On API 26 and above, LNInitialize should run before any
 * alarm fires so that the channel the receiver posts to exists. Every method takes its context
 * from UnityPlayer.currentActivity.
 */
package jp.co.norvaren.localnotification;

import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;

/**
 * ローカルプッシュ処理
 */
public class LocalNotification {

    /**
     *  TAG
     */
    public static final String TAG_TITLE = "TITLE";
    /**
     * These extra keys are read back by LocalNotificationReceiver.onReceive, so both sides must
     * keep using these constants.
     */
    public static final String TAG_MESSAGE = "MESSAGE";
    public static final String TAG_ID = "NOTIFICATION_ID";

	/**
	 *  TAGのサフィックス(BroardCast用)
	 */
	public static final String TAG_ACTION_SUFFIX  = ".RECEIVE_PUSH";

	/**
	 * アイコンの設定値
	 */
	public static final String SMALL_ICON_NAME  = "statusbar_icon";


    /**
	 * Channel設定
	 */
	public static final String NOTIFICATION_CHANNEL_ID  = "default";
	/**
	 * The receiver builds its notifications with this channel id, so the two must stay equal.
	 */
	public static final String NOTIFICATION_CHANNEL_NAME  = "default";

    /**
     * コンストラクタ
     */
	public LocalNotification(){
    }

    /**
     * Local Notification 初期化
     */
	public static void LNInitialize() {
		// Creating a channel whose id already exists does not add a second channel, so calling
		// this more than once is harmless.
		CraeteNotificationChannel();
    }

    /**
     * Local Notification 生成
     */
	public static void LNRegisterNotification(int _id, String _title, String _message, int delaySec) {

		// Any alarm already scheduled under this id is cancelled before the new one is set, so one
		// id holds at most one pending alarm.
		LNUnregisterNotification(_id);

		// Context
		Context applicationContext = UnityPlayer.currentActivity.getApplicationContext();

		// The action is the package name plus the suffix, and LNUnregisterNotification builds the
		// same string; if the two differ, the cancel no longer matches this alarm.
		String thisPkgName = applicationContext.getPackageName();

		// Receiver 呼び出し用のIntent
		Intent intent = new Intent(applicationContext, LocalNotificationReceiver.class);

		// Receiver に渡す値
		intent.putExtra(TAG_TITLE, _title);
        intent.putExtra(TAG_MESSAGE, _message);
        // The id also travels as an extra, because the receiver uses it as the notification id.
        intent.putExtra(TAG_ID, _id);

		// Intent Action
		intent.setAction(thisPkgName + TAG_ACTION_SUFFIX);

		// Calendar設定
		Calendar calendar = Calendar.getInstance();
		// The trigger time is the current time plus delaySec: a delaySec of 60 fires about one
		// minute from now, and a zero or negative delay gives a past time, which AlarmManager
		// fires at once.
		calendar.setTimeInMillis(System.currentTimeMillis());

		// 秒数設定
        calendar.add(Calendar.SECOND, delaySec);

		// PendingIntent
		PendingIntent pIntent = PendingIntent.getBroadcast(applicationContext, _id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// AlarmManager
		AlarmManager am = (AlarmManager)applicationContext.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP uses wall-clock time and wakes the device; set() is inexact on modern API
		// levels, so delivery may be deferred somewhat.
		am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pIntent);
    }

    /**
     * Local Notification 解除
     */
	public static void LNUnregisterNotification(int _id) {

		// Context
		Context applicationContext = UnityPlayer.currentActivity.getApplicationContext();

		// Receiver 呼び出し用のIntent
		Intent intent = new Intent(applicationContext, LocalNotificationReceiver.class);
		// Intent matching ignores extras, so this intent needs only the same component, action and
		// request code to find the registered alarm.
		intent.setAction(applicationContext.getPackageName() + LocalNotification.TAG_ACTION_SUFFIX);

		// PendingIntent
		PendingIntent pIntent = PendingIntent.getBroadcast(applicationContext, _id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// AlarmManager
		AlarmManager am = (AlarmManager) applicationContext.getSystemService(Context.ALARM_SERVICE);
		// Cancelling when nothing is scheduled for this id does nothing.
		am.cancel(pIntent);
    }

    /**
     * Local Notificationが有効かどうか
     * @return true : 有効 false : 無効
     */
    public static boolean LNIsEnable() {
		Context applicationContext = UnityPlayer.currentActivity.getApplicationContext();

		AppOpsManager appOps = (AppOpsManager) applicationContext.getSystemService(Context.APP_OPS_SERVICE);
		ApplicationInfo appinfo = applicationContext.getApplicationInfo();
		String pkg = applicationContext.getPackageName();
		int uid = appinfo.uid;
		Class appOpsClass = null;

		try {
			appOpsClass = Class.forName(AppOpsManager.class.getName());
			// checkOpNoThrow and OP_POST_NOTIFICATION are not public API, so they are looked up by
			// reflection.
			Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", new Class[]{Integer.TYPE, Integer.TYPE, String.class});
			Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");
			// The field is static, so the argument to get is ignored.
			int value = (int) opPostNotificationValue.get(Integer.class);

			Object obj = checkOpNoThrowMethod.invoke(appOps, Integer.valueOf(value), Integer.valueOf(uid), pkg);

			// Only MODE_ALLOWED counts as enabled; ignored, errored or default modes all return
			// false.
			return ((Integer) obj).intValue() == AppOpsManager.MODE_ALLOWED;

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
        // Any reflection failure is logged and reported as disabled.
        return false;
    }

	/**
	 * Notification Channelを生成
	 */
	public static void CraeteNotificationChannel() {

		// Notification channels exist only from API 26 (O), so below that this method does
		// nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Context
			Context applicationContext = UnityPlayer.currentActivity.getApplicationContext();
			// Notification Channel 設定
			NotificationManager notificationManager = (NotificationManager)applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME,
					NotificationManager.IMPORTANCE_DEFAULT);
			notificationChannel.enableLights(true);
			notificationChannel.setLightColor(Color.WHITE);
			notificationManager.createNotificationChannel(notificationChannel);
		}
	}
}
