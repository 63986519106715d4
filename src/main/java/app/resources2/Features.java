/*
 * Holds only an empty marker interface, Feature.
 */
package app.resources2;

public abstract class Features {
  public interface Feature {
  }
}
