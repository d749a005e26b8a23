/*
 * Runs the shared face detector from CommonUtils on each camera frame and reports the usable faces
 * to a listener. Each frame is tagged with a rotation from CommonUtils. On tablets, that rotation
 * comes from the display rotation; on phones, it comes from the surface rotation given through
 * setSurfaceRotation. Faces that are too small or extend past the upright frame are dropped.
 * Normally only the widest face is reported, but register mode passes all of them on. The
 * ImageProxy is closed only when detection completes, whether it succeeded or failed.
 */
package com.norronex.leyserkids.faceCamera.services

import android.util.Log
import androidx.camera.core.ImageProxy
import com.facebook.react.bridge.ReactContext
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetector
import com.norronex.leyserkids.faceCamera.configs.DefaultConstants
import com.norronex.leyserkids.faceCamera.configs.DetectorListener
import com.norronex.leyserkids.faceCamera.configs.DetectorResultBundle
import com.norronex.leyserkids.faceCamera.extensions.displayRotation
import com.norronex.leyserkids.faceCamera.extensions.isTablet
import com.norronex.leyserkids.faceCamera.utils.CommonUtils
import kotlin.math.max
import kotlin.math.min

class FaceDetectorService(
    private val context: ReactContext,
    private var lensType: Int,
    private var surfaceRotation: Int,
    private var isRegister: Boolean,
    private var faceDetectorListener: DetectorListener? = null,
) {

    /**
     * Read once, on first use, and kept; later display rotations are never seen.
     */
    private val inputRotation by lazy { context.displayRotation }
    private lateinit var faceDetector: FaceDetector

    init {
        buildFaceDetectorClient()
    }

    fun setSurfaceRotation(rotation: Int) {
        surfaceRotation = rotation
    }

    fun detectLivestreamFrame(imageProxy: ImageProxy) {
        val image = imageProxy.image!!
        val imgWidth = image.width
        val imgHeight = image.height
        // The short and long sides are sent along so the receiver gets the frame size regardless
        // of orientation.
        val minLength = min(imgWidth, imgHeight)
        val maxLength = max(imgWidth, imgHeight)
        val photoRotationDegrees = this.photoRotationDegrees
        // The faces' boxes are in the upright frame, which is landscape at 0 or 180 degrees
        val uprightWidth = if (photoRotationDegrees % 180 == 0) imgWidth else imgHeight
        // At 90° or 270°, the sides swap: a 640×480 frame gives an upright width of 480 and an
        // upright height of 640.
        val uprightHeight = if (photoRotationDegrees % 180 == 0) imgHeight else imgWidth
        val img = InputImage.fromMediaImage(
            image,
            photoRotationDegrees
        )

        faceDetector.process(img).addOnSuccessListener { faces ->
            val validFaces =
                faces.filter {
                    val left = it.boundingBox.left
                    val right = it.boundingBox.right
                    val top = it.boundingBox.top
                    val bottom = it.boundingBox.bottom
                    val width = it.boundingBox.width()
                    val height = it.boundingBox.height()
                    // A face is kept only if each side is at least MIN_FACE_SIZE and its whole box
                    // lies within the upright frame.
                    return@filter (width >= DefaultConstants.MIN_FACE_SIZE && height >= DefaultConstants.MIN_FACE_SIZE &&
                            left >= 0 && top >= 0 && right <= uprightWidth &&
                            bottom <= uprightHeight)
                }
            // This is null when no face passes the filter, which gives an empty list below.
            val mainFace = validFaces.maxByOrNull {
                return@maxByOrNull it.boundingBox.width()
            }

            var faceList: List<Face> = mainFace?.let { arrayListOf(it) } ?: arrayListOf()
            if (isRegister) {
                faceList = validFaces
            }

            // The listener is called even when the list is empty. It receives the media image
            // before the completion listener closes its proxy.
            faceDetectorListener?.onDetectionResults(
                DetectorResultBundle(
                    faceList,
                    image,
                    minLength,
                    maxLength,
                    photoRotationDegrees,
                    lensType
                )
            )

        }.addOnFailureListener {
            Log.i("FaceDetectionView", it.toString())
            faceDetectorListener?.onDetectionError(it.message ?: it.toString())

        }.addOnCompleteListener {
            // Closing the proxy releases the frame back to CameraX; without this, no further
            // frames arrive.
            imageProxy.close()
        }
    }

    private fun buildFaceDetectorClient() {
        faceDetector = CommonUtils.faceDetector
    }

    /**
     * Recomputed on every call, so a phone picks up each new surfaceRotation.
     */
    private val photoRotationDegrees: Int
        get() = if (context.isTablet()) {
            CommonUtils.getPhotoRotateDegrees(lensType, inputRotation)
        } else {
            CommonUtils.getPhotoRotateDegrees(lensType, surfaceRotation)
        }
}
