/*
 * Holds only an empty static noOp method that does nothing.
 */
package credentials;

public abstract class FallbackCredentialSupport {
  public static void noOp() {
  }
}
