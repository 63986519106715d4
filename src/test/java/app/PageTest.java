package app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import device.ShadowCredentialManager;
import device.ShadowFingerprintPrompt;

import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts MainActivity and plays the web page's part: navigations and the callbacks that it gets.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PageTest {
  /** One of the app's own schemes. */
  static final String APP = MainActivity.appSchemes.get(0) + "://";

  MainActivity activity;
  AppWebView webView;

  @After
  public void resetDevice() {
    ShadowCredentialManager.reset();
    ShadowFingerprintPrompt.reset();
  }

  void start() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    webView = activity.getWebView();
  }

  /** The page navigates to url; returns true if the WebView does not load it as a page. */
  boolean navigate(String url) {
    boolean taken = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    idle();
    return taken;
  }

  /** Runs what waits on the main thread. */
  void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  String lastScript() {
    return shadowOf(webView).getLastEvaluatedJavascript();
  }

  String lastUrl() {
    return shadowOf(webView).getLastLoadedUrl();
  }

  /** The data that the page's callback named `callback` got last. */
  JSONObject callbackData(String callback) throws JSONException {
    String script = lastScript();
    assertTrue(script, script != null && script.startsWith(callback + "(") && script.endsWith(")"));
    return new JSONObject(script.substring(callback.length() + 1, script.length() - 1));
  }

  /** Runs the main thread until an answer from a background thread has come. */
  void await(BooleanSupplier answered) throws InterruptedException {
    for (int i = 0; i < 500 && !answered.getAsBoolean(); i++) {
      Thread.sleep(10);
      idle();
    }
    assertTrue("no answer", answered.getAsBoolean());
  }
}
