/*
 * Stand-in for the Facebook SDK's login result.
 */
package Q1;

public class w_2 {
}
