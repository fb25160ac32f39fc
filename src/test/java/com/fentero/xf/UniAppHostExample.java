/*
 * Stands in for the uni-app runtime: it builds an Activity, attaches a new SRModule and replays a
 * script of calls taken from a system property. Permission answers are built the way
 * SRModuleTest's answer builds them. Method calls go through reflection on the @UniJSMethod
 * annotation. Arguments are filled in by parameter type, and every callback prints. The looper is
 * idled after each step, so work that is already due runs before the next call.
 */
package com.fentero.xf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/**
 * Does the uni-app runtime's part for SRModule on a new phone (no permission granted) and runs
 * the calls in the system property "calls", separated by ";":
 * "method [argument]" calls a @UniJSMethod, "wait ms" lets time pass, "allow" / "deny" answer
 * the last permission request. Each callback prints the method's name and what it receives.
 * Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppHostExample {
    @Test
    public void run() throws Exception {
        // No permission is granted and init is not called, so init runs only if the script names
        // it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SRModule module = new SRModule();
        module.mUniSDKInstance = new UniSDKInstance(activity);
        // An unset property gives one empty string, which the isEmpty branch skips, so nothing
        // runs.
        for (String call : System.getProperty("calls", "").split(";")) {
            // A limit of 2 keeps spaces inside the argument, so "textToVoice hello world" calls
            // textToVoice with "hello world".
            String[] words = call.trim().split(" ", 2);
            String name = words[0];
            String argument = words.length > 1 ? words[1] : "";
            if (name.equals("wait")) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(argument)));
            } else if (name.equals("allow") || name.equals("deny")) {
                PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                // A new array is all zeros, which equals PERMISSION_GRANTED, so "allow" needs no
                // fill.
                int[] results = new int[request.requestedPermissions.length];
                if (name.equals("allow")) {
                    shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                } else {
                    Arrays.fill(results, PackageManager.PERMISSION_DENIED);
                }
                System.out.println(name + ": request code " + request.requestCode);
                module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            } else if (!name.isEmpty()) {
                invoke(module, name, argument);
            }
            // Runs only tasks already due, without moving the clock, such as callbacks posted by
            // the call just made.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The first public method whose name matches and that carries the annotation wins; getMethods
     * gives no set order, so overloads of one name can't be chosen between. Every int parameter
     * parses the same argument (a non-number throws NumberFormatException), every String gets it
     * as is, and any other type gets a callback that prints under the method's name. For example,
     * "setVadBos 3000" passes 3000.
     */
    private static void invoke(SRModule module, String name, String argument) throws Exception {
        for (Method method : SRModule.class.getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(UniJSMethod.class)) {
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    if (types[i] == int.class) {
                        values[i] = Integer.parseInt(argument);
                    } else if (types[i] == String.class) {
                        values[i] = argument;
                    } else {
                        values[i] = new UniJSCallback() {
                            public void invoke(Object data) {
                                System.out.println(name + ": " + data);
                            }

                            public void invokeAndKeepAlive(Object data) {
                                System.out.println(name + ": " + data);
                            }
                        };
                    }
                }
                method.invoke(module, values);
                return;
            }
        }
        throw new IllegalArgumentException("no @UniJSMethod " + name);
    }
}
