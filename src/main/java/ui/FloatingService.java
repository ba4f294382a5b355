/*
 * A foreground service that keeps a draggable overlay ball on screen. A tap hides the ball and
 * opens FloatChatWindow, which calls back through Host to go back to the ball, open ChatActivity
 * or exit. onStartCommand either shows the ball or, for ACTION_STOP from the notification's close
 * button, turns the ball preference off and stops the service. The ball view, its LayoutParams and
 * the window are created on first use and released in onDestroy.
 */
package ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import data.Prefs;

import layout.Skin;

import shop.LOCAmcp.xyz.R;

/*
 * 悬浮球前台服务：桌面上一个可拖动的小球，点一下打开悬浮对话小窗。
 */
public class FloatingService extends Service implements FloatChatWindow.Host {

    public static final String ACTION_STOP = "shop.LOCAmcp.xyz.ACTION_STOP";
    private static final String CHANNEL = "ball";

    private Prefs prefs;
    private WindowManager wm;
    private View ball;
    private WindowManager.LayoutParams lp;
    private FloatChatWindow win;

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        prefs = new Prefs(this);
        wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Entering the foreground in onCreate covers both the startForegroundService path from
        // BootReceiver and plain starts.
        startForeground(1, buildNotification());
    }

    /** 常驻通知：点通知打开 App，「关闭」按钮发 ACTION_STOP 给本服务。 */
    private Notification buildNotification() {
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, "悬浮球", NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(ch);
            b = new Notification.Builder(this, CHANNEL);
        } else {
            b = new Notification.Builder(this);
        }
        // Request codes 0 and 1 keep the open and stop PendingIntents distinct.
        PendingIntent open = PendingIntent.getActivity(this, 0,
            new Intent(this, SplashActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent stop = PendingIntent.getService(this, 1,
            new Intent(this, FloatingService.class).setAction(ACTION_STOP), PendingIntent.FLAG_UPDATE_CURRENT);
        return b.setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle("悬浮球运行中")
            .setContentText("点球即可对话，点此打开设置")
            .setOngoing(true)
            .setContentIntent(open)
            .addAction(0, "关闭", stop)
            .build();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            onExit();
            // A stop request must not be recreated by the system, while a normal start asks to be
            // restarted if the process is killed.
            return START_NOT_STICKY;
        }
        showBall();
        return START_STICKY;
    }

    /** 首次调用把球加到窗口上；之后重新上主题色并显示。 */
    private void showBall() {
        if (ball != null) {
            Skin.applyAccentTree(ball);
            // While the chat window is showing, the ball stays hidden and only its colours are
            // refreshed.
            if (win == null || !win.isVisible()) ball.setVisibility(View.VISIBLE);
            return;
        }
        DisplayMetrics m = getResources().getDisplayMetrics();
        int dp = prefs.ballSize() > 0 ? prefs.ballSize() : 64;
        // Converts dp to pixels with rounding. For example, 64 dp at density 2.75 gives 64·2.75 +
        // 0.5 = 176.5, which becomes 176 px.
        int size = (int) (dp * m.density + 0.5f);
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        lp = new WindowManager.LayoutParams(size, size, type,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.START | Gravity.TOP;
        // The ball first sits against the right edge, one third of the way down the screen.
        lp.x = m.widthPixels - size;
        lp.y = m.heightPixels / 3;
        ball = LayoutInflater.from(this).inflate(R.layout.float_ball, null);
        Skin.applyAccentTree(ball);
        // 拖动超过 10px 算拖，否则算点
        ball.findViewById(R.id.ballRoot).setOnTouchListener(new View.OnTouchListener() {
            float downX, downY; int startX, startY; boolean drag;
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = e.getRawX(); downY = e.getRawY();
                        startX = lp.x; startY = lp.y; drag = false;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        float dx = e.getRawX() - downX, dy = e.getRawY() - downY;
                        // The threshold uses the sum of both offsets. For example, dx 6 and dy 5
                        // give 11 > 10, so the gesture counts as a drag.
                        if (!drag && Math.abs(dx) + Math.abs(dy) > 10) drag = true;
                        if (drag) {
                            // Raw screen coordinates do not shift as the window moves, so the
                            // position is the start position plus the total finger offset.
                            lp.x = startX + (int) dx; lp.y = startY + (int) dy;
                            try { wm.updateViewLayout(ball, lp); } catch (Throwable ig) {}
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        // A release opens the chat only if the gesture never became a drag.
                        if (!drag) openWindow();
                        return true;
                }
                return false;
            }
        });
        // If the overlay cannot be added, ball is reset to null so the next showBall builds and
        // adds it again.
        try { wm.addView(ball, lp); } catch (Throwable e) { ball = null; }
    }

    private void openWindow() {
        ball.setVisibility(View.GONE);
        // The chat window is created once and reused on later taps.
        if (win == null) win = new FloatChatWindow(this, this);
        win.show();
    }

    // ── FloatChatWindow.Host ──
    public void onMinimize() { showBall(); }

    public void onFullScreen() {
        startActivity(new Intent(this, ChatActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void onExit() {
        // Turning the preference off also stops BootReceiver from bringing the ball back after a
        // reboot.
        prefs.setBallOn(false);
        stopSelf();
    }

    @Override public void onDestroy() {
        try { if (ball != null) wm.removeView(ball); } catch (Throwable ig) {}
        ball = null;
        // Removes the ball before destroying the window, and nulls both so no later call touches
        // released views.
        if (win != null) win.destroy();
        win = null;
        super.onDestroy();
    }
}
