/*
 * Stand-in for the Facebook SDK's login manager. l() opens the login screen, which answers
 * through onActivityResult with the extras named in q1.i_2.
 */
package Q1;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;

import java.util.Collection;

import q1.i_2;
import q1.k_2;

public class v_2 {
  public static final String LOGIN_ACTION = "com.facebook.LOGIN";
  public static final int LOGIN_REQUEST_CODE = 0xfb;
  private static final v_2 instance = new v_2();

  public static v_2 i() {
    return instance;
  }

  public void q(i_2 callbackManager, k_2 callback) {
    callbackManager.register(callback);
  }

  public void x(i_2 callbackManager) {
    callbackManager.register(null);
  }

  public void l(Activity activity, Collection<String> permissions) {
    activity.startActivityForResult(new Intent(LOGIN_ACTION), LOGIN_REQUEST_CODE);
  }

  public void m() {
    AccessToken.setCurrent(null);
  }
}
