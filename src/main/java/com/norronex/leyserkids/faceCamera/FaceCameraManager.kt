/*
 * Exposes the FaceCamera native view to JavaScript. Props set from JS are forwarded to the
 * FaceCameraView instance, and native events are mapped to bubbling JS handlers. setDetectStatus
 * is also callable from JS: it finds a mounted view by its React tag on the UI queue thread and
 * updates its detection state.
 */
package com.norronex.leyserkids.faceCamera

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerModule
import com.facebook.react.uimanager.annotations.ReactProp
import com.norronex.leyserkids.faceCamera.configs.CameraPropertyEnum
import com.norronex.leyserkids.faceCamera.configs.DetectStatus

class FaceCameraManager(private val reactContext : ReactApplicationContext) : SimpleViewManager<FaceCameraView>() {

  /**
   * Display density, read once at construction; convertDpToPixel multiplies by it, so 10 dp at
   * density 2.75 gives 27.5 px.
   */
  private val density = reactContext.resources.displayMetrics.density

  companion object {
    const val REACT_CLASS = "FaceCamera"
  }

  override fun getName(): String {
    return REACT_CLASS
  }

  override fun createViewInstance(context: ThemedReactContext): FaceCameraView {
    return FaceCameraView(context)
  }

  /**
   * Each key is the event name the view emits, and each value is the JS prop that receives it;
   * only "detectionFaces" maps to a differently named prop ("onDetectionFaces").
   */
  override fun getExportedCustomBubblingEventTypeConstants(): Map<String, Any>? {
    return mapOf(
      "detectionFaces" to mapOf("phasedRegistrationNames" to mapOf("bubbled" to "onDetectionFaces")),
      "onFaceMessage" to mapOf("phasedRegistrationNames" to mapOf("bubbled" to "onFaceMessage")),
      "onBlurry" to mapOf("phasedRegistrationNames" to mapOf("bubbled" to "onBlurry")),
      "onFps" to mapOf("phasedRegistrationNames" to mapOf("bubbled" to "onFps")),
      "onReady" to mapOf("phasedRegistrationNames" to mapOf("bubbled" to "onReady")),
      "onError" to mapOf("phasedRegistrationNames" to mapOf("bubbled" to "onError")),
    )
  }

  @ReactProp(name = "lensType")
  fun setCameraType(cameraView: FaceCameraView, type: String) {
    cameraView.setLensType(type)
  }

  @ReactProp(name = "registry")
  fun setRegistry(cameraView: FaceCameraView, isRegistry: Boolean) {
    cameraView.setRegistry(isRegistry)
  }

  /**
   * Both numeric props go through one setCameraStyleProperty call, and the enum value picks which
   * setting is changed.
   */
  @ReactProp(name = "blurryThreshold")
  fun setBlurryThreshold(cameraView: FaceCameraView, blurryThreshold: Double) {
    cameraView.setCameraStyleProperty(CameraPropertyEnum.BlurryThreshold, blurryThreshold)
  }

  @ReactProp(name = "compressionQuality")
  fun setCompressionQuality(cameraView: FaceCameraView, compressionQuality: Double) {
    cameraView.setCameraStyleProperty(CameraPropertyEnum.CompressionQuality, compressionQuality)
  }

  /**
   * Callable from JS with a view tag from the rendered component; a tag below 1 is rejected with
   * code "1" before any lookup.
   */
  @ReactMethod
  fun setDetectStatus(viewTag : Int, status: Int, promise: Promise) {
    if (viewTag < 1) {
      promise.reject("1", "view tag invalid!")
      return
    }
    // The view lookup runs on the UI queue thread, so the promise settles only after that task
    // runs.
    reactContext.runOnUiQueueThread {
      val uiManager = this.reactContext.getNativeModule(UIManagerModule::class.java)
      val resolveView = uiManager?.resolveView(viewTag) as FaceCameraView?

      if (resolveView != null) {
        resolveView.setDetectStatus(DetectStatus.fromInt(status))
      }
      // Resolves true after the lookup even when no view matches the tag.
      promise.resolve(true)
    }
  }

  private fun convertDpToPixel(dp: Double): Double {
    return dp * this.density
  }
}
