/*
 * Reads the JSON asset appConfig.json once per process into public, writable fields, and
 * getInstance gives every caller that same object; the context of later calls goes unused. A
 * missing key leaves an empty string, false or an empty pattern list. An IOException or
 * JSONException is only logged, and any fields read before it keep their values.
 */
package app;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The app's settings, read once from assets/appConfig.json. */
public class AppConfig {
  private static final String logTag = "AppConfig";
  private static AppConfig instance;

  public String initialUrl;
  public boolean googleSignInEnabled;
  public String googleServerClientId;
  public boolean facebookLoginEnabled;
  public boolean facebookLogoutEnabled;
  public List<Pattern> authAllowedUrls = new ArrayList<>();

  public static synchronized AppConfig getInstance(Context context) {
    if (instance == null) {
      instance = new AppConfig(context);
    }
    return instance;
  }

  private AppConfig(Context context) {
    try (InputStream in = context.getAssets().open("appConfig.json")) {
      // The \\A delimiter matches only at the start of input, so next() returns the whole asset as
      // one token.
      JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
      initialUrl = json.optString("initialUrl");
      googleSignInEnabled = json.optBoolean("googleSignInEnabled");
      googleServerClientId = json.optString("googleServerClientId");
      facebookLoginEnabled = json.optBoolean("facebookLoginEnabled");
      facebookLogoutEnabled = json.optBoolean("facebookLogoutEnabled");
      JSONArray urls = json.optJSONArray("authAllowedUrls");
      for (int i = 0; urls != null && i < urls.length(); i++) {
        // An invalid regular expression throws PatternSyntaxException, which the catch below does
        // not take, so getInstance throws and instance stays null.
        authAllowedUrls.add(Pattern.compile(urls.getString(i)));
      }
    } catch (IOException | JSONException e) {
      Log.e(logTag, "Error reading appConfig.json", e);
    }
  }
}
