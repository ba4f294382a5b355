/*
 * Shows a chat panel as a draggable, resizable overlay window above other apps, driven by the
 * shared ChatCore. While visible, it registers as a ChatCore listener and mirrors core.msgs into a
 * local list that the ListView adapter reads. Listener callbacks post their view work to a
 * main-thread handler, so ChatCore may call them from any thread; onConfirm also blocks its caller
 * until the user answers. build inflates the single root view and adds it to the WindowManager,
 * and a null root means the next show builds it again. The window starts non-focusable and only
 * takes focus while the input field is in use, and every menu opens as an overlay dialog.
 */
package ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import chat.ChatCore;

import data.Prefs;

import java.util.ArrayList;
import java.util.List;

import layout.Skin;

import org.json.JSONArray;
import org.json.JSONObject;

import shop.LOCAmcp.xyz.R;

import util.Md;

/*
 * 悬浮小窗口：在任意界面之上显示一个可拖动的对话窗口。
 * 复用 ChatCore。
 */
public class FloatChatWindow implements ChatCore.Listener {

    /**
     * Callbacks for the toolbar buttons. The full-screen button calls onMinimize and then
     * onFullScreen, so implementations must tolerate that pair in that order.
     */
    public interface Host {
        void onMinimize();   // 缩回
        void onFullScreen(); // 全屏
        void onExit();       // 退出
    }

    /**
     * Used for inflating views, reading resources, system services and starting activities; it is
     * not required to be an Activity, which is why dialogs go through overlay().
     */
    private final Context ctx;
    private final Host host;
    private final Prefs prefs;
    private final WindowManager wm;

    private View root;
    private WindowManager.LayoutParams lp;
    private ListView list;
    private MsgAdapter adapter;
    private EditText input;
    private ImageView send;
    private TextView title;

    /**
     * UI-thread snapshot of core.msgs that MsgAdapter indexes into. It is refreshed only inside
     * core.msgs locks, so the adapter count stays stable between refreshes even while ChatCore
     * appends.
     */
    private final List<ChatCore.Msg> local = new java.util.ArrayList<ChatCore.Msg>();
    private final android.os.Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by show and cleared by hide and destroy; it reports state only and does not gate any
     * callback here.
     */
    private boolean visible = false;
    private boolean dark;
    /**
     * True when the last row is on screen. Automatic scrolling in stickBottom and onData happens
     * only while this holds, so a user who scrolled up is not pulled back down.
     */
    private boolean atBottom = true;
    /**
     * True while a finger is on the list or a fling is running. stickBottom stays still while it
     * is set, and scroll callbacks do not recompute atBottom from positions that are still moving.
     */
    private boolean userBusy = false; // 窗口版本自管的滚动/触摸标记

    private final ChatCore core;
    private net.NetTts netTts;
    /**
     * Rendered markdown keyed by the text's hashCode. Once it holds more than 40 entries, it is
     * emptied completely before the next insert rather than trimmed.
     */
    private final java.util.HashMap<Integer, CharSequence> mdCache = new java.util.HashMap<Integer, CharSequence>();

    public FloatChatWindow(Context ctx, Host host) {
        this.ctx = ctx;
        this.host = host;
        this.prefs = new Prefs(ctx);
        this.wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        this.dark = prefs.dark();
        this.core = ChatCore.get(ctx);
        this.netTts = new net.NetTts(ctx);
    }

    /**
     * Nudges the list so the bottom edge of the last attached child lines up with the padded
     * bottom of the list. For example, a child bottom of 900 in a list 880 high with 20 bottom
     * padding gives over = 900 - 860 = 40, which scrolls 40 px over 40 ms. Nothing happens when
     * over is zero or negative.
     */
    private void stickBottom() {
        if (atBottom && !userBusy) {
            try {
                int n = list.getChildCount();
                if (n > 0) {
                    View last = list.getChildAt(n - 1);
                    if (last != null) {
                        int over = last.getBottom() - (list.getHeight() - list.getPaddingBottom());
                        if (over > 0) list.smoothScrollBy(over, 40);
                    }
                }
            } catch (Throwable ig) {}
        }
    }

    /**
     * Returns the Md.render result for the text, computing it only on a cache miss. Null text
     * yields an empty string, and the result is not cached.
     */
    private CharSequence mdOf(String t) {
        if (t == null) return "";
        Integer k = t.hashCode();
        CharSequence cs = mdCache.get(k);
        if (cs == null) {
            cs = Md.render(t);
            if (mdCache.size() > 40) mdCache.clear();
            mdCache.put(k, cs);
        }
        return cs;
    }

    public boolean isVisible() { return visible; }

    /** 显示悬浮窗，首次调用会创建视图 */
    public void show() {
        // The first call builds and attaches the window. If addView failed, build leaves root null
        // and has already shown a toast, so the method stops there.
        try {
            if (root == null) build();
            if (root == null) return; // 挂载失败，build 已提示
            root.setVisibility(View.VISIBLE);
            visible = true;
            // The listener is added before connect and onData, so callbacks triggered by
            // connecting are not missed. The onData(true) call then copies the current messages
            // into the list.
            core.addListener(this);
            scrollBottom();
            core.connect(false);
            onData(true);
        } catch (Throwable e) {
            try {
                // On failure, the exception and its stack trace are appended to a log file in the
                // app's files directory, then shown in a toast. Errors in that logging are
                // ignored.
                java.io.FileWriter f = new java.io.FileWriter("/data/data/shop.LOCAmcp.xyz/files/win_err.txt", true);
                f.write(new java.util.Date() + " show: " + e + "\n");
                for (StackTraceElement s : e.getStackTrace()) f.write("   " + s + "\n");
                f.close();
            } catch (Throwable ig) {}
            toast("打开小窗失败：" + e.getMessage());
        }
    }

    /** 隐藏（不销毁） */
    public void hide() {
        try {
            if (root != null) root.setVisibility(View.GONE);
            visible = false;
            // 收回输入框焦点并恢复"不可获焦"
            try {
                if (lp != null) {
                    // Restores FLAG_NOT_FOCUSABLE so the hidden window does not keep key or IME
                    // focus away from the app underneath.
                    lp.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                    wm.updateViewLayout(root, lp);
                }
            } catch (Throwable ig) {}
            // After this, ChatCore callbacks no longer reach the window. The view stays attached,
            // so show can reuse it without rebuilding.
            core.removeListener(this);
            core.saveSession();
        } catch (Throwable ig) {}
    }

    /** 彻底移除视图 */
    public void destroy() {
        try {
            core.removeListener(this);
            core.saveSession();
            if (netTts != null) netTts.stop();
            // Detaching the view and clearing root means the next show inflates and attaches a
            // fresh window.
            if (root != null && wm != null) wm.removeView(root);
        } catch (Throwable ig) {}
        root = null;
        visible = false;
    }

    /** 注入一条问题并立即发送（可附带 base64 图片）。 */
    public void ask(final String text) { ask(text, null); }
    /**
     * Makes the window visible, then sends 300 ms later on the main thread: with the image when
     * imageB64 is non-empty, as text only otherwise.
     */
    public void ask(final String text, final String imageB64) {
        show();
        uiHandler.postDelayed(new Runnable() {
            public void run() {
                core.connect(false);
                if (imageB64 != null && imageB64.length() > 0) core.sendWithImage(text, imageB64);
                else core.send(text);
            }
        }, 300);
    }

    private int dpToPx(int dp) {
        // Rounds to the nearest pixel. For example, 240 dp at density 2.75 gives 660 + 0.5, which
        // truncates to 660.
        return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }

    private void build() {
        // Inflated with a null parent because the view becomes the root of its own WindowManager
        // window rather than a child in a layout.
        root = LayoutInflater.from(ctx).inflate(R.layout.float_chat, null);
        Skin.applyToTree(root);
        list = root.findViewById(R.id.fcList);
        input = root.findViewById(R.id.fcInput);
        send = root.findViewById(R.id.fcSend);
        title = root.findViewById(R.id.fcTitle);
        Skin.applyAccentTree(root);
        applyAccentLocal();

        // ── 输入框触屏即获焦点（窗口默认 FLAG_NOT_FOCUSABLE）──
        // 触摸输入框本身：先去掉 FLAG_NOT_FOCUSABLE 让窗口能拿到焦点，事件继续交给系统默认处理。
        input.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_DOWN) makeFocusable(true);
                return false;
            }
        });
        // Losing focus puts FLAG_NOT_FOCUSABLE back, so the overlay only holds focus while typing.
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) makeFocusable(false);
            }
        });
        input.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { makeFocusable(true); }
        });

        adapter = new MsgAdapter();
        list.setAdapter(adapter);
        // The scroll and touch listeners keep userBusy and atBottom current and set
        // core.typerQuiet to true whenever the user is interacting or away from the bottom.
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView v, int s) {
                userBusy = (s != AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
                // Recomputed only once scrolling is idle. It counts as bottom when the last
                // visible position reaches the last index of local, and with an empty list, -1 >=
                // -1 counts as bottom.
                if (!userBusy) atBottom = v.getLastVisiblePosition() >= local.size() - 1;
                core.typerQuiet = userBusy || !atBottom;
            }
            public void onScroll(AbsListView v, int f, int vis, int tot) {
                // Allows one row of slack. For example, first 5, 4 visible and 10 total gives 9 >=
                // 9, so this counts as bottom.
                if (!userBusy) atBottom = (f + vis >= tot - 1);
                core.typerQuiet = userBusy || !atBottom;
            }
        });
        // The handler returns false so the ListView still scrolls normally; it only records that a
        // finger is down. On release or cancel, it re-checks whether the last row is visible.
        list.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        userBusy = true; break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        userBusy = false; atBottom = list.getLastVisiblePosition() >= local.size() - 1; break;
                }
                core.typerQuiet = userBusy || !atBottom;
                return false;
            }
        });

        // 工具栏
        root.findViewById(R.id.fcMin).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Hides before telling the host, so the window is already gone when onMinimize
                // runs.
                try { hide(); host.onMinimize(); } catch (Throwable e) { toast("缩回失败：" + e.getMessage()); }
            }
        });
        root.findViewById(R.id.fcExit).setOnClickListener(new View.OnClickListener() {
            // destroy detaches the view before onExit runs, so the host gets a window that is
            // already removed.
            public void onClick(View v) { destroy(); host.onExit(); }
        });
        root.findViewById(R.id.fcFull).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { hide(); host.onMinimize(); host.onFullScreen(); }
        });
        root.findViewById(R.id.fcMenu).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { showMenu(); }
        });

        root.findViewById(R.id.fcClear).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { core.clearMessages(); }
        });
        send.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The send button doubles as stop: while ChatCore reports busy, a tap calls stop
                // and sends nothing.
                if (core.isBusy()) { core.stop(); return; }
                String t = input.getText().toString().trim();
                // Input that is empty after trimming is ignored, and the field is left unchanged.
                if (t.length() == 0) return;
                input.setText("");
                core.connect(false);
                // Forces atBottom so the reply that follows is auto-scrolled into view even if the
                // user had scrolled up.
                atBottom = true;
                core.send(t);
            }
        });

        // 把标题栏当拖动手柄
        root.findViewById(R.id.fcTitle).setOnTouchListener(new View.OnTouchListener() {
            // The raw touch start and the window position at ACTION_DOWN are kept. Each move sets
            // lp.x/lp.y to the start position plus the total finger offset, so the offsets never
            // add up step by step.
            float dx0, dy0; int sx, sy; boolean moved;
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        dx0 = e.getRawX(); dy0 = e.getRawY(); sx = lp.x; sy = lp.y; moved = false;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        int dx = (int) (e.getRawX() - dx0), dy = (int) (e.getRawY() - dy0);
                        // A move of more than 6 px on either axis marks the gesture as a drag. The
                        // release then returns moved, which is true after a drag and false after a
                        // plain tap.
                        if (Math.abs(dx) > 6 || Math.abs(dy) > 6) moved = true;
                        lp.x = sx + dx; lp.y = sy + dy;
                        try { wm.updateViewLayout(root, lp); } catch (Throwable ig) {}
                        return true;
                    case MotionEvent.ACTION_UP:
                        return moved;
                }
                return false;
            }
        });

        // 拖右下角缩放手柄
        root.findViewById(R.id.fcResize).setOnTouchListener(new View.OnTouchListener() {
            float rx0, ry0; int sw, sh;
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The window size at touch-down is the base, and each move adds the total
                        // finger offset to it.
                        rx0 = e.getRawX(); ry0 = e.getRawY(); sw = lp.width; sh = lp.height;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        int w = sw + (int) (e.getRawX() - rx0);
                        int h = sh + (int) (e.getRawY() - ry0);
                        android.util.DisplayMetrics m = ctx.getResources().getDisplayMetrics();
                        // The new size is clamped to at least 240 by 200 dp, at most the screen
                        // width, and at most the screen height minus 60 dp. For example, at
                        // density 3 on a 2400 px tall screen, the height cannot exceed 2400 - 180
                        // = 2220.
                        int minW = dpToPx(240), minH = dpToPx(200);
                        if (w < minW) w = minW;
                        if (h < minH) h = minH;
                        if (w > m.widthPixels) w = m.widthPixels;
                        if (h > m.heightPixels - dpToPx(60)) h = m.heightPixels - dpToPx(60);
                        lp.width = w; lp.height = h;
                        try { wm.updateViewLayout(root, lp); } catch (Throwable ig) {}
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // 记住尺寸
                        prefs.setFloatW(lp.width);
                        prefs.setFloatH(lp.height);
                        return true;
                }
                return false;
            }
        });

        // 计算初始位置（屏幕居中偏上）
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        android.util.DisplayMetrics m = ctx.getResources().getDisplayMetrics();
        // A saved size wins; otherwise the default is 92% of the screen width and 70% of the
        // height. For example, a 1080 by 2400 screen gives 993 by 1680.
        int w = prefs.floatW() > 0 ? prefs.floatW() : (int) (m.widthPixels * 0.92f);
        int h = prefs.floatH() > 0 ? prefs.floatH() : (int) (m.heightPixels * 0.70f);
        // FLAG_NOT_TOUCH_MODAL lets touches outside the window reach the apps behind it.
        // FLAG_NOT_FOCUSABLE keeps key and IME focus with them until makeFocusable clears it.
        int flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        lp = new WindowManager.LayoutParams(w, h, type, flags, android.graphics.PixelFormat.TRANSLUCENT);
        lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        lp.gravity = android.view.Gravity.START | android.view.Gravity.TOP;
        // Centres the window horizontally and places it a third of the leftover height from the
        // top, never below 0. For example, 1080 by 2400 with a 993 by 1680 window gives x = 43 and
        // y = 240.
        lp.x = Math.max(0, (m.widthPixels - w) / 2);
        lp.y = Math.max(0, (m.heightPixels - h) / 3);

        try {
            wm.addView(root, lp);
        } catch (Throwable e) {
            try {
                java.io.FileWriter f = new java.io.FileWriter("/data/data/shop.LOCAmcp.xyz/files/win_err.txt", true);
                f.write(new java.util.Date() + " addView: " + e + "\n");
                for (StackTraceElement s : e.getStackTrace()) f.write("   " + s + "\n");
                f.close();
            } catch (Throwable ig) {}
            // A null root is the signal that show uses to give up now and to build again on the
            // next call.
            root = null; // 没挂上：下次 show() 重新创建并挂载
            toast("小窗显示失败：" + e.getMessage());
        }
    }

    /** 设置窗口可获焦（拿到焦点后点输入框能立即弹键盘）。 */
    private void makeFocusable(boolean focusable) {
        try {
            if (lp == null) return;
            if (focusable) {
                // Clearing FLAG_ALT_FOCUSABLE_IM as well lets the now-focusable window work with
                // the input method.
                lp.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                lp.flags &= ~WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
                try { wm.updateViewLayout(root, lp); } catch (Throwable ig) {}
                try {
                    input.setFocusableInTouchMode(true);
                    input.setFocusable(true);
                    input.requestFocus();
                    input.requestFocusFromTouch();
                } catch (Throwable ig) {}
                // 延时分两次弹出输入法
                input.postDelayed(new Runnable() { public void run() { showIme(0); } }, 180);
                input.postDelayed(new Runnable() { public void run() { showIme(1); } }, 600);
            } else {
                // The window becomes non-focusable again; the field's own focusable settings are
                // left as they are.
                lp.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                try { wm.updateViewLayout(root, lp); } catch (Throwable ig) {}
            }
        } catch (Throwable ig) {}
    }

    private void showIme(int mode) {
        try {
            InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm == null) return;
            if (mode == 0) imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            else { imm.restartInput(input); imm.showSoftInput(input, 0); }
        } catch (Throwable ig) {}
    }

    /**
     * Sets the send button background to a new oval filled with the saved accent colour. It runs
     * at build time and again after an accent change.
     */
    private void applyAccentLocal() {
        try {
            // 发送按钮背景随主题色变
            int accent = prefs.accent();
            android.graphics.drawable.GradientDrawable gd = new android.graphics.drawable.GradientDrawable();
            gd.setShape(android.graphics.drawable.GradientDrawable.OVAL);
            gd.setColor(accent);
            send.setBackground(gd);
        } catch (Throwable ig) {}
    }

    private void scrollBottom() {
        try {
            uiHandler.post(new Runnable() { public void run() {
                // Posted so the selection happens after pending layout, and it marks the list as
                // at the bottom. With an empty list, the index is -1.
                try { list.setSelection(local.size() - 1); atBottom = true; } catch (Throwable ig) {}
            }});
        } catch (Throwable ig) {}
    }

    // ─────── ChatCore.Listener（回调转到主线程）───────

    public void onAppend(final int idx, final String t, final boolean done) {
        uiHandler.post(new Runnable() { public void run() {
            // An index outside the local snapshot means local is behind core.msgs, so the whole
            // snapshot is recopied and the list redrawn.
            if (idx < 0 || idx >= local.size()) {
                // 索引越界 → 全量刷新
                synchronized (core.msgs) { local.clear(); local.addAll(core.msgs); }
                adapter.notifyDataSetChanged();
                stickBottom();
                return;
            }
            try {
                int vis = list.getFirstVisiblePosition();
                // Child views only exist for visible rows, so the row's child index is idx minus
                // the first visible position. A row off screen gives null and falls back to a full
                // adapter refresh.
                View v = list.getChildAt(idx - vis);
                TextView tv = v == null ? null : v.findViewById(R.id.tvMsg);
                if (tv == null) { adapter.notifyDataSetChanged(); return; }
                if (tv != null) {
                    if (done) tv.setText(mdOf(t));
                    else {
                        // Partial text is shown raw, limited to its last 3000 characters with an
                        // ellipsis in front, and followed by an accent-coloured bar. A
                        // 5000-character text shows characters 2000 to 4999.
                        String st = t.length() > 3000 ? ("…" + t.substring(t.length() - 3000)) : t;
                        android.text.SpannableString ss = new android.text.SpannableString(st + "│");
                        try { ss.setSpan(new android.text.style.ForegroundColorSpan(
                                Skin.accent(ctx)), st.length(), ss.length(),
                                android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); } catch (Throwable ig) {}
                        tv.setText(ss);
                    }
                }
                stickBottom();
            } catch (Throwable e) {}
        }});
    }

    /**
     * Posts a refresh that copies core.msgs into local and updates the list.
     */
    public void onData(final boolean scrollToEnd) {
        // Runs on the calling thread and reads core.msgs.size() outside the lock; it is only used
        // for the log line.
        Log.i("LOCAmcpUI", "WIN.onData core=" + core.msgs.size() + " local=" + local.size());
        uiHandler.post(new Runnable() { public void run() {
            try {
                int core_n;
                synchronized (core.msgs) { core_n = core.msgs.size(); }
                // When the count is unchanged and non-zero, only the last message can differ. In
                // that case only the last visible row's text is reset, which keeps scroll position
                // and avoids rebinding every row.
                boolean sameCount = (core_n == local.size()) && core_n > 0;
                synchronized (core.msgs) { local.clear(); local.addAll(core.msgs); }
                if (sameCount) {
                    int vis = list.getFirstVisiblePosition();
                    int last = core_n - 1;
                    View v = list.getChildAt(last - vis);
                    if (v != null) {
                        TextView tv = v.findViewById(R.id.tvMsg);
                        if (tv != null) {
                            ChatCore.Msg m = local.get(last);
                            // type 1 = AI 回复
                            tv.setText(m.type == 1 && !m.streaming ? mdOf(m.text) : m.text);
                        }
                    }
                } else {
                    adapter.notifyDataSetChanged();
                }
            } catch (Throwable e) { return; }
            // Scrolls to the last row only when asked to and the user is already at the bottom.
            if (scrollToEnd && atBottom) { try { list.setSelection(local.size() - 1); } catch (Throwable ig) {} }
        }});
    }

    public void onBusy(final boolean b) {
        uiHandler.post(new Runnable() { public void run() {
            // The send button shows a stop icon while ChatCore is busy, matching the stop
            // behaviour of its click handler.
            try { send.setImageResource(b ? R.drawable.ic_stop : R.drawable.ic_send); } catch (Throwable ig) {}
        }});
    }

    public void onTitle(final String t) {
        uiHandler.post(new Runnable() { public void run() {
            // The title is built from the current ChatCore model name, shortened by shortModel,
            // not from the string passed in.
            try { title.setText("LOCAmcp · " + shortModel(core.model())); } catch (Throwable ig) {}
        }});
    }

    public void onToast(final String msg) {
        // __tts__ 前缀的消息交给朗读
        if (msg != null && msg.startsWith("__tts__")) {
            try { netTts.speak(msg.substring(7)); } catch (Throwable ig) {}
            return;
        }
        uiHandler.post(new Runnable() { public void run() {
            try { Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show(); } catch (Throwable ig) {}
        }});
    }

    /**
     * Blocks the calling thread until the user taps allow or deny, or for 120 seconds. The dialog
     * itself is built on the main thread, so this must be called from another thread; a call on
     * the main thread would wait out the timeout before the dialog could show.
     */
    public boolean onConfirm(final String tool, final String args) {
        final java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
        // A one-element array so the dialog callback can write the answer. The latch countdown and
        // await make that write visible to the waiting thread.
        final boolean[] ok = {false};
        uiHandler.post(new Runnable() { public void run() {
            String a = args == null ? "" : args;
            // The arguments shown are cut to 260 characters plus an ellipsis; null arguments
            // display as empty.
            if (a.length() > 260) a = a.substring(0, 260) + "…";
            try {
                android.app.AlertDialog d = layout.Dlg.builder(ctx)
                        .setTitle("危险操作确认")
                        .setMessage("AI 想执行：" + tool + "\n参数：" + a)
                        .setCancelable(false)
                        .setPositiveButton("允许", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dd, int w) { ok[0] = true; latch.countDown(); }
                        })
                        .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dd, int w) { latch.countDown(); }
                        }).create();
                overlay(d);
            } catch (Throwable e) { latch.countDown(); }
        }});
        // On timeout or interruption, the method returns whatever ok holds, which is false unless
        // allow was tapped.
        try { latch.await(120, java.util.concurrent.TimeUnit.SECONDS); } catch (Exception e) {}
        return ok[0];
    }

    // 对话框切成系统级浮窗类型后显示
    private void overlay(android.app.AlertDialog d) {
        try {
            // Dialogs need the overlay window type because ctx may be a non-Activity context and
            // the window floats above other apps. Any failure is swallowed, so the dialog simply
            // does not show.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) d.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            else d.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
            d.show();
        } catch (Throwable ig) {}
    }

    /**
     * Null or empty names become a generic label. Names longer than 10 characters keep their first
     * 10 plus an ellipsis, so a 14-character name shows 10 characters and "…".
     */
    private String shortModel(String m) {
        if (m == null || m.length() == 0) return "模型";
        return m.length() > 10 ? m.substring(0, 10) + "…" : m;
    }

    // ─────── 顶部菜单 / 会话 / 模型 / 换肤 ───────

    private void showMenu() {
        final List<String> items = new ArrayList<String>();
        items.add("切换会话");
        items.add("新建会话");
        items.add("切换模型（" + shortModel(core.model()) + "）");
        items.add(prefs.dark() ? "切换到浅色" : "切换到深色");
        items.add("主题色（" + prefs.accentName() + "）");
        items.add("朗读最后一条回复");
        items.add("停止朗读");
        items.add("清空当前对话");
        android.app.AlertDialog d = new android.app.AlertDialog.Builder(ctx, android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle("菜单")
                .setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    // The branches follow the order of items: 0 sessions, 1 new session, 2 model,
                    // 3 dark toggle, 4 accent, 5 read aloud, 6 stop reading, anything else clear.
                    // Adding or reordering entries requires changing both.
                    public void onClick(DialogInterface dd, int w) {
                        if (w == 0) showSessions();
                        else if (w == 1) core.newSession();
                        else if (w == 2) chooseModel();
                        else if (w == 3) { prefs.setDark(!prefs.dark()); dark = prefs.dark(); rebuild(); }
                        else if (w == 4) chooseAccent();
                        else if (w == 5) {
                            String last = "";
                            synchronized (core.msgs) {
                                // Searches backwards for the newest AI message, type 1, with
                                // non-blank text, under the core.msgs lock, and speaks its
                                // plain-text form.
                                for (int i = core.msgs.size() - 1; i >= 0; i--) {
                                    ChatCore.Msg mm = core.msgs.get(i);
                                    if (mm.type == 1 && mm.text.trim().length() > 0) { last = mm.text; break; }
                                }
                            }
                            if (last.length() == 0) toast("还没有可朗读的回复");
                            else { netTts.speak(Md.plain(last)); toast("开始朗读"); }
                        }
                        else if (w == 6) { netTts.stop(); toast("已停止朗读"); }
                        else core.clearMessages();
                    }
                }).create();
        overlay(d);
    }

    private void showSessions() {
        // Saves first so the current conversation appears in the list with its latest state.
        core.saveSession();
        JSONArray arr = core.sessions().list(core.doc());
        final List<String> items = new ArrayList<String>();
        final List<String> ids = new ArrayList<String>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject s = arr.optJSONObject(i);
            if (s == null) continue;
            String id = s.optString("id");
            // The current session is marked with a dot; other entries get a full-width space so
            // the titles line up.
            items.add((id.equals(core.curId()) ? "● " : "　") + s.optString("title", "会话"));
            ids.add(id);
        }
        items.add("[+ 新建会话]");
        // The last item is always the new-session entry, so any index below total - 1 maps to the
        // ids entry at the same position. Rows skipped because they were not objects were never
        // added to either list, which keeps the two lists aligned.
        final int total = items.size();
        final android.app.AlertDialog[] holder = new android.app.AlertDialog[1];
        android.app.AlertDialog d = new android.app.AlertDialog.Builder(ctx, android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle("会话列表")
                .setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dd, int which) {
                        if (holder[0] != null) holder[0].dismiss();
                        if (which == total - 1) { core.newSession(); scrollBottom(); }
                        else if (which < ids.size()) { core.switchSession(ids.get(which)); scrollBottom(); }
                    }
                }).create();
        overlay(d);
        // The dialog reference is stored after creation so the item handler can dismiss it.
        holder[0] = d;
    }

    private void chooseModel() {
        final List<String> items = new ArrayList<String>();
        items.add("主模型：" + prefs.aiModel());
        // The backup entry appears only when a second model is configured, so index 1 is either
        // the backup or the custom entry.
        if (prefs.aiModel2().length() > 0) items.add("备用：" + prefs.aiModel2());
        items.add("自定义输入…");
        android.app.AlertDialog d = new android.app.AlertDialog.Builder(ctx, android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle("切换模型（全局生效）")
                .setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dd, int w) {
                        // The last index is always the custom entry, and index 0 is the primary
                        // model. Any other index can only be the backup, since that entry is the
                        // only other item.
                        if (w == items.size() - 1) {
                            final EditText e = new EditText(ctx);
                            e.setText(core.model());
                            android.app.AlertDialog inner = new android.app.AlertDialog.Builder(ctx,
                                    android.R.style.Theme_Material_Light_Dialog_Alert)
                                    .setTitle("模型名").setView(e)
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        // The typed name is trimmed and passed to ChatCore as is,
                                        // even if it is empty.
                                        public void onClick(DialogInterface d2, int w2) { core.setModel(e.getText().toString().trim()); }
                                    })
                                    .setNegativeButton("取消", null).create();
                            overlay(inner);
                        } else if (w == 0) core.setModel(prefs.aiModel());
                        else core.setModel(prefs.aiModel2());
                    }
                }).create();
        overlay(d);
    }

    private void chooseAccent() {
        android.app.AlertDialog d = new android.app.AlertDialog.Builder(ctx, android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle("主题色")
                .setItems(Skin.ACCENT_NAMES, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dd, int w) {
                        // The chosen index selects from two parallel arrays, so ACCENT_COLORS and
                        // ACCENT_NAMES must keep the same length and order.
                        prefs.setAccent(Skin.ACCENT_COLORS[w]);
                        prefs.setAccentName(Skin.ACCENT_NAMES[w]);
                        // Recolours the existing view tree in place without a rebuild.
                        Skin.applyAccentTree(root);
                        applyAccentLocal();
                    }
                }).create();
        overlay(d);
    }

    /**
     * Detaches the old window and builds a new one, which re-inflates with the current Skin and
     * dark setting. onData(true) then refills the new adapter and scrolls to the end if at the
     * bottom.
     */
    private void rebuild() {
        try { if (root != null && wm != null) wm.removeView(root); } catch (Throwable ig) {}
        root = null;
        build();
        onData(true);
    }

    // ─────── 适配器 ───────

    private class MsgAdapter extends BaseAdapter {
        public int getCount() { return local.size(); }
        public Object getItem(int i) { return local.get(i); }
        public long getItemId(int i) { return i; }
        /**
         * Four view types match message types 0 to 3, and getItemViewType returns the type
         * directly. Every message type must therefore stay in 0..3 so recycled views always have
         * the matching layout.
         */
        public int getViewTypeCount() { return 4; }
        public int getItemViewType(int i) { return local.get(i).type; }

        public View getView(final int idx, View v, ViewGroup parent) {
            ChatCore.Msg m;
            synchronized (core.msgs) {
                // The range is checked against the local snapshot under the core lock. An
                // out-of-range index gets a blank TextView instead of an exception.
                if (idx < 0 || idx >= local.size()) return new TextView(ctx);
                m = local.get(idx);
            }
            // 消息类型：0 我，1 AI，2 工具，3 提示
            if (v == null) {
                int layout = m.type == 0 ? R.layout.item_msg_me
                        : m.type == 1 ? R.layout.item_msg_ai
                        : m.type == 2 ? R.layout.item_msg_tool : R.layout.item_msg_info;
                v = LayoutInflater.from(ctx).inflate(layout, parent, false);
            }
            TextView tv = v.findViewById(R.id.tvMsg);
            tv.setTextIsSelectable(false);
            tv.setOnClickListener(new View.OnClickListener() { public void onClick(View vv) {
                ChatCore.Msg cur = null;
                // The click reads core.msgs at the captured index, so it acts on whatever message
                // is at that position when tapped, not necessarily the one that was drawn.
                synchronized (core.msgs) { if (idx < core.msgs.size()) cur = core.msgs.get(idx); }
                if (cur != null && (cur.type == 3 || cur.type == 2)) {
                    // For tool and info rows, the first path starting with a slash and ending in
                    // .htm or .html opens in WebActivity. A new-task flag is added because ctx may
                    // not be an Activity.
                    java.util.regex.Matcher pm = java.util.regex.Pattern
                            .compile("(/[^\\s\"']*\\.html?)").matcher(cur.text);
                    if (pm.find()) {
                        try { android.content.Intent wi = new android.content.Intent(ctx, WebActivity.class);
                            wi.putExtra("url", pm.group(1));
                            wi.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                            ctx.startActivity(wi); } catch (Throwable ig) {}
                        return;
                    }
                }
                if (cur != null && cur.type == 2) {
                    // The expand or collapse state is inferred from the text: if it does not
                    // contain "点收起", the tool row is expanded, otherwise collapsed. The list is
                    // then refreshed without scrolling to the end.
                    boolean expand = cur.text.indexOf("点收起") < 0;
                    core.toggleTool(idx, expand);
                    core.notifyChanged(false);
                }
            }});
            tv.setOnLongClickListener(new View.OnLongClickListener() { public boolean onLongClick(View vv) { msgMenu(idx); return true; }});
            // A streaming AI reply shows raw text; a finished one shows cached markdown.
            if (m.type == 1) tv.setText(m.streaming ? m.text : mdOf(m.text));
            else tv.setText(m.text);
            // Text colour depends on message type and on the dark flag as it was when the row was
            // bound. Because of that, a theme switch goes through rebuild instead of just a
            // redraw.
            int c;
            if (m.type == 0 || m.type == 1)
                c = dark ? R.color.text_dark : R.color.text;
            else if (m.type == 2)
                c = dark ? R.color.tool_text2_dark : R.color.tool_text2;
            else
                c = dark ? R.color.text3_dark : R.color.text3;
            tv.setTextColor(ctx.getResources().getColor(c));
            Skin.applyView(tv);
            return v;
        }
    }

    private void msgMenu(final int idx) {
        final ChatCore.Msg msg;
        // The message is captured when the menu opens. Deletion still goes by idx, so it removes
        // whatever is at that position when chosen.
        synchronized (core.msgs) { if (idx < 0 || idx >= core.msgs.size()) return; msg = core.msgs.get(idx); }
        final List<String> ops = new ArrayList<String>();
        ops.add("引用");
        ops.add("转发");
        ops.add("复制");
        ops.add("朗读");
        ops.add("删除这条");
        android.app.AlertDialog d = new android.app.AlertDialog.Builder(ctx, android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle("消息操作")
                .setItems(ops.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dd, int w) {
                        String op = ops.get(w);
                        if ("引用".equals(op)) {
                            // The quote is the plain text on one line, cut to 120 characters plus
                            // an ellipsis. A prompt follows it, and the cursor is left at the end.
                            String q = Md.plain(msg.text).replace("\n", " ");
                            if (q.length() > 120) q = q.substring(0, 120) + "…";
                            input.setText("引用：" + q + "\n\n我的问题：");
                            input.setSelection(input.getText().length());
                            input.requestFocus();
                        } else if ("转发".equals(op)) {
                            try {
                                android.content.Intent it = new android.content.Intent(android.content.Intent.ACTION_SEND);
                                it.setType("text/plain");
                                it.putExtra(android.content.Intent.EXTRA_TEXT, Md.plain(msg.text));
                                // Needs a new-task flag because the chooser may be started from a
                                // non-Activity context.
                                it.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                                ctx.startActivity(android.content.Intent.createChooser(it, "转发到"));
                            } catch (Throwable e) {}
                        } else if ("复制".equals(op)) {
                            try {
                                ((android.content.ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE))
                                        .setPrimaryClip(android.content.ClipData.newPlainText("locamcp", Md.plain(msg.text)));
                                toast("已复制");
                            } catch (Throwable e) {}
                        } else if ("朗读".equals(op)) {
                            netTts.speak(Md.plain(msg.text));
                        } else core.deleteMsg(idx);
                    }
                }).create();
        overlay(d);
    }

    private void toast(final String s) {
        // Posted to the main looper so it can be called from any thread, including ChatCore
        // callbacks.
        uiHandler.post(new Runnable() { public void run() {
            try { Toast.makeText(ctx, s, Toast.LENGTH_SHORT).show(); } catch (Throwable ig) {}
        }});
    }
}
