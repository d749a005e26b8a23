package com.norronex.leyser.badge

import android.content.Context
import android.os.Build
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext

/**
 * Keeps the app's badge count in its SharedPreferences, so that it outlives the process.
 */
class BadgeTurboModule(reactContext: ReactApplicationContext) : NativeBadgeTurboSpec(reactContext) {
    private val preferences by lazy {
        reactApplicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    }

    override fun getBadgeCount(promise: Promise) {
        promise.resolve(preferences.getInt(KEY_COUNT, 0))
    }

    /** Launcher badges (notification dots) came with Android 8.0 (API 26). */
    override fun isBadgeSupported(promise: Promise) {
        promise.resolve(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    }

    override fun setBadgeCount(count: Double, promise: Promise) {
        preferences.edit().putInt(KEY_COUNT, count.toInt()).apply()
        promise.resolve(null)
    }

    companion object {
        private const val PREFERENCES_NAME = "BadgeTurbo"
        private const val KEY_COUNT = "badgeCount"
    }
}
