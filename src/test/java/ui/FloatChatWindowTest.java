/*
 * Robolectric tests of the floating chat window that FloatingService shows. open sets up the
 * settings, allows overlays, starts the service, taps the ball to show the window and reports
 * text-to-speech ready. Helpers find the window among the shadow window manager's views, read the
 * rows that are laid out, and click items of the latest AlertDialog by index. The tests therefore
 * depend on the item order of the window menu and the message menu. The last test wraps the window
 * manager to check that a failed attach is retried.
 */
package ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import data.Prefs;
import layout.Skin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;
import shop.LOCAmcp.xyz.R;
import testing.Fixture;

@RunWith(RobolectricTestRunner.class)
public class FloatChatWindowTest {
    FloatingService s;
    Prefs p;

    /**
     * Looked up on each call, because dark mode replaces the window view; a cached view would
     * point at the removed one.
     */
    View win() { return FloatingServiceTest.find(s, R.id.fcList); }
    ListView list() { return win().findViewById(R.id.fcList); }
    /**
     * Converts an adapter position to a child index with getFirstVisiblePosition. It returns null
     * when that row is not laid out, which waitFor conditions read as not yet.
     */
    TextView row(int i) { View v = list().getChildAt(i - list().getFirstVisiblePosition()); return v == null ? null : v.findViewById(R.id.tvMsg); }
    AlertDialog dlg() { return ShadowAlertDialog.getLatestAlertDialog(); }
    /**
     * The looper is idled after the click, so whatever the item posts has run before the next
     * step.
     */
    void pick(int i) { shadowOf(dlg()).clickOnItem(i); shadowOf(android.os.Looper.getMainLooper()).idle(); }
    void menu(int i) { win().findViewById(R.id.fcMenu).performClick(); pick(i); }
    String spoken() { return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText(); }

    void open() throws Exception {
        p = Fixture.configured();
        ShadowSettings.setCanDrawOverlays(true);
        s = Robolectric.buildService(FloatingService.class).create().startCommand(0, 1).get();
        FloatingServiceTest.tap(FloatingServiceTest.find(s, R.id.ballRoot));
        // Reports SUCCESS to the listener the window registered, so later speak calls go ahead
        // under the shadow engine.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
    }
    void say(String t, int rows, String last) {
        ((EditText) win().findViewById(R.id.fcInput)).setText(t);
        win().findViewById(R.id.fcSend).performClick();
        // Row count and last-row text are checked together, because a reply row appears first and
        // then fills in.
        Fixture.waitFor(() -> list().getCount() == rows && row(rows - 1) != null && row(rows - 1).getText().toString().contains(last), 15000);
    }

    @Test public void menu() throws Exception {
        open();
        say("回复：第一段", 2, "第一段");
        // Window menu item 1 empties the list.
        menu(1);
        Fixture.waitFor(() -> list().getCount() == 0, 3000);
        // Item 0 lists saved conversations. Entry 1 is the earlier chat, shown by its first
        // message indented with a full-width space, and picking it brings back its two rows.
        menu(0);
        assertEquals("　回复：第一段", shadowOf(dlg()).getItems()[1]);
        pick(1);
        Fixture.waitFor(() -> list().getCount() == 2, 3000);
        menu(2);
        // The last entry of the model list opens a dialog whose view is an EditText for typing a
        // model name.
        pick(shadowOf(dlg()).getItems().length - 1);
        ((EditText) shadowOf(dlg()).getView()).setText(Fixture.VISION);
        dlg().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Fixture.VISION, p.aiModel());
        // Checked against the name minus its last character, since the title may cut the model
        // name short.
        assertTrue(((TextView) win().findViewById(R.id.fcTitle)).getText().toString().contains("gpt-4o-min"));
        menu(4);
        // Item 4 opens the accent list; index 3 saves Skin.ACCENT_COLORS[3].
        pick(3);
        assertEquals(Skin.ACCENT_COLORS[3], p.accent());
        // Dark mode rebuilds the window: the old view leaves the window manager, and the new one
        // carries the dark background and the accent chosen before.
        View old = win();
        menu(3);
        assertTrue(p.dark());
        assertFalse(FloatingServiceTest.views(s).contains(old));
        assertEquals(0xFF1C1F24, ((android.graphics.drawable.GradientDrawable) win().getBackground()).getColor().getDefaultColor());
        assertEquals(Skin.ACCENT_COLORS[3], ((android.graphics.drawable.GradientDrawable) win().findViewById(R.id.fcSend).getBackground()).getColor().getDefaultColor());
        menu(5);
        // Item 5 reads the last reply aloud, item 6 stops speech, and item 7 empties the list.
        Fixture.waitFor(() -> "第一段".equals(spoken()), 3000);
        menu(6);
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isStopped());
        menu(7);
        Fixture.waitFor(() -> list().getCount() == 0, 3000);
    }

    @Test public void messageMenuHtmlAndResize() throws Exception {
        open();
        say("回复：你好", 2, "你好");
        // Message long-press menu on the reply row: 0 quotes it into the input, 1 shares through a
        // chooser, 2 copies to the clipboard, 3 speaks it and 4 deletes the row.
        row(1).performLongClick();
        pick(0);
        assertTrue(((EditText) win().findViewById(R.id.fcInput)).getText().toString().startsWith("引用：你好"));
        row(1).performLongClick();
        pick(1);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        row(1).performLongClick();
        pick(2);
        assertEquals("你好", ((ClipboardManager) s.getSystemService(ClipboardManager.class)).getPrimaryClip().getItemAt(0).getText().toString());
        row(1).performLongClick();
        pick(3);
        Fixture.waitFor(() -> "你好".equals(spoken()), 3000);
        row(1).performLongClick();
        pick(4);
        Fixture.waitFor(() -> list().getCount() == 1, 3000);
        // The file is deleted first, so isFile afterwards proves this run wrote it.
        String path = System.getProperty("java.io.tmpdir") + "/fcw/a.html";
        new java.io.File(path).delete();
        ((EditText) win().findViewById(R.id.fcInput)).setText("fs_write " + path + " <p>hi</p>");
        win().findViewById(R.id.fcSend).performClick();
        // The fs_write tool call waits behind a confirmation dialog; its positive button lets it
        // run.
        Fixture.waitFor(() -> dlg().isShowing() && "危险操作确认".equals(shadowOf(dlg()).getTitle().toString()), 10000);
        dlg().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the deletion one row was left. The command, its tool row and the result starting
        // with 工具结果 bring the count to four.
        Fixture.waitFor(() -> list().getCount() == 4 && row(3).getText().toString().startsWith("工具结果"), 10000);
        assertTrue(new java.io.File(path).isFile());
        // The first click on row 2 expands it, and its text then offers to collapse (点收起). The
        // second click opens the written HTML file in WebActivity.
        row(2).performClick();
        Fixture.waitFor(() -> row(2).getText().toString().contains("点收起"), 3000);
        row(2).performClick();
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(path, web.getStringExtra("url"));
        View r = win().findViewById(R.id.fcResize);
        int w = win().getLayoutParams().width, h = win().getLayoutParams().height;
        // ACTION_DOWN is 0, so the down event sits at (0,0) and the move and up at (-30,50). The
        // width shrinks by 30, the height grows by 50, and both are saved.
        for (int a : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            r.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, a == 0 ? 0 : -30, a == 0 ? 0 : 50, 0));
        assertEquals(w - 30, p.floatW());
        assertEquals(h + 50, p.floatH());
        // Dark mode rebuilds the window, and the new one takes its width from the saved setting.
        menu(3);
        assertEquals(w - 30, win().getLayoutParams().width);
    }

    @Test public void failedAttachIsRetriedOnNextShow() throws Exception {
        Fixture.configured();
        android.app.Application app = RuntimeEnvironment.getApplication();
        android.view.WindowManager real = app.getSystemService(android.view.WindowManager.class);
        // One array slot, so the lambda can count addView calls.
        int[] adds = {0};
        android.view.WindowManager wm = (android.view.WindowManager) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {android.view.WindowManager.class}, (o, m, a) -> {
                    // Only the first addView throws BadTokenException; every call, including later
                    // addView calls, otherwise goes to the real window manager.
                    if (m.getName().equals("addView") && adds[0]++ == 0) throw new android.view.WindowManager.BadTokenException("no overlay permission yet");
                    return m.invoke(real, a);
                });
        FloatChatWindow w = new FloatChatWindow(new android.content.ContextWrapper(app) {
            // Only WINDOW_SERVICE is swapped for the proxy; every other service comes from the
            // real application.
            @Override public Object getSystemService(String n) { return WINDOW_SERVICE.equals(n) ? wm : super.getSystemService(n); }
        }, null);
        w.show();
        // After the failed attach the window reports not visible, and the next show attaches it
        // again: two addView calls in total.
        assertFalse(w.isVisible());
        w.show();
        assertEquals(2, adds[0]);
        assertTrue(w.isVisible());
        w.destroy();
    }
}
