/*
 * WebView whose runJavascript evaluates a script and discards its result.
 */
package app;

import android.content.Context;
import android.webkit.WebView;

public class AppWebView extends WebView {
  public AppWebView(Context context) {
    super(context);
  }

  public void runJavascript(String js) {
    evaluateJavascript(js, null);
  }
}
