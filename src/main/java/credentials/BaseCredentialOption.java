/*
 * Abstract base whose protected constructor takes a credential request's options and keeps none of
 * them.
 */
package credentials;

import android.content.ComponentName;
import android.os.Bundle;

import java.util.Set;

public abstract class BaseCredentialOption {
  protected BaseCredentialOption(String type, Bundle requestData, Bundle candidateQueryData,
      boolean isSystemProviderRequired, boolean isAutoSelectAllowed, Set<ComponentName> allowedProviders) {
  }
}
