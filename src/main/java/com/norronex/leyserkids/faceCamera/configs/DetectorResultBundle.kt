/*
 * Carries one detection pass: the faces found, the camera Image, its dimensions, rotation and lens
 * type.
 */
package com.norronex.leyserkids.faceCamera.configs

import android.media.Image
import com.google.mlkit.vision.face.Face

data class DetectorResultBundle(
        val faces: List<Face>,
        val image: Image,
        val inputImageHeight: Int,
        val inputImageWidth: Int,
        val photoRotationDegrees : Int,
        val lensType: Int
)
