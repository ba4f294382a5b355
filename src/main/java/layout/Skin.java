/*
 * Recolors an Android view tree for a dark mode and a user-chosen accent color, driven by string
 * tags set on individual views. apply reads the dark flag from Prefs, sets the window background,
 * and in dark mode walks the decor view, calling applyView on each node; applyToTree does the same
 * for one subtree without touching the window. The flag is cached in a static field, so calling
 * applyView directly only acts after one of those two has set it. applyAccentTree is a separate
 * walk that paints tagged views with colors built from accent(), in either mode. Failures while
 * reading settings or applying resources are caught and ignored.
 */
package layout;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import data.Prefs;

import shop.LOCAmcp.xyz.R;

/**
 * 全局皮肤引擎：按用户设置的深色模式切换颜色。
 * 用法（每个 Activity 的 onCreate，setContentView 之后）：Skin.apply(this);
 * Activity 内动态添加的控件/列表交给 Skin.applyToTree(view) 处理一遍。
 */
public class Skin {

    /**
     * Process-wide cache of the dark setting, shared by every Activity; the most recent apply or
     * applyToTree call decides what applyView does next.
     */
    private static boolean sDark = false;

    public static boolean isDark() {
        return sDark;
    }

    /** 对整个 Activity 应用皮肤（在 setContentView 之后调用）。 */
    public static void apply(Activity a) {
        // Any failure reading Prefs falls back to light mode.
        try { sDark = new Prefs(a).dark(); } catch (Throwable t) { sDark = false; }
        // Set in both modes, so a light window gets the light background back.
        try { a.getWindow().setBackgroundDrawableResource(sDark ? R.color.bg_dark : R.color.bg); } catch (Throwable ignored) {}
        if (sDark) {
            // Light mode does no walk, so views keep their layout colors; a tree darkened earlier
            // is not reverted here.
            try { walk(a.getWindow().getDecorView()); } catch (Throwable ignored) {}
        }
    }

    /** 对动态添加的一棵子树应用皮肤（不改 Window 背景）。 */
    public static void applyToTree(View root) {
        try { sDark = new Prefs(root.getContext()).dark(); } catch (Throwable t) { sDark = false; }
        // Refreshes the shared flag first, then recolors only this subtree; the window background
        // is left alone.
        if (sDark) walk(root);
    }

    /**
     * Depth-first and pre-order: each parent is styled before its children.
     */
    private static void walk(View v) {
        applyView(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) walk(g.getChildAt(i));
        }
    }

    /**
     * 单个控件的深色皮肤规则：按字符串 tag 换背景或文字颜色；
     * 没有 tag 或 tag 不认识的控件保持原样不动。
     */
    public static void applyView(View v) {
        // Checks the cached flag, not Prefs, so a direct call follows whatever the last apply or
        // applyToTree read.
        if (!sDark) return;
        Object t = v.getTag();
        if (!(t instanceof String)) return;
        String tag = (String) t;
        try {
            // Tags must match exactly and case-sensitively; the first matching branch wins.
            if (tag.equals("card")) {
                v.setBackgroundResource(R.drawable.card_dark);
            } else if (tag.equals("field")) {
                v.setBackgroundResource(R.drawable.input_round_dark);
                // A "field" tag changes the background on any view, but text and hint colors only
                // on an EditText.
                if (v instanceof EditText) {
                    EditText e = (EditText) v;
                    e.setTextColor(v.getResources().getColor(R.color.text_dark));
                    e.setHintTextColor(v.getResources().getColor(R.color.hint_dark));
                }
            } else if (tag.equals("panel")) {
                v.setBackgroundResource(R.drawable.panel_dark_bg);
            } else if (tag.equals("ptop")) {
                v.setBackgroundResource(R.drawable.panel_top_dark);
            } else if (tag.equals("pbot")) {
                v.setBackgroundResource(R.drawable.panel_bottom_dark);
            } else if (tag.equals("chip")) {
                v.setBackgroundResource(R.drawable.chip_accent_dark);
            } else if (tag.equals("ghost")) {
                v.setBackgroundResource(R.drawable.btn_ghost_dark);
            } else if (tag.equals("bme")) {
                v.setBackgroundResource(R.drawable.bubble_me_dark);
            } else if (tag.equals("avi")) {
                v.setBackgroundResource(R.drawable.avatar_ai_dark);
            } else if (tag.equals("bai")) {
                v.setBackgroundResource(R.drawable.bubble_ai_dark);
            } else if (tag.equals("btool")) {
                v.setBackgroundResource(R.drawable.bubble_tool_dark);
            } else if (tag.equals("bg")) {
                v.setBackgroundColor(v.getResources().getColor(R.color.bg_dark));
            } else if (tag.equals("surf")) {
                v.setBackgroundColor(v.getResources().getColor(R.color.surface_dark));
            } else if (tag.equals("surf2")) {
                v.setBackgroundColor(v.getResources().getColor(R.color.surface2_dark));
            } else if (v instanceof TextView) {
                int ci = 0;
                if (tag.equals("t1")) ci = R.color.text_dark;
                else if (tag.equals("t2")) ci = R.color.text2_dark;
                else if (tag.equals("t3")) ci = R.color.text3_dark;
                else if (tag.equals("t4")) ci = R.color.text4_dark;
                if (ci != 0) ((TextView) v).setTextColor(v.getResources().getColor(ci));
            }
        } catch (Throwable ignored) {}
    }

    // ===================================================================
    // 主题色：取用户设定的 accent，未设定（alpha 为 0）时用默认色。
    // ===================================================================

    /** 用户选的强调色（带不透明 alpha）。 */
    public static int accent(Context ctx) {
        try {
            int c = new Prefs(ctx).accent();
            // The unsigned shift yields the alpha byte (255 for 0xFF0EA5A0 rather than -1); zero
            // alpha is treated as unset and replaced by the default, which equals
            // ACCENT_COLORS[0].
            if ((c >>> 24) == 0) c = 0xFF0EA5A0;
            return c;
        } catch (Throwable t) {
            return 0xFF0EA5A0;
        }
    }

    /** 强调色的低透明背景（≈14%）。 */
    public static int accentSoft(Context ctx) {
        int a = accent(ctx);
        // Keeps the accent's RGB with alpha 0x24, which is 36 of 255, about 14%.
        return Color.argb(0x24, Color.red(a), Color.green(a), Color.blue(a));
    }

    private static int dpc(Context c, int dp) {
        // Converts dp to pixels, rounding to nearest; e.g. 2 dp at density 1.75 gives 3.5 + 0.5 =
        // 4 px.
        return (int) (dp * c.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** 递归扫描整棵树：标了 accent* tag 的控件换成用户主题色（仅纯色代码画的，不动 drawable XML）。 */
    public static void applyAccentTree(View root) {
        if (root == null) return;
        try { walkAccent(root); } catch (Throwable ignored) {}
    }

    /**
     * Runs regardless of sDark, so accent colors apply in light and dark mode alike.
     */
    private static void walkAccent(View v) {
        try {
            Object t = v.getTag();
            if (t instanceof String) {
                String tag = (String) t;
                Context ctx = v.getContext();
                int a = accent(ctx);
                // Tags are matched by substring, so a tag may carry other text; the order of
                // checks decides which style wins when a tag contains several accent names, and
                // accent() rereads Prefs for every string-tagged view.
                if (tag.indexOf("accentCircle") >= 0) {
                    GradientDrawable g = new GradientDrawable();
                    g.setShape(GradientDrawable.OVAL);
                    g.setColor(a);
                    v.setBackground(g);
                } else if (tag.indexOf("accentSoft") >= 0) {
                    GradientDrawable g = new GradientDrawable();
                    g.setCornerRadius(dpc(ctx, 20));
                    g.setColor(accentSoft(ctx));
                    v.setBackground(g);
                } else if (tag.indexOf("accentBar") >= 0) {
                    GradientDrawable g = new GradientDrawable();
                    g.setCornerRadius(dpc(ctx, 2));
                    g.setColor(a);
                    v.setBackground(g);
                } else if (tag.indexOf("accentBtn") >= 0) {
                    GradientDrawable g = new GradientDrawable();
                    g.setCornerRadius(dpc(ctx, 14));
                    g.setColor(a);
                    v.setBackground(g);
                } else if (tag.indexOf("accentText") >= 0 && v instanceof TextView) {
                    ((TextView) v).setTextColor(a);
                } else if (tag.indexOf("accentIcon") >= 0 && v instanceof IconFullscreen) {
                    ((IconFullscreen) v).setIconColor(a);
                } else if (tag.indexOf("accentIcon") >= 0 && v instanceof ImageView) {
                    ((ImageView) v).setColorFilter(a, PorterDuff.Mode.SRC_IN);
                }
            }
        } catch (Throwable ignored) {}
        // Children are still visited when styling this view threw, because the catch above covers
        // only the tag handling.
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) walkAccent(g.getChildAt(i));
        }
    }

    /** 预设强调色（首项为默认）。 */
    public static final String[] ACCENT_NAMES = {"青绿", "海蓝", "紫色", "橙色", "粉红", "墨黑"};
    /**
     * Parallel to ACCENT_NAMES by index, six entries each; the first entry is the same color
     * accent() falls back to.
     */
    public static final int[] ACCENT_COLORS = {
            0xFF0EA5A0, 0xFF2F6BFF, 0xFF7C4DFF, 0xFFFF8A3D, 0xFFEC5F8B, 0xFF37474F
    };
}
