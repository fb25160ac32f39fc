// Stand-in for the uni-app runtime, which is served by no registry here.
package io.dcloud.feature.uniapp.common;

/** A module that the runtime creates, hands its instance and destroys with the page. */
public abstract class UniDestroyableModule {
    public UniSDKInstance mUniSDKInstance;

    /** The runtime forwards the Activity's permission results to its modules through this. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public abstract void destroy();
}
