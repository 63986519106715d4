/*
 * Stand-in for the Facebook SDK's login callback: onSuccess, a() on error, b() on cancel.
 */
package q1;

public interface k_2 {
  void onSuccess(Object result);

  void a(n_2 error);

  void b();
}
