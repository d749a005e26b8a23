/*
 * Declares the JavaScript-facing contract of the DraneLix native module as an abstract
 * React Native module that a concrete subclass must implement. Two boolean queries block the JS
 * thread and return their value directly, the orientation getters answer through a Promise, and
 * the remaining methods are fire-and-forget commands plus the event-listener bookkeeping calls.
 */
package com.dranelix;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeDraneLixSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "DraneLix";

  public NativeDraneLixSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  /**
   * Marked blocking and synchronous so the boolean reaches JavaScript as a direct return value
   * instead of through a Promise.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean isLocked();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean isAutoRotationEnabled();

  @ReactMethod
  public abstract void getDeviceOrientation(Promise promise);

  @ReactMethod
  public abstract void getInterfaceOrientation(Promise promise);

  @ReactMethod
  public abstract void resetSupportedInterfaceOrientations();

  @ReactMethod
  public abstract void enableOrientationSensors();

  @ReactMethod
  public abstract void disableOrientationSensors();

  @ReactMethod
  public abstract void unlock();

  /**
   * The orientation arrives as a double because numbers from JavaScript cross the bridge as
   * doubles.
   */
  @ReactMethod
  public abstract void lockTo(double orientation);

  @ReactMethod
  public abstract void addListener(String eventName);

  @ReactMethod
  public abstract void removeListeners(double count);
}
