/*
 * Exposes a React Native method that loads an image from a path and runs the ML Kit face detector
 * on it, using the file's rotation. It resolves the promise with one map per large-enough face,
 * each holding that face's cropped JPEG bytes. The detector and crop service are created lazily on
 * first use and then reused across calls. Rejection codes are 1 for an unreadable image and 3 for
 * a detection failure.
 */
package com.norronex.leyserkids.faceCamera

import android.graphics.Bitmap
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetector
import com.norronex.leyserkids.faceCamera.configs.DefaultConstants
import com.norronex.leyserkids.faceCamera.extensions.toWritableArray
import com.norronex.leyserkids.faceCamera.services.CropFaceService
import com.norronex.leyserkids.faceCamera.utils.CommonUtils
import java.io.ByteArrayOutputStream

class FaceDetectionModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    /**
     * Read from CommonUtils on first access and kept for the lifetime of this module.
     */
    private val faceDetector: FaceDetector by lazy {
        CommonUtils.faceDetector
    }

    private val cropFaceService: CropFaceService by lazy {
        CropFaceService()
    }

    override fun getName(): String {
        // JavaScript looks up this module by this name.
        return REACT_CLASS
    }

    @ReactMethod
    fun detectFaceWithImage(imagePath: String, promise: Promise) {
        val toDetectBitmap = CommonUtils.getBitmapByPath(imagePath)
        if (toDetectBitmap == null) {
            // No detection runs when no bitmap can be loaded; the promise is rejected with code 1
            // and the path as its message.
            promise.reject("1", imagePath)
            return
        }
        // The same rotation goes to ML Kit and to the crop step, so each bounding box is read in
        // the frame it was found in.
        val rotationDegrees = CommonUtils.getImageRotateDegree(imagePath)
        val image = InputImage.fromBitmap(toDetectBitmap, rotationDegrees)

        // Detection is asynchronous, and the promise is settled in one of the two listeners below.
        faceDetector.process(image)
            .addOnSuccessListener { faces ->
                val outputData = Arguments.createArray()
                // Finding no faces is not an error; it resolves an empty array.
                if (faces.isEmpty()) {
                    promise.resolve(outputData)
                } else {
                    // Skip faces smaller than 112x112 pixels
                    val validFaces = faces.filter { face ->
                        face.boundingBox.width() >= DefaultConstants.MIN_FACE_SIZE && face.boundingBox.height() >= DefaultConstants.MIN_FACE_SIZE
                    }
                    // Faces keep the detector's order. If the size filter removes every face,
                    // nothing is pushed and an empty array is resolved, as when no face is found.
                    for (face in validFaces) {
                        val faceBitmap = cropFaceService.cropFace(toDetectBitmap, face, rotationDegrees)
                        // The use block closes the stream after each face; quality 100 asks for
                        // the least JPEG compression.
                        ByteArrayOutputStream().use { bos ->
                            faceBitmap.compress(
                                Bitmap.CompressFormat.JPEG, 100, bos
                            )
                            val faceData = bos.toByteArray()
                            val map: WritableMap = Arguments.createMap()
                            // The face's JPEG bytes are attached under the key "image".
                            map.putArray("image", faceData.toWritableArray())
                            outputData.pushMap(map)
                        }
                    }
                    try {
                        promise.resolve(outputData)
                    } catch (error: Exception) {
                        promise.reject("2", error)
                    }
                }
            }
            .addOnFailureListener { error ->
                promise.reject("3", error)
            }
    }

    companion object {
        const val REACT_CLASS = "FaceDetectionModule"
    }

}
