/*
 * Stand-in for the Facebook SDK's login result; Facebook's sign-in service can't be had here.
 */
package Q1;

public class w_2 {
}
