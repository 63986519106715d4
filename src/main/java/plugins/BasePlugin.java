package plugins;

import android.app.Activity;
import android.net.Uri;

import org.json.JSONObject;

/** Base of the plugins; the hooks do nothing by default. */
public abstract class BasePlugin {
  public void onActivityCreate(Activity activity, boolean isOrientationChange) {
  }

  public void onActivityResume(Activity activity) {
  }

  /** @return true if the plugin took the URL; pageUrl is the URL of the page that asked */
  public boolean handleUrl(Activity activity, Uri url, JSONObject params, String pageUrl) {
    return false;
  }
}
