package app.biometric;

/**
 * String resource ids used for the biometric prompt.
 */
public abstract class PromptStringIds {
  /**
   * These are compile-time constants, so callers inline their values and must be recompiled if
   * they change.
   */
  public static final int promptTitleId = 2131886122;
  public static final int promptSubtitleId = 2131886227;
}
