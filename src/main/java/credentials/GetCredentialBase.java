/*
 * Abstract base for get-credential requests, adding nothing to CredentialBase.
 */
package credentials;

public abstract class GetCredentialBase extends CredentialBase {
}
