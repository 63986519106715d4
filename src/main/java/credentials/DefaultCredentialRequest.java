/*
 * Abstract option whose constructor passes null or false for all six BaseCredentialOption
 * arguments.
 */
package credentials;

public abstract class DefaultCredentialRequest extends BaseCredentialOption {
  protected DefaultCredentialRequest() {
    super(null, null, null, false, false, null);
  }
}
