/*
 * Creates a platform GetCredentialRequest builder from the given data bundle, setting nothing
 * else.
 */
package credentials;

import android.credentials.GetCredentialRequest;
import android.os.Bundle;

public abstract class GetCredentialRequestFactory {
  public static GetCredentialRequest.Builder createBuilder(Bundle data) {
    return new GetCredentialRequest.Builder(data);
  }
}
