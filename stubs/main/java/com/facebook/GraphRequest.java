/*
 * Stand-in for the Facebook SDK's Graph request. It answers from the access token alone, which
 * gives the user's id whatever fields are asked.
 */
package com.facebook;

import android.os.Bundle;

import java.util.Collections;

import org.json.JSONObject;

import q1.H_2;

public class GraphRequest {
  public interface Callback {
    void a(JSONObject object, H_2 response);
  }

  private final AccessToken token;
  private final Callback callback;

  private GraphRequest(AccessToken token, Callback callback) {
    this.token = token;
    this.callback = callback;
  }

  public static GraphRequest B(AccessToken token, Callback callback) {
    return new GraphRequest(token, callback);
  }

  public void H(Bundle parameters) {
  }

  public void l() {
    callback.a(new JSONObject(Collections.singletonMap("id", token.p())), new H_2());
  }
}
