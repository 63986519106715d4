/*
 * One fixed integer resource identifier for a dialog layout.
 */
package resources;

public abstract class DialogIds {
  public static final int layoutId = 0x7f0400aa;
}
