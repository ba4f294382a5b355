/*
 * Robolectric tests of the main settings screen against the loopback MCP and AI servers. Each test
 * starts from Fixture.configured, open waits until detection shows the MCP module and its tools,
 * and down drains the current activity's worker pool. The view helpers go through ctl.get(), so
 * they follow the activity after dark or accent recreates it. Dialog helpers act on the latest
 * AlertDialog and idle the looper around clicks. The tests cover saving fields, MCP status,
 * providers, models, links, the ball, persona, memory, backup, skin, config transfer, logs and
 * activation.
 */
package ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import data.Prefs;
import java.io.File;
import java.nio.file.Files;
import mcp.McpStandIn;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import shop.LOCAmcp.xyz.R;
import testing.Fixture;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    Prefs p;
    /**
     * ctl is kept so that down and the helpers reach whichever instance is current; a stays the
     * first instance.
     */
    ActivityController<MainActivity> ctl;
    MainActivity a;

    @Before public void up() throws Exception { p = Fixture.configured(); }
    /**
     * Drains the current instance; ctl is null when a test never opened the screen.
     */
    @After public void down() throws Exception { if (ctl != null) Fixture.drain(ctl.get()); }

    /** Opens the screen and waits until detection at open has settled on the stand-in. */
    void open() {
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        a = ctl.get();
        Fixture.waitFor(() -> t(R.id.tvModule).startsWith("模块：" + McpStandIn.NAME) && t(R.id.tvStatus).contains("工具"), 20000);
    }
    String t(int id) { return ((TextView) ctl.get().findViewById(id)).getText().toString(); }
    void click(int id) { ctl.get().findViewById(id).performClick(); }
    void set(int id, String s) { ((TextView) ctl.get().findViewById(id)).setText(s); }
    static AlertDialog dlg() { return ShadowAlertDialog.getLatestAlertDialog(); }
    static void btn(int which) { dlg().getButton(which).performClick(); idle(); }
    /**
     * Idles before the click, so a dialog posted by a worker is showing, and after it, so the
     * click's effects have run.
     */
    static void item(int i) { idle(); shadowOf(dlg()).clickOnItem(i); idle(); }
    static void idle() { shadowOf(android.os.Looper.getMainLooper()).idle(); }
    Intent next() { return shadowOf(a).getNextStartedActivity(); }
    void opens(int id, Class<?> c) { click(id); assertEquals(c.getName(), next().getComponent().getClassName()); }
    String web(int id) { click(id); Intent i = next(); assertEquals(WebActivity.class.getName(), i.getComponent().getClassName()); return i.getStringExtra("url"); }
    String clip() { return ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString(); }
    String toast() { return ShadowToast.getTextOfLatestToast(); }

    @Test public void fieldsFillFromPrefsAndSaveStoresThem() throws Exception {
        // Set before open so the fields show these values; ballBase 50 puts the size bar at 50.
        p.setAiModel2("m2"); p.setMaxTokens(4096); p.setSysPrompt("sys-x"); p.setBallBase(50);
        open();
        assertEquals(Fixture.mcpUrl, t(R.id.etMcp)); assertEquals(Fixture.aiBase, t(R.id.etAiUrl));
        assertEquals(Fixture.KEY, t(R.id.etKey)); assertEquals(Fixture.MODEL, t(R.id.etModel));
        assertEquals("m2", t(R.id.etModel2)); assertEquals("4096", t(R.id.etMaxTokens)); assertEquals("sys-x", t(R.id.etSys));
        SeekBar sb = a.findViewById(R.id.sbSize);
        assertEquals(50, sb.getProgress());
        set(R.id.etModel, "x-model"); set(R.id.etMaxTokens, "2048"); sb.setProgress(80);
        // Each switch is toggled once. The checks below show their defaults: stream on, confirm
        // on, and boot, fallback, auto restart and auto backup off.
        for (int id : new int[] {R.id.swStream, R.id.swBoot, R.id.swConfirm, R.id.swFallback, R.id.swAutoRestart, R.id.swAutoBackup}) click(id);
        click(R.id.btnSave);
        assertEquals("已保存", toast());
        assertEquals("x-model", p.aiModel()); assertEquals(2048, p.maxTokens()); assertEquals(80, p.ballSize());
        assertFalse(p.streamOn()); assertTrue(p.bootBall()); assertFalse(p.confirmDanger());
        assertTrue(p.autoFallback()); assertTrue(p.autoRestartModule()); assertTrue(p.autoBackup());
        // The preview width is 80 dp rounded half up: (int)(80 × density + 0.5).
        assertEquals(a.findViewById(R.id.ballPreview).getLayoutParams().width, (int) (80 * a.getResources().getDisplayMetrics().density + 0.5f));
        sb.setProgress(10); set(R.id.etMaxTokens, "many"); click(R.id.btnSave);
        // Progress 10 is saved as 36. Text that is not a number leaves maxTokens at the last saved
        // 2048.
        assertEquals(36, p.ballSize()); assertEquals(2048, p.maxTokens());
    }

    @Test public void mcpStatusCountsChosenGroupsAndShowsUpdate() {
        open();
        assertTrue(t(R.id.tvStatus), t(R.id.tvStatus).startsWith(McpStandIn.NAME + " v" + McpStandIn.VERSION + "  在线 ｜ 工具 6 个"));
        assertTrue(t(R.id.tvStatus).contains("会员：未激活"));
        assertTrue(t(R.id.tvMyCard).startsWith("未激活"));
        TextView upd = a.findViewById(R.id.tvUpdate);
        assertEquals(View.VISIBLE, upd.getVisibility());
        // The version 9.9.9 given to McpStandIn in Fixture.up is reported as a new version, and
        // its link ends in /download/9.9.9.
        assertTrue(upd.getText().toString().startsWith("发现新版本 v9.9.9"));
        upd.performClick();
        Intent i = next();
        assertEquals(Intent.ACTION_VIEW, i.getAction()); assertTrue(i.getDataString().endsWith("/download/9.9.9"));
        click(R.id.btnGroups);
        // Toggling items 1 to 3 leaves fs as the only chosen group of four, and a new test then
        // counts two tools instead of six.
        for (int k = 1; k < 4; k++) item(k);
        btn(AlertDialog.BUTTON_POSITIVE);
        assertEquals("fs", p.toolGroups()); assertEquals("工具分组：fs（1/4）", t(R.id.tvGroups));
        click(R.id.btnTestMcp);
        // The testing text appears on the click itself, before the worker reports.
        assertEquals("正在测试 MCP…", t(R.id.tvStatus));
        Fixture.waitFor(() -> t(R.id.tvStatus).contains("工具 2 个"), 10000);
    }

    @Test public void testAiShowsReplyOrExplainsMissingKey() {
        open();
        click(R.id.btnTestAi);
        Fixture.waitFor(() -> t(R.id.tvStatus).startsWith("AI "), 10000);
        assertEquals("AI 正常 ｜ 模型 " + Fixture.MODEL + " ｜ 返回：ok", t(R.id.tvStatus));
        set(R.id.etAiUrl, "https://api.example.invalid/v1"); set(R.id.etKey, "");
        click(R.id.btnTestAi);
        Fixture.waitFor(() -> t(R.id.tvStatus).startsWith("AI "), 10000);
        // An empty key fails before any request with the missing-key message. The empty key is
        // also saved, so testing stores the fields first.
        assertTrue(t(R.id.tvStatus), t(R.id.tvStatus).startsWith("AI 失败：还没填 API Key"));
        assertEquals("", p.aiKey());
    }

    @Test public void providerKeepsOneKeyPerHost() {
        open();
        // Each provider keeps its own key per host. Switching saves the current key under the old
        // host and loads the new host's key, which is empty the first time.
        click(R.id.btnProvider); item(0);
        assertEquals("https://api.deepseek.com/v1", t(R.id.etAiUrl)); assertEquals("", t(R.id.etKey));
        assertEquals("DeepSeek 官方", t(R.id.tvProvider)); assertEquals("https://api.deepseek.com/v1", p.aiUrl());
        // The positive button opens the provider's key page in WebActivity.
        btn(AlertDialog.BUTTON_POSITIVE);
        Intent w = next();
        assertEquals(WebActivity.class.getName(), w.getComponent().getClassName());
        assertEquals("https://platform.deepseek.com/api_keys", w.getStringExtra("url"));
        set(R.id.etKey, "k-ds");
        click(R.id.btnProvider); item(1);
        assertEquals("", t(R.id.etKey)); set(R.id.etKey, "k-glm");
        click(R.id.btnProvider); item(0);
        assertEquals("k-ds", t(R.id.etKey)); assertEquals("k-ds", p.aiKey());
        click(R.id.btnProvider); item(1);
        assertEquals("k-glm", t(R.id.etKey));
    }

    @Test public void modelsFetchedReplaceCacheAndPickingSetsModel() {
        // A cached list saved for the same URL fills the spinner before any fetch.
        p.setModels("cached-a"); p.setModelsUrl(Fixture.aiBase);
        open();
        Spinner sp = a.findViewById(R.id.spModel);
        assertEquals("cached-a", sp.getItemAtPosition(0));
        click(R.id.btnFetchModel);
        // Two fetched models give three spinner entries; the toast counts only the two models.
        Fixture.waitFor(() -> sp.getCount() == 3, 10000);
        assertEquals(Fixture.MODEL, sp.getItemAtPosition(0)); assertEquals(Fixture.VISION, sp.getItemAtPosition(1));
        assertEquals("已获取 2 个模型", toast());
        sp.setSelection(1);
        // Picking an entry saves the model through a posted listener, so the test waits for it.
        Fixture.waitFor(() -> Fixture.VISION.equals(p.aiModel()), 5000);
        assertEquals(Fixture.VISION, t(R.id.etModel));
    }

    @Test public void buttonsOpenTheirScreens() {
        open();
        opens(R.id.btnChat, ChatActivity.class); opens(R.id.btnStart, ChatActivity.class);
        opens(R.id.btnTutorial, TutorialActivity.class); opens(R.id.btnPrivacy, PrivacyActivity.class);
        a.findViewById(R.id.tvStatus).performLongClick();
        assertEquals(ConsoleActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test public void linksOpenInWebAndMoreSettingsFold() {
        open();
        // The console link is the MCP address with /mcp replaced by /.
        assertEquals(Fixture.mcpUrl.replace("/mcp", "/"), web(R.id.btnConsole));
        assertEquals("https://shop.example/diamond", web(R.id.btnBuyDiamond));
        assertEquals("https://shop.example/glory", web(R.id.btnBuyGlory));
        set(R.id.tvStatus, "在线\n公告：活动见 http://127.0.0.1:9/a，速来");
        assertEquals("http://127.0.0.1:9/a", web(R.id.tvStatus));
        set(R.id.tvStatus, "在线\n公告：今晚维护");
        click(R.id.tvStatus);
        assertEquals("公告", shadowOf(dlg()).getTitle()); assertEquals("今晚维护", shadowOf(dlg()).getMessage());
        click(R.id.btnBattery);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, next().getAction());
        View box = a.findViewById(R.id.moreBox);
        assertEquals(View.GONE, box.getVisibility());
        click(R.id.btnMoreBox);
        assertEquals(View.VISIBLE, box.getVisibility()); assertEquals("收起设置  ⌃", t(R.id.btnMoreBox));
        click(R.id.btnMoreBox);
        assertEquals(View.GONE, box.getVisibility());
    }

    @Test public void ballWithoutPermissionGuidesAndStartsOnReturn() {
        ShadowSettings.setCanDrawOverlays(false);
        open();
        assertEquals(View.VISIBLE, a.findViewById(R.id.cardPerm).getVisibility());
        click(R.id.swBall);
        // Without overlay permission the switch stays off, no service starts and a dialog leads to
        // the overlay settings.
        assertFalse(((Switch) a.findViewById(R.id.swBall)).isChecked()); assertFalse(p.ballOn());
        assertNull(shadowOf(a).peekNextStartedService());
        assertEquals("需要「悬浮窗」权限", shadowOf(dlg()).getTitle());
        btn(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, next().getAction());
        ShadowSettings.setCanDrawOverlays(true);
        // Pausing and resuming after permission is granted turns the ball on and starts the
        // service.
        ctl.pause().resume();
        assertTrue(p.ballOn());
        assertEquals(FloatingService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
    }

    @Test public void ballSwitchStartsAndStopsServiceAndOpenLeavesItOff() {
        ShadowSettings.setCanDrawOverlays(true);
        open();
        // Opening the screen never turns the ball on by itself.
        assertFalse(p.ballOn()); assertNull(shadowOf(a).peekNextStartedService());
        assertFalse(((Switch) a.findViewById(R.id.swBall)).isChecked());
        click(R.id.swBall);
        assertTrue(p.ballOn());
        assertEquals(FloatingService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
        click(R.id.swBall);
        assertFalse(p.ballOn());
        // Turning the ball off sends ACTION_STOP through startService and also stops the service.
        assertEquals("shop.LOCAmcp.xyz.ACTION_STOP", shadowOf(a).getNextStartedService().getAction());
        assertEquals(FloatingService.class.getName(), shadowOf(a).getNextStoppedService().getComponent().getClassName());
    }

    @Test public void personaSetsSystemPromptAndMemoryIsSaved() {
        open();
        click(R.id.btnPersona); item(1);
        // Persona item 1 appends its line to the system prompt, saves it and names the persona in
        // the label.
        assertTrue(t(R.id.etSys).endsWith("\n回答极简：能用一句话就别用两句，不要解释过程。"));
        assertEquals(t(R.id.etSys), p.sysPrompt()); assertEquals("当前：简洁", t(R.id.tvPersona));
        click(R.id.btnMemory);
        ((EditText) shadowOf(dlg()).getView()).setText(" 我的手机是小米14；家里WiFi叫 home-5G ");
        btn(AlertDialog.BUTTON_POSITIVE);
        // The text is trimmed before saving, and the label shows a shortened preview ending in ….
        assertEquals("我的手机是小米14；家里WiFi叫 home-5G", p.memory());
        assertEquals("记忆：我的手机是小米14；家里WiFi叫 ho…", t(R.id.tvMemory));
        // The neutral button clears the memory.
        click(R.id.btnMemory); btn(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("", p.memory()); assertEquals("记忆：空", t(R.id.tvMemory));
    }

    @Test public void backupNowCopiesFilesAndKeepsFive() throws Exception {
        File sd = new File("/sdcard"), root = new File(sd, "LOCAmcp备份");
        boolean hadSd = sd.exists();
        sd.mkdirs();
        // A plain file at the backup folder's path blocks the folder, so the first backup fails
        // and lastBackup stays 0.
        assertTrue(root.createNewFile()); // a file in the way: nothing can be saved
        File bak = null;
        try {
            open();
            Files.write(new File(a.getFilesDir(), "sessions.json").toPath(), "[\"s\"]".getBytes());
            Files.write(new File(a.getFilesDir(), "chat.json").toPath(), "[\"c\"]".getBytes());
            click(R.id.btnBackupNow);
            Fixture.waitFor(() -> toast() != null && toast().startsWith("备份失败："), 10000);
            assertEquals(0, p.lastBackup());
            assertTrue(root.delete());
            // Six older dated folders plus the new backup make seven. The two oldest by name are
            // removed, leaving five.
            for (int i = 1; i <= 6; i++) assertTrue(new File(root, "20000101_00000" + i).mkdirs());
            click(R.id.btnBackupNow);
            Fixture.waitFor(() -> toast() != null && toast().startsWith("已备份到 "), 10000);
            // The toast starts with the five characters 已备份到 and a space; the rest is the backup
            // folder's path.
            bak = new File(toast().substring(5));
            assertEquals(root, bak.getParentFile());
            assertEquals("[\"s\"]", new String(Files.readAllBytes(new File(bak, "sessions.json").toPath())));
            assertEquals("[\"c\"]", new String(Files.readAllBytes(new File(bak, "chat.json").toPath())));
            // The settings file locamcp.xml is copied along with the two JSON files.
            assertTrue(new File(bak, "locamcp.xml").isFile());
            assertTrue(p.lastBackup() > 0);
            assertFalse(new File(root, "20000101_000001").exists()); assertFalse(new File(root, "20000101_000002").exists());
            assertEquals(5, root.list().length);
        } finally {
            for (int i = 1; i <= 6; i++) new File(root, "20000101_00000" + i).delete();
            if (bak != null) { for (File f : bak.listFiles()) f.delete(); bak.delete(); }
            root.delete();
            if (!hadSd) sd.delete();
        }
    }

    @Test public void darkAndAccentRecreateWithNewSkin() {
        open();
        int light = ((TextView) a.findViewById(R.id.tvStatus)).getCurrentTextColor();
        // Dark mode recreates the activity, and ctl.get() now returns a new instance with the dark
        // text colour.
        click(R.id.swDark); idle();
        assertTrue(p.dark());
        MainActivity b = ctl.get();
        assertNotSame(a, b);
        int dark = ((TextView) b.findViewById(R.id.tvStatus)).getCurrentTextColor();
        assertNotEquals(light, dark); assertEquals(b.getColor(R.color.text_dark), dark);
        assertTrue(((Switch) b.findViewById(R.id.swDark)).isChecked());
        // Accent item 1 recreates the activity again; the accent button shows the chosen colour
        // and its name.
        click(R.id.btnAccent); item(1);
        MainActivity c = ctl.get();
        assertNotSame(b, c);
        TextView acc = c.findViewById(R.id.btnAccent);
        assertEquals(0xFF2F6BFF, acc.getCurrentTextColor()); assertEquals("海蓝", acc.getText().toString());
    }

    @Test public void exportThenImportThroughClipboard() throws Exception {
        File sd = new File("/sdcard"), out = new File(sd, "locamcp_config.json");
        boolean hadSd = sd.exists(), had = out.exists();
        sd.mkdirs();
        try {
            open();
            ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("x", "不是配置"));
            click(R.id.btnImport);
            // Clipboard text that is not exported config JSON is refused with a toast.
            assertEquals("解析失败：请确认剪贴板内容是导出的配置 JSON", toast());
            set(R.id.etSys, "导出的提示");
            click(R.id.btnExport);
            // Export puts the full config on the clipboard, key included, and writes a file
            // without ai_key and mcp_token.
            JSONObject o = new JSONObject(clip());
            assertEquals(Fixture.aiBase, o.getString("ai_url")); assertEquals(Fixture.KEY, o.getString("ai_key"));
            JSONObject f = new JSONObject(new String(Files.readAllBytes(out.toPath()), "UTF-8"));
            assertEquals(Fixture.aiBase, f.getString("ai_url")); assertFalse(f.has("ai_key")); assertFalse(f.has("mcp_token"));
            set(R.id.etSys, "改过的提示"); click(R.id.btnSave);
            p.setAiModel("zzz"); p.setAiKey(""); p.setToolGroups("fs"); p.setStreamOn(false);
            click(R.id.btnImport);
            assertEquals("导入配置", shadowOf(dlg()).getTitle());
            btn(AlertDialog.BUTTON_POSITIVE);
            assertEquals(Fixture.MODEL, p.aiModel()); assertEquals(Fixture.KEY, p.aiKey());
            assertEquals("all", p.toolGroups()); assertTrue(p.streamOn());
            // Import finishes this activity and starts a new one; that intent, taken with next(),
            // rebuilds the screen.
            assertTrue(a.isFinishing());
            Fixture.drain(a);
            ctl = Robolectric.buildActivity(MainActivity.class, next()).setup();
            assertEquals("导出的提示", t(R.id.etSys));
            click(R.id.btnSave);
            assertEquals("导出的提示", p.sysPrompt());
        } finally { if (!had) out.delete(); if (!hadSd) sd.delete(); }
    }

    @Test public void crashLogShownCopiedClearedAndModuleLogsRead() throws Exception {
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // A no-op default handler is in place while Crash is installed and handles the fake
        // exception; the original is restored after.
        Thread.setDefaultUncaughtExceptionHandler((th, e) -> {});
        try {
            util.Crash.install(org.robolectric.RuntimeEnvironment.getApplication());
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom-7"));
        } finally { Thread.setDefaultUncaughtExceptionHandler(old); }
        File log = new File("/data/adb/locamcp-mcp/logs/locamcp.log");
        File top = new File("/data/adb");
        // The log file is written only if it is absent, and the cleanup removes only folders that
        // did not exist before.
        boolean hadTop = top.exists(), hadLog = log.exists();
        try {
            open();
            click(R.id.btnCrash);
            assertTrue(shadowOf(dlg()).getMessage().toString().contains("IllegalStateException: boom-7"));
            btn(AlertDialog.BUTTON_POSITIVE);
            assertTrue(clip().contains("boom-7"));
            // The neutral button clears the crash log, so the next click shows a toast instead of
            // the dialog.
            click(R.id.btnCrash); btn(AlertDialog.BUTTON_NEUTRAL);
            click(R.id.btnCrash);
            assertEquals("没有错误日志（运行正常）", toast());
            if (!hadLog) { log.getParentFile().mkdirs(); Files.write(log.toPath(), "line-1\nline-42\n".getBytes()); }
            click(R.id.btnLogs); item(1);
            // Logs item 1 reads the module log on a worker, so the test waits for the dialog's
            // title.
            Fixture.waitFor(() -> "模块运行日志（末尾 3000 字）".equals(String.valueOf(shadowOf(dlg()).getTitle())), 10000);
            String s = ((TextView) ((ScrollView) shadowOf(dlg()).getView()).getChildAt(0)).getText().toString();
            assertTrue(s, s.startsWith("── locamcp.log ──\n"));
            if (!hadLog) assertTrue(s.contains("line-42"));
        } finally {
            if (!hadLog) log.delete();
            if (!hadTop) { log.getParentFile().delete(); log.getParentFile().getParentFile().delete(); top.delete(); }
        }
    }

    @Test public void resetWindowAndRootTest() {
        p.setFloatW(300); p.setFloatH(400);
        open();
        click(R.id.btnResetWin);
        // Resetting sets the saved window size back to 0.
        assertEquals(0, p.floatW()); assertEquals(0, p.floatH());
        assertEquals("小窗大小已重置，下次打开生效", toast());
        click(R.id.btnRootTest);
        // The root check finishes on a worker; the test waits for the dialog with the success
        // title.
        Fixture.waitFor(() -> dlg() != null && "Root 正常".equals(String.valueOf(shadowOf(dlg()).getTitle())), 10000);
    }

    @Test public void activateRefusesEmptyCardAndReportsLicenceRefusal() {
        open();
        // An empty card is refused on the screen with a toast.
        click(R.id.btnActivate); btn(AlertDialog.BUTTON_POSITIVE);
        assertEquals("卡密不能为空", toast());
        click(R.id.btnActivate);
        ((EditText) shadowOf(dlg()).getView()).setText("LOCA886");
        btn(AlertDialog.BUTTON_POSITIVE);
        // A non-empty card goes to the MCP server, which refuses it, and the reason comes back in
        // a new dialog.
        Fixture.waitFor(() -> "激活结果".equals(String.valueOf(shadowOf(dlg()).getTitle())), 10000);
        assertEquals("卡密无效或已被使用", shadowOf(dlg()).getMessage());
    }

    @Test public void firstRunGuideOpensTutorial() {
        p.setFirstRunDone(false);
        ShadowSettings.setCanDrawOverlays(true);
        open();
        // With first run not done, the welcome dialog opens. Its negative button opens the
        // tutorial and marks first run done.
        assertEquals("欢迎使用 LOCAmcp（3 步上手）", shadowOf(dlg()).getTitle());
        btn(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(TutorialActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(p.firstRunDone());
    }
}
