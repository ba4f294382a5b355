/*
 * Checks Prefs defaults, persistence across instances and encrypted API-key storage, including
 * what happens when the key store is cleared. A second test checks how ModuleCtl reports root and
 * status in this environment.
 */
package data;

import static org.junit.Assert.*;

import android.content.Context;
import keystore.StandInKeyStore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import testing.Fixture;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {
    @Test public void settingsAndEncryptedKeys() throws Exception {
        Fixture.up();
        Context c = RuntimeEnvironment.getApplication();
        Prefs p = new Prefs(c);
        assertEquals("http://127.0.0.1:5399/mcp", p.mcpUrl());
        assertEquals("all", p.toolGroups());
        assertEquals(8192, p.maxTokens());
        p.setToolGroups("fs,card"); p.setMaxTokens(4096);
        p.setAiKey("sk-secret-42");
        String raw = c.getSharedPreferences("locamcp", 0).getString("ai_key", "");
        // The stored value contains a separator and not the plaintext key, so the key is not
        // written as is.
        assertTrue(raw, raw.contains(":") && !raw.contains("sk-secret"));
        Prefs q = new Prefs(c);
        assertEquals("fs,card", q.toolGroups());
        assertEquals(4096, q.maxTokens());
        assertEquals("sk-secret-42", q.aiKey());
        // Keys are kept per host, and an unknown host yields an empty string.
        p.setAiKeyByHost("api.deepseek.com", "k1"); p.setAiKeyByHost("api.openai.com", "k2");
        assertEquals("k1", q.aiKeyByHost("api.deepseek.com"));
        assertEquals("k2", q.aiKeyByHost("api.openai.com"));
        assertEquals("", q.aiKeyByHost("other.host"));
        assertFalse(q.keyNeedReset());
        // After the key store is cleared, the saved key cannot be read back. aiKey returns empty
        // and keyNeedReset stays set until it is cleared explicitly.
        StandInKeyStore.clear();
        assertEquals("", q.aiKey());
        assertTrue(q.keyNeedReset());
        q.clearKeyNeedReset();
        assertFalse(q.keyNeedReset());
        assertEquals("api.deepseek.com", Prefs.hostOf("https://api.deepseek.com/v1"));
        // hostOf returns empty for both unparseable and null input.
        assertEquals("", Prefs.hostOf("not a url"));
        assertEquals("", Prefs.hostOf(null));
    }

    @Test public void moduleCtl() {
        assertTrue(ModuleCtl.hasRoot());
        // Here the status command fails, and the status text reports the exit code.
        assertTrue(ModuleCtl.status(), ModuleCtl.status().startsWith("执行失败：退出码"));
    }
}
