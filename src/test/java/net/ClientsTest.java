/*
 * Tests AiClient and McpClient against Fixture servers and bare ServerSocket peers. It covers how
 * streamed tool-call pieces merge and how models are listed. It checks that HTTP and connection
 * failures map through ErrMsg.explain and that an in-stream provider error still closes the
 * connection. For MCP it covers SSE results, RPC errors, fast failure on 401 and no resend of a
 * timed-out tool call.
 */
package net;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import mcp.McpStandIn;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testing.Fixture;
import util.ErrMsg;

@RunWith(RobolectricTestRunner.class)
public class ClientsTest {
    private static JSONArray user(String t) throws Exception {
        return new JSONArray().put(new JSONObject().put("role", "user").put("content", t));
    }

    /**
     * Runs one request and returns the exception message; a request that succeeds fails the test.
     */
    private static String err(AiClient c, boolean stream) {
        try {
            if (stream) c.chatStream(user("hi"), null, null); else c.chat(user("hi"), null);
        } catch (Exception e) { return e.getMessage(); }
        throw new AssertionError("no error");
    }

    @Test public void aiStreamMergesToolCallsAndListsModels() throws Exception {
        Fixture.up();
        AiClient ai = new AiClient(Fixture.aiBase + "/", Fixture.KEY, Fixture.MODEL);
        JSONArray tools = AiClient.toOpenAiTools(new McpClient(Fixture.mcpUrl, "").listTools());
        // The streamed tool-call pieces are merged into one call with its name, JSON arguments and
        // a tool_calls finish reason.
        JSONObject m = ai.chatStream(user("用 fs_read 读 /etc/hostname"), tools, null);
        JSONArray tc = m.getJSONArray("tool_calls");
        assertEquals(1, tc.length());
        assertEquals("fs_read", tc.getJSONObject(0).getJSONObject("function").getString("name"));
        assertEquals("/etc/hostname", new JSONObject(tc.getJSONObject(0).getJSONObject("function").getString("arguments")).getString("path"));
        assertEquals("tool_calls", m.getString("finish_reason"));
        StringBuilder pieces = new StringBuilder();
        // The callback receives text chunks that join into exactly the final content.
        assertEquals("你好世界", ai.chatStream(user("回复：你好世界"), null, pieces::append).getString("content"));
        assertEquals("你好世界", pieces.toString());
        assertEquals(Arrays.asList(Fixture.MODEL, Fixture.VISION), ai.listModels());
    }

    @Test public void aiErrorsExplained() throws Exception {
        Fixture.up();
        String e = err(new AiClient(Fixture.aiBase, Fixture.KEY, "no-such-model"), false);
        assertTrue(e, e.startsWith("HTTP 404: "));
        assertTrue(ErrMsg.explain(e).startsWith("模型名不存在"));
        e = err(new AiClient(Fixture.aiBase, "sk-wrong", Fixture.MODEL), true);
        assertTrue(e, e.startsWith("HTTP 401: "));
        assertTrue(ErrMsg.explain(e).startsWith("API Key 无效"));
        AiClient big = new AiClient(Fixture.aiBase, Fixture.KEY, Fixture.MODEL);
        // One token above the fixture's output limit makes the provider reject the request with
        // 400.
        big.maxTokens = Fixture.MAX_OUT + 1;
        assertTrue(ErrMsg.explain(err(big, false)).startsWith("请求被拒绝（400"));
        e = err(new AiClient("https://api.example.com/v1", "", "m"), false);
        // An empty key with this remote base fails with the marker "unfilled-key", which
        // ErrMsg.explain turns into a fill-in prompt.
        assertEquals("unfilled-key", e);
        assertTrue(ErrMsg.explain(e).startsWith("还没填 API Key"));
        // Closing the socket frees the port, so connecting to it is refused, and that is explained
        // as not reaching the MCP module.
        int port; try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        assertTrue(ErrMsg.explain(err(new AiClient("http://127.0.0.1:" + port + "/v1", "", "m"), false)).startsWith("连不上 MCP 模块"));
        // A provider error in the stream: the client still closes its connection.
        try (ServerSocket s = new ServerSocket(0)) {
            boolean[] closed = {false};
            Thread t = new Thread(() -> {
                try (Socket c = s.accept()) {
                    // Sends one SSE event holding a provider error, then reads until the client
                    // hangs up. End of stream or a reset sets closed; a 5 s silence leaves it
                    // false.
                    c.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: text/event-stream\r\n\r\ndata: {\"code\":1301,\"msg\":\"blocked\"}\n\n".getBytes("UTF-8"));
                    c.setSoTimeout(5000);
                    try { while (c.getInputStream().read() != -1) {} closed[0] = true; }
                    catch (java.net.SocketTimeoutException x) {} catch (java.io.IOException x) { closed[0] = true; }
                } catch (Exception x) {}
            });
            t.start();
            // The error message is built from the event's code and msg fields.
            assertEquals("1301 blocked", err(new AiClient("http://127.0.0.1:" + s.getLocalPort() + "/v1", "", "m"), true));
            t.join();
            assertTrue(closed[0]);
        }
    }

    @Test public void mcpSseErrorsAndNoRetryOn4xx() throws Exception {
        Fixture.up();
        // callTool returns the result content taken from an SSE response.
        assertEquals("{\"content\":\"x\"}", new McpClient(Fixture.sse("{\"content\":\"x\"}"), "").callTool("fs_read", null));
        try { new McpClient(Fixture.mcpUrl, "").rpc("no/such", null); fail(); }
        catch (Exception e) { assertTrue(e.getMessage(), e.getMessage().startsWith("MCP 错误")); }
        McpStandIn locked = McpStandIn.start(0, "tok", null, null);
        try {
            // The right token lists six tools, while a wrong one fails with 401 in under 2 s,
            // showing that a 4xx is not retried.
            assertEquals(6, new McpClient(locked.url(), "tok").listTools().length());
            long t0 = System.currentTimeMillis();
            try { new McpClient(locked.url(), "bad").listTools(); fail(); }
            catch (Exception e) { assertTrue(e.getMessage(), e.getMessage().startsWith("HTTP 401")); }
            assertTrue(System.currentTimeMillis() - t0 < 2000);
        } finally { locked.stop(); }
        // A tool call whose answer outlasts the read timeout is not sent again.
        try (ServerSocket s = new ServerSocket(0)) {
            AtomicInteger n = new AtomicInteger();
            Thread t = new Thread(() -> { try { while (true) { s.accept(); n.incrementAndGet(); } } catch (Exception e) {} });
            t.setDaemon(true);
            t.start();
            // The server accepts and never answers. With the short timeouts passed here the call
            // times out, and a single accepted connection shows it was not sent again.
            try { new McpClient("http://127.0.0.1:" + s.getLocalPort() + "/mcp", "", 1000, 300).callTool("fs_write", null); fail(); }
            catch (Exception e) { assertTrue(e.getMessage(), ErrMsg.explain(e.getMessage()).startsWith("请求超时")); }
            assertEquals(1, n.get());
        }
    }
}
