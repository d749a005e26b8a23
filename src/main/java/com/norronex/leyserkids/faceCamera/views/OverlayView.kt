/*
 * Draws square outlines over detected faces on top of the camera preview, using face rectangles,
 * the camera image size and the camera property pushed in through setters. An orientation listener
 * keeps surfaceRotation current. onDraw then rotates the canvas through CanvasService, scales each
 * rectangle from image to view coordinates and squares it around its center. Nothing is drawn
 * while the camera property is in registry mode, and a redraw happens only on invalidate, which
 * setRegisterStatus requests but the other setters do not.
 */
package com.norronex.leyserkids.faceCamera.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.hardware.SensorManager
import android.util.Size
import android.view.OrientationEventListener
import android.view.Surface
import android.view.View
import com.norronex.leyserkids.faceCamera.configs.CameraPropertyData
import com.norronex.leyserkids.faceCamera.configs.DetectStatus
import com.norronex.leyserkids.faceCamera.extensions.isTablet
import com.norronex.leyserkids.faceCamera.services.CanvasService
import com.norronex.leyserkids.faceCamera.utils.CommonUtils

/**
 * Face Detection, Face Registration 両方で使用する顔マスク囲みエリアを描画する。
 */
class OverlayView @JvmOverloads constructor(context: Context) : View(context) {

  private val canvasService by lazy { CanvasService() }

  // 端末の現在の向き (0,1,2,3)
  private var surfaceRotation: Int = Surface.ROTATION_0

  private var detectStatus = DetectStatus.START

  // 顔の判定する枠の範囲情報のリスト
  private val faceOriginRectList =
    mutableListOf<Pair<Int, Rect>>()

  // カメラのサイズ情報
  private var originImageSize: Size? = null

  private var cameraProperty: CameraPropertyData = CameraPropertyData()

  // 端末のOrientationChangeを拾うEventListener
  private var orientationEventListener: OrientationEventListener? = null

  /**
   * The listener is created and enabled at once, then toggled by attach and detach; the posted
   * invalidate queues a first draw after construction.
   */
  init {
    createAndEnableOrientationListener()
    canvasService.setCameraProperty(cameraProperty)
    post { invalidate() }
  }

  private val isVertical: Boolean
    get() = surfaceRotation == Surface.ROTATION_0 || surfaceRotation == Surface.ROTATION_180

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    canvasService.setCanvas(canvas)

    if (cameraProperty.isRegistry) {
      return
    }

    // save and restore keep the rotation and translation from carrying over into later drawing on
    // this canvas.
    canvas.save()
    canvasService.rotateAndTranslate(surfaceRotation, context.isTablet())

    val drawFaceRectList = getDrawFaceRectList(getScaleXY())
    canvasService.drawFaceRectList(drawFaceRectList)

    canvas.restore()
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    orientationEventListener?.enable()
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    orientationEventListener?.disable()
  }

  fun setRegisterStatus(status: DetectStatus) {
    detectStatus = status
    invalidate()
  }

  /**
   * Replaces the list in place, and the new list is read only at the next draw.
   */
  fun setFaceRectList(faceRectList: List<Pair<Int, Rect>>) {
    faceOriginRectList.clear()
    faceOriginRectList.addAll(faceRectList)
  }

  fun setOriginImageSize(size: Size) {
    originImageSize = size
  }

  fun setCameraProperty(property: CameraPropertyData) {
    cameraProperty = property
    canvasService.setCameraProperty(property)
  }

  /**
   * Maps the original face rects to the view scale as squares.
   */
  private fun getDrawFaceRectList(scaleXY: Pair<Float, Float>): List<RectF> {
    // Example: scale (2, 3) maps the rect (10, 10, 30, 20) to (20, 30, 60, 60); its center (40,
    // 45) and half the longer side, 20, give the square (20, 25, 60, 65).
    return faceOriginRectList.map {
      val mappedRect =
        RectF(
          scaleXY.first * it.second.left,
          scaleXY.second * it.second.top,
          scaleXY.first * it.second.right,
          scaleXY.second * it.second.bottom
        )
      val centerX = mappedRect.centerX()
      val centerY = mappedRect.centerY()
      val length = maxOf(mappedRect.width(), mappedRect.height()) / 2
      RectF(
        centerX - length,
        centerY - length,
        centerX + length,
        centerY + length
      )
    }
  }

  /**
   * ビューのサイズとカメラアプリのサイズを比較して描画する範囲を取得する
   */
  private fun getScaleXY(): Pair<Float, Float> {
    // In portrait, the image width runs along the view height. For example, a 1080x1920 view over
    // a 640x480 image gives (1080/480, 1920/640) = (2.25, 3.0). Tablets in landscape divide side
    // by side, phones in landscape swap the view sides, and with no image size yet the scale is
    // (1, 1).
    return if (originImageSize != null) {
      return if (isVertical) {
        (this.width * 1.0F / originImageSize!!.height) to (this.height * 1.0F / originImageSize!!.width)
      } else if (context.isTablet()) {
        (this.width * 1.0F / originImageSize!!.width) to (this.height * 1.0F / originImageSize!!.height)
      } else {
        (this.height * 1.0F / originImageSize!!.width) to (this.width * 1.0F / originImageSize!!.height)
      }
    } else Pair(1F, 1F)
  }

  /**
   * 向きを変化を感知するEventListenerの作成
   */
  private fun createAndEnableOrientationListener() {
    orientationEventListener?.disable()
    orientationEventListener =
      object : OrientationEventListener(context, SensorManager.SENSOR_DELAY_UI) {
        override fun onOrientationChanged(orientation: Int) {
          // Tablets use the display-shape variant, which picks between two rotations per shape,
          // while phones use the four-band variant. The new value shows only after the next
          // invalidate.
          surfaceRotation = if (context.isTablet()) {
            CommonUtils.getSurfaceRotation(
              orientation,
              context.resources.displayMetrics
            )
          } else {
            CommonUtils.getSurfaceRotation(orientation)
          }
        }
      }
    orientationEventListener?.enable()
  }
}
