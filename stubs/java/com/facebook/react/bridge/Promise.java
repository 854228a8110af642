// Stand-in for React Native's bridge Promise (the host program implements it): only the members the modules call.
package com.facebook.react.bridge;

public interface Promise {
  void resolve(Object value);

  void reject(String code, String message);

  void reject(String code, String message, Throwable throwable);
}
