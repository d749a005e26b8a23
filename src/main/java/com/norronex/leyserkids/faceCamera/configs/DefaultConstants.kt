/*
 * Fixed limits: head angles from -15 to 15 degrees on both axes, and a 300-pixel crop size.
 */
package com.norronex.leyserkids.faceCamera.configs

class DefaultConstants {
    companion object {
        const val MAX_ANGLE_X: Int = 15
        const val MIN_ANGLE_X: Int = -15

        const val MAX_ANGLE_Y: Int = 15
        const val MIN_ANGLE_Y: Int = -15
        /**
         * A face passes only if both sides are at least this size, so 111 by 200 fails.
         */
        const val MIN_FACE_SIZE: Int = 112
        const val CROP_FACE_SIZE : Int = 300
    }
}
