/*
 * Stand-in for the Facebook SDK's Graph response; Facebook's sign-in service can't be had here.
 */
package q1;

public class H_2 {
}
