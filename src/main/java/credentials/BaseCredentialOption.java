package credentials;

import android.content.ComponentName;
import android.os.Bundle;

import java.util.Set;

public abstract class BaseCredentialOption {
  final String type;
  final Bundle requestData;
  final Bundle candidateQueryData;
  final boolean isSystemProviderRequired;
  final boolean isAutoSelectAllowed;
  final Set<ComponentName> allowedProviders;

  protected BaseCredentialOption(String type, Bundle requestData, Bundle candidateQueryData,
      boolean isSystemProviderRequired, boolean isAutoSelectAllowed, Set<ComponentName> allowedProviders) {
    this.type = type;
    this.requestData = requestData;
    this.candidateQueryData = candidateQueryData;
    this.isSystemProviderRequired = isSystemProviderRequired;
    this.isAutoSelectAllowed = isAutoSelectAllowed;
    this.allowedProviders = allowedProviders;
  }
}
