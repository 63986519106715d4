/*
 * Turns the result of a Facebook SDK login into a response for the web page. On success it first
 * issues an asynchronous Graph "me" request, and only when that completes does it read the current
 * access token and user id and report them. Each outcome uses the mode the shared
 * SocialLoginHandler chose: REDIRECT_URL loads the redirect URL with query parameters in the
 * MainActivity web view and unregisters the SDK callback, while CALLBACK builds a JavaScript
 * callback script and posts one of the Callback*Runnable classes to the main looper. If the chosen
 * mode's URL is empty, nothing is sent.
 */
package app.auth.signin;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import app.JavascriptCallbacks;
import app.MainActivity;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;

import org.json.JSONException;
import org.json.JSONObject;

class FacebookLoginCallback implements FacebookCallback<LoginResult> {
  /**
   * Shared handler whose responseMode, redirectUrl and callbackUrl are read when each result
   * arrives, not when this callback is built.
   */
  final SocialLoginHandler handler;
  /**
   * Echoed back in every response; it is left out when empty, except that CALLBACK success adds it
   * whenever it is non-null.
   */
  final String state;
  final Activity activity;

  FacebookLoginCallback(SocialLoginHandler handler, String state, Activity activity) {
    this.handler = handler;
    this.state = state;
    this.activity = activity;
  }

  @Override
  public void onSuccess(LoginResult loginResult) {
    // The login result itself is not reported; the response goes out from the profile request's
    // completion.
    fetchUserProfile(loginResult);
  }

  private void sendSuccessResponse(String state, Activity activity, JSONObject object, GraphResponse response) {
    // Token and user id come from the SDK's current access token; the Graph request's object and
    // response are not read.
    String accessToken = AccessToken.getCurrentAccessToken().getToken();
    String userId = AccessToken.getCurrentAccessToken().getUserId();
    if (handler.responseMode == "REDIRECT_URL" && !TextUtils.isEmpty(handler.redirectUrl)) {

      // Parameters are appended after any query the redirect URL already has, in the order
      // accessToken, userId, type, then state.
      Uri.Builder builder = Uri.parse(handler.redirectUrl).buildUpon()
          .appendQueryParameter("accessToken", accessToken)
          .appendQueryParameter("userId", userId)
          .appendQueryParameter("type", "facebook");
      if (!TextUtils.isEmpty(state)) {
        builder.appendQueryParameter("state", state);
      }
      String url = builder.toString();
      // Loading and unregistering happen only for a MainActivity; for any other activity the SDK
      // callback stays registered.
      if (activity instanceof MainActivity) {
        WebViewCallbacks.loadUrlInWebView(((MainActivity) activity).getWebView(), url);
        // Unregistering drops the handler's CallbackManager, so later activity results are no
        // longer forwarded to the SDK.
        handler.unregisterCallback();
      }
    } else if (handler.responseMode == "CALLBACK" && !TextUtils.isEmpty(handler.callbackUrl)) {
      JSONObject data = new JSONObject();
      try {
        // A null token or empty user id leaves its key out of the JSON instead of writing a blank
        // value.
        if (accessToken != null) {
          data.put("accessToken", accessToken);
        }
        if (!TextUtils.isEmpty(userId)) {
          data.put("userId", userId);
        }
        if (state != null) {
          data.put("state", state);
        }
        data.put("type", "facebook");
        final String result = JavascriptCallbacks.createCallbackScript(handler.callbackUrl, data);
        // Posting to the activity's main looper puts the web view call on the main thread whatever
        // thread delivers the Graph completion; CALLBACK mode does not unregister the SDK
        // callback.
        new Handler(activity.getMainLooper()).post(new CallbackSuccessRunnable(this, activity, result));
      } catch (JSONException e) {
        // A JSON failure is only logged, and no response reaches the page.
        Log.e(SocialLoginHandler.logTag, "Error json encoding tags", e);
      }
    }
  }

  public void fetchUserProfile(LoginResult loginResult) {
    // The lambda forwards this callback's state and activity to sendSuccessResponse once the
    // request completes.
    GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(),
        (object, response) -> sendSuccessResponse(state, activity, object, response));
    Bundle params = new Bundle();
    // id, name and link are requested, but the success response built later does not include them.
    params.putString("fields", "id,name,link");
    request.setParameters(params);
    request.executeAsync();
  }

  @Override
  public void onError(FacebookException error) {
    // Same two modes as success, with the exception message under error in place of credentials
    // and no profile request.
    if (handler.responseMode == "REDIRECT_URL" && !TextUtils.isEmpty(handler.redirectUrl)) {
      Uri.Builder builder = Uri.parse(handler.redirectUrl).buildUpon()
          .appendQueryParameter("error", error.getMessage())
          .appendQueryParameter("type", "facebook");
      if (!TextUtils.isEmpty(state)) {
        builder.appendQueryParameter("state", state);
      }
      if (activity instanceof MainActivity) {
        WebViewCallbacks.loadUrlInWebView(((MainActivity) activity).getWebView(),
            builder.toString());
        handler.unregisterCallback();
      }
    } else if (handler.responseMode == "CALLBACK" && !TextUtils.isEmpty(handler.callbackUrl)) {
      JSONObject data = new JSONObject();
      try {
        data.put("error", error.getMessage());
        data.put("type", "facebook");
        if (!TextUtils.isEmpty(state)) {
          data.put("state", state);
        }
        final String result = JavascriptCallbacks.createCallbackScript(handler.callbackUrl, data);
        new Handler(activity.getMainLooper()).post(new CallbackErrorRunnable(this, result));
      } catch (JSONException e) {
        Log.e(SocialLoginHandler.logTag, "Error json encoding tags", e);
      }
    }
  }

  @Override
  public void onCancel() {
    // Cancel reports the fixed error text "Login Canceled" with type and state, in the same two
    // modes.
    if (handler.responseMode == "REDIRECT_URL" && !TextUtils.isEmpty(handler.redirectUrl)) {
      Uri.Builder builder = Uri.parse(handler.redirectUrl).buildUpon()
          .appendQueryParameter("error", "Login Canceled")
          .appendQueryParameter("type", "facebook");
      if (!TextUtils.isEmpty(state)) {
        builder.appendQueryParameter("state", state);
      }
      if (activity instanceof MainActivity) {
        WebViewCallbacks.loadUrlInWebView(((MainActivity) activity).getWebView(), builder.toString());
        handler.unregisterCallback();
      }
    } else if (handler.responseMode == "CALLBACK" && !TextUtils.isEmpty(handler.callbackUrl)) {
      JSONObject data = new JSONObject();
      try {
        data.put("error", "Login Canceled");
        if (!TextUtils.isEmpty(state)) {
          data.put("state", state);
        }
        data.put("type", "facebook");
        final String result = JavascriptCallbacks.createCallbackScript(handler.callbackUrl, data);
        new Handler(activity.getMainLooper()).post(new CallbackCanceledRunnable(this, result));
      } catch (JSONException e) {
        Log.e(SocialLoginHandler.logTag, "Error json encoding tags", e);
      }
    }
  }
}
