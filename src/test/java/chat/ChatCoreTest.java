/*
 * Robolectric tests that drive ChatCore end to end against the configured Fixture. Each turn sends
 * a message and waits until the recording listener logs "busy false". The Rec listener logs append
 * and busy events and the name of every tool it is asked to confirm, and it always declines. The
 * tests check streamed and whole replies, tool messages, tool groups read anew each turn, consent
 * for dangerous tools, model fallback and request errors, images for vision models, and sessions
 * that survive a fresh ChatCore.
 */
package chat;

import static org.junit.Assert.*;

import data.Prefs;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import testing.Fixture;
import util.ErrMsg;

@RunWith(RobolectricTestRunner.class)
public class ChatCoreTest {
    Prefs p;
    ChatCore core;
    /**
     * Copy-on-write lists let the test thread read safely while callbacks add entries.
     */
    final List<String> ev = new CopyOnWriteArrayList<>(), asked = new CopyOnWriteArrayList<>();

    class Rec implements ChatCore.Listener {
        public void onAppend(int i, String t, boolean d) { ev.add("append " + i + " " + d + " " + t); }
        public void onData(boolean e) {}
        public void onBusy(boolean b) { ev.add("busy " + b); }
        public void onTitle(String t) {}
        public void onToast(String m) {}
        /**
         * Always declines, so any tool that needs consent is refused unless confirmation is turned
         * off.
         */
        public boolean onConfirm(String tool, String a) { asked.add(tool); return false; }
    }

    @Before public void setUp() throws Exception {
        p = Fixture.configured();
        core = ChatCore.get(RuntimeEnvironment.getApplication());
        core.addListener(new Rec());
    }

    private void turn(String text, String img) {
        // Clears the log so each turn's assertions see only that turn's events, then waits up to
        // 20 s for the turn to end.
        ev.clear();
        if (img == null) core.send(text); else core.sendWithImage(text, img);
        Fixture.waitFor(() -> ev.contains("busy false"), 20000);
    }

    private ChatCore.Msg last() { return core.msgs.get(core.msgs.size() - 1); }

    private String infos() {
        StringBuilder sb = new StringBuilder();
        // Collects only info messages (type 3), one per line, for the error and fallback checks.
        for (ChatCore.Msg m : core.msgs) if (m.type == 3) sb.append(m.text).append('\n');
        return sb.toString();
    }

    @Test public void plainReplyStreamedAndWhole() {
        // Runs both modes. Only streaming produces partial appends marked not done, and in both
        // modes busy goes true and then false exactly once.
        for (boolean stream : new boolean[]{true, false}) {
            p.setStreamOn(stream);
            turn("回复：好" + stream, null);
            ChatCore.Msg a = last();
            int i = core.msgs.indexOf(a);
            assertEquals(1, a.type);
            assertFalse(a.streaming);
            assertEquals("好" + stream, a.text);
            assertTrue(ev.contains("append " + i + " true 好" + stream));
            assertEquals(stream, ev.stream().anyMatch(s -> s.startsWith("append " + i + " false")));
            List<String> busy = new ArrayList<>();
            for (String s : ev) if (s.startsWith("busy")) busy.add(s);
            assertEquals(List.of("busy true", "busy false"), busy);
        }
    }

    @Test public void toolCallToggleAndDelete() throws Exception {
        File f = File.createTempFile("chat", ".txt");
        Files.write(f.toPath(), "秘密内容42".getBytes("UTF-8"));
        turn("请用 fs_read 读 " + f.getAbsolutePath(), null);
        // A tool call leaves two messages: the tool entry, then the reply with the result, so the
        // entry is second from the end.
        int idx = core.msgs.size() - 2;
        ChatCore.Msg t = core.msgs.get(idx);
        assertEquals(2, t.type);
        assertEquals("🔧 fs_read（点展开）", t.text);
        assertTrue(last().text, last().text.startsWith("工具结果：") && last().text.contains("秘密内容42"));

        ev.clear();
        // Expanding adds the file name and result and ends with the collapse hint. The change is
        // announced as an append with index -1.
        core.toggleTool(idx, true);
        assertTrue(t.text, t.text.contains(f.getName()) && t.text.contains("结果：") && t.text.contains("秘密内容42"));
        assertTrue(t.text.endsWith("（点收起）"));
        assertTrue(ev.contains("append -1 true "));
        core.toggleTool(idx, false);
        assertTrue(t.text.endsWith("（点展开）"));
        int n = core.msgs.size();
        ev.clear();
        // Deleting removes exactly that one message and sends an append event.
        core.deleteMsg(idx);
        assertEquals(n - 1, core.msgs.size());
        assertFalse(core.msgs.contains(t));
        assertTrue(ev.stream().anyMatch(s -> s.startsWith("append -1 ") || s.startsWith("append " + idx + " ")));
    }

    @Test public void changedGroupsReachTheNextTurn() throws Exception {
        File f = File.createTempFile("chat", ".txt");
        Files.write(f.toPath(), "分组内容".getBytes("UTF-8"));
        // With groups that leave out fs, the reply is only an echo. After switching to fs the next
        // turn runs fs_read, so groups are read again on every turn.
        p.setToolGroups("card,sys");
        turn("fs_read " + f.getAbsolutePath(), null);
        assertEquals("收到：fs_read " + f.getAbsolutePath(), last().text);
        p.setToolGroups("fs");
        turn("fs_read " + f.getAbsolutePath(), null);
        assertEquals(2, core.msgs.get(core.msgs.size() - 2).type);
        assertTrue(last().text, last().text.contains("分组内容"));
    }

    @Test public void dangerousToolNeedsConsent() throws Exception {
        // nanoTime gives a file name that does not exist yet, so its absence after the first turn
        // proves the write was blocked.
        File f = new File(System.getProperty("java.io.tmpdir"), "w" + System.nanoTime() + ".txt");
        String ask = "fs_write " + f.getAbsolutePath() + " 写入的字";
        turn(ask, null);
        assertFalse(f.exists());
        assertEquals(List.of("fs_write"), asked);
        assertTrue(last().text, last().text.contains("用户拒绝"));
        // With confirmation off the write runs without another prompt, so asked still holds one
        // entry.
        p.setConfirmDanger(false);
        turn(ask, null);
        assertEquals("写入的字", new String(Files.readAllBytes(f.toPath()), "UTF-8"));
        assertEquals(1, asked.size());
        f.delete();
    }

    @Test public void fallbackAndRequestErrors() {
        // An unknown model leaves an explained info message. A backup model with auto-fallback
        // then answers and is named in the info. A max-tokens value of 9000 makes the request
        // fail, leaving the explained HTTP 400 text as the last message.
        p.setAiModel("no-such-model");
        turn("回复：甲", null);
        assertTrue(infos(), infos().contains("模型名不存在"));
        p.setAiModel2(Fixture.MODEL);
        p.setAutoFallback(true);
        turn("回复：乙", null);
        assertTrue(infos(), infos().contains("备用模型 " + Fixture.MODEL));
        assertEquals("乙", last().text);
        p.setAiModel(Fixture.MODEL);
        p.setMaxTokens(9000);
        turn("回复：丙", null);
        assertEquals(3, last().type);
        assertEquals(ErrMsg.explain("HTTP 400: x"), last().text);
    }

    @Test public void imageOnlyToVisionModels() {
        // Sends 321 zero bytes. The vision model reports the size and the user message gets the
        // image marker. The plain model answers only the text, with a "not supported" info.
        String img = Base64.getEncoder().encodeToString(new byte[321]);
        p.setAiModel(Fixture.VISION);
        turn("看图", img);
        assertEquals("看图\n［图片］", core.msgs.get(core.msgs.size() - 2).text);
        assertEquals("图片大小：321 字节", last().text);
        p.setAiModel(Fixture.MODEL);
        turn("看图", img);
        assertTrue(infos(), infos().contains("不支持识图"));
        assertEquals("收到：看图", last().text);
    }

    @Test public void sessionsSavedSwitchedAndRestored() throws Exception {
        turn("回复：一", null);
        String id1 = core.curId();
        core.newSession();
        assertTrue(core.msgs.isEmpty());
        turn("回复：二", null);
        String id2 = core.curId();
        core.switchSession(id1);
        assertEquals("一", last().text);

        // A fresh Fixture setup makes ChatCore.get return a new instance. That instance restores
        // the current session id, its last message and both sessions, newest first and titled by
        // their first user text.
        Fixture.configured();
        ChatCore c2 = ChatCore.get(RuntimeEnvironment.getApplication());
        assertNotSame(core, c2);
        assertEquals(id1, c2.curId());
        assertEquals("一", c2.msgs.get(c2.msgs.size() - 1).text);
        JSONArray l = c2.sessions().list(c2.doc());
        assertEquals(2, l.length());
        assertEquals("回复：二", l.getJSONObject(0).getString("title"));
        c2.switchSession(id2);
        assertEquals("二", c2.msgs.get(c2.msgs.size() - 1).text);
    }
}
