// Stand-in for the iFlytek speech SDK (its cloud service, microphone and speaker), served by no registry here.
// The microphone hears the system property "speech": phrases separated by "|", unset or empty
// being silence. The cloud answers each phrase with one result.
package com.iflytek.cloud;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SpeechRecognizer extends SpeechEngine {
    static final long STEP_MS = 500;

    private RecognizerListener listener;

    public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
        return create(new SpeechRecognizer(), listener);
    }

    public int startListening(RecognizerListener listener) {
        cancel();
        this.listener = listener;
        String[] phrases = System.getProperty("speech", "").split("\\|");
        int bos = Integer.parseInt(getParameter("vad_bos"));
        int eos = Integer.parseInt(getParameter("vad_eos"));
        System.out.println("stub microphone: recording to " + getParameter("asr_audio_path")
                + ", vad_bos=" + bos + ", vad_eos=" + eos);
        handler.post(listener::onBeginOfSpeech);
        if (phrases[0].isEmpty()) {
            handler.postDelayed(() -> {
                this.listener = null;
                listener.onError(new SpeechError(SpeechError.NO_SPEECH, "no speech"));
            }, bos);
            return 0;
        }
        for (int i = 0; i < phrases.length; i++) {
            String phrase = phrases[i];
            boolean last = i == phrases.length - 1;
            String json = result(i + 1, last, phrase);
            handler.postDelayed(() -> {
                listener.onVolumeChanged(Math.min(30, phrase.length() * 5), new byte[0]);
                listener.onResult(new RecognizerResult(json), last);
            }, (i + 1) * STEP_MS);
        }
        handler.postDelayed(() -> {
            this.listener = null;
            listener.onEndOfSpeech();
        }, phrases.length * STEP_MS + eos);
        return 0;
    }

    private static String result(int sn, boolean last, String phrase) {
        List<Object> ws = new ArrayList<>();
        for (char c : phrase.toCharArray()) {
            ws.add(Collections.singletonMap("cw",
                    Collections.singletonList(Collections.singletonMap("w", String.valueOf(c)))));
        }
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("sn", sn);
        json.put("ls", last);
        json.put("ws", ws);
        return new JSONObject(json).toString();
    }

    /** Drops what is not yet heard and ends the speech. */
    public void stopListening() {
        RecognizerListener stopped = listener;
        cancel();
        if (stopped != null) {
            stopped.onEndOfSpeech();
        }
    }

    public void cancel() {
        handler.removeCallbacksAndMessages(null);
        listener = null;
    }

    /**
     * This stub always returns true, whereas the SDK's destroy reports whether destruction
     * succeeded.
     */
    public boolean destroy() {
        cancel();
        return true;
    }
}
