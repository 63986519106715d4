package app.resources2;

/**
 * Resource id constant.
 */
public abstract class StringIds {
  /**
   * This is a compile-time constant, inlined into callers; changes need recompiling.
   */
  public static final int stringId = 2131166018;
}
