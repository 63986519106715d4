/*
 * Passes a message to a ScriptRunner, skipping the call when either one is null.
 */
package app.biometric;

import plugins.ScriptRunner;

abstract public class CallbackHelper {
    public static void invokeCallback(ScriptRunner callback, String message) {
        if (message != null && callback != null) {
            callback.run(message);
        }
    }
}
