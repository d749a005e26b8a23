/*
 * Orients a canvas to match the camera preview, then draws corner brackets around face rectangles.
 * setCanvas and setCameraProperty must be called before rotateAndTranslate or drawFaceRectList,
 * because both lateinit fields throw if they are read while unset. The transforms from
 * rotateAndTranslate stay on the canvas, so drawFaceRectList draws its rects in the coordinate
 * space those transforms leave behind. The width and height values always read the size of the
 * canvas currently set.
 */
package com.norronex.leyserkids.faceCamera.services

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.Surface
import androidx.camera.core.CameraSelector
import com.norronex.leyserkids.faceCamera.configs.CameraPropertyData

class CanvasService {

    private lateinit var cameraProperty: CameraPropertyData
    private val width get() = canvas.width
    private val height get() = canvas.height
    private val faceRectPaint = Paint().apply {
        color = Color.GREEN
        style = Paint.Style.STROKE
        strokeWidth = 4f
        isAntiAlias = true
    }
    private lateinit var canvas: Canvas

    fun setCanvas(canvas: Canvas) {
        this.canvas = canvas
    }

    fun setCameraProperty(propertyData: CameraPropertyData) {
        cameraProperty = propertyData
    }

    /**
     * On tablets, only the front lens gets a mirror, and no rotation is applied. On phones, the
     * canvas is also turned by surfaceRotation. At ROTATION_0, the canvas is unchanged apart from
     * the front-lens mirror. Each call adds to whatever transform the canvas already holds.
     */
    fun rotateAndTranslate(surfaceRotation: Int, isTablet: Boolean) {
        val isFrontCamera = cameraProperty.lensType == CameraSelector.LENS_FACING_FRONT
        if (isTablet) {
            if (isFrontCamera) horizontallyFlip()
        } else {
            if (isFrontCamera) {
                horizontallyFlip()
                when (surfaceRotation) {
                    Surface.ROTATION_90 -> {
                        // Together these map a drawn point (x, y) to (y, height − x) before the
                        // mirror applies, so a rect at (0, 0) ends up at (0, height).
                        canvas.rotate(-90f)
                        canvas.translate(-height.toFloat(), 0f)
                    }
                    Surface.ROTATION_180 -> {
                        // The second flip cancels the first, so the net effect is a turn about the
                        // centre: (x, y) maps to (width − x, height − y).
                        horizontallyFlip()
                        canvas.rotate(-180f)
                        canvas.translate(-width.toFloat(), -height.toFloat())
                    }
                    Surface.ROTATION_270 -> {
                        // Together these map a drawn point (x, y) to (width − y, x) before the
                        // mirror applies.
                        canvas.rotate(90f)
                        canvas.translate(0f, -width.toFloat())
                    }
                }
            } else {
                when (surfaceRotation) {
                    Surface.ROTATION_90 -> {
                        // Flipping on both axes turns the canvas 180° about its centre, and the
                        // turn and shift below are then applied under that.
                        horizontallyFlip()
                        verticallyFlip()
                        canvas.rotate(-90f)
                        canvas.translate(-height.toFloat(), 0f)
                    }
                    Surface.ROTATION_180 -> {
                        canvas.rotate(-180f)
                        canvas.translate(-width.toFloat(), -height.toFloat())
                    }
                    Surface.ROTATION_270 -> {
                        horizontallyFlip()
                        verticallyFlip()
                        canvas.rotate(90f)
                        canvas.translate(0f, -width.toFloat())
                    }
                }
            }
        }
    }

    fun drawFaceRectList(rect: List<RectF>) {
        // Each corner gets two strokes, each a quarter of the rect's width long; a 200-wide rect
        // gets 50-pixel arms. The vertical strokes start v pixels past the corner so they overlap
        // the end of the 4-pixel-wide horizontal stroke.
        val len = 4f
        val v = 2f
        rect.forEach {
            var startX = it.left
            var startY = it.top
            var endX = it.right
            var endY = it.bottom
            val offset = it.width() / len

            canvas.drawLine(
                startX,
                startY,
                startX + offset,
                startY,
                faceRectPaint
            )
            canvas.drawLine(
                startX,
                startY - v,
                startX,
                startY + offset,
                faceRectPaint
            )

            startX = it.right
            startY = it.top
            endX = it.right - offset
            endY = it.top
            canvas.drawLine(startX, startY, endX, endY, faceRectPaint)
            canvas.drawLine(
                startX,
                startY - v,
                startX,
                startY + offset,
                faceRectPaint
            )

            startX = it.right
            startY = it.bottom
            endX = it.right - offset
            endY = it.bottom
            canvas.drawLine(
                startX,
                startY,
                endX,
                endY,
                faceRectPaint
            )
            canvas.drawLine(
                startX,
                startY + v,
                startX,
                startY - offset,
                faceRectPaint
            )

            // endY is not reassigned here and still holds the rect's bottom edge from the previous
            // corner.
            startX = it.left
            startY = it.bottom
            endX = it.left + offset
            canvas.drawLine(
                startX,
                startY,
                startX + offset,
                endY,
                faceRectPaint
            )
            canvas.drawLine(
                startX,
                startY + v,
                startX,
                startY - offset,
                faceRectPaint
            )
        }
    }

    /**
     * Scaling by -1 about the centre maps x to width − x and leaves y as it is.
     */
    private fun horizontallyFlip() {
        canvas.scale(-1f, 1f, width / 2f, height / 2f)
    }

    private fun verticallyFlip() {
        canvas.scale(1f, -1f, width / 2f, height / 2f)
    }
}
