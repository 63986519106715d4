package app.resources;

/**
 * Holds a resource id of the app.
 */
public abstract class ResourceIds
{

	/**
	 * Compile-time constant, so callers inline it; changing it requires recompiling them.
	 */
	public final static int resourceId = 2131230920;
}
