// Stand-in for an OpenAI-compatible AI server, which can't be had here; used by the tests and the start.
// Listens on 127.0.0.1; every reply is computed from the request's messages and tools.
package ai;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AiStandIn {
    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final AtomicInteger seq = new AtomicInteger();
    private final String key;
    private final int maxOutput;
    private final List<String> models;

    private AiStandIn(int port, String key, int maxOutput, String... models) throws IOException {
        this.key = key == null ? "" : key;
        this.maxOutput = maxOutput;
        this.models = Arrays.asList(models);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/models", ex -> guard(ex, () -> models(ex)));
        server.createContext("/v1/chat/completions", ex -> guard(ex, () -> chat(ex)));
        server.setExecutor(pool);
        server.start();
    }

    public static AiStandIn start(int port, String key, int maxOutput, String... models) throws IOException {
        return new AiStandIn(port, key, maxOutput, models);
    }

    public int port() { return server.getAddress().getPort(); }
    public String base() { return "http://127.0.0.1:" + port() + "/v1"; }
    public void stop() { server.stop(0); pool.shutdownNow(); }

    interface Body { void run() throws Exception; }

    // Key check first, then the handler; anything thrown becomes a 400.
    private void guard(HttpExchange ex, Body b) throws IOException {
        try {
            if (key.length() > 0 && !("Bearer " + key).equals(ex.getRequestHeaders().getFirst("Authorization")))
                error(ex, 401, "Invalid API key", "invalid_api_key");
            else b.run();
        } catch (Exception e) {
            // Any failure in a handler, including malformed JSON, is answered as 400 here, where
            // the OpenAI API answers its own server faults with 5xx codes.
            try { error(ex, 400, "bad request: " + e.getMessage(), "invalid_request"); } catch (Exception ignore) {}
        }
    }

    private void models(HttpExchange ex) throws Exception {
        JSONArray data = new JSONArray();
        // Model entries carry only id and object, without the created and owned_by fields the
        // OpenAI API includes.
        for (String m : models) data.put(new JSONObject().put("id", m).put("object", "model"));
        send(ex, 200, "application/json", new JSONObject().put("object", "list").put("data", data).toString());
    }

    private void chat(HttpExchange ex) throws Exception {
        JSONObject req = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String model = req.optString("model");
        if (!models.contains(model)) { error(ex, 404, "The model `" + model + "` does not exist", "model_not_found"); return; }
        if (req.optInt("max_tokens", 0) > maxOutput) {
            error(ex, 400, "max_tokens " + req.optInt("max_tokens") + " exceeds the model's output limit " + maxOutput, "invalid_value");
            return;
        }
        JSONArray msgs = req.optJSONArray("messages");
        if (msgs == null) msgs = new JSONArray();
        String text = "";
        JSONObject call = null;   // a tool call {id, type, function:{name, arguments}}
        JSONObject last = msgs.optJSONObject(msgs.length() - 1);
        if (last != null && "tool".equals(last.optString("role"))) {
            text = "工具结果：" + cut(last.optString("content"), 500);
        } else {
            String user = "", image = null;
            for (int i = msgs.length() - 1; i >= 0; i--) {
                JSONObject m = msgs.optJSONObject(i);
                if (m == null || !"user".equals(m.optString("role"))) continue;
                JSONArray parts = m.optJSONArray("content");
                if (parts == null) user = m.optString("content");
                else for (int j = 0; j < parts.length(); j++) {
                    JSONObject pt = parts.optJSONObject(j);
                    if (pt == null) continue;
                    if ("text".equals(pt.optString("type"))) user += pt.optString("text");
                    JSONObject iu = pt.optJSONObject("image_url");
                    if ("image_url".equals(pt.optString("type")) && iu != null) image = iu.optString("url");
                }
                break;
            }
            // The reply is not generated. A tool is called when its name appears in the user text,
            // an image gets its decoded byte count, and any other text is echoed back.
            String fn = toolNamed(req.optJSONArray("tools"), user);
            if (image != null) {
                text = "图片大小：" + Base64.getMimeDecoder().decode(image.substring(image.indexOf(',') + 1)).length + " 字节";
            } else if (fn != null) {
                call = new JSONObject().put("id", "call_" + seq.incrementAndGet()).put("type", "function")
                    .put("function", new JSONObject().put("name", fn).put("arguments", args(fn, user).toString().replace("\\/", "/"))); // plain slashes, as models write them
            } else {
                text = user.startsWith("回复：") ? user.substring(3) : "收到：" + user;
            }
        }
        String finish = call == null ? "stop" : "tool_calls";
        // Usage is estimated as JSON length over four, at least 1, not counted with a tokenizer as
        // in the OpenAI API.
        int pt = Math.max(1, msgs.toString().length() / 4);
        int ct = Math.max(1, (text.length() + (call == null ? 0 : call.toString().length())) / 4);
        JSONObject usage = new JSONObject().put("prompt_tokens", pt).put("completion_tokens", ct).put("total_tokens", pt + ct);
        String id = "chatcmpl-" + seq.incrementAndGet();

        if (!req.optBoolean("stream", false)) {
            JSONObject msg = new JSONObject().put("role", "assistant").put("content", call == null ? text : JSONObject.NULL);
            if (call != null) msg.put("tool_calls", new JSONArray().put(call));
            JSONObject choice = new JSONObject().put("index", 0).put("message", msg).put("finish_reason", finish);
            send(ex, 200, "application/json", new JSONObject().put("id", id).put("object", "chat.completion")
                .put("model", model).put("choices", new JSONArray().put(choice)).put("usage", usage).toString());
            return;
        }
        // SSE: content in 3+ pieces, or the tool call split into a head fragment and argument tails
        ex.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream os = ex.getResponseBody()) {
            if (call == null) {
                int n = Math.max(3, text.length() / 8), step = Math.max(1, (text.length() + n - 1) / n);
                for (int i = 0, k = 0; k < 3 || i < text.length(); i += step, k++) {
                    String piece = i < text.length() ? text.substring(i, Math.min(text.length(), i + step)) : "";
                    JSONObject d = new JSONObject().put("content", piece);
                    if (k == 0) d.put("role", "assistant");
                    event(os, chunk(id, model, d, null));
                }
            } else {
                String a = call.getJSONObject("function").getString("arguments");
                int h = a.length() / 3;
                JSONObject head = new JSONObject().put("index", 0).put("id", call.get("id")).put("type", "function")
                    .put("function", new JSONObject().put("name", call.getJSONObject("function").get("name")).put("arguments", a.substring(0, h)));
                event(os, chunk(id, model, new JSONObject().put("role", "assistant").put("tool_calls", new JSONArray().put(head)), null));
                for (String tail : new String[]{a.substring(h, 2 * h), a.substring(2 * h)})
                    event(os, chunk(id, model, new JSONObject().put("tool_calls", new JSONArray().put(new JSONObject().put("index", 0)
                        .put("function", new JSONObject().put("arguments", tail)))), null));
            }
            // Usage always rides on the finish chunk. The OpenAI API sends it only when
            // stream_options.include_usage is set, and then in a separate final chunk with empty
            // choices.
            event(os, chunk(id, model, new JSONObject(), finish).put("usage", usage));
            os.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    // The first offered function whose name the user text contains.
    private static String toolNamed(JSONArray tools, String user) {
        if (tools == null) return null;
        for (int i = 0; i < tools.length(); i++) {
            JSONObject f = tools.optJSONObject(i) == null ? null : tools.optJSONObject(i).optJSONObject("function");
            String n = f == null ? "" : f.optString("name");
            if (n.length() > 0 && user.contains(n)) return n;
        }
        return null;
    }

    // fs_read: the first "/..." token; fs_write: that path and the text after it; others: {}.
    private static JSONObject args(String fn, String user) throws Exception {
        JSONObject a = new JSONObject();
        if (!fn.equals("fs_read") && !fn.equals("fs_write")) return a;
        String path = "";
        for (String t : user.split("\\s+")) if (t.startsWith("/")) { path = t; break; }
        a.put("path", path);
        if (fn.equals("fs_write"))
            a.put("content", path.length() == 0 ? "" : user.substring(user.indexOf(path) + path.length()).trim());
        return a;
    }

    private static JSONObject chunk(String id, String model, JSONObject delta, String finish) throws Exception {
        JSONObject c = new JSONObject().put("index", 0).put("delta", delta).put("finish_reason", finish == null ? JSONObject.NULL : finish);
        return new JSONObject().put("id", id).put("object", "chat.completion.chunk").put("model", model)
            .put("choices", new JSONArray().put(c));
    }

    private static void event(OutputStream os, JSONObject json) throws IOException {
        os.write(("data: " + json + "\n\n").getBytes(StandardCharsets.UTF_8));
        os.flush();
    }

    private static String cut(String s, int n) { return s.length() > n ? s.substring(0, n) : s; }

    private static void error(HttpExchange ex, int code, String msg, String c) throws Exception {
        JSONObject e = new JSONObject().put("message", msg).put("type", "invalid_request_error").put("code", c);
        send(ex, code, "application/json", new JSONObject().put("error", e).toString());
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }
}
