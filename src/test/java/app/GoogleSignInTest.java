package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.util.Base64;

import device.ShadowCredentialManager;

import org.json.JSONObject;
import org.junit.Test;

public class GoogleSignInTest extends PageTest {
  private static final String ACCOUNT = "user@example.com";

  private void startWithAccount() {
    ShadowCredentialManager.addAccount(ACCOUNT);
    start();
  }

  /** The claims of the ID token: they name the account and the server client id. */
  private JSONObject claims(String idToken) throws Exception {
    return new JSONObject(new String(Base64.decode(idToken.split("\\.")[1], Base64.URL_SAFE)));
  }

  @Test
  public void loginAnswersTheCallbackWithTheIdToken() throws Exception {
    startWithAccount();
    assertTrue(navigate(APP + "socialLogin/google/login?callback=signedIn"));
    await(() -> lastScript() != null);

    JSONObject data = callbackData("signedIn");
    assertEquals("google", data.getString("type"));
    JSONObject claims = claims(data.getString("idToken"));
    assertEquals(ACCOUNT, claims.getString("email"));
    assertEquals(AppConfig.getInstance(activity).googleServerClientId, claims.getString("aud"));
  }

  @Test
  public void loginRedirectsWithTheIdTokenAndState() throws Exception {
    startWithAccount();
    navigate(APP + "socialLogin/google?redirect_uri=" + Uri.encode("https://example.com/done") + "&state=s1");
    await(() -> lastUrl().startsWith("https://example.com/done"));

    Uri redirect = Uri.parse(lastUrl());
    assertEquals("google", redirect.getQueryParameter("type"));
    assertEquals("s1", redirect.getQueryParameter("state"));
    assertEquals(ACCOUNT, claims(redirect.getQueryParameter("idToken")).getString("email"));
  }

  @Test
  public void googleLoginPagesAreSignedInNatively() throws Exception {
    startWithAccount();
    assertTrue(navigate("https://accounts.google.com/o/oauth2/v2/auth?redirect_uri="
        + Uri.encode("https://example.com/oauth") + "&state=s2"));
    await(() -> lastUrl().startsWith("https://example.com/oauth"));
    assertEquals("s2", Uri.parse(lastUrl()).getQueryParameter("state"));

    assertTrue(navigate("https://accounts.google.com/gsi/select?login_uri=" + Uri.encode("https://example.com/login")
        + "&origin=" + Uri.encode("https://example.com")));
    await(() -> lastUrl().startsWith("https://example.com?"));
    assertEquals("google", Uri.parse(lastUrl()).getQueryParameter("type"));
  }

  @Test
  public void oneTapLoginAnswersTheCallbackWithTheIdToken() throws Exception {
    startWithAccount();
    navigate(APP + "socialLogin/google/oneTapLogin?callback=oneTap&autoSelect=true&filter=false");
    await(() -> lastScript() != null);
    assertEquals(ACCOUNT, claims(callbackData("oneTap").getString("idToken")).getString("email"));
  }

  @Test
  public void withNoAccountOnTheDeviceTheCallbackGetsTheError() throws Exception {
    start();
    navigate(APP + "socialLogin/google/oneTapLogin?callback=oneTap&autoSelect=true");
    await(() -> lastScript() != null);

    JSONObject data = callbackData("oneTap");
    assertEquals("No Google account on the device", data.getString("error"));
    assertFalse(data.has("idToken"));
  }

  @Test
  public void logoutAnswersSuccess() throws Exception {
    startWithAccount();
    navigate(APP + "socialLogin/google/logout?callback=signedOut");
    await(() -> lastScript() != null);
    JSONObject data = callbackData("signedOut");
    assertEquals("success", data.getString("result"));
    assertEquals("google", data.getString("type"));

    navigate(APP + "socialLogin/google/logout?redirectUri=" + Uri.encode("https://example.com/bye"));
    await(() -> lastUrl().startsWith("https://example.com/bye"));
    assertEquals("success", Uri.parse(lastUrl()).getQueryParameter("result"));
  }

  @Test
  public void switchedOffGoogleSignInDoesNothing() throws Exception {
    startWithAccount();
    AppConfig config = AppConfig.getInstance(activity);
    config.googleSignInEnabled = false;
    try {
      assertTrue(navigate(APP + "socialLogin/google/login?callback=signedIn"));
      assertFalse(navigate("https://accounts.google.com/o/oauth2/v2/auth?redirect_uri=https://example.com/oauth"));
      Thread.sleep(200);
      navigate(APP + "socialLogin/google/logout?callback=signedOut");
      assertNull(lastScript());
      assertEquals("https://example.com/", lastUrl());
    } finally {
      config.googleSignInEnabled = true;
    }
  }
}
