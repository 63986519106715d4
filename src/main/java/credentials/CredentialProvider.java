/*
 * Contract for a credential source: reports device availability, and gets or clears credentials
 * given a cancellation signal and executor, reporting through a CredentialCallback.
 */
package credentials;

import android.content.Context;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

public interface CredentialProvider {
  boolean isAvailableOnDevice();
  void onGetCredential(Context context, GetCredentialBase request, CancellationSignal cancellationSignal, Executor executor, CredentialCallback callback);
  void onClearCredential(ClearCredentialBase clearCredentialState, CancellationSignal cancellationSignal, Executor executor, CredentialCallback callback);
}
