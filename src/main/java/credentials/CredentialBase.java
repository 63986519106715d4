/*
 * Empty abstract base class, with no fields or methods.
 */
package credentials;

public abstract class CredentialBase {
}
