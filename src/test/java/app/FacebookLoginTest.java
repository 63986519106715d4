package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;

import q1.i_2;

public class FacebookLoginTest extends PageTest {
  /** The login screen that the page's navigation opened answers with resultCode and data. */
  private void answerLoginScreen(int resultCode, Intent data) {
    Intent loginScreen = shadowOf(activity).getNextStartedActivityForResult().intent;
    shadowOf(activity).receiveResult(loginScreen, resultCode, data);
    idle();
  }

  private void logIn(String url) {
    assertTrue(navigate(url));
    answerLoginScreen(Activity.RESULT_OK,
        new Intent().putExtra(i_2.EXTRA_ACCESS_TOKEN, "token-1").putExtra(i_2.EXTRA_USER_ID, "user-1"));
  }

  @Test
  public void loginAnswersTheCallbackWithTheToken() throws Exception {
    start();
    logIn(APP + "socialLogin/facebook/login?callback=fbDone&state=s1");

    JSONObject data = callbackData("fbDone");
    assertEquals("token-1", data.getString("accessToken"));
    assertEquals("user-1", data.getString("userId"));
    assertEquals("s1", data.getString("state"));
    assertEquals("facebook", data.getString("type"));
  }

  @Test
  public void loginRedirectsWithTheToken() {
    start();
    logIn(APP + "socialLogin/facebook?redirect_uri=" + Uri.encode("https://example.com/fb") + "&state=s2");
    Uri redirect = Uri.parse(lastUrl());
    assertEquals("/fb", redirect.getPath());
    assertEquals("token-1", redirect.getQueryParameter("accessToken"));
    assertEquals("user-1", redirect.getQueryParameter("userId"));
    assertEquals("s2", redirect.getQueryParameter("state"));
    assertEquals("facebook", redirect.getQueryParameter("type"));
  }

  @Test
  public void facebookLoginPagesAreLoggedInNatively() {
    start();
    logIn("https://www.facebook.com/v19.0/dialog/oauth?client_id=1&redirect_uri="
        + Uri.encode("https://example.com/fb") + "&state=s3");
    assertTrue(lastUrl().startsWith("https://example.com/fb?accessToken=token-1"));

    logIn("https://www.facebook.com/dialog/oauth?redirect_uri="
        + Uri.encode("https://staticxx.facebook.com/x/connect/xd_arbiter/") + "&fallback_redirect_uri="
        + Uri.encode("https://example.com/fallback"));
    assertTrue(lastUrl().startsWith("https://example.com/fallback?accessToken=token-1"));
  }

  @Test
  public void cancelAndErrorReachThePage() throws Exception {
    start();
    navigate(APP + "socialLogin/facebook/login?callback=fbDone");
    answerLoginScreen(Activity.RESULT_CANCELED, null);
    assertEquals("Login Canceled", callbackData("fbDone").getString("error"));

    navigate(APP + "socialLogin/facebook/login?callback=fbDone");
    answerLoginScreen(Activity.RESULT_OK, new Intent().putExtra(i_2.EXTRA_ERROR, "Server down"));
    assertEquals("Server down", callbackData("fbDone").getString("error"));

    navigate(APP + "socialLogin/facebook/login?redirectUri=" + Uri.encode("https://example.com/fb"));
    answerLoginScreen(Activity.RESULT_CANCELED, null);
    assertEquals("Login Canceled", Uri.parse(lastUrl()).getQueryParameter("error"));

    navigate(APP + "socialLogin/facebook/login?redirectUri=" + Uri.encode("https://example.com/fb2"));
    answerLoginScreen(Activity.RESULT_OK, new Intent().putExtra(i_2.EXTRA_ERROR, "Server down"));
    assertEquals("Server down", Uri.parse(lastUrl()).getQueryParameter("error"));
  }

  @Test
  public void logoutAnswersSuccessOnlyWhenLoggedIn() throws Exception {
    start();
    logIn(APP + "socialLogin/facebook/login?callback=fbDone");
    navigate(APP + "socialLogin/facebook/logout?callback=fbOut");
    assertEquals("success", callbackData("fbOut").getString("result"));

    navigate(APP + "socialLogin/facebook/logout?callback=fbOutAgain");
    assertTrue(lastScript().startsWith("fbOut("));

    logIn(APP + "socialLogin/facebook/login?callback=fbDone");
    navigate(APP + "socialLogin/facebook/logout?redirectUri=" + Uri.encode("https://example.com/bye"));
    assertEquals("https://example.com/bye?result=success", lastUrl());
  }

  @Test
  public void switchedOffFacebookLoginDoesNothing() {
    start();
    logIn(APP + "socialLogin/facebook/login?callback=fbDone");
    AppConfig config = AppConfig.getInstance(activity);
    config.facebookLoginEnabled = false;
    config.facebookLogoutEnabled = false;
    try {
      assertTrue(navigate(APP + "socialLogin/facebook/login?callback=fbAgain"));
      assertFalse(navigate("https://www.facebook.com/dialog/oauth?redirect_uri=https://example.com/fb"));
      assertNull(shadowOf(activity).peekNextStartedActivityForResult());
      navigate(APP + "socialLogin/facebook/logout?callback=fbOut");
      assertTrue(lastScript().startsWith("fbDone("));
    } finally {
      config.facebookLoginEnabled = true;
      config.facebookLogoutEnabled = true;
    }
  }
}
