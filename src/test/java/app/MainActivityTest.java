package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;

import app.biometric.PromptStringIds;

import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;

import device.AndroidKeyStoreProvider;
import device.ShadowCredentialManager;
import device.ShadowFingerprintPrompt;

import java.security.Security;
import java.util.Objects;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowWebView;

/** Plays the web page's part: it navigates, and reads the answers. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final String ID_TOKEN = "me@example.com:example-client-id";
  private MainActivity activity;
  private ShadowWebView page;
  private final Runnable loggedIn = loginScreen(Activity.RESULT_OK, CallbackManager.EXTRA_ACCESS_TOKEN, "t");

  private void start() {
    // setup() runs create, start and resume, so the initial URL has been loaded before any
    // navigation.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    page = shadowOf(activity.getWebView());
  }

  /**
   * The page navigates to url (in the app's scheme unless http), the device does what it is told, and the answer is
   * to be the expected script (' for ") or page, or none. Returns whether the app took the URL.
   */
  private boolean ask(String expected, String url, Runnable... device) throws InterruptedException {
    // Snapshot taken before navigating, so only a change counts as the answer; a script identical
    // to the previous one would read as no answer.
    String script = page.getLastEvaluatedJavascript();
    String loaded = page.getLastLoadedUrl();
    String answer = null;
    url = url.startsWith("http") ? url : MainActivity.appSchemes.get(0) + "://" + url;
    // Calls the hook directly, so taken is handleUrl's result and nothing is loaded even when it
    // is false.
    boolean taken = page.getWebViewClient().shouldOverrideUrlLoading(activity.getWebView(), url);
    shadowOf(Looper.getMainLooper()).idle();
    for (Runnable step : device) {
      step.run();
    }
    // Polls up to 200 times 10 ms, about two seconds, idling the main looper each time so replies
    // posted from other threads run; a new script is preferred over a new page.
    for (int i = 0; i < 200 && answer == null; i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
      answer = !Objects.equals(script, page.getLastEvaluatedJavascript()) ? page.getLastEvaluatedJavascript()
          : !Objects.equals(loaded, page.getLastLoadedUrl()) ? page.getLastLoadedUrl() : null;
    }
    // A ' in expected stands for ", so cb({'success':true}) is compared as cb({"success":true}).
    assertEquals(expected == null ? null : expected.replace('\'', '"'), answer);
    return taken;
  }

  /** The Facebook login screen that the page opened answers. */
  private Runnable loginScreen(int resultCode, String extra, String value) {
    // Every Intent carries user id u; the extra picks the outcome in the stub CallbackManager: a
    // token gives success, RESULT_OK without one an error carrying EXTRA_ERROR, any other code a
    // cancel.
    Intent data = new Intent().putExtra(extra, value).putExtra(CallbackManager.EXTRA_USER_ID, "u");
    return () -> activity.onActivityResult(LoginManager.LOGIN_REQUEST_CODE, resultCode, data);
  }

  @Test
  public void startLoadsTheConfiguredPage() {
    start();
    System.out.println("MainActivity loaded " + page.getLastLoadedUrl());
    assertEquals("https://example.com/", page.getLastLoadedUrl());
  }

  @Test
  public void googleSignInAndOut() throws Exception {
    // The account must exist before the first credential request and stays until addAccount
    // changes it.
    ShadowCredentialManager.addAccount("me@example.com");
    start();
    ask("cb({'idToken':'" + ID_TOKEN + "','type':'google'})", "socialLogin/google/login?callback=cb");
    String signedIn = "?idToken=" + Uri.encode(ID_TOKEN) + "&type=google";
    // A Google OAuth page is taken, and the answer loads redirect_uri with the token and the
    // page's state appended; the gsi select page below answers on its origin, without state.
    ask("https://example.com/a" + signedIn + "&state=s", "https://accounts.google.com/o/oauth2/auth?state=s&redirect_uri=https://example.com/a");
    ask("https://example.com" + signedIn, "https://accounts.google.com/gsi/select?origin=https://example.com");
    ask("ot({'idToken':'" + ID_TOKEN + "','type':'google'})", "socialLogin/google/oneTapLogin?callback=ot&autoSelect=true&filter=false");
    ask("cb({'result':'success','type':'google'})", "socialLogin/google/logout?callback=cb");
    // An empty account yields a credential with no data, reported as a NullPointerException; null
    // removes the account, so the service's own error message reaches the page.
    ShadowCredentialManager.addAccount("");
    ask("bad({'error':'java.lang.NullPointerException','type':'google'})", "socialLogin/google/oneTapLogin?callback=bad");
    ShadowCredentialManager.addAccount(null);
    ask("no({'error':'No Google account on the device','type':'google'})", "socialLogin/google/oneTapLogin?callback=no&autoSelect=true");
  }

  @Test
  public void facebookLoginAndLogout() throws Exception {
    start();
    ask("cb({'accessToken':'t','userId':'u','state':'s','type':'facebook'})", "socialLogin/facebook/login?callback=cb&state=s", loggedIn);
    // The dialog is taken and answered by loading fallback_redirect_uri, not the staticxx
    // redirect_uri.
    ask("https://example.com/b?accessToken=t&userId=u&type=facebook", "https://www.facebook.com/dialog/oauth?redirect_uri="
        + "https://staticxx.facebook.com/x/connect/&fallback_redirect_uri=https://example.com/b", loggedIn);
    ask("out({'result':'success'})", "socialLogin/facebook/logout?callback=out");
    // With the token already gone, a second logout expects neither script nor page.
    ask(null, "socialLogin/facebook/logout?callback=again");
  }

  @Test
  public void facebookLoginErrorOrCancelReachesThePage() throws Exception {
    start();
    // Without a callback the error goes to redirectUri as error=Down; RESULT_CANCELED below
    // becomes Login Canceled.
    ask("https://example.com/a?error=Down&type=facebook", "socialLogin/facebook?redirectUri=https://example.com/a",
        loginScreen(Activity.RESULT_OK, CallbackManager.EXTRA_ERROR, "Down"));
    ask("cb({'error':'Login Canceled','type':'facebook'})", "socialLogin/facebook/login?callback=cb", loginScreen(Activity.RESULT_CANCELED, null, null));
  }

  @Test
  public void switchedOffLoginDoesNothing() throws Exception {
    start();
    AppConfig config = AppConfig.getInstance(activity);
    // AppConfig is one shared instance, so the flags are switched on it directly and set to true
    // again in finally, whatever they were before.
    config.googleSignInEnabled = config.facebookLoginEnabled = false;
    try {
      ask(null, "socialLogin/google/login?callback=cb");
      assertFalse(ask(null, "https://www.facebook.com/dialog/oauth?redirect_uri=https://example.com/a"));
    } finally {
      config.googleSignInEnabled = config.facebookLoginEnabled = true;
    }
  }

  /** The device has its keystore from boot, the app its permissions; the key is made. */
  private void startWithKey() throws Exception {
    // Security.addProvider ignores a provider whose name is already installed, so calling this in
    // several tests adds it once.
    Security.addProvider(new AndroidKeyStoreProvider());
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
    start();
    // AsyncTask.execute uses a serial executor, so waiting for this empty task means anything
    // queued there earlier, during start(), has finished.
    FutureTask<?> keyMade = new FutureTask<>(() -> null);
    AsyncTask.execute(keyMade);
    keyMade.get();
  }

  @Test
  public void secretIsKeptBehindTheFingerprint() throws Exception {
    startWithKey();
    ask("cb({'hasTouchId':true,'hasAndroidFingerprint':true,'hasSecret':false,'supportedAndroidBiometrics':['strong','weak']})", "auth/status?callbackFunction=cb");
    // %40 decodes to @, so the kept secret is p@ss, as the get below returns.
    ask("cb({'success':true})", "auth/save?secret=p%40ss&callbackFunction=cb");
    ask("got({'success':true,'secret':'p@ss'})", "auth/get?callback=got", () -> {
      assertEquals(activity.getString(PromptStringIds.promptTitleId), ShadowBiometricPrompt.getCurrentPrompt().getTitle());
      ShadowFingerprintPrompt.succeed();
    });
    ask("del({'success':true})", "auth/delete?callback=del");
    ask("cb({'success':false,'error':'itemNotFound'})", "auth/get?callback=cb");
  }

  @Test
  public void canceledOrWeakPromptOrOtherPageGetsNoSecret() throws Exception {
    startWithKey();
    ask("cb({'success':true})", "auth/save?secret=s&callback=cb");
    // A canceled prompt is answered only when callbackOnCancel=true asks for it.
    ask(null, "auth/get?callback=got", ShadowFingerprintPrompt::cancel);
    ask("got({'success':false,'error':'userCanceled'})", "auth/get?callback=got&callbackOnCancel=true", ShadowFingerprintPrompt::cancel);
    ask("weak({'success':false,'error':'authenticationFailed'})", "auth/get?callback=weak&minimumAndroidBiometric=weak");
    // The shadow's getUrl then gives this address, which reaches the plugin as pageUrl, and status
    // for that page goes unanswered.
    activity.getWebView().loadUrl("https://elsewhere.example/");
    ask(null, "auth/status?callback=cb");
  }
}
