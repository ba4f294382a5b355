/*
 * Robolectric tests of ChatActivity against the AI server. Each test starts from
 * Fixture.configured, so ChatCore is fresh. open builds the activity and fetches its ChatCore, and
 * send types into the input and clicks send. reply waits for the turn to end and renders the last
 * row through the adapter. The tests cover opening from the main screen, stopping with a second
 * send, ignoring blank input, and attaching a picture when a vision model is set.
 */
package ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import chat.ChatCore;
import data.Prefs;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import shop.LOCAmcp.xyz.R;
import testing.Fixture;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    Prefs p;
    ChatActivity act;
    /**
     * Looked up after the activity exists, because ChatCore.get takes a context; since configured
     * cleared the singleton, each test gets its own.
     */
    ChatCore core;

    @Before public void setUp() throws Exception { p = Fixture.configured(); }

    private void open(Intent it) {
        act = Robolectric.buildActivity(ChatActivity.class, it).setup().get();
        core = ChatCore.get(act);
    }

    private void send(String text) {
        ((EditText) act.findViewById(R.id.input)).setText(text);
        act.findViewById(R.id.send).performClick();
    }

    /** Waits for the turn to end and returns the text the list shows in its last row. */
    private String reply() {
        ListView list = act.findViewById(R.id.list);
        // The engine is idle, there are at least the user's row and a reply row, and the last
        // message no longer streams. Checking isBusy alone could read a reply that is only partly
        // streamed.
        Fixture.waitFor(() -> !core.isBusy() && list.getAdapter().getCount() >= 2
                && !((ChatCore.Msg) list.getAdapter().getItem(list.getAdapter().getCount() - 1)).streaming, 20000);
        ListAdapter ad = list.getAdapter();
        // The row is rendered through the adapter instead of read from the list's children, so it
        // works even if that row is not laid out on screen.
        return ((TextView) ad.getView(ad.getCount() - 1, null, list).findViewById(R.id.tvMsg)).getText().toString();
    }

    @Test public void openFromMainAndChat() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnChat).performClick();
        Intent it = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), it.getComponent().getClassName());
        open(it);
        // The AI server answers a message starting with 回复： with the text after it, so 你好 is
        // expected back.
        send("回复：你好");
        assertEquals("你好", reply());
        assertEquals(View.GONE, act.findViewById(R.id.emptyBox).getVisibility());
        // Setup started MainActivity's worker pool; draining it keeps its late posts out of the
        // next test.
        Fixture.drain(main);
    }

    @Test public void sendWhileBusyStopsAndBlankIsIgnored() {
        open(null);
        send("回复：停");
        assertTrue(core.isBusy());
        // A second click on send while a turn runs stops it instead of sending again.
        act.findViewById(R.id.send).performClick();
        assertFalse(core.isBusy());
        // Runs the looper for about 1.5 s of real time, giving a stopped turn a chance to post a
        // late reply. The counts of one then show that only the user's message remains.
        long end = System.currentTimeMillis() + 1500;
        Fixture.waitFor(() -> System.currentTimeMillis() > end, 5000);
        assertEquals(1, core.msgs.size());
        assertEquals(1, ((ListView) act.findViewById(R.id.list)).getAdapter().getCount());
        // Whitespace-only input starts no turn and adds no message.
        send("   ");
        assertFalse(core.isBusy());
        assertEquals(1, core.msgs.size());
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void attachPictureForVisionModel() {
        // Set before open, so the activity sees a vision model from the start.
        p.setAiModel(Fixture.VISION);
        open(null);
        act.findViewById(R.id.btnAttach).performClick();
        // The request is taken together with its result info, so receiveResult can answer that
        // same request.
        Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Native graphics mode lets compress produce real PNG bytes. These are served from a
        // made-up content URI through the shadow content resolver.
        Bitmap bm = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://pics/cat.png");
        shadowOf(act.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(View.VISIBLE, act.findViewById(R.id.attBox).getVisibility());
        assertEquals("cat.png", ((TextView) act.findViewById(R.id.attName)).getText().toString());
        send("看图");
        assertEquals(View.GONE, act.findViewById(R.id.attBox).getVisibility());
        // The reply reports the picture's size in bytes. The regex accepts any positive number,
        // because the encoded size is not fixed.
        assertTrue(reply().matches("图片大小：[1-9]\\d* 字节"));
    }
}
