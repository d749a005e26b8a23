package com.melbenex.reactnativewheelpickerfeedback

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.turbomodule.core.interfaces.TurboModule

/**
 * The module that ReactNativeWheelPickerFeedbackPackage registers; no file names a method of it.
 */
class ReactNativeWheelPickerFeedbackModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext), TurboModule {

  override fun getName(): String = NAME

  companion object {
    const val NAME = "ReactNativeWheelPickerFeedback"
  }
}
