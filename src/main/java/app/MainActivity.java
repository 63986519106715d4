/*
 * Shows the app in one WebView with JavaScript on and sends every navigation the page makes
 * through the social-login and fingerprint plugins. onCreate builds the view, installs the URL
 * hook, sets up both plugins, then loads the configured initialUrl. onResume is passed to the
 * fingerprint plugin and activity results to the social-login plugin. getScriptRunner exposes
 * runJavascript so callers can run scripts in the page.
 */
package app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import java.util.Arrays;
import java.util.List;

import app.auth.signin.SocialLoginPlugin;
import app.biometric.FingerprintAuth;

import org.json.JSONException;
import org.json.JSONObject;

import plugins.ScriptHost;
import plugins.ScriptRunner;

public class MainActivity extends FragmentActivity implements ScriptHost {
  private static final String logTag = "MainActivity";
  /**
   * URLs in either scheme are never loaded as pages, even when no plugin takes them; the test
   * builds its URLs from the first.
   */
  static final List<String> appSchemes = Arrays.asList("median", "gonative");

  private final SocialLoginPlugin socialLoginPlugin = new SocialLoginPlugin();
  private final FingerprintAuth fingerprintAuth = new FingerprintAuth();
  private AppWebView webView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    webView = new AppWebView(this);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return handleUrl(Uri.parse(url));
      }
    });
    setContentView(webView);

    socialLoginPlugin.onActivityCreated(this, false);
    fingerprintAuth.onActivityCreate(this, false);
    webView.loadUrl(AppConfig.getInstance(this).initialUrl);
  }

  /** @return true if the URL is not to be loaded as a page */
  private boolean handleUrl(Uri url) {
    JSONObject params = new JSONObject();
    if (url.isHierarchical()) {
      try {
        for (String name : url.getQueryParameterNames()) {
          params.put(name, url.getQueryParameter(name));
        }
      } catch (JSONException e) {
        Log.e(logTag, "handleUrl: ", e);
      }
    }
    boolean handled = socialLoginPlugin.handleUrl(this, url, params);
    // Runs whatever the social plugin answered, so one URL can reach both plugins; its result is
    // ignored, and the current page URL tells it which page asked.
    fingerprintAuth.handleUrl(this, url, params, webView.getUrl());
    // True stops the WebView from loading the URL.
    return handled || appSchemes.contains(url.getScheme());
  }

  @Override
  protected void onResume() {
    super.onResume();
    fingerprintAuth.onActivityResume(this);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    socialLoginPlugin.onActivityResult(this, requestCode, resultCode, data);
  }

  public AppWebView getWebView() {
    return webView;
  }

  public void runJavascript(String js) {
    webView.runJavascript(js);
  }

  @Override
  public ScriptRunner getScriptRunner() {
    return this::runJavascript;
  }
}
