/*
 * Stand-in for the device's fingerprint sensor: a shadow of the framework BiometricPrompt that,
 * unlike Robolectric's own, hands the CryptoObject given to authenticate back on success.
 * A run answers the current prompt with succeed(), cancel() or fail().
 */
package device;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBiometricPrompt;

@Implements(value = BiometricPrompt.class, minSdk = 28)
public class ShadowFingerprintPrompt extends ShadowBiometricPrompt {
  private static Runnable success;

  @Implementation
  @Override
  protected void authenticate(CancellationSignal cancel, Executor executor, BiometricPrompt.AuthenticationCallback callback) {
    authenticate(null, cancel, executor, callback);
  }

  @Implementation
  @Override
  protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel, Executor executor,
      BiometricPrompt.AuthenticationCallback callback) {
    super.authenticate(crypto, cancel, executor, callback);
    success = () -> executor.execute(() -> callback.onAuthenticationSucceeded(
        new BiometricPrompt.AuthenticationResult(crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)));
  }

  /** The finger on the sensor is recognised. */
  public static void succeed() {
    Runnable answer = success;
    reset();
    answer.run();
  }

  /** The user cancels the prompt. */
  public static void cancel() {
    success = null;
    authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancel");
  }

  /** Too many fingers that are not recognised: the sensor locks. */
  public static void fail() {
    success = null;
    authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts");
  }

  public static void reset() {
    ShadowBiometricPrompt.reset();
    success = null;
  }
}
