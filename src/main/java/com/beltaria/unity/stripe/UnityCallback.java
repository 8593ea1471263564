/*
 * Callers fetch the shared instance and register a listener, and triggerCallback then hands each
 * value straight to it. Setting a new listener replaces the old one.
 */
package com.beltaria.unity.stripe;

/**
 * Singleton that forwards a string value to a single registered listener.
 */
public class UnityCallback {
   private static UnityCallback instance;

   public static UnityCallback getInstance() {
      if (instance == null) {
         instance = new UnityCallback();
      }
      return instance;
   }

   private UnityCallbackListener listener;

   public void setListener(UnityCallbackListener listener) {
      this.listener = listener;
   }

   public void triggerCallback(String value) {
      // Values sent before any listener is set, or after it is set to null, are dropped.
      if (listener != null) {
         listener.onCallback(value);
      }
   }

   public interface UnityCallbackListener {
      void onCallback(String value);
   }
}
