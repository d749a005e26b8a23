package com.norronex.leyserkids.faceCamera.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.DisplayMetrics
import android.view.Surface
import androidx.camera.core.CameraSelector
import androidx.exifinterface.media.ExifInterface
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import java.io.File
import java.io.IOException

class CommonUtils {
  companion object {
    /**
     * A computed property, so each read builds a new client with fast mode, smile and eye-open
     * classification, tracking IDs and a minimum face size ratio of 0.1.
     */
    val faceDetector: FaceDetector
      get() {
        val realTimeOpts = FaceDetectorOptions.Builder()
          .setContourMode(FaceDetectorOptions.CONTOUR_MODE_NONE)
          .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
          .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
          .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
          .setMinFaceSize(0.1f)
          .enableTracking()
          .build()
        return FaceDetection.getClient(realTimeOpts)
      }

    /**
     * 縦持ち・横持ち共に4方向 (0,1,2,3) の回転向きを出力する。
     */
    fun getSurfaceRotation(orientation: Int, metrics: DisplayMetrics): Int {
      // The display's shape picks the pair of results. On a wide display, 45..134 gives
      // ROTATION_270 and everything else gives ROTATION_90. On a tall display, 135..224 gives
      // ROTATION_180 and everything else gives ROTATION_0.
      val isWideScreen = metrics.widthPixels > metrics.heightPixels
      return if (isWideScreen) {
        if (orientation in 45..134) {
          Surface.ROTATION_270
        } else {
          Surface.ROTATION_90
        }
      } else {
        if (orientation in 135..224) {
          Surface.ROTATION_180
        } else {
          Surface.ROTATION_0
        }
      }
    }

    fun getBitmapByPath(imagePath: String): Bitmap? {
      return try {
        var imgPath = imagePath
        if (imgPath.startsWith("file://")) {
          imgPath = imgPath.substring(7)
        }
        val imgFile = File(imgPath)
        if (imgFile.exists()) {
          return BitmapFactory.decodeFile(imgFile.absolutePath)
        }
        null
      } catch (exception: Exception) {
        return null
      }
    }

    /**
     * 読み込んだ画像のExif情報から回転角度を取得する
     */
    fun getImageRotateDegree(filePath: String): Int {
      var degree = 0
      try {
        val exifInterface = ExifInterface(filePath.removePrefix("file://"))
        when (exifInterface.getAttributeInt(
          ExifInterface.TAG_ORIENTATION,
          ExifInterface.ORIENTATION_NORMAL
        )) {
          // Mirrored orientations take the angle of their matching rotation; any other tag, or an
          // IOException, leaves 0.
          ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_TRANSPOSE -> degree = 90
          ExifInterface.ORIENTATION_ROTATE_180, ExifInterface.ORIENTATION_FLIP_VERTICAL -> degree =
            180
          ExifInterface.ORIENTATION_ROTATE_270, ExifInterface.ORIENTATION_TRANSVERSE -> degree =
            270
        }
      } catch (e: IOException) {
        e.printStackTrace()
      }
      return degree
    }

    /**
     * Example: ROTATION_0 gives 270 for the front lens and 90 for the back lens, and ROTATION_90
     * gives 0 for both. A rotation matched by neither branch, such as ROTATION_270, falls through
     * to 180.
     */
    fun getPhotoRotateDegrees(lensType: Int, surfaceRotation: Int): Int {
      when (lensType) {
        CameraSelector.LENS_FACING_FRONT -> {
          when (surfaceRotation) {
            Surface.ROTATION_0 -> {
              return 270
            }
            Surface.ROTATION_90 -> {
              return 0
            }
            Surface.ROTATION_180 -> {
              return 90
            }
          }
        }
        else -> {
          when (surfaceRotation) {
            Surface.ROTATION_0 -> {
              return 90
            }
            Surface.ROTATION_90 -> {
              return 0
            }
            Surface.ROTATION_180 -> {
              return 270
            }
          }
        }
      }
      return 180
    }

    /**
     * 縦持ちの4方向 (0,1,2,3) の回転向きを出力する。
     */
    fun getSurfaceRotation(orientation: Int): Int {
      // Example: 90 gives ROTATION_270 and 300 gives ROTATION_90, while 10, 330 and the -1 the
      // listener sends when the device lies flat all give ROTATION_0.
      return if (orientation in 45..134) {
        Surface.ROTATION_270
      } else if (orientation in 135..224) {
        Surface.ROTATION_180
      } else if (orientation in 225..314) {
        Surface.ROTATION_90
      } else {
        Surface.ROTATION_0
      }
    }
  }
}
