// Stand-in for the iFlytek speech SDK (its cloud service, microphone and speaker), served by no registry here.
package com.iflytek.cloud;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/** What the synthesizer and the recognizer share: parameters, the main looper and start-up. */
abstract class SpeechEngine {
    final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, String> params = new HashMap<>();

    static <T extends SpeechEngine> T create(T engine, InitListener listener) {
        int code = SpeechUtility.appId == null || SpeechUtility.appId.isEmpty() ? SpeechError.NO_APPID : 0;
        new Handler(Looper.getMainLooper()).post(() -> listener.onInit(code));
        return engine;
    }

    /** Key "params" with a null value clears every stored parameter. */
    public void setParameter(String key, String value) {
        if ("params".equals(key) && value == null) {
            params.clear();
        } else {
            params.put(key, value);
        }
    }

    String getParameter(String key) {
        return params.get(key);
    }
}
