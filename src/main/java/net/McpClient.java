/*
 * Sends JSON-RPC 2.0 requests by HTTP POST to one MCP endpoint and hands back the "result" object.
 * The public calls build params and go through rpc. rpc numbers each request and sends it through
 * post, which is the retry loop, and postOnce, which makes one HTTP exchange. parse then accepts
 * either a plain JSON body or server-sent-event data frames. The id counter is instance state, so
 * request ids rise per client from 1.
 */
package net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/** 极简 MCP 客户端：Streamable HTTP(JSON-RPC 2.0)。 */
public class McpClient {
    /**
     * Pre-incremented in rpc, so the first request carries id 1.
     */
    private int id = 0;
    private final String url, token;
    private final int connectMs, readMs;
    public McpClient(String url, String token, int connectMs, int readMs) {
        // A null url or token becomes an empty string, and an empty token means postOnce sends no
        // Authorization header.
        this.url = url == null ? "" : url.trim(); this.token = token == null ? "" : token.trim();
        this.connectMs = connectMs; this.readMs = readMs;
    }
    /**
     * Defaults are a 15 s connect timeout and a 120 s read timeout.
     */
    public McpClient(String url, String token) { this(url, token, 15000, 120000); }

    /**
     * Params are left out when null, and a response with no "result" object yields an empty object
     * rather than null, so callers can use opt accessors.
     */
    public JSONObject rpc(String method, JSONObject params) throws Exception {
        JSONObject req = new JSONObject();
        req.put("jsonrpc", "2.0"); req.put("id", ++id); req.put("method", method);
        if (params != null) req.put("params", params);
        String resp = post(url, req.toString());
        JSONObject j = parse(resp);
        // A JSON null "error" counts as no error.
        if (j.has("error") && !j.isNull("error"))
            throw new Exception("MCP 错误: " + j.opt("error"));
        JSONObject r = j.optJSONObject("result");
        return r == null ? new JSONObject() : r;
    }

    public JSONObject serverInfo() throws Exception {
        JSONObject p = new JSONObject();
        p.put("protocolVersion", "2024-11-05");
        p.put("capabilities", new JSONObject());
        JSONObject ci = new JSONObject(); ci.put("name", "LOCAmcp"); ci.put("version", "1.0");
        p.put("clientInfo", ci);
        return rpc("initialize", p);
    }

    public void initialize() throws Exception {
        // Failures of both steps are swallowed, so initialize never throws and a dead server only
        // shows up at the next call.
        try { serverInfo(); } catch (Exception ignore) {}
        try { // 通知（无 id）
            // A notification has no id, so whatever post returns is discarded.
            JSONObject n = new JSONObject(); n.put("jsonrpc", "2.0"); n.put("method", "notifications/initialized");
            post(url, n.toString());
        } catch (Exception ignore) {}
    }

    public JSONArray listTools() throws Exception {
        JSONObject r = rpc("tools/list", new JSONObject());
        JSONArray arr = r.optJSONArray("tools");
        return arr == null ? new JSONArray() : arr;
    }

    /** 按分组过滤/精简列举（group 为 "all" 时不传）。 */
    public JSONArray listTools(String group, boolean brief) throws Exception {
        JSONObject p = new JSONObject();
        // For example, null, "" or "all" sends no group, while "fs" sends {"group":"fs"}.
        if (group != null && group.length() > 0 && !"all".equals(group)) p.put("group", group);
        if (brief) p.put("brief", true);
        JSONObject r = rpc("tools/list", p);
        JSONArray arr = r.optJSONArray("tools");
        return arr == null ? new JSONArray() : arr;
    }

    public String callTool(String name, JSONObject args) throws Exception {
        JSONObject p = new JSONObject();
        // Null args are sent as an empty object, since the server receives "arguments" either way.
        p.put("name", name); p.put("arguments", args == null ? new JSONObject() : args);
        JSONObject r = rpc("tools/call", p);
        StringBuilder sb = new StringBuilder();
        JSONArray content = r.optJSONArray("content");
        // Joins the text of every content item of type "text" with no separator and skips other
        // item types.
        if (content != null) for (int i = 0; i < content.length(); i++) {
            JSONObject c = content.optJSONObject(i);
            if (c != null && "text".equals(c.optString("type")))
                sb.append(c.optString("text", ""));
        }
        // With no text to return, the raw result JSON is returned so the caller still sees
        // something.
        if (sb.length() == 0) sb.append(r.toString());
        // This runs after the fallback, so the prefix marks both text and raw-JSON results.
        if (r.optBoolean("isError", false)) sb.insert(0, "[工具返回错误] ");
        return sb.toString();
    }

    /** 解析响应：普通 JSON，或 SSE 的 data: 帧（取最后一个 JSON 帧）。 */
    private JSONObject parse(String resp) throws Exception {
        resp = resp == null ? "" : resp.trim();
        if (resp.length() == 0) {
            throw new Exception("MCP 返回为空（服务未启动？）");
        }
        // A body starting with "{" is parsed whole, and anything else is scanned as SSE.
        if (resp.startsWith("{")) return new JSONObject(resp);
        JSONObject last = null;
        for (String line : resp.split("\n")) {
            String t = line.trim();
            if (t.startsWith("data:")) {
                String d = t.substring(5).trim();
                // Each data frame holding a JSON object replaces the previous one, so with two
                // frames the second wins, while "[DONE]" and non-object payloads are skipped.
                if (d.length() > 0 && !"[DONE]".equals(d) && d.startsWith("{")) last = new JSONObject(d);
            }
        }
        if (last != null) return last;
        throw new Exception("无法解析 MCP 响应: " + cut(resp));
    }

    /**
     * 带重试：请求发出前的 IO 异常或 HTTP 5xx、连接拒绝/重置/超时等瞬时错误最多重试 8 次，间隔逐步加长。
     * 其它错误（如 HTTP 4xx）以及请求已发出后读响应失败（工具可能已执行）不重试，直接抛。
     */
    private String post(String url, String body) throws Exception {
        // Eight delays give nine attempts, with at most 14.4 s of sleep in total.
        final long[] backoff = {300, 600, 1000, 1500, 2000, 3000, 3000, 3000};
        Exception last = null;
        for (int attempt = 0; attempt <= backoff.length; attempt++) {
            try {
                return postOnce(url, body);
            } catch (IOException ioe) { // IO 异常 → 重试
                // postOnce wraps read-side failures, so a bare IOException here comes from
                // connecting or writing, before the request was fully sent.
                last = ioe;
            } catch (Exception e) {
                last = e;
                if (e.getCause() instanceof IOException) throw e; // 请求已发出、读响应失败 → 不重发
                String m = e.getMessage() == null ? "" : e.getMessage().toLowerCase();
                // Retry is decided by message text: "HTTP 503: ..." lowercases to contain "http 5"
                // and is retried, while "HTTP 404: ..." matches nothing and is thrown at once.
                boolean retryable = m.contains("http 5") || m.contains("refused")
                        || m.contains("reset") || m.contains("timed out") || m.contains("timeout")
                        || m.contains("unreachable") || m.contains("eof");
                if (!retryable) throw e; // 4xx 等真实错误 → 立刻抛，不重试
            }
            // There is no sleep after the final attempt.
            if (attempt < backoff.length) {
                // Restores the interrupt flag and stops retrying.
                try { Thread.sleep(backoff[attempt]); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); throw ie; }
            }
        }
        throw last == null ? new Exception("网络请求失败（已重试 " + backoff.length + " 次，服务可能还没起来）") : last;
    }

    private String postOnce(String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setConnectTimeout(connectMs);
        c.setReadTimeout(readMs);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("Accept", "application/json, text/event-stream");
        if (token.length() > 0) c.setRequestProperty("Authorization", "Bearer " + token);
        try {
            OutputStream os = c.getOutputStream();
            os.write(body.getBytes("UTF-8")); os.flush(); os.close();
            int code; String out;
            // 请求已发出：读响应时的 IO 异常包一层（原因留在 cause 里），post 见到就不再重发
            try {
                code = c.getResponseCode();
                // Codes of 400 or more read the error stream so its body can go into the message,
                // and a null stream becomes "" in readAll.
                InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
                out = readAll(is);
            } catch (IOException e) { throw new Exception(e.getMessage(), e); }
            // The "HTTP <code>" prefix is what post inspects to spot 5xx.
            if (code >= 400) throw new Exception("HTTP " + code + ": " + cut(out));
            return out; // 非错误码（含无正文）→ 原样返回
        } finally { c.disconnect(); } // 成功或失败都关掉连接和它的流
    }

    /**
     * Reads until read returns 0 or -1, closes the stream and decodes the bytes as UTF-8.
     */
    static String readAll(InputStream in) throws Exception {
        if (in == null) return "";
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] b = new byte[8192]; int n;
        while ((n = in.read(b)) > 0) bos.write(b, 0, n);
        in.close();
        return new String(bos.toByteArray(), "UTF-8");
    }

    /**
     * Flattens newlines and truncates to 300 characters plus "...", so a 450-character string
     * becomes 303 characters.
     */
    static String cut(String s) {
        if (s == null) return ""; s = s.replace("\n", " ");
        return s.length() > 300 ? s.substring(0, 300) + "..." : s;
    }
}
