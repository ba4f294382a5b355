/*
 * Turns a Markdown subset into styled Android text. render splits the decoded input into lines and
 * picks a block style from each line's trimmed prefix (heading, bullet, ordered item, quote, table
 * row). It passes the line body to inline, which adds bold, code and strikethrough spans.
 * decodeEntities runs before parsing so encoded newlines become real line breaks, and plain
 * applies the same decoding and strips the inline markers for plain-text use.
 */
package util;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;

// 极简 Markdown → Spanned：覆盖我们用得到的子集（标题/加粗/列表/代码/引用/表格）。
public class Md {

    // 消息超过这长度直接原样返回，不做转换
    private static final int MAX_RENDER = 4000;

    public static CharSequence render(String md) {
        if (md == null) return "";
        // Over-long input comes back as is, without entity decoding or any spans.
        if (md.length() > MAX_RENDER) return md;
        md = decodeEntities(md);
        SpannableStringBuilder out = new SpannableStringBuilder();
        // A limit of -1 keeps trailing empty strings, so trailing blank lines survive, and the
        // newline appended between lines rebuilds them.
        String[] lines = md.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            String trim = line.trim();
            // 表格分隔行 |---|---| 直接丢掉
            if (trim.length() > 2 && trim.replace("|", "").replace("-", "").replace(" ", "").length() == 0) continue;
            if (trim.startsWith("#")) {
                // Counts the leading hashes: "## Title" gives lvl 2 and a 1.12x bold line, while a
                // single "#" gives 1.25x.
                int lvl = 0; while (lvl < trim.length() && trim.charAt(lvl) == '#') lvl++;
                String t = trim.substring(lvl).trim();
                int s = out.length();
                out.append(t);
                out.setSpan(new StyleSpan(Typeface.BOLD), s, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                out.setSpan(new RelativeSizeSpan(lvl <= 1 ? 1.25f : 1.12f), s, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (trim.startsWith("- ") || trim.startsWith("* ")) {
                out.append("\u2022 ").append(inline(trim.substring(2)));
            } else if (isOrdered(trim)) {
                out.append(inline(trim));
            } else if (trim.startsWith(">")) {
                // The quote marker is dropped, and an ideographic space indents the text instead.
                out.append("\u3000").append(inline(trim.substring(1).trim()));
            } else {
                // 表格行把 | 换成空格
                out.append(inline(line.replace("|", "  ").trim()));
            }
            if (i < lines.length - 1) out.append("\n");
        }
        return out;
    }

    private static boolean isOrdered(String s) {
        // "1. xxx" / "12. xxx"
        int i = 0; while (i < s.length() && Character.isDigit(s.charAt(i))) i++;
        // "12. x" passes with i = 2, while "1." fails because nothing follows the dot, since the
        // caller has already trimmed the line.
        return i > 0 && i + 1 < s.length() && s.charAt(i) == '.' && s.charAt(i + 1) == ' ';
    }

    // 行内样式：**加粗**、`代码`、~~删除~~。其余原样输出。
    private static CharSequence inline(String s) {
        SpannableStringBuilder b = new SpannableStringBuilder();
        int i = 0;
        while (i < s.length()) {
            // **bold**
            if (i + 1 < s.length() && s.charAt(i) == '*' && s.charAt(i + 1) == '*') {
                int j = s.indexOf("**", i + 2);
                // An unclosed marker such as "**x" finds no closing pair, so it falls through and
                // is emitted character by character as plain text.
                if (j > 0) {
                    int st = b.length();
                    b.append(s.substring(i + 2, j));
                    b.setSpan(new StyleSpan(Typeface.BOLD), st, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    i = j + 2; continue;
                }
            }
            // `code`
            if (s.charAt(i) == '`') {
                int j = s.indexOf('`', i + 1);
                if (j > i) {
                    int st = b.length();
                    b.append(s.substring(i + 1, j));
                    b.setSpan(new TypefaceSpan("monospace"), st, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    b.setSpan(new BackgroundColorSpan(Color.parseColor("#22000000")), st, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    b.setSpan(new ForegroundColorSpan(Color.parseColor("#0B7F7B")), st, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    i = j + 1; continue;
                }
            }
            // ~~strike~~
            if (i + 1 < s.length() && s.charAt(i) == '~' && s.charAt(i + 1) == '~') {
                int j = s.indexOf("~~", i + 2);
                if (j > 0) {
                    int st = b.length();
                    b.append(s.substring(i + 2, j));
                    b.setSpan(new StrikethroughSpan(), st, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    i = j + 2; continue;
                }
            }
            b.append(s.charAt(i));
            i++;
        }
        return b;
    }

    // ---- HTML 实体解码 ----
    // 字面量 "\&#10;"、换行实体 "&#10;"，以及 &amp; &lt; &gt; &quot; 等，全部还原成真正的字符。
    public static String decodeEntities(String s) {
        // Backslash-prefixed forms are replaced first. Otherwise "&#10;" would match inside them
        // and leave a stray backslash. &amp; comes last, so "&amp;lt;" stays "&lt;".
        return s.replace("\\&#10;", "\n")
                .replace("&#10;", "\n")
                .replace("\\&#9;", "\t")
                .replace("&#9;", "\t")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace("&nbsp;", " ")
                .replace("&amp;", "&")
                .replace("\\n", "\n");   // 字面量 \n 也换成换行
    }

    // 纯文本：去掉 md 标记、解码实体
    public static String plain(String s) {
        if (s == null) return "";
        // Only the inline markers **, ` and ~~ are removed, wherever they occur; heading hashes,
        // bullets and table pipes stay in the text.
        return decodeEntities(s).replace("**", "").replace("`", "").replace("~~", "");
    }
}
