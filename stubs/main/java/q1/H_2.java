/*
 * Stand-in for the Facebook SDK's Graph response.
 */
package q1;

public class H_2 {
}
