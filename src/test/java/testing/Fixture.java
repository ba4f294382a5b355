/*
 * Shared host setup for the Robolectric tests. up starts the MCP and AI servers at most once per
 * JVM and publishes their addresses through system properties. configured resets the ChatCore
 * singleton and points a fresh Prefs at those servers. drain stops a MainActivity's worker pool
 * between tests, waitFor runs the main looper until a condition holds, and sse serves a fixed
 * event-stream reply. mcpUrl and aiBase are filled only by up, so tests call configured or up
 * before reading them.
 */
package testing;

import ai.AiStandIn;
import android.content.Context;
import android.os.Looper;
import data.Prefs;
import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import keystore.StandInKeyStore;
import mcp.McpStandIn;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Host setup shared by the tests and the start: the stand-ins on loopback and the keystore provider. */
public final class Fixture {
    /**
     * These values go to AiStandIn.start; the tests compare screen text and saved settings against
     * them.
     */
    public static final String KEY = "sk-test", MODEL = "plain-chat", VISION = "gpt-4o-mini";
    public static final int MAX_OUT = 8192;
    /**
     * Static and null until up runs; every test class reads the same two addresses.
     */
    public static String mcpUrl, aiBase;

    /** Starts the stand-ins once per JVM (the MCP one on the module's default port). */
    public static synchronized void up() throws Exception {
        // The keystore install runs on every call, outside the once-only guard below.
        StandInKeyStore.install();
        // A system property marks that the servers are up, not a static field: properties are
        // JVM-wide, so a fresh load of this class in another Robolectric class loader still sees
        // them and starts nothing twice.
        if (System.getProperty("standin.mcp") == null) {
            File tc = new File(System.getProperty("java.io.tmpdir"), "locamcp-toolchain");
            McpStandIn m;
            // Port 5399 is tried first because MainActivityNetTest's scan expects the module
            // there. If the port is taken, port 0 gets a free one, and that scan test then cannot
            // find it.
            try { m = McpStandIn.start(5399, "", tc, "9.9.9"); } catch (java.net.BindException e) { m = McpStandIn.start(0, "", tc, "9.9.9"); }
            System.setProperty("standin.mcp", m.url());
            System.setProperty("standin.ai", AiStandIn.start(0, KEY, MAX_OUT, MODEL, VISION).base());
        }
        mcpUrl = System.getProperty("standin.mcp");
        aiBase = System.getProperty("standin.ai");
    }

    /** Stand-ins up, a fresh chat engine for this test's app, and the app's settings pointed at them. */
    public static Prefs configured() throws Exception {
        up();
        // Clears ChatCore's private static inst, so the next ChatCore.get builds a new engine for
        // this test's application instead of reusing one from an earlier test.
        java.lang.reflect.Field f = chat.ChatCore.class.getDeclaredField("inst");
        f.setAccessible(true);
        f.set(null, null);
        Context c = RuntimeEnvironment.getApplication();
        Prefs p = new Prefs(c);
        p.setMcpUrl(mcpUrl); p.setAiUrl(aiBase); p.setAiKey(KEY); p.setAiModel(MODEL);
        // With first run marked done, MainActivity does not show its welcome dialog;
        // firstRunGuideOpensTutorial turns it back off to test that dialog.
        p.setFirstRunDone(true);
        return p;
    }

    /** Stops a MainActivity's worker pool as its onDestroy does and waits for it, so that no post of one test lands in the next one's setup. */
    public static void drain(android.app.Activity a) throws Exception {
        // Reads the activity's private pool field; an activity class without that field makes
        // getDeclaredField throw NoSuchFieldException.
        java.lang.reflect.Field f = a.getClass().getDeclaredField("pool");
        f.setAccessible(true);
        java.util.concurrent.ExecutorService pool = (java.util.concurrent.ExecutorService) f.get(a);
        // shutdownNow interrupts running workers and drops queued tasks. Waiting up to 60 s makes
        // sure no worker posts to the main looper after the test ends; if one is still busy, the
        // test fails.
        pool.shutdownNow();
        if (!pool.awaitTermination(60, java.util.concurrent.TimeUnit.SECONDS)) throw new AssertionError("pool still busy");
    }

    /** Runs the main looper (moving its clock with the real one) until the condition holds. */
    public static void waitFor(BooleanSupplier cond, long ms) {
        // The deadline is wall-clock time, while idleFor moves Robolectric's clock. Both advance
        // together, so delayed posts and real worker threads both make progress.
        long end = System.currentTimeMillis() + ms;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The condition is checked after idling, so results posted by finished workers are
            // seen. It is also checked before the deadline test, so a condition that turns true at
            // the deadline still passes.
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** A loopback MCP answering every request as text/event-stream: a stale frame, then a tool result whose text is given, then [DONE]. Returns its address. */
    public static String sse(String text) throws Exception {
        // JSONObject.quote escapes the text and adds the quotes, so any text gives a valid
        // JSON-RPC result frame with id 1.
        String r = "{\"jsonrpc\":\"2.0\",\"id\":1,\"result\":{\"content\":[{\"type\":\"text\",\"text\":" + org.json.JSONObject.quote(text) + "}]}}";
        // The reply bytes are built once and sent unchanged for every request, which lets
        // sendResponseHeaders send the exact length.
        byte[] b = ("event: message\ndata: {\"jsonrpc\":\"2.0\",\"id\":0,\"result\":{}}\n\ndata: " + r + "\n\ndata: [DONE]\n\n").getBytes("UTF-8");
        com.sun.net.httpserver.HttpServer s = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", ex -> {
            // The request body is read fully and ignored, so the client's write completes before
            // the reply is sent.
            ex.getRequestBody().readAllBytes();
            ex.getResponseHeaders().set("Content-Type", "text/event-stream");
            ex.sendResponseHeaders(200, b.length);
            try (java.io.OutputStream o = ex.getResponseBody()) { o.write(b); }
        });
        s.start();
        // Port 0 lets the OS pick a free port. The returned address carries that port plus /mcp,
        // although the context at / answers every path.
        return "http://127.0.0.1:" + s.getAddress().getPort() + "/mcp";
    }
}
