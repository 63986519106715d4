/*
 * Stand-in for the device's credential service with a Google account on it: a shadow of
 * CredentialManager (Robolectric's never answers). addAccount() puts an account on the device;
 * its ID token is "<account>:<server client id of the request>"; an empty account's credential has no data.
 */
package device;

import android.content.Context;
import android.credentials.ClearCredentialStateException;
import android.credentials.ClearCredentialStateRequest;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CredentialManager.class, minSdk = 34)
public class ShadowCredentialManager {
  private static String account;

  /** Puts a Google account on the device, or with null takes it off. */
  public static void addAccount(String email) {
    account = email;
  }

  @Implementation
  protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
      Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
    if (account == null) {
      executor.execute(() -> callback.onError(
          new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No Google account on the device")));
      return;
    }
    // Only the first option is read; the real service considers all of them.
    Bundle data = request.getCredentialOptions().get(0).getCredentialRetrievalData();
    String clientId = null;
    for (String key : data.keySet()) {
      clientId = key.endsWith("BUNDLE_KEY_SERVER_CLIENT_ID") ? data.getString(key) : clientId;
    }
    Bundle credential = account.isEmpty() ? new Bundle() : new GoogleIdTokenCredential.Builder().setId(account).setIdToken(account + ":" + clientId).build().getData();
    executor.execute(() -> callback.onResult(new GetCredentialResponse(new Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, credential))));
  }

  @Implementation
  protected void clearCredentialState(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
      Executor executor, OutcomeReceiver<Void, ClearCredentialStateException> callback) {
    executor.execute(() -> callback.onResult(null));
  }
}
