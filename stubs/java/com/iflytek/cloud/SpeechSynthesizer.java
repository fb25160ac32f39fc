// Stand-in for the iFlytek speech SDK (its cloud service, microphone and speaker), served by no registry here.
// The cloud answers with the whole text at once; the speaker plays one character a step.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechSynthesizer extends SpeechEngine {
    static final long STEP_MS = 200;

    private SynthesizerListener listener;
    private String text;
    private int played;
    private boolean paused;

    public static SpeechSynthesizer createSynthesizer(Context context, InitListener listener) {
        return create(new SpeechSynthesizer(), listener);
    }

    public int startSpeaking(String text, SynthesizerListener listener) {
        stopSpeaking();
        if (text == null || text.isEmpty()) {
            return SpeechError.EMPTY_TEXT;
        }
        this.text = text;
        this.listener = listener;
        played = -1;
        handler.post(this::play);
        return 0;
    }

    private void play() {
        if (played < 0) {
            System.out.println("stub speaker (" + getParameter("voice_name") + "): " + text);
            listener.onSpeakBegin();
            listener.onBufferProgress(100, 0, text.length(), null);
        } else {
            listener.onSpeakProgress((played + 1) * 100 / text.length(), played, played + 1);
        }
        if (++played < text.length()) {
            handler.postDelayed(this::play, STEP_MS);
        } else {
            SynthesizerListener done = listener;
            listener = null;
            done.onCompleted(null);
        }
    }

    public void pauseSpeaking() {
        if (listener != null && !paused) {
            paused = true;
            handler.removeCallbacksAndMessages(null);
            listener.onSpeakPaused();
        }
    }

    public void resumeSpeaking() {
        if (paused) {
            paused = false;
            listener.onSpeakResumed();
            handler.postDelayed(this::play, STEP_MS);
        }
    }

    public void stopSpeaking() {
        handler.removeCallbacksAndMessages(null);
        listener = null;
        paused = false;
    }

    /**
     * This stub always returns true, whereas the SDK's destroy reports whether destruction
     * succeeded.
     */
    public boolean destroy() {
        stopSpeaking();
        return true;
    }
}
