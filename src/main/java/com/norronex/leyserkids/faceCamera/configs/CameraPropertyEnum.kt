/*
 * Pairs two camera settings with their string keys, blurryThreshold and compressionQuality.
 */
package com.norronex.leyserkids.faceCamera.configs

enum class CameraPropertyEnum(val propertyName: String) {
    BlurryThreshold("blurryThreshold"),
    CompressionQuality("compressionQuality")
}
