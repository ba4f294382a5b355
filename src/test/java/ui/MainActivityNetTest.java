/*
 * Robolectric tests of MainActivity's slow network paths, with waits of up to 60 s. dead makes a
 * loopback address where nothing listens, and t reads a TextView's text. The first test switches a
 * working MCP address to a dead one and waits for the offline hint. The second opens the screen
 * with an empty and with a dead saved address, and expects detection to find the module at SCANNED
 * and save it.
 */
package ui;

import static org.junit.Assert.*;

import android.widget.TextView;
import data.Prefs;
import java.net.ServerSocket;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import shop.LOCAmcp.xyz.R;
import testing.Fixture;

/** The main screen's slow network paths: a dead MCP address (McpClient retries ~15 s) and the port scan. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityNetTest {
    /**
     * Matches only when Fixture.up got port 5399; after its fallback to a free port, the scan test
     * fails.
     */
    static final String SCANNED = "http://127.0.0.1:5399/mcp";
    Prefs p;

    @Before public void up() throws Exception { p = Fixture.configured(); }

    static String dead() throws Exception {
        // Binding port 0 picks a free port, and closing the socket on return leaves nothing
        // listening there.
        try (ServerSocket s = new ServerSocket(0)) { return "http://127.0.0.1:" + s.getLocalPort() + "/mcp"; }
    }
    static String t(MainActivity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    @Test public void testMcpOfflineShowsHint() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fixture.waitFor(() -> t(a, R.id.tvModule).startsWith("模块：" + mcp.McpStandIn.NAME) && t(a, R.id.tvStatus).contains("工具"), 20000);
        long settle = System.currentTimeMillis() + 1500; // let the refreshes queued at open finish on the live address
        Fixture.waitFor(() -> System.currentTimeMillis() > settle, 5000);
        String d = dead();
        ((TextView) a.findViewById(R.id.etMcp)).setText(d);
        a.findViewById(R.id.btnTestMcp).performClick();
        // Testing saves the typed address at once, before the slow retries finish.
        assertEquals(d, p.mcpUrl());
        Fixture.waitFor(() -> t(a, R.id.tvStatus).startsWith("连不上 MCP 模块"), 40000);
        Fixture.drain(a);
    }

    /** Both cases at once (each waits out the scan): an empty and a dead saved address. */
    @Test public void detectionAtOpenFindsModuleAndSavesIt() throws Exception {
        // Both activities run their scans at the same time, so the waits below add up to about one
        // scan, not two.
        p.setMcpUrl("");
        MainActivity empty = Robolectric.buildActivity(MainActivity.class).setup().get();
        p.setMcpUrl(dead());
        MainActivity gone = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (MainActivity a : new MainActivity[] {empty, gone}) {
            Fixture.waitFor(() -> t(a, R.id.tvStatus).contains("在线 ｜ 工具"), 60000);
            assertEquals(SCANNED, t(a, R.id.etMcp));
            assertTrue(t(a, R.id.tvModule), t(a, R.id.tvModule).startsWith("模块：" + mcp.McpStandIn.NAME));
        }
        // Both screens save the same address, so the shared Prefs ends with SCANNED whichever
        // finished last.
        assertEquals(SCANNED, p.mcpUrl());
        Fixture.drain(empty); Fixture.drain(gone);
    }
}
