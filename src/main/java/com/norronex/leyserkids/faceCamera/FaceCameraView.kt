/*
 * Hosts a CameraX preview with an overlay inside a React Native view, runs face detection on the
 * camera frames and reports the results to JavaScript as events. When the view is attached it
 * creates a single-thread executor, and setupCamera obtains the camera provider;
 * bindCameraUseCases then binds a Preview and an ImageAnalysis whose analyzer hands frames to
 * FaceDetectorService on that executor. The service calls back into onDetectionResults, which
 * takes the register path or the detector path depending on cameraProperty.isRegistry. React
 * setters change the shared cameraProperty and detectStatus, which are read when the camera is
 * bound and for each result. Detaching shuts down the executor, unbinds the camera and disables
 * the orientation listener.
 */
package com.norronex.leyserkids.faceCamera

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Rect
import android.hardware.SensorManager
import android.util.Log
import android.util.Size
import android.view.OrientationEventListener
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleObserver
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.ThemedReactContext
import com.google.mlkit.vision.face.Face
import com.norronex.leyserkids.faceCamera.configs.CameraPropertyData
import com.norronex.leyserkids.faceCamera.configs.CameraPropertyEnum
import com.norronex.leyserkids.faceCamera.configs.DetectStatus
import com.norronex.leyserkids.faceCamera.configs.DetectorListener
import com.norronex.leyserkids.faceCamera.configs.DetectorResultBundle
import com.norronex.leyserkids.faceCamera.extensions.displayRotation
import com.norronex.leyserkids.faceCamera.extensions.installHierarchyFitter
import com.norronex.leyserkids.faceCamera.extensions.isTablet
import com.norronex.leyserkids.faceCamera.services.CropFaceService
import com.norronex.leyserkids.faceCamera.services.FaceDetectorService
import com.norronex.leyserkids.faceCamera.services.ImageService
import com.norronex.leyserkids.faceCamera.services.SendEventService
import com.norronex.leyserkids.faceCamera.utils.CommonUtils
import com.norronex.leyserkids.faceCamera.views.OverlayView
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class FaceCameraView(context: ThemedReactContext) : FrameLayout(context), LifecycleObserver, DetectorListener {
    private val reactContext: ReactContext by lazy { context }
    /**
     * Read once, on first use, so later display rotations do not change this value.
     */
    private val inputRotation: Int by lazy {
        context.displayRotation
    }
    /**
     * Tablets use surfaceRotation, which the orientation listener updates before it rebinds the
     * camera; other devices keep the rotation captured at first use.
     */
    private val videoInputRotation: Int
        get() = if (context.isTablet()) surfaceRotation else inputRotation
    private val previewView: PreviewView by lazy {
        PreviewView(context)
    }
    private val overlayView: OverlayView by lazy {
        OverlayView(context)
    }
    private val imageService: ImageService by lazy {
        ImageService()
    }
    private val cropFaceService: CropFaceService by lazy {
        CropFaceService()
    }
    private val sendEventService: SendEventService by lazy {
        // Compression quality is captured when this service is first created; later changes are
        // pushed to it in setCameraStyleProperty.
        SendEventService(id, context, cameraProperty.compressionQuality)
    }
    private var cameraProvider: ProcessCameraProvider? = null
    private var faceDetectorHelper: FaceDetectorService? = null
    private var backgroundExecutor: ExecutorService? = null
    private var camera: Camera? = null
    private var orientationEventListener: OrientationEventListener? = null
    private var preview: Preview? = null
    /**
     * Set to false on every bind and back to true by the first detection result after it, so the
     * ready event is sent once per bind.
     */
    private var cameraIsReady = false
    private var frameCount = 0
    private var lastTime = System.currentTimeMillis()
    private var detectStatus: DetectStatus = DetectStatus.START
    /**
     * Remembers whether the last detector event carried faces, so an empty-list event is sent only
     * on the change from faces to none.
     */
    private var detectionFacesIsEmpty = true
    private var surfaceRotation = 0

    private var cameraProperty = CameraPropertyData()

    /**
     * The preview is added first, so the overlay that addSubViews adds sits above it.
     */
    init {
        previewView.installHierarchyFitter()
        addView(previewView)
        addSubViews()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // On the first attach the camera is still null, so the listener returns at once;
        // setupCamera calls it again after binding.
        createAndEnableOrientationListener()
        initCameraExecutor()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        backgroundExecutor?.shutdown()
        cameraProvider?.unbindAll()

        orientationEventListener?.disable()
    }

    /** Setup camera */
    @SuppressLint("UnsafeOptInUsageError")
    private fun initCameraExecutor() {
        // Any previous executor is shut down; the new one is created in a posted task on the UI
        // thread, and setupCamera then runs on it.
        backgroundExecutor?.shutdown()
        previewView.post {
            backgroundExecutor = Executors.newSingleThreadExecutor()
            backgroundExecutor?.execute { setupCamera() }
        }
    }

    /**
     * Rebinds with the current provider and executor and builds the use cases again from the
     * current cameraProperty.
     */
    private fun restartCamera() {
        bindCameraUseCases()
    }

    /** @lensType: front or back */
    fun setLensType(type: String = "back") {
        // Any value other than "front", including the default, selects the back lens.
        val lens: Int = if (type == "front") {
            CameraSelector.LENS_FACING_FRONT
        } else {
            CameraSelector.LENS_FACING_BACK
        }
        // Before the camera is bound the lens is only stored and used at the first bind; after
        // that the camera is rebound only when the lens actually changes.
        if (camera == null) {
            cameraProperty.lensType = lens
            addSubViews()
        } else {
            if (cameraProperty.lensType != lens) {
                cameraProperty.lensType = lens
                restartCamera()
            }
        }
    }

    fun setRegistry(isRegistry: Boolean = false) {
        cameraProperty.isRegistry = isRegistry
        addSubViews()
    }

    fun setCameraStyleProperty(
        styleProperty: CameraPropertyEnum,
        value: Double
    ) {
        when (styleProperty) {
            CameraPropertyEnum.BlurryThreshold -> {
                cameraProperty.blurryThreshold = value
            }

            CameraPropertyEnum.CompressionQuality -> {
                cameraProperty.compressionQuality = value
                sendEventService.compressionQuality = value
            }
        }
        // Re-adds the overlay and, after layout, passes it the updated properties.
        addSubViews()
    }

    fun setDetectStatus(status: DetectStatus) {
        detectStatus = status
        // With STOP, detector mode still draws face boxes but sends no face events; register mode
        // does nothing.
        overlayView.setRegisterStatus(detectStatus)
    }

    /**
     *  Declare and bind preview and analysis use cases
     */
    private fun setupCamera() {
        val cameraProviderFuture =
            ProcessCameraProvider.getInstance(reactContext)
        // The listener runs on the main executor, so the camera binding and the orientation
        // listener are set up on the main thread.
        cameraProviderFuture.addListener(
            {
                // CameraProvider
                cameraProvider = cameraProviderFuture.get()
                // Build and bind the camera use cases
                bindCameraUseCases()
                // The camera is set now, so the orientation listener can start
                createAndEnableOrientationListener()
            },
            ContextCompat.getMainExecutor(reactContext)
        )
    }

    @SuppressLint("UnsafeOptInUsageError")
    private fun bindCameraUseCases() {
        // Emits not-ready before rebinding; the next detection result reports ready again.
        onCameraReady(false)
        // Throws unless setupCamera has already stored a provider; restartCamera is reached only
        // once a camera exists.
        cameraProvider = cameraProvider
            ?: throw IllegalStateException("Camera initialization failed.")
        val cameraSelector =
            CameraSelector.Builder().requireLensFacing(cameraProperty.lensType).build()

        // Preview.
        preview =
            Preview.Builder()
                .setTargetRotation(videoInputRotation).build()

        // ImageAnalysis
        val imageAnalyzerBuilder = ImageAnalysis.Builder()
            .setTargetRotation(videoInputRotation)
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
        // Register mode asks for a 1024x768 target resolution; detector mode leaves the CameraX
        // default.
        if (cameraProperty.isRegistry) {
            imageAnalyzerBuilder.setTargetResolution(Size(1024, 768))
        }

        // The analyzer can then be assigned to the instance
        faceDetectorHelper =
            FaceDetectorService(
                reactContext,
                cameraProperty.lensType,
                videoInputRotation,
                cameraProperty.isRegistry,
                this,
            )

        val imageAnalyzer = imageAnalyzerBuilder.build().also {
            it.clearAnalyzer()
            // Requires the executor created in initCameraExecutor before setupCamera.
            val executor = backgroundExecutor!!
            val detector = faceDetectorHelper!!
            it.setAnalyzer(executor) { image ->
                detector.detectLivestreamFrame(image)
            }
        }
        // Must unbind the use-cases before rebinding them.
        cameraProvider?.unbindAll()

        try {
            // A variable number of use-cases can be passed here -
            // camera provides access to CameraControl & CameraInfo
            camera = cameraProvider!!.bindToLifecycle(
                (reactContext.currentActivity as AppCompatActivity),
                cameraSelector,
                preview,
                imageAnalyzer
            )

            // Attach the viewfinder's surface provider to preview use case
            preview?.setSurfaceProvider(previewView.surfaceProvider)
        } catch (exc: Exception) {
            Log.e(TAG, "Use case binding failed", exc)
            sendEventService.sendErrorEvent(exc.message ?: exc.toString())
        }
    }

    override fun onDetectionResults(resultBundle: DetectorResultBundle) {
        if (cameraProperty.isRegistry) {
            handleFaceRegisterEvent(resultBundle)
        } else {
            handleFaceDetectorEvent(resultBundle)
        }
    }

    override fun onDetectionError(error: String) {
        sendEventService.sendErrorEvent(error)
    }


    private fun handleFaceDetectorEvent(
        resultBundle: DetectorResultBundle,
    ) {

        try {
            if (!cameraIsReady) {
                onCameraReady(true)
            }
            val (
                faces,
                img,
                imgHeight,
                imgWidth,
                rotation,
                lensType,
            ) = resultBundle
            // Pass necessary information to OverlayView for drawing on the canvas
            // The upright frame is landscape when the photo is turned by 0 or 180 degrees
            val videoWidth: Int = if (rotation % 180 == 0) maxOf(imgWidth, imgHeight) else minOf(imgWidth, imgHeight)
            val videoHeight: Int = if (rotation % 180 == 0) minOf(imgWidth, imgHeight) else maxOf(imgWidth, imgHeight)

            // Filter out faces outside the camera screen
            val facesWithinCameraScreen: MutableList<Face> = arrayListOf()
            faces.forEach { face ->
                val boundingBox = face.boundingBox
                val (left, right, top, bottom) = arrayOf(
                    boundingBox.left,
                    boundingBox.right,
                    boundingBox.top,
                    boundingBox.bottom
                )
                // Keeps faces whose box lies inside the frame widened by COLLECT_EDGE_WIDTH on
                // each side; with videoWidth 480 a right edge of 505 is kept and one of 515 is
                // dropped.
                if (left >= -COLLECT_EDGE_WIDTH && top >= -COLLECT_EDGE_WIDTH && right <= (videoWidth + COLLECT_EDGE_WIDTH) && bottom <= (videoHeight + COLLECT_EDGE_WIDTH)) {
                    facesWithinCameraScreen.add(face)
                }
            }

            // Faces without a tracking id are all paired with id 0.
            val faceRectList: MutableList<Pair<Int, Rect>> = arrayListOf()
            facesWithinCameraScreen.forEach { face ->
                faceRectList.add(Pair(face.trackingId ?: 0, face.boundingBox))
            }

            // The overlay is updated before the STOP check, so boxes keep drawing while event
            // sending is stopped.
            overlayView.setFaceRectList(faceRectList)
            overlayView.setOriginImageSize(Size(imgWidth, imgHeight))
            overlayView.invalidate()

            // Filter out faces less than the blurry threshold
            if (detectStatus == DetectStatus.STOP) {
                return
            }
            val facesDetected: MutableList<Triple<Face, Bitmap, Double>> = arrayListOf()
            // The YUV frame is converted to a bitmap once per frame, and only when at least one
            // face remains.
            if (facesWithinCameraScreen.isNotEmpty()) {
                val bitmap = imageService.yuvImageToBitmap(img)
                facesWithinCameraScreen.forEach { face ->
                    val srcImage =
                        cropFaceService.cropFace(bitmap, face, rotation, lensType)
                    val srcImageBlurValue = imageService.calculateBlurOutput(srcImage)

                    // Faces whose crop scores at or above the blur threshold are reported; each
                    // face below it produces its own blurry event.
                    if (srcImageBlurValue >= cameraProperty.blurryThreshold) {
                        facesDetected.add(
                            Triple(face, srcImage, srcImageBlurValue.toDouble())
                        )
                    } else {
                        sendEventService.sendBlurryEvent(srcImageBlurValue)
                    }
                }
            }

            // With no sharp faces, the empty event is sent only if the previous event had faces,
            // so repeated empty frames stay silent.
            if (facesDetected.isEmpty()) {
                if (!detectionFacesIsEmpty) { // Check previous status
                    detectionFacesIsEmpty = true
                    sendEventService.sendDetectionFaceEvent(
                        arrayListOf(),
                        videoWidth,
                        videoHeight,
                    )
                }
            } else {
                detectionFacesIsEmpty = false
                sendEventService.sendDetectionFaceEvent(
                    facesDetected,
                    videoWidth,
                    videoHeight,
                )
            }

            // Only frames that reach this point count toward FPS, so stopped frames and failed
            // frames are not counted.
            calculateFps()
        } catch (e: Exception) {
            sendEventService.sendErrorEvent(e.message ?: e.toString())
        } finally {
            // Redraws the overlay even when processing failed or returned early.
            overlayView.invalidate()
        }
    }

    private fun handleFaceRegisterEvent(
        resultBundle: DetectorResultBundle,
    ) {
        try {
            if (!cameraIsReady) {
                onCameraReady(true)
            }
            val (
                faces,
                img,
                imgHeight,
                imgWidth,
                rotation,
                lensType,
            ) = resultBundle

            // Register mode sends nothing for frames without faces or while stopped, and it does
            // not update the overlay or the FPS count.
            if (faces.isEmpty() || detectStatus == DetectStatus.STOP) {
                return
            }

            val facesDetected: MutableList<Triple<Face, Bitmap, Double>> = arrayListOf()
            if (faces.isNotEmpty()) {
                val bitmap = imageService.yuvImageToBitmap(img)
                faces.forEach { face ->
                    val srcImage =
                        cropFaceService.cropFace(bitmap, face, rotation, lensType)
                    val srcImageBlurValue = imageService.calculateBlurOutput(srcImage)

                    // Unlike detector mode, no blur filtering happens here; every face is sent
                    // with its blur score attached.
                    facesDetected.add(
                        Triple(face, srcImage, srcImageBlurValue.toDouble())
                    )
                }
            }

            // Results whose lens differs from the current setting are discarded, for example
            // frames from a detector bound before a lens switch.
            if (lensType == cameraProperty.lensType) {
                sendEventService.sendDetectionFaceEvent(
                    facesDetected,
                    imgHeight,
                    imgWidth
                )
            }

        } catch (e: Exception) {
            sendEventService.sendErrorEvent(e.message ?: e.toString())
        }
    }

    @SuppressLint("SoonBlockedPrivateApi")
    private fun createAndEnableOrientationListener() {
        // Does nothing until a camera has been bound.
        if (camera == null) {
            return
        }

        // Disables the previous listener so that only one listener updates surfaceRotation.
        orientationEventListener?.disable()
        orientationEventListener =
            object : OrientationEventListener(reactContext, SensorManager.SENSOR_DELAY_UI) {
                override fun onOrientationChanged(orientation: Int) {
                    // On tablets a rotation change rebinds the whole camera so the use cases get
                    // the new target rotation; other devices only tell the current detector.
                    if (context.isTablet()) {
                        val newSurfaceRotation = CommonUtils.getSurfaceRotation(
                            orientation, context.resources.displayMetrics
                        )
                        if (surfaceRotation == newSurfaceRotation) {
                            return
                        }
                        surfaceRotation = newSurfaceRotation
                        restartCamera()
                    } else {
                        val rotation: Int = CommonUtils.getSurfaceRotation(orientation)
                        if (surfaceRotation != rotation) {
                            surfaceRotation = rotation
                            faceDetectorHelper?.setSurfaceRotation(surfaceRotation)
                        }
                    }

                }
            }.apply { enable() }
    }

    /**
     * Removing the overlay and adding it again keeps a single overlay on top of the preview; the
     * post defers the property update until after layout.
     */
    private fun addSubViews() {
        this.removeView(overlayView)
        this.addView(overlayView)
        this.post { setCameraProperty() }
    }

    private fun setCameraProperty() {
        // Before layout the overlay width is 0, so the update is skipped; a later addSubViews call
        // applies it.
        if (overlayView.width <= 0) {
            return
        }
        overlayView.setCameraProperty(cameraProperty)
        overlayView.invalidate()
    }

    private fun calculateFps() {
        this.frameCount += 1
        // Example: 45 frames counted over 1.5 s gives 30 fps, after which the counter and the
        // start time reset.
        val timeElapsed = (System.currentTimeMillis() - lastTime) / 1000.0
        if (timeElapsed >= 1) {
            val fps = frameCount / timeElapsed
            sendEventService.sendFpsEvent(fps)
            frameCount = 0
            lastTime = System.currentTimeMillis()
        }
    }

    /**
     * Every change of readiness is also reported to JavaScript.
     */
    private fun onCameraReady(isReady: Boolean) {
        cameraIsReady = isReady
        sendEventService.sendCameraReady(isReady)
    }

    companion object {
        const val TAG = "FaceDetectionView"
        /**
         * Margin in image pixels by which a face box may extend past the frame and still be kept.
         */
        const val COLLECT_EDGE_WIDTH = 30
    }
}
