/*
 * Wraps the platform ClearCredentialStateRequest constructor, passing the provider data bundle
 * straight through.
 */
package credentials;

import android.credentials.ClearCredentialStateRequest;
import android.os.Bundle;

public abstract class ClearCredentialRequestFactory {
  public static ClearCredentialStateRequest createRequest(Bundle credentialProviderData) {
    return new ClearCredentialStateRequest(credentialProviderData);
  }
}
