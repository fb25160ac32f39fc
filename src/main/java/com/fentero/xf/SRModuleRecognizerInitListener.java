/*
 * Forwards the recognizer's init result code to script code as a {code} map, keeping the callback
 * alive.
 */
package com.fentero.xf;

import com.iflytek.cloud.InitListener;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

public  final class SRModuleRecognizerInitListener implements InitListener {
    public  final UniJSCallback callback;
    public SRModuleRecognizerInitListener(UniJSCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onInit(int code) {
        callback.invokeAndKeepAlive(ResultHelper.createMessage(code));
    }
}
