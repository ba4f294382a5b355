/*
 * Robolectric tests of FloatingService's overlay ball and chat window, run at hdpi (density 1.5).
 * The static helpers read the views held by the shadow window manager, find the one containing an
 * id, and tap a view with a down/up pair; FloatChatWindowTest reuses them. One test follows the
 * main screen's ball switch through size, accent, chat, minimize, full screen and exit. The other
 * covers the boot receiver's two settings and the stop action.
 */
package ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import data.Prefs;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;
import shop.LOCAmcp.xyz.R;
import testing.Fixture;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "hdpi")
public class FloatingServiceTest {
    static List<View> views(FloatingService s) {
        // The list reflects the current windows, so callers query again after any change instead
        // of keeping views.
        return ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(s.getSystemService(WindowManager.class))).getViews();
    }
    static View find(FloatingService s, int id) {
        for (View v : views(s)) if (v.findViewById(id) != null) return v;
        return null;
    }
    static void tap(View v) {
        // Both events sit at (5,5), inside the view, so the view's own touch handling sees a tap
        // without movement.
        for (int a : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) v.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, 5, 5, 0));
    }

    @Test public void ballOpensWindowAndHostActions() throws Exception {
        Prefs p = Fixture.configured();
        ShadowSettings.setCanDrawOverlays(true);
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((SeekBar) main.findViewById(R.id.sbSize)).setProgress(90);
        p.setAccent(layout.Skin.ACCENT_COLORS[1]);
        main.findViewById(R.id.swBall).performClick();
        Intent in = shadowOf(app).getNextStartedService();
        assertEquals(FloatingService.class.getName(), in.getComponent().getClassName());
        assertTrue(p.ballOn());
        // Robolectric only records the started service, so the test builds it from that intent.
        ServiceController<FloatingService> sc = Robolectric.buildService(FloatingService.class, in).create().startCommand(0, 1);
        FloatingService s = sc.get();
        View ball = find(s, R.id.ballRoot);
        assertEquals(135, ball.getLayoutParams().width);
        // Idling lets layout run, so the ball view has a measured width and not just layout
        // params.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View drawn = ball.findViewById(R.id.ball);
        assertEquals(135, drawn.getWidth());
        assertEquals(layout.Skin.ACCENT_COLORS[1], ((android.graphics.drawable.GradientDrawable) drawn.getBackground()).getColor().getDefaultColor());
        tap(ball);
        View win = find(s, R.id.fcList);
        assertNotNull(win);
        // A tap swaps the ball for the window: the ball goes GONE while the window shows.
        assertEquals(View.GONE, ball.getVisibility());
        ((EditText) win.findViewById(R.id.fcInput)).setText("回复：你好");
        win.findViewById(R.id.fcSend).performClick();
        ListView list = win.findViewById(R.id.fcList);
        Fixture.waitFor(() -> list.getChildCount() == 2 && "你好".equals(((TextView) list.getChildAt(1).findViewById(R.id.tvMsg)).getText().toString()), 15000);
        win.findViewById(R.id.fcMin).performClick();
        assertEquals(View.VISIBLE, ball.getVisibility());
        assertEquals(View.GONE, win.getVisibility());
        tap(ball);
        win.findViewById(R.id.fcFull).performClick();
        Intent full = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), full.getComponent().getClassName());
        // A service context needs FLAG_ACTIVITY_NEW_TASK to start an activity; opening full screen
        // also brings the ball back.
        assertTrue((full.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(View.VISIBLE, ball.getVisibility());
        tap(ball);
        win.findViewById(R.id.fcExit).performClick();
        assertFalse(p.ballOn());
        // Exit turns ballOn off, stops the service and removes the chat window from the window
        // manager.
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertNull(find(s, R.id.fcList));
        Fixture.drain(main);
    }

    @Test public void bootStartsAndStopActionEnds() throws Exception {
        Prefs p = Fixture.configured();
        Application app = RuntimeEnvironment.getApplication();
        // The default handler is cleared and restored in finally, because BootReceiver puts
        // util.Crash in place, which would otherwise carry into later tests.
        Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        try {
            Thread.setDefaultUncaughtExceptionHandler(null);
            p.setBallOn(true);
            new BootReceiver().onReceive(app, boot);
            // ballOn alone starts nothing at boot; bootBall must also be set.
            assertNull(shadowOf(app).getNextStartedService());
            assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof util.Crash);
            p.setBootBall(true);
            new BootReceiver().onReceive(app, boot);
        } finally { Thread.setDefaultUncaughtExceptionHandler(h); }
        Intent in = shadowOf(app).getNextStartedService();
        ServiceController<FloatingService> sc = Robolectric.buildService(FloatingService.class, in).create().startCommand(0, 1);
        assertNotNull(find(sc.get(), R.id.ballRoot));
        // ACTION_STOP arrives as a second start command: it stops the service and turns ballOn
        // off, and destroy then removes the ball.
        sc.withIntent(new Intent(FloatingService.ACTION_STOP)).startCommand(0, 2);
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
        assertFalse(p.ballOn());
        sc.destroy();
        assertNull(find(sc.get(), R.id.ballRoot));
    }
}
