package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.biometrics.BiometricPrompt;
import android.os.AsyncTask;

import app.biometric.PromptStringIds;

import device.AndroidKeyStoreProvider;
import device.ShadowFingerprintPrompt;

import java.security.Security;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricPrompt;

public class BiometricSecretTest extends PageTest {
  private static final String AUTH = APP + "auth/";

  /** The device has its keystore from boot; the app is installed with its permissions; the key is made. */
  @Before
  public void startWithKey() throws Exception {
    Security.addProvider(new AndroidKeyStoreProvider());
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
    start();
    CountDownLatch keyMade = new CountDownLatch(1);
    AsyncTask.execute(keyMade::countDown);
    assertTrue(keyMade.await(30, TimeUnit.SECONDS));
  }

  private JSONObject ask(String url) throws Exception {
    assertTrue(navigate(AUTH + url));
    return callbackData("cb");
  }

  @Test
  public void statusTellsTheKeyIsReady() throws Exception {
    JSONObject status = ask("status?callbackFunction=cb");
    assertTrue(status.getBoolean("hasTouchId"));
    assertTrue(status.getBoolean("hasAndroidFingerprint"));
    assertFalse(status.getBoolean("hasSecret"));
    assertEquals("strong", status.getJSONArray("supportedAndroidBiometrics").getString(0));

    ask("save?secret=x&callback=cb");
    assertTrue(ask("status?callback=cb").getBoolean("hasSecret"));
  }

  @Test
  public void savedSecretComesBackBehindTheFingerprint() throws Exception {
    assertTrue(ask("save?secret=p%40ss%20word&callbackFunction=cb").getBoolean("success"));

    navigate(AUTH + "get?callbackFunction=got");
    BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
    assertEquals(activity.getString(PromptStringIds.promptTitleId), prompt.getTitle());
    assertEquals(activity.getString(PromptStringIds.promptSubtitleId), prompt.getSubtitle());
    ShadowFingerprintPrompt.succeed();
    idle();

    JSONObject got = callbackData("got");
    assertTrue(got.getBoolean("success"));
    assertEquals("p@ss word", got.getString("secret"));
  }

  @Test
  public void weakSecretComesBackWithoutTheCryptoObject() throws Exception {
    ask("save?secret=weak-one&callback=cb&minimumAndroidBiometric=weak");
    navigate(AUTH + "get?callback=got&minimumAndroidBiometric=weak");
    ShadowFingerprintPrompt.succeed();
    idle();
    assertEquals("weak-one", callbackData("got").getString("secret"));
  }

  @Test
  public void cancelAndFailureOfThePrompt() throws Exception {
    ask("save?secret=s&callback=cb");

    navigate(AUTH + "get?callback=got");
    ShadowFingerprintPrompt.cancel();
    idle();
    assertTrue(lastScript().startsWith("cb("));

    navigate(AUTH + "get?callback=got&callbackOnCancel=true");
    ShadowFingerprintPrompt.cancel();
    idle();
    assertEquals("userCanceled", callbackData("got").getString("error"));

    navigate(AUTH + "get?callback=failed");
    ShadowFingerprintPrompt.fail();
    idle();
    assertEquals("authenticationFailed", callbackData("failed").getString("error"));

    assertEquals("authenticationFailed", ask("get?callback=cb&minimumAndroidBiometric=weak").getString("error"));
  }

  @Test
  public void deleteThenNothingIsFound() throws Exception {
    ask("save?secret=s&callback=cb");
    assertTrue(ask("delete?callback=cb").getBoolean("success"));
    assertEquals("itemNotFound", ask("delete?callback=cb").getString("error"));
    assertEquals("itemNotFound", ask("get?callback=cb").getString("error"));
  }

  @Test
  public void pagesThatAreNotAllowedGetNoAnswer() {
    webView.loadUrl("https://elsewhere.example/");
    assertTrue(navigate(AUTH + "status?callback=cb"));
    assertNull(lastScript());
  }
}
