/*
 * Reads the screen's current rotation through several fallbacks, and guesses whether the device is
 * a tablet from its physical diagonal.
 */
package com.norronex.leyserkids.faceCamera.extensions

import android.content.Context
import android.os.Build
import android.view.Surface
import android.view.WindowManager
import com.facebook.react.bridge.ReactContext
import kotlin.math.sqrt

/**
 * On API 30 and up, tries this context's display, then the React activity's display; otherwise
 * uses the WindowManager's default display, then ROTATION_0.
 */
val Context.displayRotation: Int
    get() = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        display?.rotation ?: run {
            (this as? ReactContext)?.currentActivity?.display?.rotation
        }
    } else {
        null
    }) ?: run {
        (getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.defaultDisplay?.rotation
    } ?: Surface.ROTATION_0


fun Context.isTablet(): Boolean {
    val metrics = resources.displayMetrics
    val widthInches = metrics.widthPixels / metrics.xdpi
    val heightInches = metrics.heightPixels / metrics.ydpi
    val diagonal = sqrt((widthInches * widthInches + heightInches * heightInches).toDouble())
    return diagonal > 6.9
}
