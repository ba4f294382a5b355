/*
 * Sends chat requests to an OpenAI-compatible HTTP API and returns the assistant message as a
 * JSONObject. It works either through one blocking POST (chat, via post and postOnce) or by
 * reading a server-sent-event stream (chatStream), which pushes content pieces to a StreamCb while
 * it collects content, reasoning and tool-call fragments and then merges them. Both chat methods
 * run selfCheck first, and each request stores its connection in cur so that cancel, called from
 * another thread, can disconnect it. Token use is added to the static totalTokens from the
 * response's usage field, or from a character-count estimate when usage is absent. Static helpers
 * detect vision-capable model names, build vision message content and convert MCP tool schemas to
 * the OpenAI tools format, and raw bodies are written to a fixed file for debugging.
 */
package net;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AI 客户端（OpenAI 兼容接口，同步 HTTP）。
 *
 * 设计要点：
 *  - OpenAI 兼容：POST {base}/chat/completions、GET {base}/models；Authorization: Bearer
 *  - 输出 token 上限 8192
 *  - 非流式与 SSE 流式均支持；流式增量通过 StreamCb 回调
 *  - tool_calls 循环（多轮）由调用方负责：本类只提供单次 chat 调用
 *  - usage.total_tokens 只累加（缺省时按字符数 /4 估算）
 */
public class AiClient {

    /**
     * Default for the public maxTokens field; callers may change maxTokens on an instance before a
     * call.
     */
    private static final int MAX_TOKENS = 8192;
    /** 每次请求的 max_tokens，默认 8192 */
    public int maxTokens = MAX_TOKENS;
    /**
     * Connect timeout of 15 s, set on every connection this class opens.
     */
    private static final int CONNECT_MS = 15000;
    /**
     * The read timeout limits each blocking read, so a stream fails only when no bytes arrive for
     * 180 s, not when the whole reply takes longer than that.
     */
    private static final int READ_MS = 180000;
    /** 累计消耗 token（静态，单位 token） */
    public static long totalTokens = 0L;

    private final String base;
    private final String key;
    private final String model;
    /**
     * Volatile so that cancel on another thread sees the connection set by the request thread;
     * each request overwrites it, so cancel reaches only the most recent connection.
     */
    private volatile HttpURLConnection cur;

    public AiClient(String base, String key, String model) {
        // Null inputs become empty strings, so later key.length() checks never see null.
        String b = base == null ? "" : base.trim();
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        this.base = b;
        this.key = key == null ? "" : key.trim();
        this.model = model == null ? "" : model.trim();
    }

    /** 中断进行中的请求 */
    public void cancel() {
        // Disconnecting makes the blocked read or write in the request thread throw, and that
        // surfaces as the exception of that call; Throwable is swallowed, so cancel itself does
        // not throw.
        try { if (cur != null) cur.disconnect(); } catch (Throwable ignored) {}
        cur = null;
    }

    /** 自检：未填/明显未配置给清晰指引 */
    private void selfCheck() throws Exception {
        // An empty base (the constructor turns null into "") fails before any network work.
        if (base == null || base.length() == 0) {
            throw new Exception("未填写 AI 接口地址：请到主页「AI 模型」卡片里填写并保存");
        }
        // 本地/内网地址允许不填 key
        boolean localOk = base.contains("127.0.0.1") || base.contains("localhost")
                || base.contains("192.168.") || base.contains("10.0.")
                || base.contains("172.16.") || base.contains(":11434")
                || base.contains(":1234") || base.contains(":5000")
                || base.contains(":8080") || base.contains(":8081") || base.contains(":8000");
        if (!localOk && (key == null || key.length() == 0)) {
            throw new Exception("unfilled-key");
        }
    }

    // ===== 非流式单次调用 =====

    /** 非流式：返回 assistant message JSONObject（可能含 tool_calls / reasoning）。
     *  tools 传 OpenAI 格式 tools 数组（已转换）；无则传 null/空。 */
    public JSONObject chat(JSONArray messages, JSONArray tools) throws Exception {
        selfCheck();
        JSONObject req = new JSONObject();
        req.put("model", model);
        req.put("messages", messages);
        req.put("max_tokens", maxTokens);
        // tools and tool_choice are sent only when at least one tool is given; an empty array is
        // left out rather than sent.
        if (tools != null && tools.length() > 0) {
            req.put("tools", tools);
            req.put("tool_choice", "auto");
        }
        // post retries once on IOException; HTTP status errors are not retried.
        String raw = post(base + "/chat/completions", req.toString());
        dumpRaw("nonstream", raw);
        JSONObject root = new JSONObject(raw);
        // A body with an error field, or with a code or msg but no choices, becomes an exception
        // here, before choices are read.
        checkBizError(root);
        JSONArray choices = root.optJSONArray("choices");
        if (choices == null || choices.length() == 0) throw new Exception("AI 无内容: " + cut(raw));
        JSONObject choice = choices.getJSONObject(0);
        // getJSONObject throws if the first choice has no message object.
        JSONObject msg = choice.getJSONObject("message");
        // 标准化字段：确保 content 存在
        String rc = msg.isNull("reasoning_content") ? "" : msg.optString("reasoning_content", "");
        if (rc.length() > 0) msg.put("reasoning", rc);
        // A null content, as in replies that carry only tool_calls, is replaced with "" so callers
        // get a string.
        if (msg.isNull("content")) msg.put("content", "");
        msg.put("finish_reason", choice.optString("finish_reason", ""));
        // token 累加
        JSONObject usage = root.optJSONObject("usage");
        // The server's count is preferred; estimate covers providers that leave usage out.
        if (usage != null) totalTokens += usage.optLong("total_tokens", 0L);
        else totalTokens += estimate(messages.toString(), msg.optString("content", ""));
        return msg;
    }

    // ===== SSE 流式调用 =====

    /**
     * 流式：边收 token 边回调 cb.onDelta(piece)，结束返回完整 assistant message
     * （含累计的 content / reasoning / tool_calls）。错误抛 Exception。
     */
    public JSONObject chatStream(JSONArray messages, JSONArray tools, final StreamCb cb) throws Exception {
        selfCheck();
        JSONObject req = new JSONObject();
        req.put("model", model);
        req.put("messages", messages);
        req.put("stream", true);
        req.put("max_tokens", maxTokens);
        if (tools != null && tools.length() > 0) {
            req.put("tools", tools);
            req.put("tool_choice", "auto");
        }

        // 连接/首包失败自动重试一次：网络抖动/DNS/连接被重置等瞬时故障不直接报错；
        // 开始读取数据流之后不再重试，避免重复输出。
        HttpURLConnection conn = null;
        Exception lastErr = null;
        // The error message is lowercased and matched by substring, and an HTTP error message
        // includes up to 300 chars of the body, so a 5xx body containing "timeout" is retried as
        // well.
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                conn = (HttpURLConnection) new URL(base + "/chat/completions").openConnection();
                cur = conn;
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(CONNECT_MS);
                conn.setReadTimeout(READ_MS);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Accept", "text/event-stream");
                if (key.length() > 0) conn.setRequestProperty("Authorization", "Bearer " + key);
                OutputStream os = conn.getOutputStream();
                os.write(req.toString().getBytes("UTF-8"));
                os.flush();
                os.close();
                // getResponseCode waits for the response headers, so a failure here still belongs
                // to the connection phase and can be retried.
                int code = conn.getResponseCode();
                if (code >= 400) {
                    InputStream es = conn.getErrorStream();
                    String err = es == null ? "" : readAll(es);
                    try { dumpRaw("stream-req" + code, req.toString()); } catch (Throwable ig) {}
                    dumpRaw("stream-http" + code, err);
                    // This throw goes to the catch below, which decides whether to retry or
                    // rethrow.
                    throw new Exception("HTTP " + code + ": " + cut(err));
                }
                lastErr = null;
                break;
            } catch (Exception ce) {
                lastErr = ce;
                // The failed connection is disconnected before the next attempt opens a new one.
                try { if (conn != null) conn.disconnect(); } catch (Throwable ig) {}
                // 仅对连接/读取型的瞬时异常重试一次
                String m = (ce.getMessage() == null ? "" : ce.getMessage()).toLowerCase();
                boolean retryable = m.contains("unknownhost") || m.contains("timed out")
                        || m.contains("timeout") || m.contains("connection reset")
                        || m.contains("econnreset") || m.contains("broken pipe")
                        || m.contains("unable to resolve") || m.contains("failed to connect")
                        || m.contains("connect timed out") || m.contains("eof");
                if (attempt == 0 && retryable) {
                    // Fixed 800 ms pause, and a retry happens only after the first attempt.
                    try { Thread.sleep(800); } catch (Throwable ig) {}
                    continue; // 重试
                }
                throw ce;
            }
        }
        // 重试耗尽都没连上
        if (lastErr != null) throw lastErr;

        StringBuilder content = new StringBuilder();
        StringBuilder reasoning = new StringBuilder();
        JSONArray tcChunks = new JSONArray(); // 累计 delta 里的 tool_calls 片段，结束后合并
        String finish = "";
        boolean sawUsage = false;
        String bizErr = null;
        // Reached only with a response code below 400, so the normal input stream carries the
        // event stream.
        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
        String line;
        try { // 读完、中途出错或遇到服务商报错，都关掉读取器并断开连接
            while ((line = br.readLine()) != null) {
                line = line.trim();
                // Only SSE data lines matter; blank separators and lines such as event: or id: are
                // skipped.
                if (line.length() == 0 || !line.startsWith("data:")) continue;
                String data = line.substring(5).trim();
                // The "[DONE]" marker and non-object payloads are ignored; the loop ends when the
                // stream closes, not at "[DONE]".
                if (data.length() == 0 || "[DONE]".equals(data) || !data.startsWith("{")) continue;
                JSONObject ev;
                // Malformed JSON events are skipped instead of failing the stream.
                try { ev = new JSONObject(data); } catch (Exception e) { continue; }
                // An event with no choices array but with a non-zero code or a message counts as a
                // provider error; the loop stops and the error is thrown after the stream is
                // closed and dumped.
                if (ev.optJSONArray("choices") == null) {
                    int bc = ev.optInt("code", 0);
                    String bm = ev.optString("msg", ev.optString("message", ""));
                    if (bc != 0 || bm.length() > 0) { bizErr = bc + " " + bm; break; }
                }
                // Cheap substring test before parsing usage; usage often arrives in a final chunk
                // with an empty choices array, which is why this runs before the choices check.
                if (data.indexOf("\"usage\"") >= 0) {
                    JSONObject u = ev.optJSONObject("usage");
                    if (u != null) { totalTokens += u.optLong("total_tokens", 0L); sawUsage = true; }
                }
                JSONArray choices = ev.optJSONArray("choices");
                if (choices == null || choices.length() == 0) continue;
                JSONObject ch0 = choices.optJSONObject(0);
                if (ch0 == null) continue;
                String fr = ch0.optString("finish_reason", "");
                // The last non-empty finish_reason seen in the stream wins.
                if (fr.length() > 0) finish = fr;
                JSONObject delta = ch0.optJSONObject("delta");
                if (delta == null) continue;
                String r = delta.isNull("reasoning_content") ? "" : delta.optString("reasoning_content", "");
                if (r.length() > 0) reasoning.append(r);
                String c = delta.isNull("content") ? "" : delta.optString("content", "");
                // Only content pieces reach the callback; reasoning is collected but not streamed.
                if (c.length() > 0) { content.append(c); if (cb != null) cb.onDelta(c); }
                JSONArray tc = delta.optJSONArray("tool_calls");
                // Each delta's tool_calls array is stored whole, and mergeToolCalls later joins
                // the fragments by index.
                if (tc != null) tcChunks.put(tc);
            }
        } finally { try { br.close(); } catch (Throwable ig) {} conn.disconnect(); }
        dumpRaw("stream", content.toString() + "||REASON||" + reasoning.toString() + "||TC||" + tcChunks.toString());
        // A provider error is thrown here, before the token estimate, so nothing is estimated for
        // it.
        if (bizErr != null) throw new Exception(bizErr);
        // The estimate is used only when no usage event was seen, so one stream is not counted
        // twice.
        if (!sawUsage) totalTokens += estimate(messages.toString(), content.toString());

        JSONObject out = new JSONObject();
        out.put("content", content.toString());
        out.put("finish_reason", finish);
        if (reasoning.length() > 0) out.put("reasoning", reasoning.toString());
        // A merge failure is only logged; the message is still returned with its content but
        // without tool_calls.
        if (tcChunks.length() > 0) {
            try {
                JSONArray merged = mergeToolCalls(tcChunks);
                if (merged.length() > 0) out.put("tool_calls", merged);
            } catch (Exception e) { Log.w("AiClient", "合并 tool_calls 失败: " + e.getMessage()); }
        }
        return out;
    }

    /** 把流式 delta 里的 tool_calls 片段合并成完整数组 */
    private JSONArray mergeToolCalls(JSONArray chunks) throws Exception {
        // Keys are the call index as a string, e.g. "0".
        JSONObject bucket = new JSONObject(); // index => tool_call 累计
        for (int i = 0; i < chunks.length(); i++) {
            JSONArray tc = chunks.optJSONArray(i);
            if (tc == null) continue;
            for (int j = 0; j < tc.length(); j++) {
                JSONObject part = tc.optJSONObject(j);
                if (part == null) continue;
                // A missing index defaults to 0, so fragments without an index all merge into the
                // first call.
                String idx = String.valueOf(part.optInt("index", 0));
                JSONObject fn = part.optJSONObject("function");
                JSONObject slot = bucket.optJSONObject(idx);
                // The first fragment for an index creates the slot with id, type function, name
                // and the initial arguments.
                if (slot == null) {
                    JSONObject ns = new JSONObject();
                    ns.put("id", part.optString("id", ""));
                    ns.put("type", "function");
                    JSONObject nf = new JSONObject();
                    nf.put("name", fn == null ? "" : fn.optString("name", ""));
                    nf.put("arguments", fn == null ? "" : fn.optString("arguments", ""));
                    ns.put("function", nf);
                    bucket.put(idx, ns);
                } else {
                    JSONObject sf = slot.optJSONObject("function");
                    if (fn != null) {
                        String nm = fn.optString("name", "");
                        if (nm.length() > 0) sf.put("name", nm);
                        if (fn.has("arguments")) {
                            // Later fragments append argument text, e.g. "{\"city\":" then
                            // "\"Paris\"}" gives "{\"city\":\"Paris\"}"; a non-empty name or id
                            // replaces the earlier value.
                            sf.put("arguments", sf.optString("arguments", "") + fn.optString("arguments", ""));
                        }
                    }
                    String idV = part.optString("id", "");
                    if (idV.length() > 0) slot.put("id", idV);
                }
            }
        }
        JSONArray arr = new JSONArray();
        // Calls are emitted in index order 0 to 31; slots with other indices are not emitted, and
        // neither are calls that never received a name.
        for (int k = 0; k < 32; k++) {
            JSONObject s = bucket.optJSONObject(String.valueOf(k));
            if (s == null) continue;
            JSONObject f = s.optJSONObject("function");
            if (f == null || f.optString("name", "").length() == 0) continue;
            // Empty arguments become "{}", so a call without arguments still carries a JSON object
            // string.
            if (f.optString("arguments", "").length() == 0) f.put("arguments", "{}");
            arr.put(s);
        }
        return arr;
    }

    // ===== 模型列表 =====

    /** GET {base}/models，返回 model id 列表 */
    public List<String> listModels() throws Exception {
        List<String> ids = new ArrayList<>();
        // There is no selfCheck here, so listing runs even with an empty key and then sends no
        // Authorization header.
        String raw = get(base + "/models");
        JSONObject root = new JSONObject(raw);
        checkBizError(root);
        // Reads the OpenAI-style data array; entries without a non-empty id are skipped, and a
        // missing array gives an empty list.
        JSONArray arr = root.optJSONArray("data");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject m = arr.optJSONObject(i);
                if (m == null) continue;
                String mid = m.optString("id", "");
                if (mid.length() > 0) ids.add(mid);
            }
        }
        return ids;
    }

    // ===== 视觉组装（纯函数） =====

    /** 模型名是否视觉模型。 */
    public static boolean visionModel(String model) {
        if (model == null) return false;
        // Case-insensitive substring match, e.g. "GPT-4o-mini" matches "gpt-4o"; any name that
        // contains a listed fragment counts, including short ones such as "o1".
        String m = model.toLowerCase();
        String[] patterns = new String[]{
            "gpt-4o", "gpt-4.1", "gpt-4-turbo", "gpt-4-vision", "o1", "o3", "o4",
            "claude-3", "claude-4", "sonnet", "opus", "haiku",
            "gemini",
            "qwen-vl", "qwen2-vl", "qwen2.5-vl", "qwen-omni", "glm-4v", "glm-4.1v",
            "internvl", "minicpm-v", "llava", "step-1v",
            "deepseek-vl", "janus", "yi-vision", "moonshot-v1-vision", "kimi-latest"
        };
        for (int i = 0; i < patterns.length; i++) if (m.indexOf(patterns[i]) >= 0) return true;
        return false;
    }

    /** 拼一条视觉 user 消息的 content（文本 + JPEG base64 图片）。 */
    public static Object visionContent(String text, String jpegB64) throws Exception {
        // Returns a JSONArray, typed as Object, with a text part followed by an image_url part;
        // jpegB64 must be bare base64, since the data URI prefix is added here.
        JSONArray parts = new JSONArray();
        JSONObject tp = new JSONObject();
        tp.put("type", "text"); tp.put("text", text);
        parts.put(tp);
        JSONObject ip = new JSONObject();
        ip.put("type", "image_url");
        JSONObject iu = new JSONObject();
        iu.put("url", "data:image/jpeg;base64," + jpegB64);
        ip.put("image_url", iu);
        parts.put(ip);
        return parts;
    }

    /** MCP 工具 schema（{name,description,inputSchema}）→ OpenAI 格式 tools 数组。 */
    public static JSONArray toOpenAiTools(JSONArray mcpTools) {
        // Null input gives an empty array; null entries, and entries that fail to convert, are
        // skipped.
        JSONArray out = new JSONArray();
        if (mcpTools == null) return out;
        for (int i = 0; i < mcpTools.length(); i++) {
            JSONObject t = mcpTools.optJSONObject(i);
            if (t == null) continue;
            try {
                JSONObject tool = new JSONObject();
                tool.put("type", "function");
                JSONObject fn = new JSONObject();
                fn.put("name", t.optString("name", ""));
                fn.put("description", t.optString("description", ""));
                Object params = t.opt("inputSchema");
                // A missing inputSchema becomes an empty parameters object.
                fn.put("parameters", params != null ? params : new JSONObject());
                tool.put("function", fn);
                out.put(tool);
            } catch (Exception ig) {}
        }
        return out;
    }

    // ===== 内部工具 =====

    private void checkBizError(JSONObject root) throws Exception {
        if (root == null) return;
        // An explicit non-null error field fails the call even when choices are present.
        if (root.has("error") && !root.isNull("error")) {
            throw new Exception("AI 返回错误: " + root.opt("error"));
        }
        int code = root.optInt("code", 0);
        String msg = root.optString("msg", root.optString("message", ""));
        boolean hasChoices = root.optJSONArray("choices") != null;
        // code or msg counts as an error only when there is no choices array, so a normal
        // completion that carries code 0 or a message field passes.
        if (!hasChoices && (code != 0 || msg.length() > 0)) {
            throw new Exception(code + " " + msg);
        }
    }

    /** 把原始响应/请求体写到 files/last_ai.txt 便于定位 HTTP 错。 */
    private void dumpRaw(String label, String raw) {
        try {
            Log.i("AiClient", label + " len=" + (raw == null ? 0 : raw.length()));
            // Fixed absolute path opened with append false, so each call replaces the previous
            // dump and only the last label and body are kept.
            File f = new File("/data/data/shop.LOCAmcp.xyz/files/last_ai.txt");
            FileOutputStream fo = new FileOutputStream(f, false);
            // The body is cut to its first 4000 characters, and a null body is written as "null".
            fo.write((label + "\n" + (raw == null ? "null" : (raw.length() > 4000 ? raw.substring(0, 4000) : raw))).getBytes("UTF-8"));
            fo.close();
        } catch (Throwable ig) {}
    }

    private static String cut(String s) {
        if (s == null) return "";
        // e.g. a 1000-char body becomes its first 300 chars plus "...".
        return s.length() > 300 ? s.substring(0, 300) + "..." : s;
    }

    private static long estimate(String in, String out) {
        long n = (in == null ? 0 : in.length()) + (out == null ? 0 : out.length());
        // e.g. 1000 input chars and 203 output chars give 1203 / 4 = 300 tokens; the result is
        // never less than 1.
        long t = n / 4;
        return t < 1 ? 1 : t;
    }

    /** 非流式 POST（带 1 次重试） */
    private String post(String url, String body) throws Exception {
        IOException last = null;
        // Two attempts with a 600 ms pause between them; only IOException is retried, so HTTP
        // errors, which postOnce throws as plain Exception, pass straight through.
        for (int i = 0; i < 2; i++) {
            try {
                return postOnce(url, body);
            } catch (IOException e) {
                last = e;
                if (i == 0) try { Thread.sleep(600); } catch (InterruptedException ig) {}
            }
        }
        throw last == null ? new Exception("AI 请求失败") : last;
    }

    private String postOnce(String url, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        cur = conn;
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(CONNECT_MS);
        conn.setReadTimeout(READ_MS);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        if (key.length() > 0) conn.setRequestProperty("Authorization", "Bearer " + key);
        OutputStream os = conn.getOutputStream();
        os.write(body.getBytes("UTF-8"));
        os.flush();
        os.close();
        int code = conn.getResponseCode();
        // Error bodies come from the error stream, and readAll turns a null stream into "".
        String resp = readAll(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
        if (code >= 400) throw new Exception("HTTP " + code + ": " + cut(resp));
        return resp;
    }

    private String get(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        cur = conn;
        conn.setConnectTimeout(CONNECT_MS);
        // Model listing uses a shorter 60 s read timeout, and the request method stays the default
        // GET.
        conn.setReadTimeout(60000);
        if (key.length() > 0) conn.setRequestProperty("Authorization", "Bearer " + key);
        int code = conn.getResponseCode();
        String resp = readAll(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
        if (code >= 400) throw new Exception("HTTP " + code + ": " + cut(resp));
        return resp;
    }

    /**
     * Reads to the end of the stream, closes it and decodes all bytes as UTF-8 in one step, so
     * multi-byte characters split across buffer reads decode correctly.
     */
    private static String readAll(InputStream is) throws Exception {
        if (is == null) return "";
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int len;
        while ((len = is.read(buf)) > 0) bo.write(buf, 0, len);
        is.close();
        return new String(bo.toByteArray(), "UTF-8");
    }

    /** 流式增量回调 */
    public interface StreamCb { void onDelta(String piece); }
}
