/*
 * Exposes DraneLixModule to React Native under NativeDraneLixSpec.NAME, building it only when
 * asked for that name and answering null for any other. The info provider lists that single name,
 * with the last ReactModuleInfo flag, isTurboModule, set to true.
 */
package com.dranelix

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class DraneLixPackage : BaseReactPackage() {
    override fun getModule(
        name: String,
        reactContext: ReactApplicationContext,
    ): NativeModule? =
        if (name == NativeDraneLixSpec.NAME) {
            DraneLixModule(reactContext)
        } else {
            null
        }

    override fun getReactModuleInfoProvider(): ReactModuleInfoProvider =
        ReactModuleInfoProvider {
            val map = HashMap<String, ReactModuleInfo>()
            map[NativeDraneLixSpec.NAME] =
                ReactModuleInfo(
                    NativeDraneLixSpec.NAME,
                    NativeDraneLixSpec.NAME,
                    false,
                    false,
                    false,
                    true,
                )
            map
        }
}
