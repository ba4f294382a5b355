/*
 * Robolectric UI tests that build each activity, the home-screen widget and the speech helper
 * against the app's real layouts and resources. They check what a user would see: text, colors,
 * started intents, toasts, the clipboard and WebView loads. The tree helper flattens a view
 * hierarchy so views without ids can be found by class or label. Work that finishes in the
 * background (MCP fetches, shell commands, widget status) is polled with Fixture.waitFor. Prefs
 * returned by Fixture.configured are changed partway through tests to switch theme or MCP
 * endpoint.
 */
package ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import data.Prefs;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import layout.Skin;
import net.NetTts;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import shop.LOCAmcp.xyz.R;
import testing.Fixture;
import util.Crash;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Shared by the widget, clipboard and TTS tests, which read system services and started
     * activities from the application rather than from an activity.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Depth-first and pre-order: a parent is added before its children. The same list is returned
     * so a call can start from an empty list inline.
     */
    private static List<View> tree(View v, List<View> l) {
        l.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) tree(((ViewGroup) v).getChildAt(i), l);
        return l;
    }

    /**
     * Runs WebActivity through its full lifecycle with the given "url" extra, so every load or
     * toast decision below has already happened by the time the activity is returned.
     */
    private static WebActivity web(String url) {
        return Robolectric.buildActivity(WebActivity.class, new Intent().putExtra("url", url)).setup().get();
    }

    /**
     * The last loadDataWithBaseURL call on the page's WebView, or null while nothing has been
     * loaded that way; plain loadUrl calls do not show up here.
     */
    private static ShadowWebView.LoadDataWithBaseURL page(WebActivity a) {
        return shadowOf((WebView) a.findViewById(R.id.web)).getLastLoadDataWithBaseURL();
    }

    @Test public void splashInstallsCrashAndOpensMain() throws Exception {
        Fixture.configured();
        // Clearing the handler first means the instanceof check proves the splash installed Crash,
        // rather than picking up one left by an earlier test.
        Thread.setDefaultUncaughtExceptionHandler(null);
        SplashActivity s = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof Crash);
        // The splash starts MainActivity asynchronously; peek leaves the intent queued so the next
        // line can still take it.
        Fixture.waitFor(() -> shadowOf(s).peekNextStartedActivity() != null, 10000);
        assertEquals(MainActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void privacyLight() throws Exception {
        Activity a = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        assertTrue(((TextView) a.findViewById(R.id.tvPrivacy)).getText().toString().contains("Android Keystore"));
        // The light theme colors tagged text with R.color.text; the tutorial test checks the dark
        // counterpart.
        assertEquals(a.getColor(R.color.text), ((TextView) a.getWindow().getDecorView().findViewWithTag("t1")).getCurrentTextColor());
    }

    @Test public void tutorialDarkWithAccent() throws Exception {
        Prefs p = Fixture.configured();
        p.setDark(true); p.setAccent(Skin.ACCENT_COLORS[2]);
        Activity a = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        // Counting the PNGs on disk ties the expectations to the asset folder: with 5 images the
        // step label must read "共 5 张" and the box must hold five ImageViews.
        int n = new File("src/main/assets/tutorial").list((d, f) -> f.endsWith(".png")).length;
        assertEquals("共 " + n + " 张", ((TextView) a.findViewById(R.id.tvStep)).getText().toString());
        LinearLayout box = a.findViewById(R.id.tutBox);
        assertEquals(n, tree(box, new ArrayList<>()).stream().filter(v -> v instanceof android.widget.ImageView).count());
        assertEquals(a.getColor(R.color.text_dark), ((TextView) a.getWindow().getDecorView().findViewWithTag("t1")).getCurrentTextColor());
        assertEquals(Skin.ACCENT_COLORS[2], ((TextView) a.findViewById(R.id.btnBack)).getCurrentTextColor());
    }

    @Test public void webLocalFallbackAndEmpty() throws Exception {
        Prefs p = Fixture.configured();
        File dir = Files.createTempDirectory("page").toFile();
        File f = new File(dir, "a.html");
        Files.write(f.toPath(), "<h1>local</h1>".getBytes("UTF-8"));
        WebActivity a = web(f.getPath());
        // A readable local file is loaded as data, with its directory plus a trailing slash as
        // base URL so relative links resolve; the title shows only the file name.
        assertEquals("file://" + dir.getPath() + "/", page(a).baseUrl);
        assertEquals("<h1>local</h1>", page(a).data);
        assertEquals("a.html", ((TextView) a.findViewById(R.id.wTitle)).getText().toString());
        WebView w = a.findViewById(R.id.web);
        // A link to a sibling file must stay inside the WebView: the client returns false and no
        // activity is started.
        assertFalse(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, page(a).baseUrl + "b.html"));
        assertNull(shadowOf(a).getNextStartedActivity());
        // With the file missing, its content comes over the MCP SSE reply instead, while the base
        // URL still points at the missing directory.
        p.setMcpUrl(Fixture.sse("{\"content\":\"<p>via mcp</p>\"}"));
        WebActivity b = web("file:///gone-" + System.nanoTime() + "/b.html");
        Fixture.waitFor(() -> page(b) != null, 10000);
        assertEquals("<p>via mcp</p>", page(b).data);
        assertTrue(page(b).baseUrl.startsWith("file:///gone-"));
        p.setMcpUrl(Fixture.mcpUrl);
        // With the default MCP endpoint the missing path ends in a toast rather than a page.
        web("/gone/c.html");
        Fixture.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("打不开这个文件"), 10000);
        // An empty URL is rejected at once, without waiting: a toast, then the activity finishes.
        WebActivity e = web("");
        assertEquals("链接为空", ShadowToast.getTextOfLatestToast());
        assertTrue(e.isFinishing());
    }

    @Test public void webButtons() throws Exception {
        String url = "http://127.0.0.1:9/x.html";
        // An http URL takes the loadUrl path, not the data-with-base-URL path used for files.
        WebActivity a = web(url);
        WebView w = a.findViewById(R.id.web);
        assertEquals(url, shadowOf(w).getLastLoadedUrl());
        // Refresh, copy, open-outside and close each act on the URL the page was opened with.
        a.findViewById(R.id.wRefresh).performClick();
        assertEquals(1, shadowOf(w).getReloadInvocations());
        a.findViewById(R.id.wCopy).performClick();
        assertEquals(url, app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        a.findViewById(R.id.wOuter).performClick();
        Intent out = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals(url, out.getDataString());
        a.findViewById(R.id.wClose).performClick();
        assertTrue(a.isFinishing());
    }

    /**
     * The console builds its views without ids, so the input, buttons and output are found by
     * class and by button label; the output is the TextView whose parent is the ScrollView.
     */
    @Test public void consoleRunsThroughSu() {
        Activity a = Robolectric.buildActivity(ConsoleActivity.class).setup().get();
        List<View> all = tree(a.getWindow().getDecorView(), new ArrayList<>());
        EditText in = (EditText) all.stream().filter(v -> v instanceof EditText).findFirst().get();
        Button run = (Button) all.stream().filter(v -> v instanceof Button && "执行".equals(((Button) v).getText().toString())).findFirst().get();
        Button clear = (Button) all.stream().filter(v -> v instanceof Button && "清屏".equals(((Button) v).getText().toString())).findFirst().get();
        TextView out = (TextView) all.stream().filter(v -> v.getParent() instanceof android.widget.ScrollView).findFirst().get();
        // Whatever the console prints at start is captured so the blank-command check can compare
        // against it.
        Fixture.waitFor(() -> out.getText().length() > 0, 2000);
        String start = out.getText().toString();
        // Whitespace-only input must run nothing and leave the output unchanged.
        in.setText("   ");
        run.performClick();
        Fixture.waitFor(() -> true, 0);
        assertEquals(start, out.getText().toString());
        in.setText("echo hi");
        run.performClick();
        Fixture.waitFor(() -> out.getText().toString().contains("[退出码 0]"), 10000);
        // Each run is echoed as "$ command", followed by the output and an exit-code line, and the
        // input field is cleared.
        assertTrue(out.getText().toString().endsWith("$ echo hi\nhi\n[退出码 0]\n"));
        assertEquals("", in.getText().toString());
        in.setText("seq 30000 >&2; seq 60000"); // more than a pipe holds on stderr first, then more than is kept on stdout
        run.performClick();
        // The join "30000" then "1" shows all of stderr printed before stdout begins. The missing
        // "59999" shows stdout cut off before its end while the exit line still follows.
        Fixture.waitFor(() -> out.getText().toString().contains("\n30000\n1\n") && out.getText().toString().endsWith("[退出码 0]\n"), 30000);
        assertFalse(out.getText().toString().contains("\n59999\n"));
        clear.performClick();
        assertEquals("", out.getText().toString());
    }

    @Test public void widgetOnlineDarkAndTap() throws Exception {
        Prefs p = Fixture.configured();
        AppWidgetManager m = AppWidgetManager.getInstance(app);
        ShadowAppWidgetManager sm = shadowOf(m);
        int id = sm.createWidget(WidgetProvider.class, R.layout.widget_status);
        // Creating the widget triggers the provider's update. The status text appears only after
        // the configured MCP server answers, giving online state, tool count and activation.
        Fixture.waitFor(() -> ((TextView) sm.getViewFor(id).findViewById(R.id.wStatus)).getText().toString().equals("在线 · 6 工具 · 未激活"), 15000);
        // Tapping anywhere on the widget root opens the splash screen, not MainActivity directly.
        sm.getViewFor(id).findViewById(R.id.wRoot).performClick();
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        p.setDark(true);
        // Calling onUpdate directly re-applies the theme: the dark text color is asserted with no
        // wait, while the status text is fetched again in the background.
        new WidgetProvider().onUpdate(app, m, new int[] {id});
        assertEquals(app.getColor(R.color.text_dark), ((TextView) sm.getViewFor(id).findViewById(R.id.wStatus)).getCurrentTextColor());
        Fixture.waitFor(() -> ((TextView) sm.getViewFor(id).findViewById(R.id.wStatus)).getText().toString().startsWith("在线"), 15000);
    }

    @Test public void widgetOffline() throws Exception {
        Prefs p = Fixture.configured();
        // Binding port 0 and closing it yields a free port with nothing listening, so the status
        // check must fail. The long timeout leaves room for connection attempts to give up.
        int port; try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        p.setMcpUrl("http://127.0.0.1:" + port + "/mcp");
        ShadowAppWidgetManager sm = shadowOf(AppWidgetManager.getInstance(app));
        int id = sm.createWidget(WidgetProvider.class, R.layout.widget_status);
        Fixture.waitFor(() -> ((TextView) sm.getViewFor(id).findViewById(R.id.wStatus)).getText().toString().equals("离线（点开排查）"), 60000);
    }

    @Test public void ttsSpeaks() {
        NetTts t = new NetTts(app);
        t.speak("读这一句");
        ShadowTextToSpeech s = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // If speak ran before the engine was ready, firing onInit with SUCCESS must flush the
        // queued text. If it already spoke, this step is skipped.
        if (s.getLastSpokenText() == null) s.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("读这一句", s.getLastSpokenText());
    }
}
