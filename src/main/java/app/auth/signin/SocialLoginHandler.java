/*
 * Holds login state for native Google and Facebook sign-in driven by requests from the web page.
 * Google requests read callback, state and redirect values from the JSON data and hand them to a
 * SignInClient, returning false when initGoogleSignIn has not run. Facebook login picks a response
 * mode and target from the data, registers a FacebookLoginCallback with a fresh CallbackManager
 * and starts the SDK login; the result only arrives if onActivityResult forwards activity results
 * to that manager. The callback later reads responseMode, callbackUrl and redirectUrl from this
 * object and calls unregisterCallback after redirecting.
 */
package app.auth.signin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import app.JavascriptCallbacks;
import app.MainActivity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;

import java.util.Arrays;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialLoginHandler {

  static final String logTag = "SocialLoginHandler";

  private SignInClient googleSignIn;
  /**
   * REDIRECT_URL or CALLBACK once set; handleFacebookLogin never resets it, but it clears both
   * URLs, so a request with neither target gets no response.
   */
  String responseMode;
  // Name of the web callback to invoke after login
  String callbackUrl;
  /**
   * Decoded redirect target for REDIRECT_URL mode; null when the latest login supplied none.
   */
  String redirectUrl;
  /**
   * Must match the whole URL: facebook.com somewhere, followed later by dialog/oauth;
   * SocialLoginPlugin uses it to intercept the web OAuth dialog.
   */
  public static final Pattern FACEBOOK_OAUTH_PATTERN = Pattern.compile(".*facebook\\.com.*dialog/oauth.*");
  /**
   * Matches staticxx.facebook.com URLs that have /connect after the host; used to switch to
   * fallback_redirect_uri.
   */
  public static final Pattern FACEBOOK_CONNECT_PATTERN = Pattern.compile(".*staticxx\\.facebook\\.com.*/connect.*");
  /**
   * Created for each Facebook login and nulled by unregisterCallback; while null, activity results
   * are dropped.
   */
  private CallbackManager callbackManager;

  public boolean handleGoogleLogin(Activity activity, JSONObject data) {
    if (googleSignIn == null) {
      Log.w(logTag, "Google Sign In not initialized");
      return false;
    }
    // Get properties from data object
    String callback = data.optString("callback");
    String state = data.optString("state");
    // redirectUri is used when present; redirect_uri is the default only when redirectUri is
    // missing.
    String redirectUri = data.optString("redirectUri", data.optString("redirect_uri"));

    googleSignIn.signIn(activity, callback, redirectUri, state);
    return true;
  }

  public boolean handleGoogleLoginUri(Activity activity, JSONObject data) {
    if (googleSignIn == null) {
      Log.w(logTag, "Google Sign In not initialized");
      return false;
    }
    // Get properties from data object
    String redirectUri = Uri.decode(data.optString("origin"));
    if (TextUtils.isEmpty(redirectUri)) {
      redirectUri = Uri.decode(data.optString("login_uri"));
    }

    googleSignIn.signIn(activity, "", redirectUri, "");
    return true;
  }

  public boolean handleGoogleOneTapLogin(Activity activity, JSONObject data) {
    if (googleSignIn == null) {
      Log.w(logTag, "Google Sign In not initialized");
      return false;
    }
    // Get properties from data object
    String callback = data.optString("callback");
    boolean autoSelect = data.optBoolean("autoSelect");
    // filter defaults to true and autoSelect to false when the keys are missing.
    boolean filter = data.optBoolean("filter", true);
    googleSignIn.signInOneTap(activity, callback, filter, autoSelect);
    return true;
  }

  /**
   * Handle logout from Google
   */
  public boolean handleGoogleLogout(Activity activity, JSONObject data) {
    if (googleSignIn == null) {
      Log.w(logTag, "Google Sign In not initialized");
      return false;
    }
    String callback = data.optString("callback");
    String redirectUri = data.optString("redirectUri", data.optString("redirect_uri"));
    googleSignIn.signOut(activity, callback, redirectUri);
    return true;
  }

  public void initGoogleSignIn(Activity activity, String serverClientId) {
    // Replaces any earlier client; every Google handler returns false until this has run.
    googleSignIn = new SignInClient(activity, serverClientId);
  }


  /**
   * Handles login with Facebook through the native Facebook SDK.
   *
   * @param activity Activity with the login view
   * @param url      - url that triggered the login
   * @param data     - data from Web JS
   * @return true if was handled
   */
  public boolean handleFacebookLogin(Activity activity, Uri url, JSONObject data) {
    // The only false result; every other path starts the SDK login and returns true.
    if (activity == null || url == null) {
      return false;
    }
    // Targets from a previous login are cleared so its URLs cannot receive this login's result.
    redirectUrl = null;
    callbackUrl = null;

    callbackManager = CallbackManager.Factory.create();
    String state = data.optString("state");
    String scopeString = Uri.decode(data.optString("scope"));
    // Example: scope "email,user_friends" gives two permissions; an empty scope falls back to
    // public_profile and email.
    String[] scopes = TextUtils.isEmpty(scopeString) ? new String[]{"public_profile", "email"} : scopeString.split(",");
    // A redirect key takes priority over callback; if a redirect key exists but is empty, callback
    // is not consulted and no target is set.
    if (data.has("redirectUri") || data.has("redirect_uri")) {
      String redirectUrlParam = data.has("redirectUri") ? data.optString("redirectUri") :
          data.has("redirect_uri") ? data.optString("redirect_uri") : "";
      if (!TextUtils.isEmpty(redirectUrlParam)) {
          responseMode = "REDIRECT_URL";
          redirectUrl = Uri.decode(redirectUrlParam);

          // When the redirect points to the staticxx.facebook.com connect endpoint,
          // use the url provided in the fallback_redirect_uri parameter instead.
          String fallbackRedirectUri = data.optString("fallback_redirect_uri");
          // The pattern is tested on the raw, undecoded parameter, and the fallback is taken only
          // when non-empty.
          if (!TextUtils.isEmpty(fallbackRedirectUri) && FACEBOOK_CONNECT_PATTERN.matcher(redirectUrlParam).matches()) {
            redirectUrl = Uri.decode(data.optString("fallback_redirect_uri"));
          }
      }
    } else if (data.has("callback")) {
      String callbackParam = data.optString("callback");
      if (callbackParam != null && !callbackParam.isEmpty()) {
        responseMode = "CALLBACK";
        callbackUrl = callbackParam;
      }
    }

    // The SDK reports back through callbackManager, so onActivityResult must keep forwarding to it
    // until the login finishes.
    LoginManager.getInstance().registerCallback(callbackManager, new FacebookLoginCallback(this, state, activity));
    LoginManager.getInstance().logIn(activity, Arrays.asList(scopes));
    return true;
  }

  public boolean handleFacebookLogout(Activity activity, Uri url, JSONObject data) {
    try {
      AccessToken token = AccessToken.getCurrentAccessToken();
      // With no current token nothing is logged out and neither redirect nor callback is sent, yet
      // the URL still counts as handled.
      if (token == null) {
        return true;
      }
      if (LoginManager.getInstance() != null) {
        LoginManager.getInstance().logOut();
      }

      String callback = data.optString("callback");
      String redirectUri = data.optString("redirectUri");
      // redirectUri is tried first, then redirect_uri; a redirect wins over a callback.
      if (TextUtils.isEmpty(redirectUri)) {
        redirectUri = data.optString("redirect_uri");
      }
      if (!TextUtils.isEmpty(redirectUri) && activity instanceof MainActivity) {
        WebViewCallbacks.loadUrlInWebView(((MainActivity) activity).getWebView(),
            Uri.parse(redirectUri).buildUpon().appendQueryParameter("result", "success").toString());
      } else if (!TextUtils.isEmpty(callback) && activity instanceof MainActivity) {
        JSONObject callbackData = new JSONObject();
        try {
          callbackData.put("result", "success");
        } catch (JSONException e) {
          e.printStackTrace();
        }
        final String callbackResult = JavascriptCallbacks.createCallbackScript(callback, callbackData);
        // Posted to the main looper so the script runs in the web view on the UI thread.
        new Handler(activity.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            if (activity instanceof MainActivity) {
              WebViewCallbacks.evaluateJavascript(((MainActivity) activity).getWebView(), callbackResult);
            }
          }
        });
      }
    } catch (Exception e) {
      // Any failure is only logged; the method still returns true.
      Log.e(logTag, "Error logging out of facebook: ", e);
    }
    return true;
  }

  /**
   * Forwards activity results to the Facebook callback manager
   */
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    // Null before any Facebook login or after unregisterCallback; results are then ignored.
    if (callbackManager != null) {
      callbackManager.onActivityResult(requestCode, resultCode, data);
    }
  }

  public void unregisterCallback() {
    // Returns at once when already unregistered, so repeated calls do nothing.
    if (callbackManager == null) return;

    LoginManager.getInstance().unregisterCallback(callbackManager);
    callbackManager = null;
  }
}
