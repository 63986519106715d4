/*
 * Holds a single empty static ensureInitialized method that does nothing.
 */
package credentials;

public abstract class CredentialSupport {
  public static void ensureInitialized() {
  }
}
