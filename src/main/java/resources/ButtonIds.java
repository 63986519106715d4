/*
 * Two fixed integer resource identifiers for primary and secondary buttons.
 */
package resources;

public abstract class ButtonIds {
  public static final int primaryId = 0x7f060030;
  public static final int secondaryId = 0x7f060031;
}
