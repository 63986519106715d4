/*
 * Two-method callback receiving an untyped result object or error object.
 */
package credentials;

public interface CredentialCallback {
  void onResult(Object object);
  void onError(Object object);
}
