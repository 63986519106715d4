/*
 * Stand-in for the Facebook SDK's callback manager: it takes the login screen's result.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public class CallbackManager {
  public static final String EXTRA_ACCESS_TOKEN = "access_token";
  public static final String EXTRA_USER_ID = "user_id";
  public static final String EXTRA_ERROR = "error_message";
  private FacebookCallback<LoginResult> callback;

  public static class Factory {
    public static CallbackManager create() {
      return new CallbackManager();
    }
  }

  public void register(FacebookCallback<LoginResult> callback) {
    this.callback = callback;
  }

  /**
   * Handles only the login request code; the SDK's manager dispatches any request code registered
   * with it.
   */
  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode != LoginManager.LOGIN_REQUEST_CODE || callback == null) {
      return false;
    }
    if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(EXTRA_ACCESS_TOKEN)) {
      AccessToken.setCurrent(new AccessToken(data.getStringExtra(EXTRA_ACCESS_TOKEN), data.getStringExtra(EXTRA_USER_ID)));
      callback.onSuccess(new LoginResult());
    } else if (resultCode == Activity.RESULT_OK) {
      callback.onError(new FacebookException(data == null ? null : data.getStringExtra(EXTRA_ERROR)));
    } else {
      callback.onCancel();
    }
    return true;
  }
}
