/*
 * Full-screen chat over the ChatCore singleton that the floating window also uses. While the
 * activity is resumed it is a registered listener. Each callback is posted to the main thread,
 * where ChatCore's message list is copied into a local snapshot that MsgAdapter draws. The send
 * button sends text, optionally with one base64 JPEG attachment, or stops a running turn. Dialogs
 * switch sessions and models, and onConfirm blocks a worker thread until the user answers a
 * dangerous-tool prompt. onPause unregisters the listener and saves the session.
 */
package ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import chat.ChatCore;

import data.Prefs;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import layout.Dlg;
import layout.Skin;

import org.json.JSONArray;
import org.json.JSONObject;

import shop.LOCAmcp.xyz.R;

import util.Md;

/*
 * 全屏对话：与悬浮小窗共用同一个 ChatCore。
 */
public class ChatActivity extends Activity implements ChatCore.Listener {

    /**
     * Request code for the gallery pick; onActivityResult ignores results carrying any other code.
     */
    private static final int REQ_IMG = 1;

    private ChatCore core;
    private Prefs prefs;
    private ListView list;
    private MsgAdapter adapter;
    private EditText input;
    private ImageView send;
    private TextView tvTitle, attName;
    private LinearLayout emptyBox, attBox;
    /**
     * Non-null means an image is waiting to go out with the next message. setAttachment is the
     * only place that sets or clears it.
     */
    private String imgB64; // 待发送的图片（JPEG base64）

    /**
     * Main-thread copy of core.msgs that the adapter reads, so the list view never walks the
     * shared list while it is being changed.
     */
    private final List<ChatCore.Msg> local = new ArrayList<ChatCore.Msg>();
    /**
     * Listener callbacks may arrive on any thread, so every view update is posted through this
     * main-looper handler.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_chat);
        try { Skin.apply(this); Skin.applyAccentTree(getWindow().getDecorView()); } catch (Throwable ig) {}
        prefs = new Prefs(this);
        core = ChatCore.get(this);
        core.connect(false);

        list = findViewById(R.id.list);
        input = findViewById(R.id.input);
        send = findViewById(R.id.send);
        tvTitle = findViewById(R.id.tvTitle);
        emptyBox = findViewById(R.id.emptyBox);
        attBox = findViewById(R.id.attBox);
        attName = findViewById(R.id.attName);
        adapter = new MsgAdapter();
        list.setAdapter(adapter);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        });
        findViewById(R.id.btnSessions).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { showSessions(); }
        });
        findViewById(R.id.btnModel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { chooseModel(); }
        });
        findViewById(R.id.btnClear).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { core.clearMessages(); }
        });
        findViewById(R.id.btnAttach).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent it = new Intent(Intent.ACTION_GET_CONTENT);
                it.setType("image/*");
                // If no app can handle ACTION_GET_CONTENT for images, the throw is caught and only
                // a toast is shown.
                try { startActivityForResult(it, REQ_IMG); } catch (Throwable e) { toast("无法打开相册"); }
            }
        });
        findViewById(R.id.attClear).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { setAttachment(null, null); }
        });
        send.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 忙时当停止键；空输入忽略
                if (core.isBusy()) { core.stop(); return; }
                String t = input.getText().toString().trim();
                if (t.length() == 0) return;
                // The field is cleared before the send starts, so a long turn never leaves the
                // sent text in the input box.
                input.setText("");
                core.connect(false);
                // The image is taken and the attachment row cleared before sending, so the same
                // picture is not attached to the next message.
                if (imgB64 != null) { String img = imgB64; setAttachment(null, null); core.sendWithImage(t, img); }
                else core.send(t);
            }
        });
    }

    @Override protected void onResume() {
        super.onResume();
        core.addListener(this);
        // Callbacks were missed while paused, so the title, the send/stop icon and the list are
        // all refreshed from ChatCore here.
        tvTitle.setText(core.model());
        onBusy(core.isBusy());
        onData(true);
    }

    @Override protected void onPause() {
        super.onPause();
        core.removeListener(this);
        // Saving on pause lets the floating window and a later restart see the messages from this
        // screen.
        core.saveSession();
    }

    // ─────── 图片附件 ───────

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Ignores other request codes, cancelled picks and results that carry no URI.
        if (req != REQ_IMG || res != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            Bitmap bm = BitmapFactory.decodeStream(in);
            in.close();
            if (bm == null) { toast("图片读取失败"); return; }
            // 长边压到 1280 以内
            int w = bm.getWidth(), h = bm.getHeight(), max = Math.max(w, h);
            // Both sides are scaled by the same factor with integer math. For example, 4000×3000
            // becomes 4000·1280/4000 = 1280 by 3000·1280/4000 = 960.
            if (max > 1280) bm = Bitmap.createScaledBitmap(bm, w * 1280 / max, h * 1280 / max, true);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            // JPEG quality 85. NO_WRAP yields a single-line base64 string with no embedded
            // newlines.
            bm.compress(Bitmap.CompressFormat.JPEG, 85, bo);
            setAttachment(Base64.encodeToString(bo.toByteArray(), Base64.NO_WRAP), nameOf(uri));
        } catch (Throwable e) { toast("图片读取失败：" + e.getMessage()); }
    }

    private String nameOf(Uri uri) {
        try {
            // Asks the content provider for the display name first, then falls back to the URI's
            // last path segment, then to the literal "图片".
            Cursor c = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (c != null) {
                try { if (c.moveToFirst() && c.getString(0) != null) return c.getString(0); } finally { c.close(); }
            }
        } catch (Throwable ig) {}
        String s = uri.getLastPathSegment();
        return s == null ? "图片" : s;
    }

    private void setAttachment(String b64, String name) {
        imgB64 = b64;
        // The attachment row is shown only while an image is pending.
        attBox.setVisibility(b64 == null ? View.GONE : View.VISIBLE);
        attName.setText(name == null ? "" : name);
    }

    // ─────── 会话 / 模型 ───────

    private void showSessions() {
        // Saves the current session first, so its entry in the list reflects the latest messages.
        core.saveSession();
        JSONArray arr = core.sessions().list(core.doc());
        final List<String> items = new ArrayList<String>();
        final List<String> ids = new ArrayList<String>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject s = arr.optJSONObject(i);
            // Null entries are skipped in both lists together, so items and ids stay aligned by
            // position.
            if (s == null) continue;
            String id = s.optString("id");
            // The current session is marked with a dot, and the others are padded with a
            // full-width space so the titles line up. A missing title shows as "会话".
            items.add((id.equals(core.curId()) ? "● " : "　") + s.optString("title", "会话"));
            ids.add(id);
        }
        items.add("[+ 新建会话]");
        Dlg.builder(this).setTitle("会话列表")
                .setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        // The "new session" entry is always last. Any other index maps straight to
                        // ids, because the two lists were filled in step.
                        if (w == items.size() - 1) core.newSession();
                        else core.switchSession(ids.get(w));
                    }
                }).show();
    }

    private void chooseModel() {
        final List<String> items = new ArrayList<String>();
        items.add("主模型：" + prefs.aiModel());
        // The backup entry appears only when a backup model is set, so index 0 is always the main
        // model and the last index is always custom input.
        if (prefs.aiModel2().length() > 0) items.add("备用：" + prefs.aiModel2());
        items.add("自定义输入…");
        Dlg.builder(this).setTitle("切换模型（全局生效）")
                .setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        if (w == items.size() - 1) {
                            final EditText e = new EditText(ChatActivity.this);
                            e.setText(core.model());
                            Dlg.builder(ChatActivity.this).setTitle("模型名").setView(e)
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface d2, int w2) { setModel(e.getText().toString().trim()); }
                                    })
                                    .setNegativeButton("取消", null).show();
                        } else setModel(w == 0 ? prefs.aiModel() : prefs.aiModel2());
                    }
                }).show();
    }

    private void setModel(String m) {
        // A blank name, for example from an emptied custom-input field, changes nothing.
        if (m.length() == 0) return;
        core.setModel(m);
        tvTitle.setText(core.model());
    }

    // ─────── ChatCore.Listener（回调转到主线程）───────

    public void onAppend(int idx, String text, boolean done) { onData(true); }

    public void onData(final boolean scrollToEnd) {
        ui.post(new Runnable() { public void run() {
            // Copies under a lock on core.msgs, then lets the adapter redraw from the copy.
            // Whatever index or text onAppend received, the whole list is rebuilt.
            synchronized (core.msgs) { local.clear(); local.addAll(core.msgs); }
            adapter.notifyDataSetChanged();
            emptyBox.setVisibility(local.isEmpty() ? View.VISIBLE : View.GONE);
            // Jumps to the newest message when asked. onResume and every append ask for it.
            if (scrollToEnd && local.size() > 0) list.setSelection(local.size() - 1);
        }});
    }

    public void onBusy(final boolean b) {
        ui.post(new Runnable() { public void run() {
            // The same button acts as stop while busy, and its click handler checks isBusy for the
            // same reason.
            send.setImageResource(b ? R.drawable.ic_stop : R.drawable.ic_send);
        }});
    }

    public void onTitle(String t) {
        // Ignores the passed title and always shows the current model name.
        ui.post(new Runnable() { public void run() { tvTitle.setText(core.model()); } });
    }

    public void onToast(String msg) {
        // Messages starting with "__tts__" are speech requests rather than toasts.
        if (msg == null || msg.startsWith("__tts__")) return; // 朗读只在小窗里做
        toast(msg);
    }

    /** 在主线程弹确认框，在工作线程等待答复（最多 120 秒）；主线程调用直接拒绝。 */
    public boolean onConfirm(final String tool, final String args) {
        // The dialog needs the main thread to show and answer, so waiting here on the main thread
        // could never finish.
        if (Looper.myLooper() == Looper.getMainLooper()) return false;
        final java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
        // A one-element array lets the dialog's button callbacks write the answer back to this
        // waiting thread.
        final boolean[] ok = {false};
        ui.post(new Runnable() { public void run() {
            String a = args == null ? "" : args;
            // Long arguments are cut for the dialog. For example, a 300-character string shows its
            // first 260 characters plus "…".
            if (a.length() > 260) a = a.substring(0, 260) + "…";
            try {
                Dlg.builder(ChatActivity.this).setTitle("危险操作确认")
                        .setMessage("AI 想执行：" + tool + "\n参数：" + a)
                        .setCancelable(false)
                        .setPositiveButton("允许", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int w) { ok[0] = true; latch.countDown(); }
                        })
                        .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int w) { latch.countDown(); }
                        }).show();
            } catch (Throwable e) { latch.countDown(); }
        }});
        // A timeout or an interrupt falls through to the return, which is false unless Allow was
        // already pressed.
        try { latch.await(120, java.util.concurrent.TimeUnit.SECONDS); } catch (Exception e) {}
        return ok[0];
    }

    private void toast(final String s) {
        ui.post(new Runnable() { public void run() {
            Toast.makeText(ChatActivity.this, s, Toast.LENGTH_SHORT).show();
        }});
    }

    // ─────── 适配器 ───────

    private class MsgAdapter extends BaseAdapter {
        public int getCount() { return local.size(); }
        public Object getItem(int i) { return local.get(i); }
        public long getItemId(int i) { return i; }
        /**
         * Message types 0 to 3 map directly to view types, so a recycled view always has the right
         * layout and is never re-inflated.
         */
        public int getViewTypeCount() { return 4; }
        public int getItemViewType(int i) { return local.get(i).type; }

        public View getView(final int idx, View v, ViewGroup parent) {
            final ChatCore.Msg m = local.get(idx);
            // 消息类型：0 我，1 AI，2 工具，3 提示
            if (v == null) {
                int layout = m.type == 0 ? R.layout.item_msg_me
                        : m.type == 1 ? R.layout.item_msg_ai
                        : m.type == 2 ? R.layout.item_msg_tool : R.layout.item_msg_info;
                v = LayoutInflater.from(ChatActivity.this).inflate(layout, parent, false);
                // The skin is applied to the whole tree only when a view is inflated; the text
                // view is re-skinned on every bind.
                Skin.applyToTree(v);
            }
            TextView tv = v.findViewById(R.id.tvMsg);
            // AI 回复流式结束后才渲染 markdown
            tv.setText(m.type == 1 && !m.streaming ? Md.render(m.text) : m.text);
            // Only tool messages get a click, and the listener is reset on other types because
            // views are recycled. A tap expands when the text lacks "点收起" (the collapse hint),
            // meaning the message is currently collapsed, and collapses otherwise.
            tv.setOnClickListener(m.type != 2 ? null : new View.OnClickListener() {
                public void onClick(View vv) { core.toggleTool(idx, m.text.indexOf("点收起") < 0); }
            });
            Skin.applyView(tv);
            return v;
        }
    }
}
