/*
 * React Native host stand-in (test and example class path only): the device's camera, which Robolectric lacks, so
 * that the real CameraX binds and the FaceCamera view's own analyser gets frames. Made of Robolectric's camera
 * service and shadows of Android framework classes only: a back ("0") and a front ("1") camera with the
 * characteristics CameraX reads; a SurfaceView whose holder has a real Surface and reports it when the host shows the
 * preview; and an ImageReader into which the host pushes a frame (a CameraFrame's Image), which reaches the reader's
 * listener as a camera's frame would.
 */
package reacthost;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import androidx.camera.lifecycle.ProcessCameraProvider;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

public final class StandInCamera {
  /** The YUV reader that a listener was set on last: CameraX's image analysis. */
  private static volatile ShadowFrameImageReader analysis;

  private StandInCamera() {}

  /** Puts a back and a front camera into the camera service and restarts CameraX's provider, so that it finds them. */
  public static void install(Context context) throws Exception {
    CameraManager manager = context.getSystemService(CameraManager.class);
    shadowOf(manager).addCamera("0", characteristics(CameraCharacteristics.LENS_FACING_BACK, 90));
    shadowOf(manager).addCamera("1", characteristics(CameraCharacteristics.LENS_FACING_FRONT, 270));
    shutDown(context);
  }

  /** Ends CameraX's process-wide provider, which would otherwise outlive the test with the cameras it found. */
  public static void shutDown(Context context) throws Exception {
    ProcessCameraProvider.getInstance(context).get().shutdownAsync().get();
    analysis = null;
  }

  private static CameraCharacteristics characteristics(int facing, int sensorOrientation) {
    CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
    ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
    shadow.set(CameraCharacteristics.LENS_FACING, facing);
    shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, sensorOrientation);
    shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
    StreamConfigurationMapBuilder sizes = StreamConfigurationMapBuilder.newBuilder();
    for (Size size : new Size[] {new Size(640, 480), new Size(320, 240)}) {
      // HAL formats: 0x22 PRIVATE for the preview, 0x23 YUV for image analysis.
      sizes.addOutputSize(0x22, size).addOutputSize(0x23, size);
    }
    shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build());
    return characteristics;
  }

  /**
   * Shows the preview of a camera view whose child 0 is a PreviewView: once CameraX has asked for a surface (the
   * PreviewView then holds a SurfaceView), that surface is created, at the size CameraX set. False if it never asks.
   */
  public static boolean showPreview(ViewGroup cameraView) throws InterruptedException {
    ViewGroup previewView = (ViewGroup) cameraView.getChildAt(0);
    long end = System.currentTimeMillis() + 10_000;
    while (!(previewView.getChildAt(0) instanceof SurfaceView) && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      Thread.sleep(10);
    }
    if (!(previewView.getChildAt(0) instanceof SurfaceView)) return false;
    ShadowPreviewSurfaceView surfaceView = Shadow.extract(previewView.getChildAt(0));
    surfaceView.holder.show();
    return true;
  }

  /** The camera takes this picture: it goes into CameraX's analysis reader, whose listener takes it from there. */
  public static void push(Bitmap picture) {
    ShadowFrameImageReader reader = analysis;
    if (reader == null) throw new IllegalStateException("No camera stream is open");
    reader.frames.add(new CameraFrame(picture).getImage());
    ImageReader.OnImageAvailableListener listener = reader.listener;
    Runnable available = () -> listener.onImageAvailable(reader.reader);
    if (reader.handler != null) reader.handler.post(available);
    else available.run();
  }

  /** A SurfaceView whose holder stands for the display's surface. */
  @Implements(SurfaceView.class)
  public static class ShadowPreviewSurfaceView extends ShadowSurfaceView {
    private final PreviewHolder holder = new PreviewHolder();

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
      return holder;
    }
  }

  /** Holds a real Surface (an RGBA ImageReader's) of the size asked for, and reports it when shown. */
  static final class PreviewHolder extends ShadowSurfaceView.FakeSurfaceHolder {
    private Size size = new Size(640, 480);
    private ImageReader target;

    @Override
    public void setFixedSize(int width, int height) {
      size = new Size(width, height);
    }

    @Override
    public Surface getSurface() {
      if (target == null) target = ImageReader.newInstance(size.getWidth(), size.getHeight(), PixelFormat.RGBA_8888, 2);
      return target.getSurface();
    }

    @Override
    public Rect getSurfaceFrame() {
      return new Rect(0, 0, size.getWidth(), size.getHeight());
    }

    void show() {
      for (SurfaceHolder.Callback callback : new ArrayList<>(getCallbacks())) {
        callback.surfaceCreated(this);
        callback.surfaceChanged(this, PixelFormat.RGBA_8888, size.getWidth(), size.getHeight());
      }
    }
  }

  /** ImageReader on its real native side, whose images are the frames the host pushes. */
  @Implements(value = ImageReader.class, callNativeMethodsByDefault = true, isInAndroidSdk = false)
  public static class ShadowFrameImageReader {
    @RealObject private ImageReader reader;
    private final Queue<Image> frames = new ConcurrentLinkedQueue<>();
    private ImageReader.OnImageAvailableListener listener;
    private Handler handler;

    @Implementation
    protected static void __staticInitializer__() {}

    @Implementation
    protected void setOnImageAvailableListener(ImageReader.OnImageAvailableListener listener, Handler handler) {
      this.listener = listener;
      this.handler = handler;
      if (listener != null && reader.getImageFormat() == ImageFormat.YUV_420_888) analysis = this;
    }

    @Implementation
    protected Image acquireNextImage() {
      return frames.poll();
    }

    @Implementation
    protected Image acquireLatestImage() {
      Image latest = frames.poll();
      for (Image next = frames.poll(); next != null; next = frames.poll()) {
        latest.close();
        latest = next;
      }
      return latest;
    }
  }
}
