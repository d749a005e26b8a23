/*
 * Cuts a face out of a camera frame into a square bitmap of FACE_IMG_SIZE pixels, by drawing the
 * whole frame through one matrix. The matrix turns the frame upright, centres the face's bounding
 * box, and scales the box's longer side to the output size. Pixels that fall outside the square
 * are dropped. The box is applied after the upright rotation, so it is taken as being in the
 * rotated frame's coordinates. Only the first overload also turns by the head's roll angle.
 */
package com.norronex.leyserkids.faceCamera.services

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.RectF
import androidx.camera.core.CameraSelector
import com.google.mlkit.vision.face.Face

class CropFaceService {

    /**
     * Both lens branches build the same matrix, so lensType does not change the output.
     */
    fun cropFace(inputBitmap: Bitmap, face: Face, rotateDegrees: Int, lensType: Int): Bitmap {
        val rotateZ = face.headEulerAngleZ
        val imgWidth = inputBitmap.width
        val imgHeight = inputBitmap.height
        val outputBitmap =
            Bitmap.createBitmap(FACE_IMG_SIZE, FACE_IMG_SIZE, Bitmap.Config.ARGB_8888)
        val rect = RectF(face.boundingBox)
        // A 150×200 box gives a scale of 1.5, so its longer side fills all 300 pixels.
        val scale = FACE_IMG_SIZE.toFloat() / Math.max(rect.width(), rect.height())
        val canvas = Canvas(outputBitmap)
        val matrix = Matrix()
        if (lensType == CameraSelector.LENS_FACING_FRONT) {
            matrix.setRotate(rotateDegrees.toFloat())
            when (rotateDegrees) {
                // setRotate turns the frame about the origin, which moves it into negative
                // coordinates. These shifts move it back: at 90°, a w×h frame lands at x in [-h,
                // 0] and is shifted right by h.
                90 -> matrix.postTranslate(imgHeight.toFloat(), 0f)
                180 -> matrix.postTranslate(imgWidth.toFloat(), imgHeight.toFloat())
                270 -> matrix.postTranslate(0f, imgWidth.toFloat())
            }
            // This moves the box centre to the origin, then by half the longer side, so the centre
            // lands in the middle of a square whose side is that longer side.
            matrix.postTranslate(-rect.centerX(), -rect.centerY())
            val translate = Math.max(rect.width(), rect.height()) / 2f
            matrix.postTranslate(translate, translate)
            // Turns the frame by the head's roll angle about the point (box width/2, box
            // height/2).
            matrix.postRotate(rotateZ, rect.width() / 2f, rect.height() / 2f)
            // Scaling last maps the square around the box onto the output, so earlier offsets are
            // in frame pixels.
            matrix.postScale(scale, scale)
        } else {
            matrix.setRotate(rotateDegrees.toFloat())
            when (rotateDegrees) {
                90 -> matrix.postTranslate(imgHeight.toFloat(), 0f)
                180 -> matrix.postTranslate(imgWidth.toFloat(), imgHeight.toFloat())
                270 -> matrix.postTranslate(0f, imgWidth.toFloat())
            }

            matrix.postTranslate(-rect.centerX(), -rect.centerY())
            val translate = Math.max(rect.width(), rect.height()) / 2f
            matrix.postTranslate(translate, translate)
            matrix.postRotate(rotateZ, rect.width() / 2f, rect.height() / 2f)
            matrix.postScale(
                scale,
                scale
            )
        }
        canvas.drawBitmap(inputBitmap, matrix, null)
        return outputBitmap
    }

    /**
     * Uses the same upright rotation, centring and scaling as the first overload, but with no
     * head-roll step and no lens input.
     */
    fun cropFace(inputBitmap: Bitmap, face: Face, photoRotationDegrees: Int): Bitmap {
        val imgWidth = inputBitmap.width
        val imgHeight = inputBitmap.height
        val outputBitmap =
            Bitmap.createBitmap(FACE_IMG_SIZE, FACE_IMG_SIZE, Bitmap.Config.ARGB_8888)
        val rect = RectF(face.boundingBox)
        val scale = FACE_IMG_SIZE.toFloat() / Math.max(rect.width(), rect.height())
        val canvas = Canvas(outputBitmap)
        val matrix = Matrix()
        matrix.setRotate(photoRotationDegrees.toFloat())
        when (photoRotationDegrees) {
            90 -> matrix.postTranslate(imgHeight.toFloat(), 0f)
            180 -> matrix.postTranslate(imgWidth.toFloat(), imgHeight.toFloat())
            270 -> matrix.postTranslate(0f, imgWidth.toFloat())
        }
        matrix.postTranslate(-rect.centerX(), -rect.centerY())
        val translate = Math.max(rect.width(), rect.height()) / 2f
        matrix.postTranslate(translate, translate)
        matrix.postScale(scale, scale)
        canvas.drawBitmap(inputBitmap, matrix, null)
        return outputBitmap
    }

    companion object {
        // Side length in pixels of the square cropped face image
        private const val FACE_IMG_SIZE = 300
    }
}
