/*
 * Holds mutable camera settings with defaults: isRegistry false, lens type 0, and 0.8 for both
 * thresholds.
 */
package com.norronex.leyserkids.faceCamera.configs

data class CameraPropertyData(
    var isRegistry: Boolean = false,
    var lensType: Int = 0,
    var blurryThreshold: Double = 0.8,
    var compressionQuality: Double = 0.8
)
