package app;

import org.json.JSONObject;

public abstract class JavascriptCallbacks {
  /** Builds the script that calls the web page's callback with the given data. */
  public static String createCallbackScript(String callback, JSONObject data) {
    // data is spliced in as JSON text, e.g. cb({"a":1}).
    return callback + "(" + data + ")";
  }
}
