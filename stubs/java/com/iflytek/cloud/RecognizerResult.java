// Stand-in for the iFlytek speech SDK (its cloud service, microphone and speaker), served by no registry here.
package com.iflytek.cloud;

public class RecognizerResult {
    private final String json;

    public RecognizerResult(String json) {
        this.json = json;
    }

    public String getResultString() {
        return json;
    }
}
