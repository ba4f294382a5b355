/*
 * Speaks text through the platform TextToSpeech engine, which starts up asynchronously. Until
 * onInit reports success, speak keeps only the latest text in pending, and onInit reads it out
 * once the engine is ready. Every utterance is queued with QUEUE_FLUSH, so a new text cuts off
 * whatever is still playing.
 */
package net;

import android.content.Context;
import android.speech.tts.TextToSpeech;

/** 朗读：系统 TextToSpeech，未就绪时先记下文字，就绪后再读。 */
public class NetTts {
    private TextToSpeech tts;
    private boolean ready = false;
    private String pending;

    public NetTts(Context ctx) {
        try {
            tts = new TextToSpeech(ctx.getApplicationContext(), new TextToSpeech.OnInitListener() {
                public void onInit(int status) {
                    synchronized (NetTts.this) {
                        ready = status == TextToSpeech.SUCCESS;
                        // This runs under the same lock as speak and stop, so text handed over
                        // during startup is read once and then cleared.
                        if (ready && pending != null) { say(pending); pending = null; }
                    }
                }
            });
        } catch (Throwable ignored) {}
    }

    public synchronized void speak(String text) {
        if (text == null || text.trim().length() == 0) return;
        if (ready) say(text);
        else pending = text;
    }

    public synchronized void stop() {
        pending = null;
        try { if (tts != null) tts.stop(); } catch (Throwable ignored) {}
    }

    private void say(String text) {
        try { tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "locamcp"); } catch (Throwable ignored) {}
    }
}
