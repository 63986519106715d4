/*
 * Runnable posted to the main looper once the profile request completes; it evaluates the prepared
 * success script in the web view of the activity it was given.
 */
package app.auth.signin;

import android.app.Activity;

import app.MainActivity;

class CallbackSuccessRunnable implements Runnable {
  final FacebookLoginCallback callback;
  final String message;
  final Activity activity;

  CallbackSuccessRunnable(FacebookLoginCallback callback, Activity activity, String message) {
    this.callback = callback;
    this.activity = activity;
    this.message = message;
  }

  @Override
  public void run() {
    // Checks its own activity field, not the callback's; when built by FacebookLoginCallback both
    // refer to the same activity.
    if (activity instanceof MainActivity) {
      WebViewCallbacks.evaluateJavascript(((MainActivity) activity).getWebView(), message);
    }
  }
}
