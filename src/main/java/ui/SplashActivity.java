/*
 * Shows a splash screen while the chat core is warmed and the MCP module is probed on a background
 * thread. Meanwhile the logo, name, slogan and a spinning ring fade in, and afterwards
 * MainActivity opens. Two paths race to leave: goIfReady, which runs when warmup ends and on a 300
 * ms timer, and goNow, which is forced at 1400 ms. The ended flag lets only the first of them
 * start MainActivity. The volatile warm flag is written by the worker thread and read on the UI
 * thread.
 */
package ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import chat.ChatCore;

import data.Prefs;

import layout.RingSpin;
import layout.Skin;

import net.McpClient;

import shop.LOCAmcp.xyz.R;

import util.Crash;

/** Minimal fast splash: fade in logo/name, warm core in background, then open Main. */
public class SplashActivity extends Activity {
    /**
     * Created on the main thread with that thread's looper, so every posted timer runs on the UI
     * thread and ended needs no synchronisation.
     */
    private final Handler handler = new Handler();
    private boolean ended = false;
    /**
     * Set by the warmup thread, so volatile makes the UI thread see the change.
     */
    private volatile boolean warm = false;
    /**
     * Captured when the activity object is built, which sets the baseline for the minimum display
     * time in goIfReady.
     */
    private final long startTime = System.currentTimeMillis();

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Crash.install(this);
        setContentView(R.layout.activity_splash);
        Skin.apply(this);
        // Async warmup in background: ChatCore init + MCP probe (no blocking)
        new Thread(new Runnable() { @Override public void run() {
            // Each warmup step swallows its own failure, so warm becomes true even when the core
            // or the probe fails, and navigation is never held up.
            try { ChatCore.get(SplashActivity.this); } catch (Throwable ignored) {}
            try { Prefs prefs = new Prefs(SplashActivity.this); new McpClient(prefs.mcpUrl(), prefs.mcpToken(), 800, 2500).initialize(); } catch (Throwable ignored) {}
            warm = true;
            // Hops back to the UI thread because goIfReady reads ended and posts to the
            // main-thread handler.
            try { runOnUiThread(new Runnable() { @Override public void run() { goIfReady(); } }); } catch (Throwable ignored) {}
        }}).start();
        // Staggered fade-in; spinning ring uses the skin accent with a 1100ms period
        int c = 0xFF0EA5A0; try { c = Skin.accent(this); } catch (Throwable ignored) {}
        try {
            ImageView logo = findViewById(R.id.splashLogo);
            TextView name = findViewById(R.id.splashName);
            TextView slogan = findViewById(R.id.splashSlogan);
            View spin = findViewById(R.id.splashSpin);
            logo.setAlpha(0f); logo.setScaleX(0.9f); logo.setScaleY(0.9f);
            logo.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(450).setInterpolator(new AccelerateDecelerateInterpolator()).start();
            name.setAlpha(0f); name.animate().alpha(1f).setStartDelay(150).setDuration(380).start();
            slogan.setAlpha(0f); slogan.animate().alpha(1f).setStartDelay(260).setDuration(380).start();
            // A missing ring view is skipped, and a view that is not a RingSpin still fades in
            // without spinning.
            if (spin != null) {
                try {
                    if (spin instanceof RingSpin) {
                        ((RingSpin) spin).setRingColor(c);
                        ((RingSpin) spin).setPeriodMs(1100);
                        ((RingSpin) spin).start();
                    }
                } catch (Throwable ignored) {}
                spin.setAlpha(0f);
                spin.animate().alpha(1f).setStartDelay(200).setDuration(400).start();
            }
        } catch (Throwable ignored) {}
        // Check readiness at 300ms; enter anyway after 1400ms even if warmup is slow.
        handler.postDelayed(new Runnable() { @Override public void run() { goIfReady(); } }, 300);
        handler.postDelayed(new Runnable() { @Override public void run() { goNow(); } }, 1400);
    }

    /**
     * Leaves only after warmup has finished and at least 320 ms have passed since start. For
     * example, if warmup finishes at 120 ms, it reposts itself for the remaining 200 ms and then
     * calls goNow.
     */
    private void goIfReady() {
        if (ended) return;
        if (!warm) return;
        long e = System.currentTimeMillis() - startTime;
        if (e < 320) { handler.postDelayed(new Runnable() { @Override public void run() { goIfReady(); } }, 320 - e); return; }
        goNow();
    }
    private void goNow() {
        // The flag is set before startActivity, so a later timer or warmup callback returns
        // immediately instead of opening a second MainActivity.
        if (ended) return; ended = true;
        try { startActivity(new Intent(this, MainActivity.class)); } catch (Throwable ignored) {}
        // Zero animations make the switch to MainActivity look like a continuation of the splash.
        try { overridePendingTransition(0, 0); } catch (Throwable ignored) {}
        try { finish(); } catch (Throwable ignored) {}
    }
    /**
     * Marks the screen ended and clears pending timers, so neither a timer nor a late warmup
     * callback can launch MainActivity after destruction.
     */
    @Override protected void onDestroy() { ended = true; try { handler.removeCallbacksAndMessages(null); } catch (Throwable ignored) {} super.onDestroy(); }
}
