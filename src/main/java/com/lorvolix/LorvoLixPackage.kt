/*
 * Registers the LorvoLix native module with React Native. getModule builds a LorvoLixModule only
 * for that exact name, and the info provider describes the module under the same name so the host
 * can find it before creating it.
 */
package com.lorvolix

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class LorvoLixPackage : BaseReactPackage() {
    override fun getModule(
        name: String,
        reactContext: ReactApplicationContext,
    ): NativeModule? =
        if (name == "LorvoLix") {
            LorvoLixModule(reactContext)
        } else {
            null
        }

    override fun getReactModuleInfoProvider(): ReactModuleInfoProvider =
        ReactModuleInfoProvider {
            val map = HashMap<String, ReactModuleInfo>()
            // The key, both name strings and the check in getModule must stay identical, or the
            // module is never built; the final true marks it as a TurboModule.
            map["LorvoLix"] =
                ReactModuleInfo(
                    "LorvoLix",
                    "LorvoLix",
                    false,
                    false,
                    true,
                    false,
                    true,
                )
            map
        }
}
