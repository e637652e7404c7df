/*
 * Runs the purchase bridge and then the notification bridge in one sequence, printing each call
 * with its answer instead of asserting. BillingClient posts its answers to the main looper, so
 * after each asynchronous request frame() drains that looper before the result is read. The
 * notification half reads the scheduled alarm from Robolectric's AlarmManager shadow and fires it
 * directly rather than waiting ten seconds.
 */
package jp.co.norvaren.inapppurchase;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import jp.co.norvaren.localnotification.LocalNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The start: does Unity's part and no more, under Robolectric. It launches the player activity,
 * calls both plug-ins as a game script would, runs the main looper between calls as Unity's
 * frames do, and prints each answer as Unity gets it. Run it with: mvn test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    /**
     * Runs every task already queued on the main looper, one Unity frame's worth; listener
     * callbacks posted by BillingClient only run here.
     */
    private static void frame() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(String call, Object answer) {
        System.out.println(call + " -> " + answer);
    }

    @Test
    public void run() throws Exception {
        // setup() runs create, start and resume, and UnityPlayerActivity.onCreate stores the
        // activity in UnityPlayer.currentActivity.
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

        print("Initialize()", InAppPurchase.Initialize());
        print("GetInitializeResult()", InAppPurchase.GetInitializeResult());
        print("UpdateProductDetail([food_pack, toy_set, no_ads])",
                InAppPurchase.UpdateProductDetail(new String[] {"food_pack", "toy_set", "no_ads"}));
        // The product query answer is only posted, so this polls once per frame, as a game would,
        // until it has been handled.
        while (InAppPurchase.IsUpdateProductsBusy()) {
            print("IsUpdateProductsBusy()", true);
            frame();
        }
        print("IsUpdateProductsBusy()", false);
        print("GetProducts()", InAppPurchase.GetProducts());
        // toy_set is a store product, but BillingClient ends every flow with USER_CANCELED, so the
        // frame after this brings a purchasing entry and then a failed one.
        print("StartPurchase(toy_set)", InAppPurchase.StartPurchase("toy_set"));
        frame();
        print("GetPurchaseResults()", InAppPurchase.GetPurchaseResults());
        print("FinishPurchase(toy_set, \"\")", InAppPurchase.FinishPurchase("toy_set", ""));
        frame();
        print("GetPurchaseResults()", InAppPurchase.GetPurchaseResults());
        InAppPurchase.EndServiceConnection();
        print("EndServiceConnection()", "done");

        LocalNotification.LNInitialize();
        print("LNInitialize()", "done");
        print("LNIsEnable()", LocalNotification.LNIsEnable());
        LocalNotification.LNRegisterNotification(1, "Your cat", "Your cat is waiting for you", 10);
        // The trigger time is wall-clock milliseconds, so subtracting now and rounding the seconds
        // prints about 10 for the delay given above.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        print("LNRegisterNotification(1, ..., 10)", "alarm in "
                + Math.round((alarm.triggerAtTime - System.currentTimeMillis()) / 1000.0) + " s");
        // frame() then runs what the fired PendingIntent queued on the main looper, after which
        // notification 1 is read from the NotificationManager shadow.
        alarms.fireAlarm(alarm);
        frame();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(manager).getNotification(1);
        print("alarm fired, notification 1", posted.extras.getString(Notification.EXTRA_TITLE) + " / "
                + posted.extras.getString(Notification.EXTRA_TEXT));
        LocalNotification.LNRegisterNotification(2, "Your cat", "Come back", 60);
        LocalNotification.LNUnregisterNotification(2);
        // The count, taken right after unregistering id 2, shows whether that alarm was cancelled.
        print("LNUnregisterNotification(2)", alarms.getScheduledAlarms().size() + " alarm(s) left");
    }
}
