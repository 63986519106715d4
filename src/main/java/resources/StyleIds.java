/*
 * One fixed integer resource identifier for a style.
 */
package resources;

public abstract class StyleIds {
  public static final int styleId = 0x7f130128;
}
