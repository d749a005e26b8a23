/*
 * Tracks a lock on the current activity's orientation and reports orientations as numbers through
 * device events and promises. lockTo saves the activity's requested orientation before the first
 * lock so resetSupportedInterfaceOrientations can restore it, while unlock hands rotation to the
 * full sensor. setLocked and the OrientationEventListener both lead into
 * emitInterfaceOrientationIfChanged, which emits only when the interface orientation differs from
 * the last one sent. While locked, the interface orientation is the lock; otherwise it comes from
 * the display rotation.
 */
package com.dranelix

import android.content.pm.ActivityInfo
import android.hardware.SensorManager
import android.provider.Settings
import android.view.OrientationEventListener
import android.view.Surface
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * Locks the current activity to an orientation and reports the device's and the interface's orientations.
 * Orientations cross the bridge as the numbers of [Orientation].
 */
class DraneLixModule(reactContext: ReactApplicationContext) : NativeDraneLixSpec(reactContext) {

    /** The bridge's numbers, each with the activity orientation that locks to it and the display rotation it is. */
    enum class Orientation(val number: Int, val requested: Int, val rotation: Int) {
        UNKNOWN(0, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, -1),
        PORTRAIT(1, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, Surface.ROTATION_0),
        LANDSCAPE_RIGHT(2, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, Surface.ROTATION_90),
        PORTRAIT_UPSIDE_DOWN(3, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, Surface.ROTATION_180),
        LANDSCAPE_LEFT(4, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, Surface.ROTATION_270);

        companion object {
            /**
             * Number 0 is refused, so lockTo(0.0) and any number outside 1..4 change nothing;
             * lockTo truncates first, so 2.7 locks to LANDSCAPE_RIGHT.
             */
            fun ofNumber(number: Int) = entries.firstOrNull { it.number == number && it != UNKNOWN }

            /**
             * -1, used when there is no activity or display, matches UNKNOWN's own entry; any
             * other unlisted rotation also falls to UNKNOWN.
             */
            fun ofRotation(rotation: Int) = entries.firstOrNull { it.rotation == rotation } ?: UNKNOWN

            /** Degrees the device is turned clockwise, as OrientationEventListener gives them. */
            fun ofDegrees(degrees: Int) = when (degrees) {
                in 45 until 135 -> LANDSCAPE_LEFT
                in 135 until 225 -> PORTRAIT_UPSIDE_DOWN
                in 225 until 315 -> LANDSCAPE_RIGHT
                else -> PORTRAIT
            }
        }
    }

    private var lockedTo: Orientation? = null
    /**
     * Set only by a lockTo while it is null, so relocking keeps the value from before the first
     * lock; reset restores and clears it.
     */
    private var requestedBeforeLock: Int? = null
    private var deviceOrientation = Orientation.UNKNOWN
    /**
     * Starts null, so the first check always emits once, even for UNKNOWN.
     */
    private var lastInterfaceOrientation: Orientation? = null
    private var orientationListener: OrientationEventListener? = null

    override fun isLocked(): Boolean = lockedTo != null

    /**
     * Reads the system auto-rotate setting; an absent setting reads as 0, meaning disabled.
     */
    override fun isAutoRotationEnabled(): Boolean =
        Settings.System.getInt(reactApplicationContext.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1

    override fun getDeviceOrientation(promise: Promise) {
        promise.resolve(deviceOrientation.number)
    }

    override fun getInterfaceOrientation(promise: Promise) {
        promise.resolve(interfaceOrientation().number)
    }

    override fun resetSupportedInterfaceOrientations() {
        // Without an activity nothing happens: the saved value and the lock both stay.
        val activity = currentActivity ?: return
        requestedBeforeLock?.let { activity.requestedOrientation = it }
        requestedBeforeLock = null
        setLocked(null)
    }

    override fun enableOrientationSensors() {
        // Built once and reused; each later call only enables it again.
        if (orientationListener == null) {
            orientationListener = object : OrientationEventListener(reactApplicationContext, SensorManager.SENSOR_DELAY_UI) {
                override fun onOrientationChanged(degrees: Int) {
                    if (degrees == ORIENTATION_UNKNOWN) return
                    // e.g. 90 degrees falls in 45 until 135 and becomes LANDSCAPE_LEFT, 4; 350 and
                    // 20 both become PORTRAIT.
                    val orientation = Orientation.ofDegrees(degrees)
                    if (orientation != deviceOrientation) {
                        deviceOrientation = orientation
                        emit("onDeviceOrientationChanged", "orientation", orientation.number)
                    }
                    // Runs on every known reading, changed or not, so an unlocked interface picks
                    // up display rotation changes here.
                    emitInterfaceOrientationIfChanged()
                }
            }
        }
        orientationListener?.enable()
    }

    override fun disableOrientationSensors() {
        orientationListener?.disable()
    }

    override fun unlock() {
        // Hands rotation to the full sensor rather than the pre-lock value, which stays saved for
        // a later reset.
        currentActivity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        setLocked(null)
    }

    override fun lockTo(orientation: Double) {
        val target = Orientation.ofNumber(orientation.toInt()) ?: return
        val activity = currentActivity ?: return
        if (requestedBeforeLock == null) requestedBeforeLock = activity.requestedOrientation
        activity.requestedOrientation = target.requested
        setLocked(target)
    }

    override fun addListener(eventName: String) = Unit

    override fun removeListeners(count: Double) = Unit

    private fun interfaceOrientation(): Orientation =
        lockedTo ?: Orientation.ofRotation(currentActivity?.windowManager?.defaultDisplay?.rotation ?: -1)

    private fun setLocked(orientation: Orientation?) {
        // onLockChanged fires only when locked flips, so moving a lock from 2 to 3 emits only
        // onInterfaceOrientationChanged.
        val wasLocked = isLocked()
        lockedTo = orientation
        if (wasLocked != isLocked()) emit("onLockChanged", "locked", isLocked())
        emitInterfaceOrientationIfChanged()
    }

    private fun emitInterfaceOrientationIfChanged() {
        val orientation = interfaceOrientation()
        if (orientation != lastInterfaceOrientation) {
            lastInterfaceOrientation = orientation
            emit("onInterfaceOrientationChanged", "orientation", orientation.number)
        }
    }

    private fun emit(event: String, key: String, value: Any) {
        val payload = Arguments.createMap()
        // Every caller passes a Boolean or an Orientation number, so the Int cast holds.
        when (value) {
            is Boolean -> payload.putBoolean(key, value)
            else -> payload.putInt(key, value as Int)
        }
        reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(event, payload)
    }
}
