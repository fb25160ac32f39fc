// Stand-in for the uni-app runtime, which is served by no registry here.
package io.dcloud.feature.uniapp.bridge;

/** A JS function handed to a module method. */
public interface UniJSCallback {
    /** Answers once. */
    void invoke(Object data);

    /** Answers and keeps the JS function for later answers. */
    void invokeAndKeepAlive(Object data);
}
