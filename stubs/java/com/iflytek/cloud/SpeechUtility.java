// Stand-in for the iFlytek speech SDK (its cloud service, microphone and speaker), served by no registry here.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
    static String appId;

    /** params such as "appid=5f000001"; the app id is what follows "appid=". */
    public static void createUtility(Context context, String params) {
        int at = params.indexOf("appid=");
        appId = at < 0 ? "" : params.substring(at + 6);
    }
}
