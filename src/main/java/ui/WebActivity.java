/*
 * Provides an in-app browser for one URL passed as the "url" intent extra. Scheme-less paths
 * become file URLs, and local files are read straight from disk. When a direct read fails, the
 * file is fetched through the MCP fs_read tool on a worker thread. Local HTML is rendered with its
 * parent directory as the base URL. Web addresses load normally, while links with other schemes
 * are handed to external apps through handleUrl. The toolbar, the back key and the page callbacks
 * share the one WebView and the homeUrl field.
 */
package ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import data.Prefs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

import layout.Skin;

import net.McpClient;

import org.json.JSONObject;

import shop.LOCAmcp.xyz.R;

/** In-app web viewer.
 *  - reads local html files (directly, or via MCP as fallback) and renders with baseURL so relative css/js/img load.
 *  - runs any http/https page.
 *  - toolbar: refresh / copy url / open externally / close. */
public class WebActivity extends Activity {
    private WebView web;
    private TextView title, urlView;
    private ProgressBar progress;
    /**
     * Holds the normalised start address, and is also the fallback for copy and open-externally
     * before the WebView reports a current URL.
     */
    private String homeUrl = "";

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_web);
        try { Skin.apply(this); } catch (Throwable ignored) {}
        web = findViewById(R.id.web);
        title = findViewById(R.id.wTitle);
        urlView = findViewById(R.id.wUrl);
        progress = findViewById(R.id.wProgress);
        homeUrl = getIntent() == null ? "" : getIntent().getStringExtra("url");
        try { if (homeUrl != null && homeUrl.length()>0 && homeUrl.indexOf("://")<0) homeUrl = "file://" + (homeUrl.startsWith("/")?"":"/") + homeUrl; } catch (Throwable ignored) {}
        String t = getIntent() == null ? null : getIntent().getStringExtra("title");
        if (t != null && t.length()>0) title.setText(t);
        // A null or empty extra closes the screen before any WebView setup; the return keeps the
        // rest of onCreate from running.
        if (homeUrl == null || homeUrl.length()==0) { Toast.makeText(this, "链接为空", Toast.LENGTH_SHORT).show(); finish(); return; }

        // WebView settings - allow file:// access so local html loads css/js/images
        try {
            WebSettings st = web.getSettings();
            st.setJavaScriptEnabled(true);
            // Pages may load file resources, but scripts in file pages get no cross-file or
            // cross-origin access.
            try { st.setAllowFileAccess(true); } catch (Throwable ignored) {}
            try { st.setAllowFileAccessFromFileURLs(false); } catch (Throwable ignored) {}
            try { st.setAllowUniversalAccessFromFileURLs(false); } catch (Throwable ignored) {}
            try { st.setAllowContentAccess(true); } catch (Throwable ignored) {}
            st.setDomStorageEnabled(true);
            st.setUseWideViewPort(true);
            st.setLoadWithOverviewMode(true);
            st.setBuiltInZoomControls(false);
            st.setSupportZoom(false);
            st.setJavaScriptCanOpenWindowsAutomatically(true);
            st.setSupportMultipleWindows(false);
            st.setCacheMode(WebSettings.LOAD_DEFAULT);
            // The mixed-content setter exists from API 21, and this mode lets https pages load
            // http subresources.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) st.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            CookieManager.getInstance().setAcceptCookie(true);
        } catch (Throwable e) {}

        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageStarted(WebView v, String u, Bitmap fav) {
                progress.setVisibility(View.VISIBLE); urlView.setText(u == null ? "" : u);
            }
            @Override public void onPageFinished(WebView v, String u) {
                progress.setVisibility(View.GONE); urlView.setText(u == null ? "" : u);
                String ti = v.getTitle(); if (ti != null && ti.length()>0) title.setText(ti);
            }
            // Both overloads route to handleUrl, so older and newer WebView versions apply the
            // same link rules.
            @Override public boolean shouldOverrideUrlLoading(WebView v, String u) {
                return handleUrl(u);
            }
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                return handleUrl(r == null ? null : r.getUrl().toString());
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView v, int p) {
                progress.setVisibility(p >= 100 ? View.GONE : View.VISIBLE);
                progress.setProgress(p);
            }
            // Instead of opening a new window, the link under the touch point loads in this view,
            // and returning false reports that no window was created.
            @Override public boolean onCreateWindow(WebView v, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                try { WebView.HitTestResult hr = v.getHitTestResult(); String extra = hr == null ? null : hr.getExtra(); if (extra != null) v.loadUrl(extra); } catch (Throwable ignored) {}
                return false;
            }
        });

        findViewById(R.id.wClose).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { finish(); } });
        findViewById(R.id.wRefresh).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { try { web.reload(); } catch (Throwable ignored) {} } });
        findViewById(R.id.wCopy).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                try {
                    // Before any page has loaded, getUrl is null, so the start address is copied
                    // instead.
                    String cur = web.getUrl(); if (cur == null) cur = homeUrl;
                    ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("url", cur));
                    Toast.makeText(WebActivity.this, "链接已复制", Toast.LENGTH_SHORT).show();
                } catch (Throwable ignored) {}
            }
        });
        findViewById(R.id.wOuter).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                try {
                    String cur = web.getUrl(); if (cur == null) cur = homeUrl;
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(cur));
                    // Needed so the external viewer starts in its own task, and a failed start
                    // shows the no-browser toast.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                } catch (Throwable e) { Toast.makeText(WebActivity.this, "没有可用浏览器", Toast.LENGTH_SHORT).show(); }
            }
        });

        // load
        if (homeUrl.startsWith("file://") || homeUrl.startsWith("/")) loadLocal(homeUrl.startsWith("file://")? homeUrl.substring(7) : homeUrl);
        else {
            try { web.loadUrl(homeUrl); } catch (Throwable e) {
                Toast.makeText(this, "网页打开失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returning true stops the WebView from loading the URL. Schemes other than http, https and
     * file go to an external app. If no app handles one, true is still returned so the WebView
     * never tries it. file: links (relative links of a local page) load in this view.
     */
    private boolean handleUrl(String u) {
        // A null URL lets the WebView proceed with its default handling.
        if (u == null) return false;
        // open externally for non-http schemes (magnet:, ed2k:, thunder:, etc.)
        try {
            // Any scheme outside these three, such as mailto or a magnet link, is handed to the
            // system; http, https and file return false and load here.
            if (!u.startsWith("http://") && !u.startsWith("https://") && !u.startsWith("file://")) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(u));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                return true;
            }
        } catch (Throwable e) { Toast.makeText(this, "无法打开：" + u, Toast.LENGTH_SHORT).show(); return true; }
        return false;
    }

    /**
     * Reads the file directly first and renders synchronously when that works. Otherwise it shows
     * progress and asks the MCP module on a background thread, posting the result back to the UI
     * thread.
     */
    private void loadLocal(final String path) {
        // Try direct file read first (fast), only fall back to MCP if direct read fails
        String html = readLocal(path);
        if (html != null) { render(html, path); return; }
        progress.setVisibility(View.VISIBLE);
        urlView.setText(path);
        new Thread(new Runnable() {
            @Override public void run() {
                String fc = null;
                try {
                    Prefs p = new Prefs(WebActivity.this);
                    McpClient c = new McpClient(p.mcpUrl(), p.mcpToken(), 1500, 15000);
                    // The module is initialised before the tool call, and any exception in this
                    // chain leaves fc null, which ends in the failure toast.
                    c.initialize();
                    JSONObject a = new JSONObject(); a.put("path", path); a.put("encoding", "text");
                    String out = c.callTool("fs_read", a);
                    JSONObject o = new JSONObject(out);
                    // A missing content field yields an empty string, which counts as failure
                    // below; an empty file read directly instead renders as a blank page.
                    fc = o.optString("content", "");
                } catch (Throwable ignored) {}
                final String content = fc;
                runOnUiThread(new Runnable() { @Override public void run() {
                    progress.setVisibility(View.GONE);
                    if (content != null && content.length()>0) render(content, path);
                    else {
                        Toast.makeText(WebActivity.this, "打不开这个文件：\n" + path +
                            "\n（可能是路径不存在，或权限不足）", Toast.LENGTH_LONG).show();
                    }
                }});
            }
        }).start();
    }

    /**
     * Returns null when the file is absent, unreadable or any read fails, which is the signal for
     * loadLocal to try the module. Bytes are decoded as UTF-8.
     */
    private String readLocal(String path) {
        try {
            File lf = new File(path);
            if (!lf.exists() || !lf.canRead()) return null;
            FileInputStream in = new FileInputStream(lf);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int r;
            while ((r = in.read(buf)) > 0) bos.write(buf, 0, r);
            in.close();
            return new String(bos.toByteArray(), "UTF-8");
        } catch (Throwable e) { return null; }
    }

    private void render(String html, String path) {
        try {
            File f = new File(path);
            String base = f.getParent() == null ? "/" : f.getParent();
            // base URL is the parent dir so relative css/js/img paths resolve
            web.loadDataWithBaseURL("file://" + base + "/", html, "text/html", "utf-8", null);
            // Shows the file name and path at once; onPageFinished may later replace the title
            // with the document's own title.
            title.setText(f.getName()); urlView.setText(path);
        } catch (Throwable e) { Toast.makeText(this, "渲染失败：" + e.getMessage(), Toast.LENGTH_LONG).show(); }
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent ev) {
        try {
            // Back steps through the page history first and only closes the screen when there is
            // nothing left to go back to.
            if (keyCode == KeyEvent.KEYCODE_BACK && web != null && web.canGoBack()) { web.goBack(); return true; }
        } catch (Throwable ignored) {}
        return super.onKeyDown(keyCode, ev);
    }

    @Override protected void onDestroy() {
        // Stops loading and detaches the chrome client before destroy, so progress callbacks do
        // not reach a finished activity.
        try { if (web != null) { web.stopLoading(); web.setWebChromeClient(null); web.destroy(); } } catch (Throwable ignored) {}
        super.onDestroy();
    }
}
