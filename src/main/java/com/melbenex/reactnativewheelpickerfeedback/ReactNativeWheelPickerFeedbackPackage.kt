/*
 * Exposes one native module to React Native: getModule builds it only for its exact name, and the
 * info provider describes it as a lazily created TurboModule.
 */
package com.melbenex.reactnativewheelpickerfeedback

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class ReactNativeWheelPickerFeedbackPackage : BaseReactPackage() {
  override fun getModule(
    name: String,
    reactContext: ReactApplicationContext
  ): NativeModule? =
    if (name == "ReactNativeWheelPickerFeedback") {
      ReactNativeWheelPickerFeedbackModule(reactContext)
    } else {
      // Other names return null, declining modules this package does not provide.
      null
    }

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider =
    ReactModuleInfoProvider {
      val moduleInfos: MutableMap<String, ReactModuleInfo> = HashMap()
      // The key and both names must equal the string checked in getModule, or the module is
      // described but never built.
      moduleInfos["ReactNativeWheelPickerFeedback"] =
        ReactModuleInfo(
          "ReactNativeWheelPickerFeedback",
          "ReactNativeWheelPickerFeedback",
          false,  // canOverrideExistingModule
          false,  // needsEagerInit
          false,  // isCxxModule
          true // isTurboModule
        )
      moduleInfos
    }
}
