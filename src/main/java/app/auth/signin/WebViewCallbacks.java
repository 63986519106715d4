package app.auth.signin;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.AppWebView;
import app.JavascriptCallbacks;
import app.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that hand URLs and JavaScript to the app's WebView. Each returns silently when
 * its input or target is missing.
 */
public abstract class WebViewCallbacks {
  private static final String logTag = "WebViewCallbacks";

  public static void loadUrlInActivity(Activity activity, String url) {
    if (url == null) {
      return;
    }

    if (activity instanceof MainActivity) {
      loadUrlInWebView(((MainActivity) activity).getWebView(), url);
    }
  }

  /**
   * Only the URL is checked for null, so callers must pass a non-null webView.
   */
  public static void loadUrlInWebView(AppWebView webView, String url) {
    if (url == null) {
      return;
    }
    webView.loadUrl(url);
  }

  /**
   * Sends the result of a native action to the web client using a callback that was registered previously.
   * @param context Context to get the activity from
   * @param callback The callback to send the result to
   * @param response Response object to be sent
   */
  public static void runCallback(Context context, String callback, JSONObject response) {
    // With no callback name, nothing is sent.
    if (TextUtils.isEmpty(callback)) {
      return;
    }

    String result = JavascriptCallbacks.createCallbackScript(callback, response);
    sendCallbackToActivity(context, result);
  }

  /**
   * Sends an error result of a native action to the web client using a callback that was registered previously.
   *
   * @param context Context to get the activity from
   * @param callback The callback to send the result to
   * @param error Error message to be sent
   * @param type Optional type
   */
  public static void runErrorCallback(Context context, String callback, String error, String type) {
    if (TextUtils.isEmpty(callback)) {
      return;
    }

    // Create a JSON object with the error information
    JSONObject response = new JSONObject();
    try {
      response.put("error", error);
      // With a null type, JSONObject.put removes the key, so the script carries no type.
      response.put("type", type);
      String result = JavascriptCallbacks.createCallbackScript(callback, response);
      sendCallbackToActivity(context, result);
    } catch (JSONException e) {
      Log.e(logTag, "runErrorCallback: ", e);
    }
  }

  private static void sendCallbackToActivity(Context context, String result) {
    // Any other context, such as an application context, receives nothing.
    if (context instanceof MainActivity) {
      ((MainActivity) context).runJavascript(result);
    }
  }

  /**
   * Unlike loadUrlInWebView, this tolerates a null webView.
   */
  public static void evaluateJavascript(AppWebView webView, String js) {
    if (js == null || webView == null) {
      return;
    }
    webView.runJavascript(js);
  }

  /**
   * Sends a success result of a native action to the web client using a callback that was registered previously.
   *
   * @param context Context to get the activity from
   * @param callback The callback to send the result to
   * @param type Optional type
   */
  public static void runSuccessCallback(Context context, String callback, String type) {
    if (TextUtils.isEmpty(callback)) {
      return;
    }

    // Create a JSON object with the success result
    JSONObject response = new JSONObject();
    try {
      response.put("result", "success");
      response.put("type", type);
      String result = JavascriptCallbacks.createCallbackScript(callback, response);
      sendCallbackToActivity(context, result);
    } catch (JSONException e) {
      Log.e(logTag, "runErrorCallback: ", e);
    }
  }
}
