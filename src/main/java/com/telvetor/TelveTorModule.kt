/*
 * Native module named "TelveTor" that answers two promise-based queries from JavaScript: whether
 * the system restricts this app's background work, and whether Google Play services is usable on
 * the device. Each method resolves its promise exactly once within the call and keeps no state
 * between calls.
 */
package com.telvetor

import android.app.ActivityManager
import android.content.Context
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

class TelveTorModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String {
    return NAME
  }

  @ReactMethod
  fun isBackgroundRestricted(promise: Promise) {
    val activityManager = reactApplicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // Resolves true when background activity for this app is restricted, otherwise false.
    promise.resolve(activityManager.isBackgroundRestricted)
  }

  @ReactMethod
  fun getGooglePlayServiceStatus(promise: Promise) {
    val state: WritableMap = Arguments.createMap()
    val googleApiAvailability = GoogleApiAvailability.getInstance()
    val serviceStatus = googleApiAvailability.isGooglePlayServicesAvailable(reactApplicationContext)
    // The raw status code is included in both branches; error, isUserResolvableError and
    // hasResolution are added only when the status is not SUCCESS, so JavaScript should check
    // isAvailable before reading them.
    state.putInt("status", serviceStatus)
    if (serviceStatus == ConnectionResult.SUCCESS) {
      state.putBoolean("isAvailable", true)
    } else {
      state.putBoolean("isAvailable", false)
      state.putString("error", googleApiAvailability.getErrorString(serviceStatus))
      state.putBoolean("isUserResolvableError", googleApiAvailability.isUserResolvableError(serviceStatus))
      state.putBoolean("hasResolution", ConnectionResult(serviceStatus).hasResolution())
    }
    promise.resolve(state)
  }

  companion object {
    const val NAME = "TelveTor"
  }
}
