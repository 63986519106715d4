/*
 * Stand-in for the Facebook SDK's callback manager: it takes the login screen's result.
 */
package q1;

import Q1.v_2;
import Q1.w_2;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;

public class i_2 {
  public static final String EXTRA_ACCESS_TOKEN = "access_token";
  public static final String EXTRA_USER_ID = "user_id";
  public static final String EXTRA_ERROR = "error_message";
  private k_2 callback;

  public static class a_2 {
    public static i_2 a() {
      return new i_2();
    }
  }

  public void register(k_2 callback) {
    this.callback = callback;
  }

  public boolean a(int requestCode, int resultCode, Intent data) {
    if (requestCode != v_2.LOGIN_REQUEST_CODE || callback == null) {
      return false;
    }
    if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(EXTRA_ACCESS_TOKEN)) {
      AccessToken.setCurrent(new AccessToken(data.getStringExtra(EXTRA_ACCESS_TOKEN), data.getStringExtra(EXTRA_USER_ID)));
      callback.onSuccess(new w_2());
    } else if (resultCode == Activity.RESULT_OK) {
      callback.a(new n_2(data == null ? null : data.getStringExtra(EXTRA_ERROR)));
    } else {
      callback.b();
    }
    return true;
  }
}
