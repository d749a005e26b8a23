/*
 * Maps integer codes to the STOP and START detection states.
 */
package com.norronex.leyserkids.faceCamera.configs

enum class DetectStatus {
    STOP, START;

    companion object {
        /**
         * Only 0 and 1 are valid. Any other value, such as 2, throws IllegalArgumentException.
         */
        fun fromInt(value: Int): DetectStatus {
            return when (value) {
                0 -> STOP
                1 -> START
                else -> throw IllegalArgumentException("Unknown status: $value")
            }
        }
    }
}
