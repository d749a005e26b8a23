/*
 * Packages camera results into React Native bridge maps and emits them as events addressed to the
 * view id. Each public send method builds a WritableMap under a fixed event name and passes it
 * through sendEvent. Face detection is the heavy path: face crops are JPEG-compressed concurrently
 * on the IO dispatcher, then collected in input order into a single detectionFaces event.
 */
package com.norronex.leyserkids.faceCamera.services

import android.graphics.Bitmap
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.google.mlkit.vision.face.Face
import com.norronex.leyserkids.faceCamera.extensions.toWritableArray
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import java.io.ByteArrayOutputStream

@Suppress("unused")
class SendEventService constructor(
    val id: Int,
    private val context: ReactContext,
    var compressionQuality: Double = 0.8,
) {
    /**
     * Main-dispatcher scope, so detection events are assembled and sent starting on the main
     * thread; nothing in this class cancels it.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main)

    fun sendDetectionFaceEvent(
        faceList: List<Triple<Face, Bitmap, Double>>,
        originImageWidth: Int,
        originImageHeight: Int,
    ) {
        // Returns at once; the event is sent only after every compression has finished.
        coroutineScope.launch {
            val dataEvent: WritableArray = Arguments.createArray()
            // coroutineScope waits for all async children, and a failure in any compression
            // cancels the others, so no event is sent.
            coroutineScope {
                faceList.map { item ->
                    val (face, faceImage, blurryValue) = item
                    async(Dispatchers.IO) {
                        // JPEG quality is compressionQuality as a truncated percentage; the
                        // default 0.8 gives 80.
                        ByteArrayOutputStream().use { byteArrayOutputStream ->
                            faceImage.compress(
                                Bitmap.CompressFormat.JPEG,
                                (compressionQuality * 100).toInt(),
                                byteArrayOutputStream
                            )
                            val byteArray = byteArrayOutputStream.toByteArray()
                            Arguments.createMap().apply {
                                putInt("trackId", face.trackingId ?: 0)
                                putArray("image", byteArray.toWritableArray())
                                putDouble("angleX", face.headEulerAngleX.toDouble())
                                putDouble("angleY", face.headEulerAngleY.toDouble())
                                putDouble("blurryValue", blurryValue)
                                putDouble("originImageWidth", originImageWidth.toDouble())
                                putDouble("originImageHeight", originImageHeight.toDouble())
                                // Box values are sent unscaled and paired with originImageWidth
                                // and originImageHeight, so the receiver can relate them to the
                                // frame size.
                                putDouble("faceTopLeftX", face.boundingBox.left.toDouble())
                                putDouble("faceTopLeftY", face.boundingBox.top.toDouble())
                                putDouble("faceWidth", face.boundingBox.width().toDouble())
                                putDouble("faceHeight", face.boundingBox.height().toDouble())
                            }
                        }
                    }
                }.forEach {
                    // Awaiting in list order keeps the array aligned with faceList, even when
                    // compressions finish out of order.
                    dataEvent.pushMap(it.await())
                }
            }
            val event: WritableMap = Arguments.createMap().apply {
                putArray("data", dataEvent)
            }
            sendEvent("detectionFaces", event)
        }
    }

    fun sendDetectionFaceEvent(
        face: Face,
        faceImage: Bitmap,
        blurryValue: Double,
        originImageWidth: Int,
        originImageHeight: Int,
    ) {
        // A lone face is wrapped in a one-element list, so it still arrives as a detectionFaces
        // event whose data array has one entry.
        sendDetectionFaceEvent(
            mutableListOf(Triple(face, faceImage, blurryValue)),
            originImageWidth,
            originImageHeight
        )
    }

    fun sendBlurryEvent(blurry: Float){
        val event: WritableMap = Arguments.createMap().apply {
            putDouble("blurry", blurry.toDouble())
        }
        sendEvent("onBlurry", event)
    }

    fun sendFpsEvent(fps: Double){
        val event: WritableMap = Arguments.createMap().apply {
            putDouble("fps", fps)
        }
        sendEvent("onFps", event)
    }

    fun sendCameraReady(isReady: Boolean){
        val event: WritableMap = Arguments.createMap().apply {
            putBoolean("isReady", isReady)
        }
        sendEvent("onReady", event)
    }

    fun sendMessageEvent(message: String){
        val event: WritableMap = Arguments.createMap().apply {
            putString("message", message)
        }
        sendEvent("onFaceMessage", event)
    }

    fun sendErrorEvent(message: String){
        val event: WritableMap = Arguments.createMap().apply {
            putString("message", message)
        }
        sendEvent("onError", event)
    }

    /**
     * Apart from detectionFaces, events are sent synchronously on the caller's thread.
     */
    private fun sendEvent(eventName: String, event: WritableMap) {
        context
            .getJSModule(RCTEventEmitter::class.java)
            .receiveEvent(id, eventName, event)
    }
}
