package plugins;

import android.app.Activity;
import android.net.Uri;

import org.json.JSONObject;

/**
 * Base of the plugins: each hook does nothing unless a plugin overrides it.
 */
public abstract class BasePlugin {
  public void onActivityCreate(Activity activity, boolean isOrientationChange) {
  }

  public void onActivityResume(Activity activity) {
  }

  /**
   * @param fallback URL of the page that asked
   * @return true if the plugin took the URL
   */
  public boolean handleUrl(Activity activity, Uri url, JSONObject params, String fallback) {
    return false;
  }
}
