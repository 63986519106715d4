/*
 * Routes intercepted URLs to the native sign-in code. URLs with host socialLogin are dispatched by
 * path to the Google or Facebook handler, each gated by its AppConfig flag; other URLs are checked
 * for Google OAuth or GSI addresses and the Facebook OAuth dialog pattern, so a web login is
 * replaced by the native one. The static handler is built when an activity is created, or lazily
 * when absent, and receives activity results so Facebook login can finish.
 */
package app.auth.signin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import app.AppConfig;
import app.AppPlugin;

import org.json.JSONObject;

public class SocialLoginPlugin extends AppPlugin {
  private static final String logTag = "SocialLoginPlugin";
  /**
   * Static, so it outlives a single activity; onActivityCreated replaces it, dropping its Google
   * client and any CallbackManager.
   */
  private static SocialLoginHandler socialLoginHandler;

  private void initHandler(Activity activity) {
    AppConfig config = AppConfig.getInstance(activity);
    socialLoginHandler = new SocialLoginHandler();
    // The Google client is built only when AppConfig enables Google sign-in.
    if (config.googleSignInEnabled) {
      socialLoginHandler.initGoogleSignIn(activity, config.googleServerClientId);
    }
  }

  @Override
  public void onActivityCreated(Activity activity, boolean pushServiceWorkerUrl) {
    initHandler(activity);
  }

  @Override
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    // A freshly built handler has no CallbackManager, so a result arriving right after recreation
    // is dropped.
    if (socialLoginHandler == null) {
      initHandler(activity);
    }
    socialLoginHandler.onActivityResult(activity, requestCode, resultCode, data);
  }

  @Override
  public boolean handleUrl(Activity activity, Uri url, JSONObject data) {
    AppConfig config = AppConfig.getInstance(activity);

    if (socialLoginHandler == null) {
      initHandler(activity);
    }

    // When a handler returns false the URL falls through to the checks below instead of returning
    // false at once.
    if ("socialLogin".equals(url.getHost())) {
      if ("/google/logout".equals(url.getPath()) && config.googleSignInEnabled) {
        if (socialLoginHandler.handleGoogleLogout(activity, data)) {
          return true;
        }
      } else if (("/google/login".equals(url.getPath()) || "/google".equals(url.getPath())) && config.googleSignInEnabled) {
        if (socialLoginHandler.handleGoogleLogin(activity, data)) {
          return true;
        }
      } else if ("/google/oneTapLogin".equals(url.getPath()) && config.googleSignInEnabled) {
        if (socialLoginHandler.handleGoogleOneTapLogin(activity, data)) {
          return true;
        }
      } else if ("/facebook/logout".equals(url.getPath()) && config.facebookLogoutEnabled) {
        if (socialLoginHandler.handleFacebookLogout(activity, url, data)) {
          return true;
        }
      } else if (("/facebook/login".equals(url.getPath()) || "/facebook".equals(url.getPath())) && config.facebookLoginEnabled) {
        if (socialLoginHandler.handleFacebookLogin(activity, url, data)) {
          return true;
        }
      }
    }

    // Intercept Google login URLs and use the native Google Sign-In instead
    if (config.googleSignInEnabled) {
      // Matched anywhere in the URL string; callback, state and redirect values come from data,
      // not from the URL.
      if (url.toString().contains("accounts.google.com/o/oauth")) {
        Log.d(logTag, "Google login URL found. Will do mobile Google SignIn instead.");
        if (socialLoginHandler.handleGoogleLogin(activity, data)) {
          return true;
        }
      }
      // GSI URLs must start with this prefix; handleGoogleLoginUri takes its redirect from origin
      // or login_uri in data.
      if (url.toString().startsWith("https://accounts.google.com/gsi")) {
        Log.d(logTag, "Google (GSI) login URL found. Will do mobile Google SignIn instead.");
        if (socialLoginHandler.handleGoogleLoginUri(activity, data)) {
          return true;
        }
      }
    }

    // Intercept Facebook OAuth dialog URLs and use the native Facebook SDK login instead
    if (config.facebookLoginEnabled && SocialLoginHandler.FACEBOOK_OAUTH_PATTERN.matcher(url.toString()).matches()) {
      Log.d(logTag, "Facebook login URL found. Will perform Facebook's SDK login instead.");
      if (socialLoginHandler.handleFacebookLogin(activity, url, data)) {
        return true;
      }
    }

    // None of the socialLogin paths or intercept checks took the URL.
    return false;
  }
}
