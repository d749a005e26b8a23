package com.lorvolix

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext

/**
 * No file says what lorvoLix answers; it resolves null.
 */
class LorvoLixModule(reactContext: ReactApplicationContext) : NativeLorvoLixSpec(reactContext) {
    override fun lorvoLix(promise: Promise) {
        promise.resolve(null)
    }
}
