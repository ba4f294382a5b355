package data;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** 通过 su 控制 LOCAmcp 模块（仅用于「MCP 掉线自动重启模块」和 Root 检测）。 */
public class ModuleCtl {
    private static final String ACTION = "sh /data/adb/modules/locamcp.android/action.sh ";

    /** su -c id 以 uid 0 运行即有 root。 */
    public static boolean hasRoot() {
        try { return su("id").startsWith("uid=0"); } catch (Throwable t) { return false; }
    }

    public static String status() { return run("status"); }

    public static String restart() { return run("restart"); }

    // 出错时返回错误文字
    private static String run(String cmd) {
        try { return su(ACTION + cmd); } catch (Throwable t) { return "执行失败：" + t.getMessage(); }
    }

    private static String su(String cmd) throws Exception {
        Process p = new ProcessBuilder("su", "-c", cmd).redirectErrorStream(true).start();
        InputStream in = p.getInputStream();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] b = new byte[4096]; int n;
        while ((n = in.read(b)) > 0) bo.write(b, 0, n);
        int code = p.waitFor();
        String out = new String(bo.toByteArray(), "UTF-8").trim();
        if (code != 0) throw new Exception("退出码 " + code + "：" + out);
        return out;
    }
}
