/*
 * Restarts FloatingService after the device boots, but only when both the ball preference and the
 * boot-start preference are on.
 */
package ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import data.Prefs;

/* 开机自启：悬浮球和「开机自启」都开着时，重启后恢复悬浮球。 */
public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        // Installs the crash handler before any early return, so it is in place for every
        // broadcast.
        util.Crash.install(context);
        if (intent == null || !Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
        Prefs prefs = new Prefs(context);
        if (!prefs.ballOn() || !prefs.bootBall()) return;
        try {
            Intent svc = new Intent(context, FloatingService.class);
            // From Android O a background start must be a foreground-service start, and
            // FloatingService calls startForeground in its onCreate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(svc);
            else context.startService(svc);
        } catch (Throwable ignored) {}
    }
}
