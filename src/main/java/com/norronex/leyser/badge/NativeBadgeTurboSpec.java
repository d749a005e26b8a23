/*
 * Declares the abstract React Native module registered as BadgeTurbo, whose subclass implements
 * three badge methods that each reply through a Promise instead of a return value.
 */
package com.norronex.leyser.badge;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeBadgeTurboSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "BadgeTurbo";

  public NativeBadgeTurboSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public @Nonnull String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void getBadgeCount(Promise promise);

  @ReactMethod
  public abstract void isBadgeSupported(Promise promise);

  /**
   * The count arrives as a double because JavaScript numbers cross the bridge that way, so the
   * subclass decides how to handle fractions or negatives.
   */
  @ReactMethod
  public abstract void setBadgeCount(double count, Promise promise);
}
