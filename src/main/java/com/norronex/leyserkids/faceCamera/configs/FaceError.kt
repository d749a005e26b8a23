/*
 * Lists reasons a face can fail: four head directions, blur, or NONE for no error.
 */
package com.norronex.leyserkids.faceCamera.configs

enum class FaceError(val message: String) {
    UP("UP"),
    DOWN("DOWN"),
    LEFT("LEFT"),
    RIGHT("RIGHT"),
    BLURRY("BLURRY"),
    NONE("")
}
