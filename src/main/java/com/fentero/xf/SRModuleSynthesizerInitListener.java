/*
 * Forwards the synthesizer's init result code to script code as a {code} map. A null callback is
 * skipped, so creation still proceeds without one.
 */
package com.fentero.xf;

import com.iflytek.cloud.InitListener;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

public  final class SRModuleSynthesizerInitListener implements InitListener {
    public  final UniJSCallback callback;
    public SRModuleSynthesizerInitListener(UniJSCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onInit(int code) {
        if (callback != null) {
            callback.invokeAndKeepAlive(ResultHelper.createMessage(code));
        }
    }
}
