/*
 * Stand-in for the Facebook SDK's Graph request; Facebook's sign-in service can't be had here.
 * It answers from the access token alone: of the requested fields, only the id.
 */
package com.facebook;

import android.os.Bundle;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import q1.H_2;

public class GraphRequest {
  public interface Callback {
    void a(JSONObject object, H_2 response);
  }

  private final AccessToken token;
  private final Callback callback;
  private Bundle parameters = new Bundle();

  private GraphRequest(AccessToken token, Callback callback) {
    this.token = token;
    this.callback = callback;
  }

  public static GraphRequest B(AccessToken token, Callback callback) {
    return new GraphRequest(token, callback);
  }

  public void H(Bundle parameters) {
    this.parameters = parameters;
  }

  public void l() {
    Map<String, Object> fields = new HashMap<>();
    if (Arrays.asList(parameters.getString("fields", "").split(",")).contains("id")) {
      fields.put("id", token.p());
    }
    callback.a(new JSONObject(fields), new H_2());
  }
}
