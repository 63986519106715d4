package app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

/** Base of the app's plugins; the hooks do nothing by default. */
public abstract class AppPlugin {
  /**
   * Every hook is a no-op, so a plugin overrides only the ones it needs.
   */
  public void onActivityCreated(Activity activity, boolean pushServiceWorkerUrl) {
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
  }

  /** @return true if the plugin took the URL */
  public boolean handleUrl(Activity activity, Uri url, JSONObject data) {
    // False leaves the URL to the other handlers.
    return false;
  }
}
