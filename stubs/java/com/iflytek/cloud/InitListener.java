// Stand-in for the iFlytek speech SDK (its cloud service, microphone and speaker), served by no registry here.
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
