/*
 * Registers the BadgeTurbo native module with React Native. getModule creates a BadgeTurboModule
 * only when that exact name is requested, and the info provider publishes matching metadata so the
 * host can locate it lazily.
 */
package com.norronex.leyser.badge

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class BadgeTurboPackage : BaseReactPackage() {
    override fun getModule(
        name: String,
        reactContext: ReactApplicationContext,
    ): NativeModule? =
        if (name == "BadgeTurbo") {
            BadgeTurboModule(reactContext)
        } else {
            null
        }

    override fun getReactModuleInfoProvider(): ReactModuleInfoProvider {
        return ReactModuleInfoProvider {
            val map = HashMap<String, ReactModuleInfo>()
            // This uses the six-argument constructor, unlike packages that pass seven flags; the
            // last true marks a TurboModule, and both names must match the getModule check.
            map["BadgeTurbo"] =
                ReactModuleInfo(
                    "BadgeTurbo",
                    "BadgeTurbo",
                    false,
                    false,
                    false,
                    true,
                )
            map
        }
    }
}
