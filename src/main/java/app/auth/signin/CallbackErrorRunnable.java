/*
 * Runnable posted to the main looper after a Facebook login error; when the callback's activity is
 * a MainActivity, it evaluates the prepared script in that activity's web view.
 */
package app.auth.signin;

import app.MainActivity;

class CallbackErrorRunnable implements Runnable {
  final FacebookLoginCallback callback;
  final String message;

  CallbackErrorRunnable(FacebookLoginCallback callback, String message) {
    this.callback = callback;
    this.message = message;
  }

  @Override
  public void run() {
    if (callback.activity instanceof MainActivity) {
      WebViewCallbacks.evaluateJavascript(((MainActivity) callback.activity).getWebView(), message);
    }
  }
}
