/*
 * Stand-in for the device's credential service with a Google account on it: a Robolectric shadow
 * of the framework CredentialManager (Robolectric's own never answers, and Google's account
 * service is not on this machine). A run puts an account on the device with addAccount().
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
import android.util.Base64;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CredentialManager.class, minSdk = 34)
public class ShadowCredentialManager {
  private static final String KEY_SERVER_CLIENT_ID = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_SERVER_CLIENT_ID";
  private static final String KEY_SIWG_SERVER_CLIENT_ID = "com.google.android.libraries.identity.googleid.siwg.BUNDLE_KEY_SERVER_CLIENT_ID";
  private static String account;
  private static String signedInAccount;

  /** Puts a Google account on the device. */
  public static void addAccount(String email) {
    account = email;
  }

  public static void reset() {
    account = null;
    signedInAccount = null;
  }

  @Implementation
  protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
      Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
    if (account == null) {
      executor.execute(() -> callback.onError(
          new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No Google account on the device")));
      return;
    }
    Bundle data = request.getCredentialOptions().get(0).getCredentialRetrievalData();
    String clientId = data.getString(KEY_SERVER_CLIENT_ID, data.getString(KEY_SIWG_SERVER_CLIENT_ID));
    String claims = new JSONObject(Map.of("sub", account, "email", account, "aud", clientId)).toString();
    GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
        .setId(account)
        .setIdToken(encode("{\"alg\":\"none\"}") + "." + encode(claims) + ".")
        .build();
    signedInAccount = account;
    executor.execute(() -> callback.onResult(new GetCredentialResponse(new Credential(credential.getType(), credential.getData()))));
  }

  @Implementation
  protected void clearCredentialState(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
      Executor executor, OutcomeReceiver<Void, ClearCredentialStateException> callback) {
    signedInAccount = null;
    executor.execute(() -> callback.onResult(null));
  }

  private static String encode(String json) {
    return Base64.encodeToString(json.getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
  }
}
