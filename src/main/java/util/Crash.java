/*
 * Installs a process-wide uncaught-exception handler that writes a report (time, thread name,
 * device, stack trace) to a crash_<millis>.txt file in the app's files directory, then passes the
 * exception on to the handler it replaced. After each write, trim keeps only the five newest
 * reports, and latest and clear let other code read or wipe them. Report names carry the
 * millisecond timestamp, and both trim and latest treat name order as time order.
 */
package util;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

// 兜底崩溃日志：未捕获异常时把堆栈写到 App 私有目录下的 crash_*.txt。
public class Crash implements Thread.UncaughtExceptionHandler {

    private final Context ctx;
    private final Thread.UncaughtExceptionHandler prev;

    public Crash(Context c, Thread.UncaughtExceptionHandler p) {
        // The application context is kept so that this handler, which lives for the whole process,
        // never holds on to an Activity.
        ctx = c.getApplicationContext();
        prev = p;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            pw.println("时间: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));
            pw.println("线程: " + t.getName());
            pw.println("设备: " + Build.MANUFACTURER + " " + Build.MODEL + " / Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
            pw.println();
            e.printStackTrace(pw);
            pw.flush();
            File dir = ctx.getFilesDir();
            File f = new File(dir, "crash_" + System.currentTimeMillis() + ".txt");
            FileOutputStream fo = new FileOutputStream(f);
            fo.write(sw.toString().getBytes("UTF-8"));
            fo.close();
            trim(dir);
        } catch (Throwable ignored) {}
        // This runs even when writing the report failed, because the catch above has already
        // swallowed that error.
        if (prev != null) prev.uncaughtException(t, e);   // 交还系统默认处理（弹崩溃框/杀进程）
    }

    // 最多留最近 5 份，免得攒一堆烂文件
    private void trim(File dir) {
        try {
            File[] files = dir.listFiles();
            if (files == null) return;
            int n = 0;
            for (int i = 0; i < files.length; i++) if (files[i].getName().startsWith("crash_")) n++;
            if (n <= 5) return;
            // Names differ only in the timestamp digits, so ascending name order puts the oldest
            // first; e.g. with 7 reports the loop deletes the first 2 it meets and stops at 5.
            Arrays.sort(files, new Comparator<File>() {
                public int compare(File a, File b) { return a.getName().compareTo(b.getName()); }
            });
            for (int i = 0; i < files.length && n > 5; i++) {
                if (files[i].getName().startsWith("crash_")) { files[i].delete(); n--; }
            }
        } catch (Throwable ignored) {}
    }

    /** 每个进程装一次（启动页、开机广播都会调）。 */
    public static void install(Context c) {
        Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
        // The instanceof check turns repeated install calls in one process into a no-op instead of
        // chaining Crash inside Crash and writing each report twice.
        if (!(h instanceof Crash)) Thread.setDefaultUncaughtExceptionHandler(new Crash(c, h));
    }

    // 读最近一份崩溃
    public static String latest(Context ctx) {
        try {
            File[] files = ctx.getFilesDir().listFiles();
            if (files == null) return null;
            File best = null;
            for (int i = 0; i < files.length; i++) {
                if (files[i].getName().startsWith("crash_") &&
                    (best == null || files[i].getName().compareTo(best.getName()) > 0)) best = files[i];
            }
            if (best == null) return null;
            // The newest file is read in a single call into a buffer sized to its length, and any
            // I/O error yields null.
            byte[] b = new byte[(int) best.length()];
            FileInputStream fi = new FileInputStream(best);
            int len = fi.read(b);
            fi.close();
            return new String(b, 0, len, "UTF-8");
        } catch (Throwable e) { return null; }
    }

    public static void clear(Context ctx) {
        try {
            File[] files = ctx.getFilesDir().listFiles();
            if (files == null) return;
            for (int i = 0; i < files.length; i++) if (files[i].getName().startsWith("crash_")) files[i].delete();
        } catch (Throwable ignored) {}
    }
}
