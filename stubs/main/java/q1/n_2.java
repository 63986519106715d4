/*
 * Stand-in for the Facebook SDK's exception; Facebook's sign-in service can't be had here.
 */
package q1;

public class n_2 extends RuntimeException {
  public n_2(String message) {
    super(message);
  }
}
