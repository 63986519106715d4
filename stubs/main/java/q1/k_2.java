/*
 * Stand-in for the Facebook SDK's login callback; Facebook's sign-in service can't be had here.
 */
package q1;

public interface k_2 {
  void onSuccess(Object result);

  /** Login failed. */
  void a(n_2 error);

  /** Login canceled. */
  void b();
}
