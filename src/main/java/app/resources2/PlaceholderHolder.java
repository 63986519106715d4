/*
 * An empty final class that implements Features.Feature and adds no members.
 */
package app.resources2;

public final class PlaceholderHolder implements Features.Feature {
}
