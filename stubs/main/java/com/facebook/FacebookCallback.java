/*
 * Stand-in for the Facebook SDK's login callback.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {
  void onSuccess(RESULT result);

  void onError(FacebookException error);

  void onCancel();
}
