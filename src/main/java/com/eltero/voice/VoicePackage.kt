/*
 * Hands React Native one speech module: getModule builds a VoiceModule only for
 * NativeVoiceAndroidSpec.NAME and returns null for any other name, and the info provider lists
 * that same name.
 */
package com.eltero.voice

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class VoicePackage : BaseReactPackage() {
    override fun getModule(
        name: String,
        reactContext: ReactApplicationContext,
    ): NativeModule? =
        if (name == NativeVoiceAndroidSpec.NAME) {
            VoiceModule(reactContext)
        } else {
            null
        }

    override fun getReactModuleInfoProvider(): ReactModuleInfoProvider =
        ReactModuleInfoProvider {
            val map = HashMap<String, ReactModuleInfo>()
            // The name doubles as the class name, and the four flags say the module can't override
            // another, isn't created eagerly, isn't a C++ module, and is a TurboModule.
            map[NativeVoiceAndroidSpec.NAME] =
                ReactModuleInfo(
                    NativeVoiceAndroidSpec.NAME,
                    NativeVoiceAndroidSpec.NAME,
                    false,
                    false,
                    false,
                    true,
                )
            map
        }
}
