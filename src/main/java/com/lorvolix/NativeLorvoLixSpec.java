/*
 * Declares the React Native module contract registered as LorvoLix. A concrete subclass must
 * implement lorvoLix and answer through the supplied Promise, while getName returns NAME so
 * JavaScript can find the module.
 */
package com.lorvolix;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeLorvoLixSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "LorvoLix";

  public NativeLorvoLixSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public @Nonnull String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void lorvoLix(Promise promise);
}
