/*
 * Unit tests for the util helpers: Md turns Markdown into styled Spanned text or plain strings,
 * ErrMsg gives fallback messages, and Crash writes, rotates, reads and clears crash files in the
 * app's files directory.
 */
package util;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    @Test public void markdown() {
        Spanned s = (Spanned) Md.render("# 标题\n- 一项\n正文 **粗** `码`\n|---|---|\n&lt;b&gt;");
        // Heading and bold markers are dropped, list dashes become bullets, the table separator
        // row vanishes and entities are unescaped.
        assertEquals("标题\n• 一项\n正文 粗 码\n<b>", s.toString());
        StyleSpan[] b = s.getSpans(0, 2, StyleSpan.class);
        assertTrue(b.length > 0 && b[0].getStyle() == Typeface.BOLD && s.getSpanEnd(b[0]) == 2);
        // Offset 11 is "粗" in "标题\n• 一项\n正文 粗 码", so exactly one style span, the bold, covers it.
        assertEquals(1, s.getSpans(11, 12, StyleSpan.class).length);
        assertEquals("a b c &", Md.plain("**a** `b` ~~c~~ &amp;"));
    }

    @Test public void errMsgFallbacks() {
        assertEquals("某种没见过的错误", ErrMsg.explain("某种没见过的错误"));
        assertEquals("未知错误", ErrMsg.explain(null));
        assertEquals("未知错误", ErrMsg.explain(""));
    }

    @Test public void crashKeepsFive() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Crash h = new Crash(c, (t, e) -> {});
        // Seven crashes are logged with short pauses between them. Only five files may remain:
        // boom2 to boom6 are kept, and the oldest two, boom0 and boom1, are dropped.
        for (int i = 0; i < 7; i++) { h.uncaughtException(Thread.currentThread(), new RuntimeException("boom" + i)); Thread.sleep(3); }
        File[] fs = c.getFilesDir().listFiles((d, n) -> n.startsWith("crash_"));
        assertEquals(5, fs.length);
        StringBuilder all = new StringBuilder();
        for (File f : fs) all.append(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
        assertTrue(all.indexOf("boom2") >= 0 && all.indexOf("boom1") < 0);
        assertTrue(Crash.latest(c).contains("boom6"));
        Crash.clear(c);
        // After clear, no crash files remain and latest returns null rather than an empty string.
        assertNull(Crash.latest(c));
        assertEquals(0, c.getFilesDir().listFiles((d, n) -> n.startsWith("crash_")).length);
    }
}
