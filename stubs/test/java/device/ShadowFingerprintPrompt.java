/*
 * Stand-in for the device's fingerprint sensor: a shadow of BiometricPrompt that, unlike
 * Robolectric's, hands the CryptoObject back when succeed() answers the current prompt.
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
  protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel, Executor executor,
      BiometricPrompt.AuthenticationCallback callback) {
    super.authenticate(crypto, cancel, executor, callback);
    // Success hands back the crypto object with no sensor match, unlike a real prompt, which needs
    // a recognised fingerprint.
    success = () -> executor.execute(() -> callback.onAuthenticationSucceeded(
        new BiometricPrompt.AuthenticationResult(crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)));
  }

  public static void succeed() {
    success.run();
  }

  public static void cancel() {
    authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancel");
  }
}
