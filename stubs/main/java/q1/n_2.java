/*
 * Stand-in for the Facebook SDK's exception.
 */
package q1;

public class n_2 extends RuntimeException {
  public n_2(String message) {
    super(message);
  }
}
