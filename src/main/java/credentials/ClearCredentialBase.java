/*
 * Abstract base for clear-credential requests, adding nothing to CredentialBase.
 */
package credentials;

public abstract class ClearCredentialBase extends CredentialBase {
}
