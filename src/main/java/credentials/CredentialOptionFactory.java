/*
 * Creates a platform CredentialOption builder from a type and two bundles, without setting any
 * further options.
 */
package credentials;

import android.credentials.CredentialOption;
import android.os.Bundle;

public abstract class CredentialOptionFactory {
  public static CredentialOption.Builder createOptionBuilder(String type, Bundle credentialRequest, Bundle candidateQueryData) {
    return new CredentialOption.Builder(type, credentialRequest, candidateQueryData);
  }
}
