/*
 * Stand-in for the Facebook SDK's login manager. logIn() opens the login screen, which answers
 * through onActivityResult with the extras named in CallbackManager.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
  public static final String LOGIN_ACTION = "com.facebook.LOGIN";
  public static final int LOGIN_REQUEST_CODE = 0xfb;
  private static final LoginManager instance = new LoginManager();

  public static LoginManager getInstance() {
    return instance;
  }

  public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
    callbackManager.register(callback);
  }

  public void unregisterCallback(CallbackManager callbackManager) {
    callbackManager.register(null);
  }

  /**
   * Permissions are ignored here; the SDK's login requests them.
   */
  public void logIn(Activity activity, Collection<String> permissions) {
    activity.startActivityForResult(new Intent(LOGIN_ACTION), LOGIN_REQUEST_CODE);
  }

  public void logOut() {
    AccessToken.setCurrent(null);
  }
}
