/*
 * Builds the app's main settings screen. It loads stored settings from Prefs into the views,
 * writes edits back to Prefs, and starts or stops FloatingService for the floating ball. Network
 * work runs one task at a time on the single-thread pool and posts results back through
 * runOnUiThread; that work covers probing loopback ports for an MCP server, listing AI models,
 * reading server status, activation, logs and backups. The status text built by refreshStatus also
 * carries data: refreshMini and the status click handler parse its "会员：" and "公告：" markers to fill
 * other views. onCreate binds views and starts detection and model loading, and onResume refills
 * the collapsible settings and turns the ball on once overlay permission has newly been granted.
 */
package ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import data.Prefs;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import layout.Dlg;
import layout.Skin;

import net.AiClient;
import net.McpClient;

import org.json.JSONArray;
import org.json.JSONObject;

import shop.LOCAmcp.xyz.R;

import util.Crash;
import util.ErrMsg;

/** 首屏：MCP/AI 配置 + 状态 + 主入口 + 悬浮球开关，其余折进「更多设置」。 */
public class MainActivity extends Activity {

    // 自动检测用的常用端口
    private static final int[] PORTS = {5399, 5322, 5398, 5400, 8081, 8080, 3000, 9000, 8899, 5000};

    /**
     * Created in onCreate before any view is filled. Every listener and background task reads and
     * writes settings through this one instance.
     */
    private Prefs prefs;
    // 滚动容器（刷新模型列表后用于还原滚动位置）
    private android.widget.ScrollView mainScroll;
    /**
     * Main form fields. saveAiOnly and saveAll copy their trimmed text into Prefs; fetchModels and
     * testAi then read Prefs rather than these fields, so the form must be saved before either
     * runs.
     */
    private EditText etMcp, etToken, etAi, etKey, etModel, etSys;
    // 更多设置（折叠区）控件
    private EditText etModel2, etMaxTokens;
    /**
     * Each switch writes its own Prefs flag as soon as it is clicked. saveAll writes the same
     * flags again from the switch state, so both paths leave Prefs with the value shown.
     */
    private Switch swFallback, swAutoRestart, swAutoBackup;
    private TextView tvMemory;
    private TextView tvPersona;
    private Switch swBall;
    private Switch swDark;
    private Switch swStream, swBoot, swConfirm;
    private TextView tvGroups;
    /**
     * updateUrl holds the download link from the last version_check result. It is written on the
     * pool thread in refreshStatus and read by the tvUpdate click handler; while it is still
     * empty, that click does nothing.
     */
    private TextView tvUpdate;            private String updateUrl = "";
    private SeekBar sbSize;
    /**
     * Shows the name of the PROVIDERS row whose base URL is a prefix of the saved AI URL, or "自定义"
     * when no row matches.
     */
    private TextView tvProvider;                    // 选择的服务商
    private TextView tvSize, tvStatus, tvModule;
    /**
     * ballPreview is resized by applyPreview to show the ball size chosen on sbSize.
     */
    private View dotStatus, ballPreview;
    /**
     * spModule lists the detected MCP servers plus a manual entry. spModel lists the model names
     * returned by the AI endpoint plus prompt and custom entries.
     */
    private Spinner spModule, spModel;
    /**
     * Records whether overlay permission was held at the last onCreate or onResume. onResume
     * compares it with the current state to catch the moment a grant made in system settings first
     * shows up.
     */
    private boolean overlayWasOk = false;

    // 模块下拉的数据源（机器扫描 + 自定义）
    private final List<String> optLabels = new ArrayList<>();
    /**
     * Parallel to optLabels: the same index describes the same spinner entry. An empty URL marks
     * the placeholder or the manual entry, and the selection listener never saves it.
     */
    private final List<String> optUrls = new ArrayList<>();
    private ArrayAdapter<String> moduleAdapter, modelAdapter;

    /**
     * One worker thread, so status refreshes, detection, model fetches, log reads and backups run
     * strictly in submission order and never overlap. onDestroy shuts it down.
     */
    private final ExecutorService pool = Executors.newSingleThreadExecutor();

    // 常见 AI 服务商 → 默认地址（均为 OpenAI 兼容）
    private static final String[][] PROVIDERS = {
        {"DeepSeek 官方",        "https://api.deepseek.com/v1",                      "按量付费，很便宜（新发布 V4.1 Flash 最便宜一档）", "https://platform.deepseek.com/api_keys"},
        {"智谱 GLM（有免费模型）", "https://open.bigmodel.cn/api/paas/v4",           "GLM 系列部分模型限时免费，日常够用",               "https://open.bigmodel.cn/usercenter/apikeys"},
        {"硅基流动（有免费模型）", "https://api.siliconflow.cn/v1",                  "多款开源小模型免费调用",                          "https://cloud.siliconflow.cn/account/ak"},
        {"阿里通义百炼",          "https://dashscope.aliyuncs.com/compatible-mode/v1", "新用户送大量额度，通义系列可用",                  "https://bailian.console.aliyun.com/"},
        {"火山方舟（豆包）",      "https://ark.cn-beijing.volces.com/api/v3",        "新用户送额度，豆包模型",                           "https://console.volcengine.com/ark"},
        {"月之暗面 Kimi",        "https://api.moonshot.cn/v1",                      "注册送额度，长文本强",                              "https://platform.moonshot.cn/console/api-keys"},
        {"腾讯混元",              "https://api.hunyuan.cloud.tencent.com/v1",        "注册送额度",                                       "https://console.cloud.tencent.com/hunyuan/api-key"},
        {"讯飞星火",              "https://spark-api-open.xf-yun.com/v1",            "注册送额度，中文不错",                             "https://console.xfyun.cn/services/cbm"},
        {"自定义（自己填地址）",   "",                                                "地址自己填，适合中转站/自建",                       ""},
    };
    /**
     * Backs spModel. Besides real model names it can hold the "点右侧" prompt, the "正在获取…"
     * placeholder and the "自定义" entry, which the selection listener filters out by prefix.
     */
    private final List<String> modelLabels = new ArrayList<>();

    /**
     * Order matters here. Skin is applied before the views are read, Prefs exists before any field
     * is filled, and the background tasks (detection, auto backup, model loading) are queued last,
     * after the adapters they post into are set up.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_main);
        // 长按状态行（或更新条/模块行）进入控制台
        try {
            // Long-press opens ConsoleActivity from the first of three views that exists in the
            // layout. The surrounding try keeps a missing id from stopping the rest of onCreate.
            View anchor = findViewById(R.id.tvStatus);
            if (anchor == null) anchor = findViewById(R.id.tvUpdate);
            if (anchor == null) anchor = findViewById(R.id.tvModule);
            if (anchor != null) anchor.setOnLongClickListener(new View.OnLongClickListener() { @Override public boolean onLongClick(View v) {
                startActivity(new Intent(MainActivity.this, ConsoleActivity.class)); return true;
            }});
        } catch (Throwable ignored) {}
        Skin.apply(this);
        Skin.applyAccentTree(getWindow().getDecorView());
        prefs = new Prefs(this);
        // Below API 23 overlay permission comes with installation, so it counts as held. The
        // starting value lets onResume notice a later grant.
        overlayWasOk = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this);
        mainScroll = findViewById(R.id.mainScroll);
        etMcp = findViewById(R.id.etMcp);
        etToken = findViewById(R.id.etToken);
        etAi = findViewById(R.id.etAiUrl);
        etKey = findViewById(R.id.etKey);
        etModel = findViewById(R.id.etModel);
        etSys = findViewById(R.id.etSys);
        swBall = findViewById(R.id.swBall);
        sbSize = findViewById(R.id.sbSize);
        tvSize = findViewById(R.id.tvSize);
        tvStatus = findViewById(R.id.tvStatus);
        tvModule = findViewById(R.id.tvModule);
        tvUpdate = findViewById(R.id.tvUpdate);
        dotStatus = findViewById(R.id.dotStatus);
        ballPreview = findViewById(R.id.ballPreview);
        spModule = findViewById(R.id.spModule);
        spModel = findViewById(R.id.spModel);
        etMcp.setText(prefs.mcpUrl());
        etToken.setText(prefs.mcpToken());
        etAi.setText(prefs.aiUrl());
        etKey.setText(prefs.aiKey());
        // 按已保存的地址显示对应服务商
        try {
            tvProvider = findViewById(R.id.tvProvider);
            // Treats a null saved URL as empty so that startsWith cannot throw.
            String url = prefs.aiUrl() == null ? "" : prefs.aiUrl();
            String label = "自定义";
            // The first row whose non-empty base URL prefixes the saved URL wins. For example, a
            // saved URL equal to a row's base plus a path matches that row. The custom row has an
            // empty base and is skipped, so any other URL keeps the "自定义" label.
            for (int i = 0; i < PROVIDERS.length; i++) if (PROVIDERS[i][1].length() > 0 && url.startsWith(PROVIDERS[i][1])) { label = PROVIDERS[i][0]; break; }
            if (tvProvider != null) tvProvider.setText(label);
        } catch (Throwable ignored) {}
        etModel.setText(prefs.aiModel());
        etSys.setText(prefs.sysPrompt());
        // Seek bar progress is the ball base size in dp, and the preview is sized from the same
        // stored value right away.
        sbSize.setProgress(prefs.ballBase());
        applyPreview(prefs.ballBase());
        swBall.setChecked(prefs.ballOn());
        swStream = findViewById(R.id.swStream);
        tvGroups = findViewById(R.id.tvGroups);
        swStream.setChecked(prefs.streamOn());
        // groupText turns null, empty or "all" into "全部" and shows any other stored list as it is.
        tvGroups.setText("工具分组：" + groupText(prefs.toolGroups()));
        swStream.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { prefs.setStreamOn(swStream.isChecked()); } });
        swBoot = findViewById(R.id.swBoot);
        swConfirm = findViewById(R.id.swConfirm);
        swBoot.setChecked(prefs.bootBall());
        swConfirm.setChecked(prefs.confirmDanger());
        swBoot.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { prefs.setBootBall(swBoot.isChecked()); } });
        swConfirm.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { prefs.setConfirmDanger(swConfirm.isChecked()); } });
        findViewById(R.id.btnBattery).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { openBatterySettings(); } });
        tvPersona = findViewById(R.id.tvPersona);
        tvMemory = findViewById(R.id.tvMemory);
        etModel2 = findViewById(R.id.etModel2);
        etMaxTokens = findViewById(R.id.etMaxTokens);
        swFallback = findViewById(R.id.swFallback);
        swAutoRestart = findViewById(R.id.swAutoRestart);
        swAutoBackup = findViewById(R.id.swAutoBackup);
        etModel2.setText(prefs.aiModel2());
        etMaxTokens.setText(String.valueOf(prefs.maxTokens()));
        swFallback.setChecked(prefs.autoFallback());
        swAutoRestart.setChecked(prefs.autoRestartModule());
        swAutoBackup.setChecked(prefs.autoBackup());
        // personaName maps the stored prompt back to its preset name, or to "自定义" when it matches
        // none of the presets.
        tvPersona.setText("当前：" + (prefs.persona().length() == 0 ? "默认" : personaName(prefs.persona())));
        { String m = prefs.memory(); tvMemory.setText("记忆：" + (m.length() == 0 ? "空" : (m.length() > 20 ? m.substring(0, 20) + "…" : m))); }
        swFallback.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { prefs.setAutoFallback(swFallback.isChecked()); } });
        swAutoRestart.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { prefs.setAutoRestartModule(swAutoRestart.isChecked()); } });
        swAutoBackup.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { prefs.setAutoBackup(swAutoBackup.isChecked()); } });
        findViewById(R.id.btnPersona).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { choosePersona(); } });
        findViewById(R.id.btnMemory).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { editMemory(); } });
        findViewById(R.id.btnBackupNow).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { doBackup(false); } });
        swDark = findViewById(R.id.swDark);
        swDark.setChecked(prefs.dark());
        // recreate rebuilds the activity so that Skin.apply runs again with the new dark setting.
        swDark.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { prefs.setDark(swDark.isChecked()); recreate(); } });
        tvUpdate.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // Opens the link only after refreshStatus has stored a non-empty updateUrl. A failure
            // to start a viewer shows a toast asking the user to copy the link by hand.
            try { String u = updateUrl; if (u != null && u.length() > 0) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u))); }
            catch (Throwable t) { Toast.makeText(MainActivity.this, "打开下载链接失败，请手动复制链接", Toast.LENGTH_LONG).show(); }
        }});
        findViewById(R.id.btnExport).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { exportConfig(); } });
        findViewById(R.id.btnImport).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { importConfig(); } });
        findViewById(R.id.btnTutorial).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { startActivity(new Intent(MainActivity.this, TutorialActivity.class)); } });
        findViewById(R.id.btnPrivacy).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { startActivity(new Intent(MainActivity.this, PrivacyActivity.class)); } });
        findViewById(R.id.btnCrash).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { showCrash(); } });
        findViewById(R.id.btnAccent).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { chooseAccent(); } });
        ((TextView) findViewById(R.id.btnAccent)).setText(prefs.accentName());
        findViewById(R.id.btnResetWin).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // Writes 0 for both floating-window dimensions. The toast tells the user the change
            // applies the next time the window opens.
            prefs.setFloatW(0); prefs.setFloatH(0);
            Toast.makeText(MainActivity.this, "小窗大小已重置，下次打开生效", Toast.LENGTH_SHORT).show();
        }});
        findViewById(R.id.btnRootTest).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { testRoot(); } });
        findViewById(R.id.btnGroups).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { chooseGroups(); } });
        // 模块下拉：先放一个占位项，检测完再替换
        moduleAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, optLabels);
        moduleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spModule.setAdapter(moduleAdapter);
        // Placeholder shown while detection runs. Its empty URL keeps the selection listener from
        // copying it into the MCP field.
        optLabels.add("正在自动检测…"); optUrls.add("");
        moduleAdapter.notifyDataSetChanged();
        spModule.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // This listener also fires when detectModules calls setSelection, so an automatic pick
            // saves the URL and refreshes status just like a manual one.
            @Override public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                if (pos < optUrls.size()) {
                    String u = optUrls.get(pos);
                    // Entries with an empty URL (placeholder and manual entry) are ignored, which
                    // leaves whatever address the user typed in etMcp.
                    if (u != null && u.length() > 0) {
                        etMcp.setText(u);
                        prefs.setMcpUrl(u);
                        tvModule.setText("模块：" + optLabels.get(pos));
                        refreshStatus();
                    }
                }
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        // 模型下拉：选中真实模型名才写入（跳过提示/占位项）
        modelAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, modelLabels);
        modelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spModel.setAdapter(modelAdapter);
        modelLabels.add("点右侧「获取模型」");
        modelAdapter.notifyDataSetChanged();
        spModel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                if (pos < modelLabels.size()) {
                    String m = modelLabels.get(pos);
                    // Only real model names reach Prefs. The prompt, custom and loading entries
                    // are told apart by their fixed prefixes, so a model whose name starts with
                    // one of those prefixes would also be skipped.
                    if (m != null && m.length() > 0 && !m.startsWith("点右侧") && !m.startsWith("自定义") && !m.startsWith("正在获取")) {
                        etModel.setText(m);
                        prefs.setAiModel(m);
                    }
                }
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        sbSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Progress below 36 is previewed as 36. saveAll applies the same floor, so a progress
            // of 20 is shown and saved as a 36 dp ball.
            @Override public void onProgressChanged(SeekBar bar, int p, boolean fromUser) { applyPreview(Math.max(36, p)); }
            @Override public void onStartTrackingTouch(SeekBar bar) {}
            @Override public void onStopTrackingTouch(SeekBar bar) {}
        });
        findViewById(R.id.btnDetect).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { detectModules(); } });
        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { saveAll(true); } });
        findViewById(R.id.btnTestMcp).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // Saves first so that refreshStatus, which reads Prefs, tests the address currently in
            // the form. The interim text is overwritten when the refresh posts its result.
            saveAll(false); tvStatus.setText("正在测试 MCP…"); refreshStatus();
        }});
        findViewById(R.id.btnTestAi).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { saveAll(false); testAi(); } });
        findViewById(R.id.btnChat).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            saveAll(false); startActivity(new Intent(MainActivity.this, ChatActivity.class));
        }});
        // btnStart does the same as btnChat: save the form, then open ChatActivity.
        findViewById(R.id.btnStart).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            saveAll(false); startActivity(new Intent(MainActivity.this, ChatActivity.class));
        }});
        // Clicking the switch programmatically sends the pill through the same save-and-permission
        // path as the switch itself, and refreshMini then updates the pill text.
        findViewById(R.id.ballPill).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { swBall.performClick(); refreshMini(); } });
        findViewById(R.id.btnGrant).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { ensureOverlay(); } });
        // 「更多设置」折叠/展开
        findViewById(R.id.btnMoreBox).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            View box = findViewById(R.id.moreBox);
            // Toggles the "更多设置" box between visible and gone, and swaps the button label to
            // match.
            boolean show = box.getVisibility() != View.VISIBLE;
            box.setVisibility(show ? View.VISIBLE : View.GONE);
            ((TextView) v).setText(show ? "收起设置  ⌃" : "更多设置  ⌄");
        }});
        findViewById(R.id.btnLogs).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { showLogs(); } });
        // 模块控制台：MCP 地址去掉 /mcp 与末尾斜杠后打开
        findViewById(R.id.btnConsole).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // Derives the console page from the MCP URL. For example, "host:port/mcp" loses
            // "/mcp", any trailing slashes are removed, and "host:port/" is opened. An empty
            // result falls back to the fixed loopback address in the code.
            String base = prefs.mcpUrl();
            if (base.endsWith("/mcp")) base = base.substring(0, base.length() - 4);
            while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
            openUrl((base.length() == 0 ? "http://127.0.0.1:5399" : base) + "/");
        }});
        try { tvProvider = findViewById(R.id.tvProvider); } catch (Throwable ignored) {}
        findViewById(R.id.btnProvider).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { pickProvider(); } });
        // Saves the AI fields first because fetchModels reads the URL and key from Prefs, not from
        // the form.
        findViewById(R.id.btnFetchModel).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { saveAiOnly(); fetchModels(true); } });
        findViewById(R.id.btnLogs).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { showLogs(); } });
        findViewById(R.id.btnActivate).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { activateCard(); } });
        findViewById(R.id.btnBuyDiamond).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { openUrl("https://shop.example/diamond"); } });
        findViewById(R.id.btnBuyGlory).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { openUrl("https://shop.example/glory"); } });
        // 点状态行：有链接就打开，有公告就弹出公告
        if (tvStatus != null) {
            tvStatus.setClickable(true);
            tvStatus.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                try {
                    String st = tvStatus.getText().toString();
                    // A link ends at whitespace or at a Chinese comma, full stop or enumeration
                    // comma, so a URL in the middle of a sentence is cut before the punctuation.
                    Matcher mt = Pattern.compile("https?://[^\\s，。、]+").matcher(st);
                    if (mt.find()) {
                        openUrl(mt.group());
                    } else {
                        // The marker "公告：" is three characters, so the text after index i + 3 is
                        // the announcement itself.
                        int i = st.indexOf("公告：");
                        if (i >= 0) {
                            String ann = st.substring(i + 3).trim();
                            Dlg.builder(MainActivity.this).setTitle("公告").setMessage(ann)
                                .setPositiveButton("去卡网", new DialogInterface.OnClickListener() {
                                    @Override public void onClick(DialogInterface d, int w) { openUrl("https://shop.example/diamond"); }
                                })
                                .setNegativeButton("关闭", null).show();
                        } else {
                            Toast.makeText(MainActivity.this, "点击查看公告 / 打开其中的链接", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Throwable ignored) {}
            }});
        }
        // The first call runs before any status has arrived, so it only sets the pill and the
        // permission card. Later calls parse the loaded status.
        refreshMini();
        // Only on the first run without overlay permission. The guide dialog is posted 600 ms
        // later on the main looper instead of being shown inside onCreate.
        if (!prefs.firstRunDone() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            new Handler().postDelayed(new Runnable() { @Override public void run() { guideOverlay(); } }, 600);
        }
        swBall.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // On enabling, the form is saved first. If permission is missing, the switch is turned
            // back off and the guide is shown, so the switch never stays on without permission;
            // ballOn itself is written only by startBall.
            if (swBall.isChecked()) {
                saveAll(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(MainActivity.this)) {
                    swBall.setChecked(false);
                    guideOverlay();
                } else {
                    startBall();
                }
            } else {
                stopBall();
            }
        }});
        // The later keyNeedReset check overwrites this message, so the reset notice wins when both
        // apply.
        if (prefs.aiKey().length() == 0) {
            tvStatus.setText("还没填 API Key：请在下面「AI 模型」里粘贴 Key 并保存");
        }
        // keyNeedReset is raised by Prefs when the stored key has to be entered again. saveAiOnly
        // clears it on the next save.
        if (prefs.keyNeedReset()) {
            tvStatus.setText("检测到 API Key 需要重新填写（重装 App 会导致旧加密失效）");
            Toast.makeText(this, "请重新粘贴一次 API Key 并保存", Toast.LENGTH_LONG).show();
        }
        // Restarts the floating service if it was left on. From API 26 a background start must go
        // through startForegroundService.
        if (prefs.ballOn()) {
            try {
                Intent svc = new Intent(this, FloatingService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(svc);
                else startService(svc);
            } catch (Throwable ignored) {}
        }
        // Shown on every launch until either onboarding button sets firstRunDone.
        if (!prefs.firstRunDone()) showOnboarding();
        detectModules();
        // 开启自动备份且距上次超过一天
        if (prefs.autoBackup() && System.currentTimeMillis() - prefs.lastBackup() > 86400000L) doBackup(true);
        // With a key stored, loads the model list. The non-manual call prefers the cached list for
        // the current URL and reaches the network only when there is none.
        if (prefs.aiKey().length() > 0) fetchModels(false);
    }

    /**
     * Sizes the preview square to base dp on both sides. The cast assumes LinearLayout parameters,
     * and any failure leaves the preview unchanged.
     */
    private void applyPreview(int base) {
        try {
            android.widget.LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) ballPreview.getLayoutParams();
            int px = dp2px(base);
            lp.width = px; lp.height = px;
            ballPreview.setLayoutParams(lp);
        } catch (Throwable ignored) {}
    }
    /**
     * Converts dp to pixels using display density, rounded half up. For example, density 2.75 and
     * 64 dp give 176.5, stored as 176.
     */
    private int dp2px(int dp) { return (int)(getResources().getDisplayMetrics().density * dp + 0.5f); }

    /**
     * Writes URL, key and model together. keyNeedReset is cleared because a freshly saved key
     * replaces the one that had to be re-entered.
     */
    private void saveAiOnly() {
        prefs.setAiUrl(etAi.getText().toString().trim());
        prefs.setAiKey(etKey.getText().toString().trim());
        prefs.clearKeyNeedReset();   // 用户重新填写后，旧key标记失效
        prefs.setAiModel(etModel.getText().toString().trim());
    }

    /**
     * Saves the whole form. The system prompt is kept untrimmed, max tokens stays unchanged when
     * the field is not an integer, and the ball base is floored at 36 and stored as both base and
     * size. Every call ends with refreshStatus, so each save also starts a server check.
     */
    private void saveAll(boolean toast) {
        prefs.setMcpUrl(etMcp.getText().toString().trim());
        prefs.setMcpToken(etToken.getText().toString().trim());
        saveAiOnly();
        prefs.setSysPrompt(etSys.getText().toString());
        prefs.setAiModel2(etModel2.getText().toString().trim());
        prefs.setAutoFallback(swFallback.isChecked());
        prefs.setAutoRestartModule(swAutoRestart.isChecked());
        prefs.setAutoBackup(swAutoBackup.isChecked());
        try { prefs.setMaxTokens(Integer.parseInt(etMaxTokens.getText().toString().trim())); } catch (Throwable e) {}
        int base = Math.max(36, sbSize.getProgress());
        prefs.setBallBase(base); prefs.setBallSize(base);
        if (toast) Toast.makeText(this, "已保存", Toast.LENGTH_SHORT).show();
        refreshStatus();
    }

    /**
     * Tries three ways in order, each reached only if the previous one throws. First the in-app
     * WebActivity, if the WebView class loads; then the system ACTION_VIEW handler; last, copying
     * the link to the clipboard with a toast. The in-app page always gets the membership title,
     * whatever the link is.
     */
    private void openUrl(String url) {
        try {
            // 优先应用内 WebView 打开，失败时降级到系统浏览器，再不行就复制链接
            Class.forName("android.webkit.WebView");
            Intent web = new Intent(this, WebActivity.class);
            web.putExtra("url", url);
            web.putExtra("title", "开通会员");
            startActivity(web);
        } catch (Throwable t) {
            try {
                Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(in);
            } catch (Throwable t2) {
                try {
                    android.content.ClipboardManager cm = (android.content.ClipboardManager) getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                    cm.setPrimaryClip(android.content.ClipData.newPlainText("url", url));
                    Toast.makeText(this, "已复制链接，去浏览器打开：" + url, Toast.LENGTH_LONG).show();
                } catch (Throwable ignored) {}
            }
        }
    }

    // 轻主屏：刷新开关与状态
    private void refreshMini() {
        // Parses tvStatus, so the result depends on the text last posted by refreshStatus or
        // restored from statusCache.
        try {
            TextView pill = findViewById(R.id.ballPill);
            if (pill != null) pill.setText(prefs.ballOn() ? "已开启" : "开启");
            TextView tier = findViewById(R.id.tvTier);
            if (tier != null) {
                String st = tvStatus == null ? "" : tvStatus.getText().toString();
                int i = st.indexOf("会员：");
                if (i >= 0) { String r = st.substring(i + 3); int j = r.indexOf("　"); if (j < 0) j = r.indexOf(" "); tier.setText("当前：" + (j < 0 ? r : r.substring(0, j))); }
                else tier.setText("");
            }
            TextView myCard = findViewById(R.id.tvMyCard);
            // Only replaces tvMyCard while it still starts with "未激活". Text that refreshStatus
            // wrote for an activated card is left alone.
            if (myCard != null && myCard.getText().toString().startsWith("未激活")) {
                String st = tvStatus == null ? "" : tvStatus.getText().toString();
                int i = st.indexOf("会员：");
                if (i >= 0) {
                    // Newlines become spaces so the whole status tail can be cut as one line.
                    String r = st.substring(i + 3).replace("\n", " ");
                    // 截到「公告」之前（两种分隔取靠前者）
                    int j = r.indexOf("　公告"); int k = r.indexOf(" 公告");
                    if (j <= 0) j = r.length();
                    if (k <= 0 || k >= j) k = j;
                    myCard.setText(r.substring(0, k > 60 ? 60 : k).trim());
                }
            }
            // 浮窗权限缺失提示
            View perm = findViewById(R.id.cardPerm);
            // The permission card shows only on API 23 and above while overlay permission is
            // missing.
            if (perm != null) perm.setVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this) ? View.VISIBLE : View.GONE);
        } catch (Throwable ignored) {}
    }

    // 浮窗权限引导（点击“授权”或回来检测用）
    private void guideOverlay() {
        // Does nothing once permission is held. The dialog cannot be cancelled by back or outside
        // taps, so one of its two buttons must close it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            Dlg.builder(this).setTitle("需要「悬浮窗」权限")
            .setMessage("悬浮球要在任何界面上弹出对话，必须拿到「显示在其他应用上层」权限。\n\n"
                    + "点「去授权」后：在系统列表里找到 LOCAmcp，把开关打开 → 返回本页即可。")
            .setCancelable(false)
            .setPositiveButton("去授权", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int w) { openOverlaySettings(); }
            })
            .setNegativeButton("稍后再说", null)
            .show();
        }
    }
    /**
     * Opens this package's overlay page first. If nothing handles that intent, it opens the
     * generic overlay settings list, and a second failure is ignored.
     */
    private void openOverlaySettings() {
        try {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        } catch (Throwable t) {
            try { startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)); } catch (Throwable e) {}
        }
    }
    // 启动悬浮球前的权限守门员：没权限就引导授权，返回 false
    private boolean ensureOverlay() {
        // Returns true when permission is held. Otherwise it toasts, opens settings the same way
        // openOverlaySettings does, and returns false; the btnGrant handler ignores the return
        // value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            Toast.makeText(this, "请先授予「显示在其他应用上层」权限", Toast.LENGTH_LONG).show();
            try {
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName())));
            } catch (Throwable t) {
                try { startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)); } catch (Throwable e) {}
            }
            return false;
        }
        return true;
    }

    /**
     * ballOn is written before the service starts, and a start failure is reported in a long toast
     * with the exception message.
     */
    private void startBall() {
        prefs.setBallOn(true);
        Intent svc = new Intent(this, FloatingService.class);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(svc);
            else startService(svc);
            Toast.makeText(this, "悬浮球已开启", Toast.LENGTH_SHORT).show();
        } catch (Throwable t) {
            Toast.makeText(this, "开启失败：" + t.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * First sends the stop action through startService, ignoring errors, then calls stopService,
     * so both paths are tried whether or not the service is running.
     */
    private void stopBall() {
        prefs.setBallOn(false);
        try {
            Intent s = new Intent(this, FloatingService.class);
            s.setAction("shop.LOCAmcp.xyz.ACTION_STOP");   // 通知服务自行停止
            startService(s);
        } catch (Throwable t) { /* 服务可能没在跑，忽略，不弹错 */ }
        stopService(new Intent(this, FloatingService.class)); // 兜底再停一次
        Toast.makeText(this, "悬浮球已关闭", Toast.LENGTH_SHORT).show();
    }

    // 服务商选择：选一个 → 自动填地址，并提示去哪注册拿 Key
    private void pickProvider() {
        // PROVIDERS rows hold the display name, base URL, free-tier note and key registration
        // link; the custom row has an empty URL and link. Keys are kept per host, so switching
        // saves the current key under the old host and loads the stored key for the new one.
        final String[] names = new String[PROVIDERS.length];
        for (int i = 0; i < PROVIDERS.length; i++) names[i] = PROVIDERS[i][0];
        Dlg.builder(this).setTitle("选择服务商（按量/免费额度都行）")
            .setItems(names, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    // 先把当前服务商的key按host存好（切回来不丢）
                    String oldUrl = etAi.getText().toString().trim();
                    // Saves the key still in the form under the host of the URL still in the form,
                    // before either field changes.
                    try { prefs.setAiKeyByHost(Prefs.hostOf(oldUrl), etKey.getText().toString().trim()); } catch (Throwable ig) {}
                    String url = PROVIDERS[which][1];
                    // The custom row has an empty URL, so both fields stay as they are and only
                    // the help step below runs.
                    if (url.length() > 0) {
                        etAi.setText(url);
                        // 切到这家：立刻加载它已存的key（可能为空）
                        String k = "";
                        try { k = prefs.aiKeyByHost(Prefs.hostOf(url)); } catch (Throwable ig) {}
                        etKey.setText(k);
                        // Saves the new URL and loaded key at once, so chat and model fetches use
                        // the new provider without pressing save.
                        saveAiOnly();   // 立即生效（地址+key）
                        try { tvProvider.setText(PROVIDERS[which][0]); } catch (Throwable ig) {}
                        // An empty key means none has been stored for this host yet.
                        if (k.length() == 0) Toast.makeText(MainActivity.this, "请粘贴「" + PROVIDERS[which][0] + "」的 API Key，再点保存", Toast.LENGTH_LONG).show();
                    }
                    showProviderHelp(which);
                }
            })
            .setNegativeButton("取消", null).show();
    }

    // 显示「如何免费/按量拿 Key」步骤弹窗
    private void showProviderHelp(final int which) {
        final String name = PROVIDERS[which][0];
        final String steps = PROVIDERS[which][2];
        final String reg = PROVIDERS[which][3];
        // The custom row has no registration link, so it gets a toast instead of the step dialog.
        if (reg.length() == 0) {
            Toast.makeText(this, "已切换自定义：请自己填接口地址", Toast.LENGTH_LONG).show();
            return;
        }
        Dlg.builder(this)
            .setTitle(name)
            .setMessage("① 点下面「去注册拿 Key」\n② 注册/登录后创建 API Key，复制它\n"
                    + "③ 回到 App 粘贴到「API Key」框，点保存\n"
                    + "④ 点「获取模型」→ 选一个（免费额度就看标注）\n\n"
                    + "免费情况：" + steps + "\n\n"
                    + "注意：换了服务商，Key 也要换成对应的 ✗")
            .setPositiveButton("去注册拿 Key", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int w) {
                    try {
                        // Opens the registration page in WebActivity, titled with the provider
                        // name. A failure shows the exception message.
                        Intent it = new Intent(MainActivity.this, WebActivity.class);
                        it.putExtra("url", reg); it.putExtra("title", name);
                        startActivity(it);
                    } catch (Throwable t) { Toast.makeText(MainActivity.this, "打开失败：" + t.getMessage(), Toast.LENGTH_SHORT).show(); }
                }
            })
            .setNegativeButton("知道了", null).show();
    }


    // ===== 手机端日志查看 =====
    private void showLogs() {
        // The listener dispatches by position: 0 shows crash logs, 1 module logs, 2 copies crash
        // logs, and anything else clears them, so this array order must not change.
        String[] items = {"查看崩溃日志（App）", "查看模块运行日志", "复制崩溃日志", "清空崩溃日志"};
        Dlg.builder(this).setTitle("日志 / 排查")
            .setItems(items, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) {
                    if (w == 0) showCrashLogs();
                    else if (w == 1) showModuleLogs();
                    else if (w == 2) copyCrashLogs();
                    else clearCrashLogs();
                }
            }).setNegativeButton("关闭", null).show();
    }

    // 取所有 crash_*.txt（最新在前）
    private java.io.File[] crashFiles() {
        // Lists crash_*.txt in the app files directory, newest first by modification time. A null
        // listing or any error gives an empty array, so callers only need to test length.
        java.io.File dir = getFilesDir();
        java.io.File[] fs;
        try {
            fs = dir.listFiles(new java.io.FilenameFilter() {
                @Override public boolean accept(java.io.File d, String n) {
                    return n.startsWith("crash_") && n.endsWith(".txt");
                }
            });
            if (fs == null) fs = new java.io.File[0];
            java.util.Arrays.sort(fs, new java.util.Comparator<java.io.File>() {
                @Override public int compare(java.io.File a, java.io.File b) {
                    return Long.compare(b.lastModified(), a.lastModified());
                }
            });
        } catch (Throwable e) { fs = new java.io.File[0]; }
        return fs;
    }

    /**
     * Reads the whole file as UTF-8. Any error returns an empty string, which callers treat as no
     * content.
     */
    private String readAll(java.io.File f) {
        try {
            java.io.FileInputStream in = new java.io.FileInputStream(f);
            java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
            byte[] b = new byte[8192]; int n;
            while ((n = in.read(b)) > 0) bo.write(b, 0, n);
            in.close();
            return new String(bo.toByteArray(), "UTF-8");
        } catch (Throwable e) { return ""; }
    }

    private void showCrashLogs() {
        java.io.File[] fs = crashFiles();
        if (fs.length == 0) {
            Dlg.builder(this).setTitle("崩溃日志").setMessage("没有崩溃记录 ✓\n（App 一直很稳）")
                .setPositiveButton("好", null).show();
            return;
        }
        StringBuilder sb = new StringBuilder();
        // Shows at most the three newest files, each cut to 2500 characters with a truncation
        // mark. The title reports both the shown count and the total.
        int n = Math.min(fs.length, 3);
        for (int i = 0; i < n; i++) {
            sb.append("── ").append(fs[i].getName()).append(" ──\n");
            String c = readAll(fs[i]);
            if (c.length() > 2500) c = c.substring(0, 2500) + "\n…（已截断）";
            sb.append(c).append("\n\n");
        }
        showTextDialog("崩溃日志（最近 " + n + " 个 / 共 " + fs.length + " 个）", sb.toString(), fs.length);
    }

    /**
     * Shows selectable text in a scroll view. "复制全部" copies the full text passed in, not just what
     * fits on screen.
     */
    private void showTextDialog(String title, final String text, int crashCount) {
        android.widget.ScrollView sv = new android.widget.ScrollView(this);
        TextView tv = new TextView(this);
        tv.setText(text); tv.setTextSize(11); tv.setTextIsSelectable(true); tv.setPadding(30, 20, 30, 20);
        sv.addView(tv);
        Dlg.builder(this).setTitle(title).setView(sv)
            .setPositiveButton("复制全部", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) {
                    try {
                        android.content.ClipboardManager cm = (android.content.ClipboardManager) getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                        cm.setPrimaryClip(android.content.ClipData.newPlainText("locamcp", text));
                        Toast.makeText(MainActivity.this, "已复制，直接发给作者即可 ✓", Toast.LENGTH_SHORT).show();
                    } catch (Throwable t) {}
                }
            }).setNegativeButton("关闭", null).show();
    }

    // 模块日志：通过工具读模块目录里的 log 文件
    private void showModuleLogs() {
        // Reads module logs through the server's fs_read tool rather than from local files. sb is
        // filled on the pool thread and read only after the loop, within the same task.
        final StringBuilder sb = new StringBuilder();
        Toast.makeText(this, "正在读取模块日志…", Toast.LENGTH_SHORT).show();
        pool.execute(new Runnable() {
            @Override public void run() {
                try {
                    McpClient mc = new McpClient(prefs.mcpUrl(), prefs.mcpToken(), 1500, 12000);
                    mc.initialize();
                    String[] files = {"/data/adb/locamcp-mcp/logs/locamcp.log", "/data/adb/locamcp-mcp/logs/boot.log"};
                    for (String f : files) {
                        try {
                            // Asks for 3000 characters of each file. A file with empty content is
                            // skipped, and one file's failure does not stop the other.
                            org.json.JSONObject a = new org.json.JSONObject(); a.put("path", f); a.put("length", 3000);
                            String r = mc.callTool("fs_read", a);
                            String c = new org.json.JSONObject(r).optString("content", "");
                            if (c.length() == 0) continue;
                            // Keeps only the last 3000 characters of longer content. The section
                            // header is the file name after the last slash, e.g. "boot.log".
                            if (c.length() > 3000) c = c.substring(c.length() - 3000);
                            sb.append("── ").append(f.substring(f.lastIndexOf('/') + 1)).append(" ──\n").append(c).append("\n\n");
                        } catch (Throwable ig) {}
                    }
                } catch (Throwable e) { sb.append("读取失败：").append(e.getMessage()); }
                final String out = sb.length() == 0 ? "暂无模块日志（服务可能没启动）" : sb.toString();
                runOnUiThread(new Runnable() { @Override public void run() { showTextDialog("模块运行日志（末尾 3000 字）", out, 0); } });
            }
        });
    }

    /**
     * Copies up to the three newest crash files in full, without the 2500-character cut used for
     * display.
     */
    private void copyCrashLogs() {
        java.io.File[] fs = crashFiles();
        if (fs.length == 0) { Toast.makeText(this, "没有崩溃日志 ✓", Toast.LENGTH_SHORT).show(); return; }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(fs.length, 3); i++) sb.append(readAll(fs[i])).append("\n");
        try {
            android.content.ClipboardManager cm = (android.content.ClipboardManager) getSystemService(android.content.Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(android.content.ClipData.newPlainText("locamcp", sb.toString()));
            Toast.makeText(this, "已复制崩溃日志 ✓", Toast.LENGTH_SHORT).show();
        } catch (Throwable t) {}
    }

    /**
     * Counts only files whose delete succeeded, so the toast can report fewer than were listed.
     */
    private void clearCrashLogs() {
        java.io.File[] fs = crashFiles();
        int n = 0;
        for (java.io.File f : fs) { if (f.delete()) n++; }
        Toast.makeText(this, "已清理 " + n + " 个崩溃日志 ✓", Toast.LENGTH_SHORT).show();
    }

    // 激活卡密：粘贴卡密 → 调模块 card_auth 校验 → 刷新会员显示
    private void activateCard() {
        final android.widget.EditText input = new android.widget.EditText(this);
        input.setHint("粘贴卡密（如 LOCA886）");
        Dlg.builder(this)
            .setTitle("激活卡密")
            .setMessage("输入你购买的卡密，激活后即可使用对应等级的全部功能。")
            .setView(input)
            .setPositiveButton("立即激活", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int w) {
                    final String key = input.getText().toString().trim();
                    // An empty key is rejected on the UI thread before any network call.
                    if (key.length() == 0) { Toast.makeText(MainActivity.this, "卡密不能为空", Toast.LENGTH_SHORT).show(); return; }
                    Toast.makeText(MainActivity.this, "正在激活…", Toast.LENGTH_SHORT).show();
                    pool.execute(new Runnable() {
                        @Override public void run() {
                            boolean ok = false; String msg;
                            try {
                                // Uses the saved MCP address and token, so the card is checked by
                                // whichever server is currently configured.
                                McpClient c = new McpClient(prefs.mcpUrl(), prefs.mcpToken(), 2500, 35000);
                                org.json.JSONObject a = new org.json.JSONObject(); a.put("card", key);
                                String r = c.callTool("card_auth", a);
                                org.json.JSONObject o = new org.json.JSONObject(r);
                                // Success is read from "ok", falling back to "success" and then
                                // false. The message falls back through "message", "msg" and
                                // "error" to the raw reply.
                                ok = o.optBoolean("ok", o.optBoolean("success", false));
                                msg = o.optString("message", o.optString("msg", o.optString("error", r)));
                            } catch (Exception e) { msg = "激活失败：" + e.getMessage(); }
                            final boolean fok = ok; final String fm = msg;
                            runOnUiThread(new Runnable() { @Override public void run() {
                                Dlg.builder(MainActivity.this).setTitle(fok ? "激活成功" : "激活结果").setMessage(fm).setPositiveButton("好", null).show();
                                // Refreshes status and tier views after any result, so a newly
                                // active card shows without reopening the screen.
                                refreshStatus(); refreshMini();
                            }});
                        }
                    });
                }
            })
            .setNegativeButton("取消", null).show();
    }

    // 自动检测：先探当前地址，失败再并发扫描本机常用端口
    private void detectModules() {
        // Shows the cached status from the last successful refresh first, so the screen has
        // content while probes run.
        tvModule.setText("模块：检测中…");
        // 网络不稳：先把上次检测结果展示出来，再异步探测
        if (prefs.statusCache().length() > 0) tvStatus.setText(prefs.statusCache());
        // The address is read on the UI thread before the task is queued, because the worker must
        // not touch views.
        final String cur = etMcp.getText().toString().trim();
        pool.execute(new Runnable() {
            @Override public void run() {
                final List<String> labels = new ArrayList<>();
                final List<String> urls = new ArrayList<>();
                // A one-element array so the probe threads can read the flag. Once it is set under
                // the lock, late probe results are dropped instead of landing after the manual
                // entry.
                final boolean[] over = {false}; // 扫描收尾后，迟到的探测结果不再加入
                // 1) 先探当前已保存的地址
                String cstatus = cur.length() > 0 ? probe(cur) : null;
                if (cstatus != null) { labels.add(cstatus); urls.add(cur); }
                else {
                    // 2) 并发扫描常用端口，每个线程最多等 1.6s
                    List<Thread> ts = new ArrayList<>();
                    for (int i = 0; i < PORTS.length; i++) {
                        // Each port in PORTS gets its own thread probing the loopback "/mcp"
                        // endpoint. Results are added under the labels lock, which also guards
                        // urls so the two lists stay aligned.
                        final String u = "http://127.0.0.1:" + PORTS[i] + "/mcp";
                        Thread th = new Thread(new Runnable() { public void run() {
                            String s = probe(u);
                            if (s != null) { synchronized (labels) { if (!over[0]) { labels.add(s); urls.add(u); } } }
                        }});
                        ts.add(th); th.start();
                    }
                    // Waits up to 1600 ms on each thread in turn. A thread still running
                    // afterwards can only add results until over is set.
                    for (Thread th : ts) { try { th.join(1600); } catch (Exception e) {} }
                }
                // 3) 自定义兜底项（始终加在末尾）
                synchronized (labels) { over[0] = true; labels.add("自定义（手动填写地址）"); urls.add(""); }
                runOnUiThread(new Runnable() { @Override public void run() {
                    // Replaces the adapter's backing lists in place on the UI thread; the adapter
                    // holds these same list objects.
                    optLabels.clear(); optLabels.addAll(labels);
                    optUrls.clear(); optUrls.addAll(urls);
                    moduleAdapter.notifyDataSetChanged();
                    // The last entry is always the manual one, so a size above one means at least
                    // one server was found.
                    if (urls.size() - 1 > 0) {
                        // 选中已保存地址对应项，否则选第一个扫到的
                        int sel = 0; for (int i = 0; i < urls.size() - 1; i++) if (urls.get(i).equals(cur)) { sel = i; break; }
                        spModule.setSelection(sel);
                        etMcp.setText(urls.get(sel));
                        prefs.setMcpUrl(urls.get(sel));
                        tvModule.setText("模块：" + optLabels.get(sel) + "（已自动获取）");
                        refreshStatus();
                    } else {
                        tvModule.setText("模块：未检测到（确认模块已安装并重启，或用自定义地址）");
                    }
                }});
            }
        });
    }

    // 探测某地址是 MCP 服务则返回描述，否则 null
    private String probe(String url) {
        try {
            McpClient c = new McpClient(url, "", 600, 1500);
            JSONObject info = c.serverInfo().optJSONObject("serverInfo");
            String name = info == null ? "MCP 服务" : info.optString("name", "MCP 服务");
            String ver = info == null ? "" : info.optString("version", "");
            return name + (ver.length() > 0 ? " v" + ver : "");
        } catch (Throwable t) { return null; }
    }

    // 获取 AI 模型列表（优先缓存，点按钮再网络刷新）
    private void fetchModels(final boolean manual) {
        // 网络不稳：先显示上次缓存（仅当缓存的是当前地址的才用），再允许手动重拉
        if (!manual) {
            try {
                String ch = prefs.aiUrl().equals(prefs.modelsUrl()) ? prefs.models() : "";
                if (ch != null && ch.length() > 0) {
                    modelLabels.clear();
                    for (String m : ch.split(",")) if (m.trim().length() > 0) modelLabels.add(m.trim());
                    if (modelLabels.size() > 0) modelLabels.add("自定义（手动填写）");
                    modelAdapter.notifyDataSetChanged();
                    String cur = etModel.getText().toString().trim();
                    // Selects the entry equal to the model in the form, else the first. The loop
                    // stops before the trailing custom entry.
                    int sel = 0; for (int i = 0; i < modelLabels.size() - 1; i++) if (modelLabels.get(i).equals(cur)) { sel = i; break; }
                    spModel.setSelection(sel); return;
                }
            } catch (Throwable ignore) {}
        }
        // The scroll position is captured before the list shrinks to the placeholder, so it can be
        // restored after the reply.
        final int scrollY = (mainScroll == null) ? 0 : mainScroll.getScrollY();   // 记录当前下滚位置，刷新后还原
        // The placeholder's "正在获取" prefix keeps the selection listener from saving it as a model.
        modelLabels.clear(); modelLabels.add("正在获取…"); modelAdapter.notifyDataSetChanged();
        pool.execute(new Runnable() {
            @Override public void run() {
                final List<String> got = new ArrayList<>();
                String err = null;
                // Any exception leaves got empty and keeps its message for the manual toast.
                try { got.addAll(new AiClient(prefs.aiUrl(), prefs.aiKey(), prefs.aiModel()).listModels()); }
                catch (Exception e) { err = e.getMessage(); }
                final String error = err;
                runOnUiThread(new Runnable() { @Override public void run() {
                    modelLabels.clear();
                    if (got.size() > 0) {
                        modelLabels.addAll(got); modelLabels.add("自定义（手动填写）"); modelAdapter.notifyDataSetChanged();
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < got.size(); i++) { if (i > 0) sb.append(","); sb.append(got.get(i)); }
                        // Caches the names joined by commas together with the URL they came from.
                        // This pair is what the non-manual path checks next time.
                        prefs.setModels(sb.toString());
                        prefs.setModelsUrl(prefs.aiUrl());
                        String cur = etModel.getText().toString().trim();
                        // Selects the current model if the endpoint returned it, else the first
                        // name.
                        int sel = 0; for (int i = 0; i < got.size(); i++) if (got.get(i).equals(cur)) { sel = i; break; }
                        spModel.setSelection(sel);
                        if (manual) Toast.makeText(MainActivity.this, "已获取 " + got.size() + " 个模型", Toast.LENGTH_SHORT).show();
                    } else {
                        // On failure or an empty reply only the custom entry remains, and a toast
                        // appears only for a manual fetch.
                        modelLabels.add("自定义（手动填写）"); modelAdapter.notifyDataSetChanged();
                        if (manual) Toast.makeText(MainActivity.this, "获取失败：" + (error == null ? "无模型返回" : error), Toast.LENGTH_LONG).show();
                    }
                    // 网络请求完成后滚动还原，避免列表刷新把页面顶到顶部
                    if (mainScroll != null) mainScroll.post(new Runnable() { @Override public void run() { try { mainScroll.scrollTo(0, scrollY); } catch (Throwable ig) {} } });
                }});
            }
        });
    }
    /**
     * Builds the status in stages on the pool thread. A quick "online" line is posted first; tool
     * count, toolchain, card and version details are appended if each call succeeds. The result is
     * cached, then posted. Example shape: "name v1  在线 ｜ 工具 12 个 ｜ 工具链 ✓" then lines for 会员, 设备码
     * and 公告, which refreshMini and the click handler parse.
     */
    private void refreshStatus() {
        pool.execute(new Runnable() {
            @Override public void run() {
                StringBuilder sb = new StringBuilder();
                try {
                    // Short timeouts for the main screen. A failure of serverInfo jumps straight
                    // to the offline message.
                    McpClient c = new McpClient(prefs.mcpUrl(), prefs.mcpToken(), 800, 3000);   // 轻主屏：短超时
                    JSONObject info = c.serverInfo().optJSONObject("serverInfo");
                    String name = info == null ? "MCP" : info.optString("name", "MCP");
                    String ver = info == null ? "" : info.optString("version", "");
                    // 先出快速结果（UI 各自更新，避免串行卡顿）
                    final String fast = name + (ver.length() > 0 ? " v" + ver : "") + "  在线";
                    runOnUiThread(new Runnable() { @Override public void run() { tvStatus.setText(fast); } });
                    int tools = 0;
                    // Counts the tools of the selected groups. A failed call counts as 0 instead
                    // of marking the server offline.
                    try { tools = c.listTools(prefs.toolGroups(), true).length(); } catch (Exception ignore) {}
                    sb.append(fast).append(" ｜ 工具 ").append(tools).append(" 个");
                    // 工具链状态：未装时提示去装
                    try {
                        // Three states: ready shows a tick, running shows the progress percent,
                        // otherwise a hint to ask the AI to install it.
                        JSONObject tc = new JSONObject(c.callTool("toolchain_status", new JSONObject()));
                        if (tc.optBoolean("ready", false)) {
                            sb.append(" ｜ 工具链 ✓");
                        } else if (tc.optBoolean("running", false)) {
                            // The percent comes from progress.pct, or 0 when the progress object
                            // is missing.
                            int pct = tc.optJSONObject("progress") == null ? 0 : tc.optJSONObject("progress").optInt("pct", 0);
                            sb.append(" ｜ 工具链 ⏳ ").append(pct).append("%");
                        } else {
                            sb.append(" ｜ 工具链 ✗ 未装（对 AI 说「装工具链」）");
                        }
                    } catch (Throwable ignore) {}
                    // 会员状态：等级、到期、设备码与公告
                    try {
                        JSONObject st = new JSONObject(c.callTool("card_status", new JSONObject()));
                        String dc = st.optString("deviceCode", "");
                        // An active card adds its level name (falling back to level) and, if
                        // present, its expiry. Otherwise a not-activated line is added.
                        if (st.optBoolean("activated", false)) {
                            sb.append("\n会员：").append(st.optString("levelName", st.optString("level", "")));
                            String ex = st.optString("expire", ""); if (ex.length() > 0) sb.append("　到期：").append(ex);
                        } else {
                            sb.append("\n会员：未激活（部分功能需钻石/荣耀）");
                        }
                        if (dc.length() > 0) sb.append("\n设备码 ").append(dc).append("（绑定/换机用，长按这行可复制）");
                        // 把「我的会员」也填好：已激活显示等级/到期；设备码可长按复制
                        final boolean _act = st.optBoolean("activated", false);
                        final String _lv = st.optString("levelName", st.optString("level", ""));
                        final String _exp = st.optString("expire", "");
                        runOnUiThread(new Runnable() { @Override public void run() {
                            TextView t = findViewById(R.id.tvMyCard);
                            if (t != null) t.setText(_act ? (_lv + (_exp.length()>0 ? " · 到期 "+_exp : "")) : "未激活 · 点右侧输入卡密");
                            try {
                                // Long-press copies the device code to the clipboard. The code
                                // line is appended to the card text only when it is non-empty.
                                t.setOnLongClickListener(new View.OnLongClickListener() { @Override public boolean onLongClick(View v) {
                                    try {
                                        ClipboardManager cm = (ClipboardManager) getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                                        cm.setPrimaryClip(ClipData.newPlainText("deviceCode", dc));
                                        Toast.makeText(MainActivity.this, "设备码已复制："+dc, Toast.LENGTH_SHORT).show();
                                    } catch (Throwable ig) {}
                                    return true;
                                }});
                                if (dc.length() > 0) t.setText(t.getText() + "\n设备码 " + dc);
                            } catch (Throwable ig) {}
                        }});
                        String ann = st.optString("announce", "");
                        // The announcement goes last, after "公告：", which is where the status click
                        // handler and refreshMini look for it.
                        if (ann.length() > 0) sb.append("\n公告：").append(ann);
                    } catch (Exception ignore) {}
                    // 版本更新：服务器有更高版本则提示（点击打开下载链接）
                    try {
                        // A separate client with the same address, token and timeouts runs the
                        // version check.
                        McpClient cc = new McpClient(prefs.mcpUrl(), prefs.mcpToken(), 800, 3000);
                        JSONObject vc = new JSONObject(cc.callTool("version_check", new JSONObject()));
                        boolean upd = vc.optBoolean("updateAvailable", false);
                        String latest = vc.optString("latest", "");
                        String url = vc.optString("url", "");
                        // Only a non-empty url replaces updateUrl, so a reply without a link keeps
                        // the previous one.
                        if (url != null && url.length() > 0) updateUrl = url;
                        runOnUiThread(new Runnable() { @Override public void run() {
                            // The update bar appears only when updateAvailable is true, and is
                            // hidden otherwise.
                            if (upd) { tvUpdate.setText("发现新版本 v" + latest + "，点此下载"); tvUpdate.setVisibility(View.VISIBLE); }
                            else { tvUpdate.setVisibility(View.GONE); }
                        }});
                    } catch (Exception ignore) {}
                    final String full = sb.toString();
                    // Caches the full text so detectModules can show it at once on the next
                    // launch.
                    prefs.setStatusCache(full);   // 网络不稳：缓存上次成功的检测结果，常用地址直接秒显
                    runOnUiThread(new Runnable() { @Override public void run() { tvStatus.setText(full); } });
                } catch (Exception e) {
                    // The offline message goes through ErrMsg.explain and is not cached, so the
                    // last good status remains in statusCache.
                    final String msg = ErrMsg.explain("MCP 离线：" + e.getMessage());
                    runOnUiThread(new Runnable() { @Override public void run() { tvStatus.setText(msg); } });
                }
            }
        });
    }

    /**
     * Sends one user message through AiClient.chat with a null second argument and shows the
     * returned "content" with the saved model name. Errors go through ErrMsg.explain.
     */
    private void testAi() {
        tvStatus.setText("正在测试 AI…");
        pool.execute(new Runnable() {
            @Override public void run() {
                String msg;
                try {
                    AiClient ai = new AiClient(prefs.aiUrl(), prefs.aiKey(), prefs.aiModel());
                    JSONArray msgs = new JSONArray();
                    org.json.JSONObject m = new org.json.JSONObject(); m.put("role", "user"); m.put("content", "回复：ok");
                    msgs.put(m);
                    JSONObject r = ai.chat(msgs, null);
                    msg = "AI 正常 ｜ 模型 " + prefs.aiModel() + " ｜ 返回：" + r.optString("content", "");
                } catch (Exception e) { msg = "AI 失败：" + ErrMsg.explain(e.getMessage()); }
                final String m = msg;
                runOnUiThread(new Runnable() { @Override public void run() { tvStatus.setText(m); } });
            }
        });
    }

    // ===== 更多设置（记忆 / 人格 / 备份） =====
    private static final String[] PERSONA_NAMES = {"默认", "简洁", "详细", "教学", "专家"};
    /**
     * Index-aligned with PERSONA_NAMES. The empty first entry is the default persona and adds
     * nothing to the system prompt.
     */
    private static final String[] PERSONA_PROMPTS = {
        "",
        "回答极简：能用一句话就别用两句，不要解释过程。",
        "回答详细：分步骤说明你做了什么、结果如何，并给出建议。",
        "教学风格：解释每一步的原因，帮助用户理解，不要一次给太多。",
        "专家风格：直接给结论与命令/参数，少寒暄，假设用户懂技术。",
    };
    /**
     * An exact string match against the presets, so any hand-edited persona text reports "自定义".
     */
    private String personaName(String s) {
        for (int i = 0; i < PERSONA_PROMPTS.length; i++) if (PERSONA_PROMPTS[i].equals(s)) return PERSONA_NAMES[i];
        return "自定义";
    }
    /**
     * Rebuilds the system prompt from the fixed base text plus the chosen preset on a new line,
     * replacing any hand-edited prompt. The default preset leaves just the base text.
     */
    private void choosePersona() {
        Dlg.builder(this).setTitle("人格预设")
            .setItems(PERSONA_NAMES, new android.content.DialogInterface.OnClickListener() {
                @Override public void onClick(android.content.DialogInterface d, int w) {
                    String p = PERSONA_PROMPTS[w];
                    prefs.setPersona(p);
                    String sys = "你是手机自动化助手，可以调用工具操作本机。需要操作时直接调用工具。回答用简体中文，简短。不要用 emoji 和 Markdown 符号，只输出纯文本。"
                            + (p.length() == 0 ? "" : '\n' + p);
                    prefs.setSysPrompt(sys);
                    etSys.setText(prefs.sysPrompt());
                    tvPersona.setText("当前：" + PERSONA_NAMES[w]);
                    Toast.makeText(MainActivity.this, "已切换到「" + PERSONA_NAMES[w] + "」人格", Toast.LENGTH_SHORT).show();
                }
            }).setNegativeButton("取消", null).show();
    }

    /**
     * Saves the trimmed text. The label previews up to 20 characters, e.g. a 25-character memory
     * shows its first 20 followed by "…". "清空" stores an empty memory.
     */
    private void editMemory() {
        final EditText input = new EditText(this);
        input.setText(prefs.memory());
        input.setHint("例如：我的手机是小米14；家里WiFi叫 home-5G；常用目录 /sdcard/Download");
        input.setMinLines(3); input.setGravity(Gravity.TOP);
        Dlg.builder(this).setTitle("AI 记忆（会附加到系统提示）")
            .setView(input)
            .setPositiveButton("保存", new android.content.DialogInterface.OnClickListener() {
                @Override public void onClick(android.content.DialogInterface d, int w) {
                    String m = input.getText().toString().trim();
                    prefs.setMemory(m);
                    tvMemory.setText("记忆：" + (m.length() == 0 ? "空" : (m.length() > 20 ? m.substring(0, 20) + "…" : m)));
                    Toast.makeText(MainActivity.this, "已保存（对下次对话生效）", Toast.LENGTH_SHORT).show();
                }
            })
            .setNeutralButton("清空", new android.content.DialogInterface.OnClickListener() {
                @Override public void onClick(android.content.DialogInterface d, int w) {
                    prefs.setMemory(""); tvMemory.setText("记忆：空");
                }
            })
            .setNegativeButton("取消", null).show();
    }

    /**
     * Copies the session, chat and shared-preferences files into a new timestamped folder, records
     * the time, and prunes old folders. An automatic run never shows a toast, even on failure.
     */
    private void doBackup(final boolean auto) {
        pool.execute(new Runnable() {
            @Override public void run() {
                String msg;
                try {
                    // The fixed-width year-to-second stamp gives folder names that sort lexically
                    // in time order, which pruneBackups relies on.
                    String ts = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date());
                    File dir = new File("/sdcard/LOCAmcp备份/" + ts);
                    // The mkdirs result is not checked. If the folder is missing, the first copy
                    // throws and the backup is reported as failed.
                    dir.mkdirs();
                    copyTo(new File(getFilesDir(), "sessions.json"), new File(dir, "sessions.json"));
                    copyTo(new File(getFilesDir(), "chat.json"), new File(dir, "chat.json"));
                    copyTo(new File(getFilesDir().getParentFile(), "shared_prefs/locamcp.xml"), new File(dir, "locamcp.xml"));
                    // lastBackup is set only after all copies succeed, so a failed automatic
                    // backup is attempted again on the next onCreate.
                    prefs.setLastBackup(System.currentTimeMillis());
                    pruneBackups();
                    msg = "已备份到 /sdcard/LOCAmcp备份/" + ts;
                } catch (Throwable e) { msg = "备份失败：" + e.getMessage(); }
                if (!auto) {
                    final String m = msg;
                    runOnUiThread(new Runnable() { @Override public void run() { Toast.makeText(MainActivity.this, m, Toast.LENGTH_LONG).show(); } });
                }
            }
        });
    }
    // 复制失败照常抛出，由 doBackup 报「备份失败」；两个流出错也会关上
    private void copyTo(File src, File dst) throws Exception {
        // A missing source file is skipped silently, so a backup still succeeds before any chat
        // exists.
        if (!src.exists()) return;
        try (java.io.FileInputStream in = new java.io.FileInputStream(src);
             java.io.FileOutputStream out = new java.io.FileOutputStream(dst)) {
            byte[] b = new byte[8192]; int n; while ((n = in.read(b)) > 0) out.write(b, 0, n);
        }
    }
    // 只保留最近 5 份备份
    private void pruneBackups() {
        // Keeps the five newest folders by name order and deletes the rest recursively. For
        // example, seven entries delete the two that sort first. Every entry under the root is
        // counted, not only timestamp folders.
        try {
            File root = new File("/sdcard/LOCAmcp备份");
            File[] dirs = root.listFiles();
            if (dirs == null || dirs.length <= 5) return;
            java.util.Arrays.sort(dirs, new java.util.Comparator<File>() {
                public int compare(File a, File b) { return a.getName().compareTo(b.getName()); }
            });
            for (int i = 0; i < dirs.length - 5; i++) deleteRec(dirs[i]);
        } catch (Throwable ignore) {}
    }
    /**
     * Deletes depth-first so each directory is empty when its own delete runs. Errors are ignored
     * per entry.
     */
    private void deleteRec(File f) {
        try { if (f.isDirectory()) { File[] cs = f.listFiles(); if (cs != null) for (File c : cs) deleteRec(c); } f.delete(); } catch (Throwable ignore) {}
    }

    /**
     * Crash.latest returns null when there is nothing to show. The dialog text is cut to 4000
     * characters, but "复制" copies the full log and "清除" calls Crash.clear.
     */
    private void showCrash() {
        final String full = Crash.latest(this);
        if (full == null) { android.widget.Toast.makeText(this, "没有错误日志（运行正常）", android.widget.Toast.LENGTH_SHORT).show(); return; }
        String s = full.length() > 4000 ? full.substring(0, 4000) + "…" : full;
        Dlg.builder(this).setTitle("最近一次错误日志")
            .setMessage(s)
            .setPositiveButton("复制", new android.content.DialogInterface.OnClickListener() {
                public void onClick(android.content.DialogInterface d, int w) {
                    try {
                        android.content.ClipboardManager cm = (android.content.ClipboardManager)
                                getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                        cm.setPrimaryClip(android.content.ClipData.newPlainText("locamcp_crash", full));
                        android.widget.Toast.makeText(MainActivity.this, "已复制，发给客服即可", android.widget.Toast.LENGTH_SHORT).show();
                    } catch (Throwable t) {}
                }
            })
            .setNeutralButton("清除", new android.content.DialogInterface.OnClickListener() {
                public void onClick(android.content.DialogInterface d, int w) {
                    Crash.clear(MainActivity.this);
                    android.widget.Toast.makeText(MainActivity.this, "已清除", android.widget.Toast.LENGTH_SHORT).show();
                }
            })
            .setNegativeButton("关闭", null).show();
    }

    // ===== 配置导入/导出（含 AI Key，别发给别人）=====
    private void exportConfig() {
        // Saves the form first so the export matches the screen. The clipboard gets the full JSON
        // including key and token, indented by 2.
        try {
            saveAll(false);
            org.json.JSONObject o = new org.json.JSONObject();
            o.put("mcp_url", prefs.mcpUrl()); o.put("mcp_token", prefs.mcpToken());
            o.put("ai_url", prefs.aiUrl()); o.put("ai_key", prefs.aiKey()); o.put("ai_model", prefs.aiModel());
            o.put("sys_prompt", prefs.sysPrompt()); o.put("tool_groups", prefs.toolGroups());
            o.put("stream_on", prefs.streamOn()); o.put("confirm_danger", prefs.confirmDanger());
            o.put("dark_theme", prefs.dark()); o.put("ball_base", prefs.ballBase());
            String s = o.toString(2);
            ((android.content.ClipboardManager) getSystemService(android.content.Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(android.content.ClipData.newPlainText("locamcp_config", s));
            // 同时写到 sdcard 便于拷贝（失败忽略）；sdcard 别的应用也能读，文件里不放 Key 和 Token
            o.remove("ai_key"); o.remove("mcp_token");
            // The file copy is written after removing key and token from the same object, and a
            // write failure is ignored.
            try { java.io.FileOutputStream fo = new java.io.FileOutputStream("/sdcard/locamcp_config.json");
                  fo.write(o.toString(2).getBytes("UTF-8")); fo.close(); } catch (Throwable ig) {}
            Toast.makeText(this, "已复制到剪贴板，并存到 /sdcard/locamcp_config.json（文件不含 Key 和 Token）", Toast.LENGTH_LONG).show();
        } catch (Throwable t) { Toast.makeText(this, "导出失败：" + t.getMessage(), Toast.LENGTH_LONG).show(); }
    }
    /**
     * The clipboard is parsed before the confirm dialog, so non-JSON content fails early with the
     * parse toast and nothing is overwritten.
     */
    private void importConfig() {
        try {
            android.content.ClipboardManager cm = (android.content.ClipboardManager) getSystemService(android.content.Context.CLIPBOARD_SERVICE);
            if (!cm.hasPrimaryClip() || cm.getPrimaryClip().getItemCount() == 0) { Toast.makeText(this, "剪贴板里没有配置内容", Toast.LENGTH_LONG).show(); return; }
            String s = String.valueOf(cm.getPrimaryClip().getItemAt(0).getText());
            final org.json.JSONObject o = new org.json.JSONObject(s);
            Dlg.builder(this).setTitle("导入配置").setMessage("将从剪贴板覆盖当前配置（含 AI Key），确定？")
                .setPositiveButton("导入", new android.content.DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface d, int w) {
                        try {
                            prefs.setMcpUrl(o.optString("mcp_url", prefs.mcpUrl()));
                            // A missing mcp_token or ai_key becomes empty, while missing URLs,
                            // model and system prompt keep their current values.
                            prefs.setMcpToken(o.optString("mcp_token", ""));
                            prefs.setAiUrl(o.optString("ai_url", prefs.aiUrl()));
                            prefs.setAiKey(o.optString("ai_key", ""));
                            prefs.setAiModel(o.optString("ai_model", prefs.aiModel()));
                            prefs.setSysPrompt(o.optString("sys_prompt", prefs.sysPrompt()));
                            // Missing flags take fixed defaults: groups "all", streaming on,
                            // danger confirmation on, light theme.
                            prefs.setToolGroups(o.optString("tool_groups", "all"));
                            prefs.setStreamOn(o.optBoolean("stream_on", true));
                            prefs.setConfirmDanger(o.optBoolean("confirm_danger", true));
                            prefs.setDark(o.optBoolean("dark_theme", false));
                            // The ball size defaults to 64 and is stored as both base and size,
                            // like saveAll does.
                            int b = o.optInt("ball_base", 64); prefs.setBallBase(b); prefs.setBallSize(b);
                            Toast.makeText(MainActivity.this, "导入成功，正在重启界面…", Toast.LENGTH_SHORT).show();
                            // Starts a fresh MainActivity and finishes this one, so every view
                            // reloads from the imported Prefs.
                            startActivity(new Intent(MainActivity.this, MainActivity.class)); finish();
                        } catch (Throwable t) { Toast.makeText(MainActivity.this, "导入失败：" + t.getMessage(), Toast.LENGTH_LONG).show(); }
                    }
                })
                .setNegativeButton("取消", null).show();
        } catch (Throwable t) { Toast.makeText(this, "解析失败：请确认剪贴板内容是导出的配置 JSON", Toast.LENGTH_LONG).show(); }
    }

    // ===== 主题色（强调色）=====
    private void chooseAccent() {
        Dlg.builder(this).setTitle("主题色（强调色）")
            .setItems(Skin.ACCENT_NAMES, new android.content.DialogInterface.OnClickListener() {
                @Override public void onClick(android.content.DialogInterface d, int w) {
                    // ACCENT_NAMES and ACCENT_COLORS are index-aligned, so the picked position
                    // selects both. recreate then reapplies the skin.
                    prefs.setAccent(Skin.ACCENT_COLORS[w]);
                    prefs.setAccentName(Skin.ACCENT_NAMES[w]);
                    Toast.makeText(MainActivity.this, "已切换到「" + prefs.accentName() + "」", Toast.LENGTH_SHORT).show();
                    recreate();
                }
            }).setNegativeButton("取消", null).show();
    }

    // ===== Root 检测：root 仅用于「MCP 掉线自动重启模块」 =====
    private void testRoot() {
        Toast.makeText(this, "正在检测…", Toast.LENGTH_SHORT).show();
        pool.execute(new Runnable() {
            @Override public void run() {
                // The root check runs on the pool thread. The service status is read only when
                // root is available.
                final boolean ok = data.ModuleCtl.hasRoot();
                final String info = ok ? data.ModuleCtl.status() : "";
                runOnUiThread(new Runnable() { @Override public void run() {
                    Dlg.builder(MainActivity.this)
                       .setTitle(ok ? "Root 正常" : "未获得 Root 权限")
                       .setMessage(ok
                           ? "已获得 root，可启用「MCP 掉线自动重启模块」。\n\n服务状态：\n" + info
                           : "本应用没有 root 权限。\n\n请在 Magisk / APatch / KernelSU 里把本应用设为「允许」，\n否则「MCP 掉线自动重启模块」无法工作（其他功能不受影响）。")
                       .setPositiveButton("知道了", null).show();
                }});
            }
        });
    }

    // 首次使用引导（3 步上手）
    private void showOnboarding() {
        Dlg.builder(this).setTitle("欢迎使用 LOCAmcp（3 步上手）")
            .setMessage("1) 装好 LOCAmcp 模块 → 重启手机 → 激活卡密\n"
                    + "2) 点「自动检测」选择模块，填好 AI 接口与 Key（可点「获取模型」）\n"
                    + "3) 打开「悬浮球」开关（首次需授予悬浮窗权限），回桌面点球即可对话\n\n"
                    + "省 token 小技巧：在「对话设置」里只勾选需要的工具分组。")
            .setPositiveButton("开始使用", new android.content.DialogInterface.OnClickListener() {
                // Both buttons set firstRunDone, and the dialog cannot be cancelled, so onboarding
                // is shown until one button is pressed.
                @Override public void onClick(android.content.DialogInterface d, int w) { prefs.setFirstRunDone(true); }
            })
            .setNegativeButton("看使用说明", new android.content.DialogInterface.OnClickListener() {
                @Override public void onClick(android.content.DialogInterface d, int w) {
                    prefs.setFirstRunDone(true);
                    startActivity(new Intent(MainActivity.this, TutorialActivity.class));
                }
            })
            .setCancelable(false).show();
    }

    // 跳系统设置：免电池优化（后台保活更稳，可选）
    private void openBatterySettings() {
        // On API 23 and above: if the app already ignores battery optimizations it just toasts;
        // otherwise it opens the per-app request. If that throws, it falls back to the general
        // optimization settings list, and a final failure shows the manual-steps toast.
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                try {
                    android.os.PowerManager pm = (android.os.PowerManager) getSystemService(POWER_SERVICE);
                    if (pm != null && pm.isIgnoringBatteryOptimizations(getPackageName())) {
                        Toast.makeText(this, "已在电池白名单中", Toast.LENGTH_SHORT).show(); return;
                    }
                    startActivity(new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            android.net.Uri.parse("package:" + getPackageName())));
                    return;
                } catch (Throwable ig) {}
            }
            startActivity(new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        } catch (Throwable t) {
            Toast.makeText(this, "请手动在系统设置里允许本应用后台运行", Toast.LENGTH_LONG).show();
        }
    }

    // ===== 工具分组选择（省 token 主开关）=====
    private String groupText(String s) { return (s == null || s.length() == 0 || "all".equals(s)) ? "全部" : s; }
    /**
     * Pre-checks every group when the stored value is "all" or empty. Otherwise a group is checked
     * when its name occurs as a substring of the stored comma list.
     */
    private void chooseGroups() {
        String cur = prefs.toolGroups();
        final boolean[] checked = new boolean[data.ToolGroups.NAMES.length];
        boolean all = "all".equals(cur) || cur == null || cur.length() == 0;
        for (int i = 0; i < checked.length; i++) checked[i] = all || (cur.indexOf(data.ToolGroups.NAMES[i]) >= 0);
        Dlg.builder(this).setTitle("选择要启用的工具分组")
            .setMultiChoiceItems(data.ToolGroups.NAMES, checked, new android.content.DialogInterface.OnMultiChoiceClickListener() {
                // The checked array is updated in place and read by the save button.
                @Override public void onClick(android.content.DialogInterface d, int which, boolean c) { checked[which] = c; }
            })
            .setPositiveButton("保存", new android.content.DialogInterface.OnClickListener() {
                @Override public void onClick(android.content.DialogInterface d, int w) {
                    StringBuilder sb = new StringBuilder(); int n = 0;
                    for (int i = 0; i < checked.length; i++) if (checked[i]) { if (sb.length() > 0) sb.append(","); sb.append(data.ToolGroups.NAMES[i]); n++; }
                    // Saves "all" when every box is checked, otherwise the comma list. For
                    // example, with 8 names and 3 checked it saves "a,b,c" and the label adds
                    // "（3/8）". With none checked it saves an empty string, which groupText labels
                    // "全部".
                    String v = (n == checked.length) ? "all" : sb.toString();
                    prefs.setToolGroups(v);
                    tvGroups.setText("工具分组：" + groupText(v) + (n == checked.length ? "" : "（" + n + "/" + checked.length + "）"));
                    Toast.makeText(MainActivity.this, "已保存，进入对话页生效", Toast.LENGTH_SHORT).show();
                }
            })
            .setNegativeButton("取消", null).show();
    }

    @Override protected void onResume() {
        super.onResume();
        // Resyncs the switch, since ballOn can change while the screen is away.
        if (swBall != null) swBall.setChecked(prefs.ballOn());   // 同步开关状态
        // 从系统设置授完悬浮窗权限回来时自动开启悬浮球
        boolean nowOk = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this);
        // Starts the ball only when permission has just changed from missing to held and the ball
        // is off, so an ordinary resume never starts it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && nowOk && !prefs.ballOn() && !overlayWasOk) {
            try {
                swBall.setChecked(true);      // 开关呈现打开态
                startBall();
                Toast.makeText(this, "权限已授予，悬浮球已开启，回桌面就能看到", Toast.LENGTH_LONG).show();
            } catch (Throwable ignored) {}
        }
        // Recorded after the check so that the next resume compares against this state.
        overlayWasOk = nowOk;
        refreshMini();            // 刷新开关/状态到轻主屏
        // 折叠设置：重新取控件并回填
        swStream = findViewById(R.id.swStream);
        tvGroups = findViewById(R.id.tvGroups);
        swStream.setChecked(prefs.streamOn());
        tvGroups.setText("工具分组：" + groupText(prefs.toolGroups()));
        swStream.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { prefs.setStreamOn(swStream.isChecked()); } });
        swBoot = findViewById(R.id.swBoot);
        swConfirm = findViewById(R.id.swConfirm);
        swBoot.setChecked(prefs.bootBall());
        swConfirm.setChecked(prefs.confirmDanger());
        swBoot.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { prefs.setBootBall(swBoot.isChecked()); } });
        swConfirm.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { prefs.setConfirmDanger(swConfirm.isChecked()); } });
        findViewById(R.id.btnBattery).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { openBatterySettings(); } });
        // 折叠的「更多设置」：也要重新取控件+回填
        tvPersona = findViewById(R.id.tvPersona);
        tvMemory = findViewById(R.id.tvMemory);
        etModel2 = findViewById(R.id.etModel2);
        etMaxTokens = findViewById(R.id.etMaxTokens);
        swFallback = findViewById(R.id.swFallback);
        swAutoRestart = findViewById(R.id.swAutoRestart);
        swAutoBackup = findViewById(R.id.swAutoBackup);
        etModel2.setText(prefs.aiModel2());
        etMaxTokens.setText(String.valueOf(prefs.maxTokens()));
        swFallback.setChecked(prefs.autoFallback());
        swAutoRestart.setChecked(prefs.autoRestartModule());
        swAutoBackup.setChecked(prefs.autoBackup());
        // Same persona and memory previews as onCreate, including the 20-character memory cut.
        tvPersona.setText("当前：" + (prefs.persona().length() == 0 ? "默认" : personaName(prefs.persona())));
        { String m = prefs.memory(); tvMemory.setText("记忆：" + (m.length() == 0 ? "空" : (m.length() > 20 ? m.substring(0, 20) + "…" : m))); }
        swFallback.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { prefs.setAutoFallback(swFallback.isChecked()); } });
        swAutoRestart.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { prefs.setAutoRestartModule(swAutoRestart.isChecked()); } });
        swAutoBackup.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { prefs.setAutoBackup(swAutoBackup.isChecked()); } });
        findViewById(R.id.btnPersona).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { choosePersona(); } });
        findViewById(R.id.btnMemory).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { editMemory(); } });
        findViewById(R.id.btnBackupNow).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { doBackup(false); } });
        // 主题切换开关：重新取+回填
        swDark = findViewById(R.id.swDark);
        swDark.setChecked(prefs.dark());
        swDark.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { prefs.setDark(swDark.isChecked()); recreate(); } });
        // 版本更新条：点击打开下载链接
        tvUpdate.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            try { String u = updateUrl; if (u != null && u.length() > 0) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u))); }
            catch (Throwable t) { Toast.makeText(MainActivity.this, "打开下载链接失败，请手动复制链接", Toast.LENGTH_LONG).show(); }
        }});
        // 配置导入/导出 + 崩溃日志 + 主题色 + 恢复小窗：全部重新绑定
        findViewById(R.id.btnExport).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { exportConfig(); } });
        findViewById(R.id.btnImport).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { importConfig(); } });
        findViewById(R.id.btnCrash).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { showCrash(); } });
        findViewById(R.id.btnAccent).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { chooseAccent(); } });
        ((android.widget.TextView) findViewById(R.id.btnAccent)).setText(prefs.accentName());
        findViewById(R.id.btnResetWin).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            prefs.setFloatW(0); prefs.setFloatH(0);
            Toast.makeText(MainActivity.this, "小窗大小已重置，下次打开生效", Toast.LENGTH_SHORT).show();
        }});
        findViewById(R.id.btnRootTest).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { testRoot(); } });
        findViewById(R.id.btnGroups).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { chooseGroups(); } });
        // Every resume starts a new server check on the pool.
        refreshStatus();
    }

    /**
     * shutdownNow interrupts the running task and drops queued ones. Tasks still running can call
     * runOnUiThread on the finishing activity.
     */
    @Override protected void onDestroy() {
        pool.shutdownNow();
        super.onDestroy();
    }

}
