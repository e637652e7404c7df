/*
 * Tests the notification bridge from a real UnityPlayerActivity, whose onCreate sets
 * UnityPlayer.currentActivity. The tests read what the bridge leaves in Robolectric's AlarmManager
 * and NotificationManager shadows: one scheduled alarm per id, whose PendingIntent is sent
 * directly to make the notification appear. LNIsEnable is checked against the post-notification
 * app-op.
 */
package jp.co.norvaren.localnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

/** Calls the bridge as Unity does, from the player activity that the manifest launches. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {

    /**
     * Rebuilt for each test; alarms is the shadow of this activity's AlarmManager, which records
     * scheduled alarms without firing them.
     */
    private Activity activity;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void initializeCreatesTheDefaultChannel() {
        LocalNotification.LNInitialize();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The posted notification is later checked to use this same channel id.
        assertNotNull(manager.getNotificationChannel("default"));
    }

    @Test
    public void aRegisteredNotificationIsPostedWhenItsAlarmFires() throws Exception {
        LocalNotification.LNInitialize();
        // Registering id 7 twice must leave only the later alarm; now is taken between the calls,
        // just before the 3600 s one is set.
        LocalNotification.LNRegisterNotification(7, "Breakfast", "Your cat is hungry", 60);
        long now = System.currentTimeMillis();
        LocalNotification.LNRegisterNotification(7, "Dinner", "Your cat is hungry again", 3600);

        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        ShadowAlarmManager.ScheduledAlarm alarm = scheduled.get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // 3600 * 1000 ms after now, with 2000 ms slack for time spent before scheduling.
        assertEquals(now + 3600 * 1000, alarm.triggerAtTime, 2000);
        // Android 12 and later refuse a PendingIntent that states neither mutability flag.
        assertTrue(shadowOf(alarm.operation).isImmutable());

        // Sending the PendingIntent takes the place of the alarm going off; idle() runs the
        // delivery before the notification is read.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(7);
        assertNotNull(notification);
        assertEquals("Dinner", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your cat is hungry again", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("default", notification.getChannelId());
        // The small icon must be the app's drawable named statusbar_icon, looked up by name at run
        // time.
        assertEquals(activity.getResources().getIdentifier("statusbar_icon", "drawable", activity.getPackageName()),
                notification.getSmallIcon().getResId());
        // Tapping the notification must open UnityPlayerActivity, again through an immutable
        // PendingIntent.
        assertEquals(UnityPlayerActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
    }

    @Test
    public void unregisterCancelsOnlyThatAlarm() {
        LocalNotification.LNRegisterNotification(1, "One", "First", 60);
        LocalNotification.LNRegisterNotification(2, "Two", "Second", 60);
        LocalNotification.LNUnregisterNotification(1);

        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        // The TAG_ID extra tells which alarm survived; a missing extra gives -1 and fails the
        // check.
        assertEquals(2, shadowOf(scheduled.get(0).operation).getSavedIntent().getIntExtra(LocalNotification.TAG_ID, -1));
    }

    @Test
    public void isEnableIsFalseOnceNotificationsAreBlocked() {
        // Allowed by default; setting the app-op to MODE_IGNORED for this uid and package must
        // turn the answer false.
        assertTrue(LocalNotification.LNIsEnable());
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_POST_NOTIFICATION, activity.getApplicationInfo().uid,
                activity.getPackageName(), AppOpsManager.MODE_IGNORED);
        assertFalse(LocalNotification.LNIsEnable());
    }
}
