/*
 * Paints every widget instance at once with a checking placeholder, then a background thread
 * probes the MCP service through McpClient and repaints all instances with one status line. The
 * probe calls initialize, then listTools for the tool count, then the card_status tool for the
 * level, and any failure along the way leaves the offline text. paint builds the RemoteViews and
 * swallows its own errors, so the tap into the app stays wired whatever the probe does.
 */
package ui;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import data.Prefs;

import net.McpClient;

import org.json.JSONObject;

import shop.LOCAmcp.xyz.R;

// 桌面小部件：点一下打开 App。
// 显示当前“在线 / 离线 + 工具数 + 会员等级”。
// 状态是粗探一下，探测失败也不崩，永远能点进 App。
public class WidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        // The placeholder is drawn on the calling thread so the widget shows something before the
        // network probe, which can block, finishes.
        for (int id : ids) paint(ctx, mgr, id, "正在检测…");          // 先占位
        final Context app = ctx.getApplicationContext();
        new Thread(new Runnable() { public void run() {
            String line = "离线（点开排查）";
            try {
                Prefs p = new Prefs(app);
                McpClient c = new McpClient(p.mcpUrl(), p.mcpToken(), 2000, 6000); // 桌面不能等太久
                c.initialize();
                int tools = c.listTools().length();
                String lvl = "未激活";
                // A failing or non-JSON card_status result still reports online with the tool
                // count, keeping the not-activated label.
                try {
                    JSONObject st = new JSONObject(c.callTool("card_status", new JSONObject()));
                    if (st.optBoolean("activated", false))
                        lvl = st.optString("levelName", st.optString("level", ""));
                } catch (Exception ignored) {}
                line = "在线 · " + tools + " 工具 · " + lvl;
            } catch (Throwable ignored) {}
            for (int id : ids) paint(app, mgr, id, line);
        }}).start();
    }

    private void paint(Context ctx, AppWidgetManager mgr, int id, String line) {
        try {
            RemoteViews v = new RemoteViews(ctx.getPackageName(),
                new Prefs(ctx).dark() ? R.layout.widget_status_dark : R.layout.widget_status);
            v.setTextViewText(R.id.wStatus, line);
            v.setOnClickPendingIntent(R.id.wRoot, PendingIntent.getActivity(ctx, 0,
                new Intent(ctx, SplashActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT));
            mgr.updateAppWidget(id, v);
        } catch (Throwable ignored) {}    // 任何小意外都不能把桌面炸了
    }
}
