/*
 * Stand-in for the Facebook SDK's Graph request: it answers the access token's user id, whatever
 * fields are asked.
 */
package com.facebook;

import android.os.Bundle;

import java.util.Collections;

import org.json.JSONObject;

public class GraphRequest {
  public interface GraphJSONObjectCallback {
    void onCompleted(JSONObject object, GraphResponse response);
  }

  private final AccessToken token;
  private final GraphJSONObjectCallback callback;

  private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
    this.token = token;
    this.callback = callback;
  }

  public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
    return new GraphRequest(token, callback);
  }

  public void setParameters(Bundle parameters) {
  }

  public void executeAsync() {
    // Answers synchronously, unlike the SDK's network request.
    callback.onCompleted(new JSONObject(Collections.singletonMap("id", token.getUserId())), new GraphResponse());
  }
}
