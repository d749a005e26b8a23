/*
 * Abstract React Native module contract for speech recognition, exposed to JavaScript under the
 * name Voice. Subclasses implement every bridge method. Results go back through a Callback, or
 * through a Promise for the service list. The class extends the classic bridge base class and also
 * implements TurboModule.
 */
package com.eltero.voice;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeVoiceAndroidSpec extends ReactContextBaseJavaModule implements
    TurboModule {
  public static final String NAME = "Voice";

  public NativeVoiceAndroidSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    // JavaScript looks the module up by this constant.
    return NAME;
  }

  /**
   * addListener and removeListeners belong to the React Native event emitter protocol.
   */
  @ReactMethod
  public abstract void addListener(String eventName);

  @ReactMethod
  public abstract void removeListeners(double count);

  @ReactMethod
  public abstract void destroySpeech(Callback callback);

  @ReactMethod
  public abstract void startSpeech(String locale, ReadableMap opts, Callback callback);

  @ReactMethod
  public abstract void stopSpeech(Callback callback);

  @ReactMethod
  public abstract void cancelSpeech(Callback callback);

  @ReactMethod
  public abstract void isSpeechAvailable(Callback callback);

  @ReactMethod
  public abstract void isRecognizing(Callback callback);

  @ReactMethod
  public abstract void getSpeechRecognitionServices(Promise promise);
}
