/*
 * Reacts to boot, power-on and screen-wake broadcasts by bringing HomeActivity to the front, but
 * only in the tv flavor. onReceive sorts the action into a wake signal or a boot signal. A wake
 * signal schedules one alarm-driven start after 1200 ms. A boot signal schedules an alarm at 15000
 * ms and also posts a direct start on the main looper after 6500 ms. Both paths build the same
 * intent flags, so a later start reaches the running activity instead of stacking a new one.
 */
package tv.weltabex.iptv;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

public class BootStartReceiver extends BroadcastReceiver {
  private static final String TAG = "ElternBootStart";

  @Override
  public void onReceive(Context context, Intent intent) {
    if (!"tv".equals(BuildConfig.FLAVOR)) return;
    // A null intent or a null action matches none of the names below, because each comparison
    // calls equals on the constant, so the method returns at the next check.
    String action = intent == null ? "" : intent.getAction();
    boolean autoStartIntent =
      Intent.ACTION_BOOT_COMPLETED.equals(action) ||
      Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action) ||
      Intent.ACTION_SCREEN_ON.equals(action) ||
      Intent.ACTION_USER_PRESENT.equals(action) ||
      Intent.ACTION_DREAMING_STOPPED.equals(action) ||
      "android.intent.action.QUICKBOOT_POWERON".equals(action) ||
      "com.htc.intent.action.QUICKBOOT_POWERON".equals(action);

    if (!autoStartIntent) return;

    Log.i(TAG, "Boot signal received: " + action);
    boolean wakeSignal = Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_USER_PRESENT.equals(action) || Intent.ACTION_DREAMING_STOPPED.equals(action);
    if (wakeSignal) {
      scheduleDelayedStart(context, 1200);
    } else {
      scheduleDelayedStart(context, 15000);
      // Runs alongside the 15000 ms alarm, so one boot signal can start HomeActivity twice;
      // CLEAR_TOP and SINGLE_TOP send the second start to the existing instance.
      new Handler(Looper.getMainLooper()).postDelayed(() -> {
        try {
          startElternTv(context);
          Log.i(TAG, "Direct boot start requested.");
        } catch (Throwable error) {
          Log.e(TAG, "Direct boot start failed", error);
        }
      }, 6500);
    }
  }

  private static void scheduleDelayedStart(Context context, long delayMs) {
    try {
      Intent startIntent = new Intent(context, HomeActivity.class);
      startIntent.addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK |
        Intent.FLAG_ACTIVITY_CLEAR_TOP |
        Intent.FLAG_ACTIVITY_SINGLE_TOP
      );
      int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
      // With a fixed request code and FLAG_UPDATE_CURRENT, repeated calls reuse one PendingIntent,
      // and set with that same PendingIntent replaces any earlier pending alarm instead of adding
      // another.
      PendingIntent pendingIntent = PendingIntent.getActivity(context, 24071, startIntent, flags);
      AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      if (alarmManager != null) {
        // Elapsed realtime counts from boot, including sleep, so wall-clock changes don't move the
        // alarm; for example, delayMs 1200 fires about 1.2 s after this call and wakes the device
        // if needed.
        alarmManager.set(
          AlarmManager.ELAPSED_REALTIME_WAKEUP,
          SystemClock.elapsedRealtime() + delayMs,
          pendingIntent
        );
        Log.i(TAG, "Delayed boot start scheduled.");
      }
    } catch (Throwable error) {
      Log.e(TAG, "Delayed boot start schedule failed", error);
    }
  }

  private static void startElternTv(Context context) {
    Intent startIntent = new Intent(context, HomeActivity.class);
    startIntent.addFlags(
      Intent.FLAG_ACTIVITY_NEW_TASK |
      Intent.FLAG_ACTIVITY_CLEAR_TOP |
      Intent.FLAG_ACTIVITY_SINGLE_TOP
    );
    context.startActivity(startIntent);
  }
}
