/*
 * Empty abstract class that declares no members at all.
 */
package credentials;

public abstract class RequestMarker {
}
