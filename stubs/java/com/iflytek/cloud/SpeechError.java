// Stand-in for the iFlytek speech SDK (its cloud service, microphone and speaker), served by no registry here.
package com.iflytek.cloud;

public class SpeechError {
    /** Codes of this stand-in. */
    public static final int NO_APPID = 20001, EMPTY_TEXT = 20002, NO_SPEECH = 20003;

    private final int code;
    private final String description;

    public SpeechError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getErrorCode() {
        return code;
    }

    public String getErrorDescription() {
        return description;
    }
}
