package com.norronex.leyserkids.faceCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import androidx.camera.core.CameraSelector;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.norronex.leyserkids.faceCamera.services.FaceDetectorService;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import reacthost.CameraFrame;
import reacthost.HostContext;
import reacthost.Recorder.RecordingPromise;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceCameraViewTest {
  private static final int TAG = 11;
  /** In the front camera's landscape frame; upright (rotated 270 degrees) it is (180, 360)-(360, 560). */
  private static final Rect FACE = new Rect(80, 180, 280, 360);
  private final HostContext host = new HostContext(RuntimeEnvironment.getApplication());
  private final FaceCameraPackage reactPackage = new FaceCameraPackage();
  private final FaceCameraManager manager = (FaceCameraManager) reactPackage.createViewManagers(host).get(0);
  private final ThemedReactContext themed = new ThemedReactContext(host, host.getCurrentActivity());

  private FaceCameraView createView(boolean registry) {
    JavaOnlyMap props = JavaOnlyMap.of("lensType", "front", "registry", registry, "blurryThreshold", 0.8, "compressionQuality", 0.6);
    FaceCameraView view = manager.createView(TAG, themed, new ReactStylesDiffMap(props), null, null);
    host.registerView(TAG, view);
    // React Native lays the view out after creating it.
    view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
    view.layout(0, 0, 480, 640);
    return view;
  }

  private void frame(FaceCameraView view, boolean registry, boolean sharp, Rect... faces) {
    CameraFrame frame = new CameraFrame(FacePictures.draw(640, 480, sharp, faces));
    new FaceDetectorService(themed, CameraSelector.LENS_FACING_FRONT, Surface.ROTATION_0, registry, view).detectLivestreamFrame(frame);
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
    assertTrue(frame.closed);
  }

  private List<HostContext.Event> await(String name, int count) throws InterruptedException {
    long end = System.currentTimeMillis() + 30_000;
    while (System.currentTimeMillis() < end && host.eventsNamed(name).size() < count) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
    }
    assertEquals(name, count, host.eventsNamed(name).size());
    return host.eventsNamed(name);
  }

  private static ReadableMap payload(HostContext.Event event) {
    return (ReadableMap) event.args.get(2);
  }

  @Test
  public void viewExportsItsEventsAndReportsCameraSetUpOnTheWindow() throws Exception {
    Map<String, Object> events = manager.getExportedCustomBubblingEventTypeConstants();
    assertTrue(events.keySet().containsAll(List.of("detectionFaces", "onBlurry", "onFps", "onReady", "onError", "onFaceMessage")));

    FaceCameraView view = createView(false);
    host.getCurrentActivity().setContentView(view);
    HostContext.Event ready = await("onReady", 1).get(0);
    assertEquals(TAG, ready.args.get(0));
    assertEquals(false, payload(ready).getBoolean("isReady"));
    assertTrue(payload(await("onError", 1).get(0)).getString("message").length() > 0);
  }

  @Test
  public void framesBecomeFaceEventsBlurryEventsAndFps() throws Exception {
    FaceCameraView view = createView(false);
    frame(view, false, true, FACE, new Rect(420, 40, 560, 180));
    ReadableMap ready = payload(await("onReady", 1).get(0));
    assertEquals(true, ready.getBoolean("isReady"));
    ReadableArray data = payload(await("detectionFaces", 1).get(0)).getArray("data");
    assertEquals(1, data.size());
    ReadableMap face = data.getMap(0);
    // Only the widest face is sent; upright, it is the second from the left.
    assertEquals(2, face.getInt("trackId"));
    assertTrue(face.getArray("image").size() > 100);
    assertTrue(face.getDouble("blurryValue") >= 0.8);
    assertEquals(0.0, face.getDouble("angleX"), 0);
    assertEquals(480, face.getInt("originImageWidth"));
    assertEquals(640, face.getInt("originImageHeight"));
    assertEquals(180, face.getInt("faceTopLeftX"), 2);
    assertEquals(360, face.getInt("faceTopLeftY"), 2);
    assertEquals(180, face.getInt("faceWidth"), 2);

    // The overlay draws the corners of the square around the face, mirrored as the front camera's preview is.
    View overlay = view.getChildAt(1);
    Bitmap drawn = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
    overlay.draw(new Canvas(drawn));
    assertEquals(Color.GREEN, drawn.getPixel(300, 360));
    assertEquals(Color.GREEN, drawn.getPixel(120, 360));
    assertEquals(0, drawn.getPixel(240, 460));

    frame(view, false, false, FACE);
    assertTrue(payload(await("onBlurry", 1).get(0)).getDouble("blurry") < 0.8);
    Thread.sleep(1000);
    frame(view, false, false);
    frame(view, false, false);
    assertEquals(0, payload(await("detectionFaces", 2).get(1)).getArray("data").size());
    assertTrue(payload(await("onFps", 1).get(0)).getDouble("fps") > 0);
  }

  @Test
  public void registerModeSendsEveryFace() throws Exception {
    FaceCameraView view = createView(true);
    frame(view, true, false, FACE, new Rect(420, 40, 560, 180));
    ReadableArray data = payload(await("detectionFaces", 1).get(0)).getArray("data");
    assertEquals(2, data.size());
    assertEquals(1, data.getMap(0).getInt("trackId"));
    assertEquals(2, data.getMap(1).getInt("trackId"));
  }

  @Test
  public void setDetectStatusStopsAndStartsTheViewsEvents() throws Exception {
    FaceCameraView view = createView(false);
    FaceCameraManager module = (FaceCameraManager) reactPackage.createNativeModules(host).get(1);
    RecordingPromise stop = new RecordingPromise();
    module.setDetectStatus(TAG, 0, stop);
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
    assertEquals(true, stop.value);
    frame(view, false, true, FACE);
    Thread.sleep(200);
    await("detectionFaces", 0);

    module.setDetectStatus(TAG, 1, new RecordingPromise());
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
    frame(view, false, true, FACE);
    await("detectionFaces", 1);

    RecordingPromise invalid = new RecordingPromise();
    module.setDetectStatus(0, 1, invalid);
    assertEquals("1", invalid.code);
  }
}
