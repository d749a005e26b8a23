/*
 * End-to-end tests of FaceCameraView. Each test builds the view through FaceCameraManager as React
 * Native would, shows it at 480 by 640 in the activity, and pushes drawn camera pictures that the
 * view's analyser takes from CameraX. Events are read from the host by name, with the view's tag
 * first and the payload map third. The tests cover lens binding, face, blur and fps events with
 * the overlay drawing, accelerometer rotation across reattaching, register mode, and pausing
 * detection by tag.
 */
package com.norronex.leyserkids.faceCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import reacthost.HostContext;
import reacthost.Recorder.RecordingPromise;
import reacthost.StandInCamera;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceCameraViewTest {
  /**
   * The view's React tag: events carry it first, and setDetectStatus finds the view by it.
   */
  private static final int TAG = 11;
  /** In the front camera's landscape frame; upright (rotated 270 degrees) it is (180, 360)-(360, 560). */
  private static final Rect FACE = new Rect(80, 180, 280, 360);
  private final HostContext host = new HostContext(RuntimeEnvironment.getApplication());
  private final FaceCameraPackage reactPackage = new FaceCameraPackage();
  private final FaceCameraManager manager = (FaceCameraManager) reactPackage.createViewManagers(host).get(0);
  private final ThemedReactContext themed = new ThemedReactContext(host, host.getCurrentActivity());

  @Before
  public void installCameras() throws Exception {
    StandInCamera.install(host);
  }

  @After
  public void shutDownCameraX() throws Exception {
    StandInCamera.shutDown(host);
  }

  /** Creates the view as React Native does, shows it on the activity's window, then its camera's preview. */
  private FaceCameraView open(String lensType, boolean registry) throws Exception {
    // blurryThreshold 0.8 is the bar that blurryValue and blurry are compared with below, and
    // registry chooses between sending only the widest face and sending every face.
    JavaOnlyMap props = JavaOnlyMap.of("lensType", lensType, "registry", registry, "blurryThreshold", 0.8, "compressionQuality", 0.6);
    FaceCameraView view = manager.createView(TAG, themed, new ReactStylesDiffMap(props), null, null);
    // Registering the tag lets the host find the view for tag-based module calls.
    host.registerView(TAG, view);
    // React Native gives the view its size.
    host.getCurrentActivity().setContentView(view, new ViewGroup.LayoutParams(480, 640));
    assertTrue(StandInCamera.showPreview(view));
    return view;
  }

  /** The camera takes a picture; the view's own analyser gets it from CameraX. */
  private void frame(boolean sharp, Rect... faces) {
    // The picture is 640 by 480, the camera's landscape frame, with faces drawn at the given
    // rectangles; sharp chooses a focused or unsharp drawing.
    StandInCamera.push(FacePictures.draw(640, 480, sharp, faces));
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
  }

  /**
   * Events can come from work on other threads, so this polls for up to 30 seconds, sleeping and
   * idling the main looper, until count events of that name exist. The final assertion also fails
   * when more than count arrived, so count 0 checks that none did.
   */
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
  public void viewBindsTheFrontOrBackCameraAndExportsItsEvents() throws Exception {
    Map<String, Object> events = manager.getExportedCustomBubblingEventTypeConstants();
    assertTrue(events.keySet().containsAll(List.of("detectionFaces", "onBlurry", "onFps", "onReady", "onError", "onFaceMessage")));

    FaceCameraView view = open("front", false);
    HostContext.Event binding = await("onReady", 1).get(0);
    assertEquals(TAG, binding.args.get(0));
    // Binding the camera reports isReady false, and the first analysed frame then reports true.
    assertEquals(false, payload(binding).getBoolean("isReady"));
    frame(true, FACE);
    assertEquals(true, payload(await("onReady", 2).get(1)).getBoolean("isReady"));

    // Changing only lensType rebinds to the back camera, which starts the false-then-true onReady
    // pair again.
    manager.updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of("lensType", "back")));
    assertEquals(false, payload(await("onReady", 3).get(2)).getBoolean("isReady"));
    frame(true, FACE);
    assertEquals(true, payload(await("onReady", 4).get(3)).getBoolean("isReady"));
    assertEquals(host.eventsNamed("onError").toString(), 0, host.eventsNamed("onError").size());
  }

  @Test
  public void framesBecomeFaceEventsBlurryEventsAndFps() throws Exception {
    FaceCameraView view = open("front", false);
    // FACE is 200 wide in the frame and the other face 140, so FACE is the one kept.
    frame(true, FACE, new Rect(420, 40, 560, 180));
    ReadableArray data = payload(await("detectionFaces", 1).get(0)).getArray("data");
    assertEquals(1, data.size());
    ReadableMap face = data.getMap(0);
    // Only the widest face is sent; upright, it is the second from the left.
    assertEquals(2, face.getInt("trackId"));
    assertTrue(face.getArray("image").size() > 100);
    assertTrue(face.getDouble("blurryValue") >= 0.8);
    assertEquals(0.0, face.getDouble("angleX"), 0);
    // The origin size is the frame turned upright: 640 by 480 becomes 480 by 640.
    assertEquals(480, face.getInt("originImageWidth"));
    assertEquals(640, face.getInt("originImageHeight"));
    // Upright, FACE's corner is (180, 360) and its width is 360 minus 180; the delta of 2 allows a
    // couple of pixels' difference.
    assertEquals(180, face.getInt("faceTopLeftX"), 2);
    assertEquals(360, face.getInt("faceTopLeftY"), 2);
    assertEquals(180, face.getInt("faceWidth"), 2);

    // The overlay draws the corners of the square around the face, mirrored as the front camera's preview is.
    View overlay = view.getChildAt(1);
    Bitmap drawn = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
    overlay.draw(new Canvas(drawn));
    // Mirroring in the 480-wide view sends x 180 and 360 to 300 and 120, at the square's top edge,
    // y 360.
    assertEquals(Color.GREEN, drawn.getPixel(300, 360));
    assertEquals(Color.GREEN, drawn.getPixel(120, 360));
    // The square's middle, (240, 460), stays transparent, so only the corners are drawn.
    assertEquals(0, drawn.getPixel(240, 460));

    frame(false, FACE);
    // An unsharp picture with a face gives onBlurry with a value under the 0.8 threshold.
    assertTrue(payload(await("onBlurry", 1).get(0)).getDouble("blurry") < 0.8);
    Thread.sleep(1000);
    frame(false);
    await("detectionFaces", 2);
    frame(false);
    // A frame without faces sends one empty data list, and the second empty frame adds no third
    // event, as await's exact count shows.
    assertEquals(0, payload(await("detectionFaces", 2).get(1)).getArray("data").size());
    // onFps is read only after the frames have spanned more than a second.
    assertTrue(payload(await("onFps", 1).get(0)).getDouble("fps") > 0);
  }

  @Test
  public void turnedDeviceTurnsTheFramesAndTheOverlayAlsoAfterTheViewIsAttachedAgain() throws Exception {
    SensorManager sensors = (SensorManager) host.getSystemService(Context.SENSOR_SERVICE);
    Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    shadowOf(sensors).addSensor(accelerometer);
    FaceCameraView view = open("front", false);
    await("onReady", 1);

    // Turned a quarter to landscape, the front camera's frames are upright as they come: a face on the right stays.
    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {9.8f, 0, 0}).build());
    frame(true, new Rect(420, 150, 600, 330));
    ReadableMap face = payload(await("detectionFaces", 1).get(0)).getArray("data").getMap(0);
    assertEquals(420, face.getInt("faceTopLeftX"), 2);
    assertEquals(150, face.getInt("faceTopLeftY"), 2);
    // With no turn applied, the origin size stays the frame's own 640 by 480.
    assertEquals(640, face.getInt("originImageWidth"));
    assertEquals(480, face.getInt("originImageHeight"));

    // The view leaves the window and comes back; turned upright again, its overlay draws the square upright.
    host.getCurrentActivity().setContentView(new FrameLayout(host));
    // Replacing the content detaches the view, and setting it back attaches it again, after which
    // the preview must show again.
    host.getCurrentActivity().setContentView(view, new ViewGroup.LayoutParams(480, 640));
    assertTrue(StandInCamera.showPreview(view));
    // Reattaching binds the camera once more, giving the third onReady.
    await("onReady", 3);
    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 9.8f, 0}).build());
    frame(true, FACE);
    await("detectionFaces", 2);
    Bitmap drawn = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
    view.getChildAt(1).draw(new Canvas(drawn));
    // The same mirrored corners as in the upright case show that the view follows the sensor again
    // after reattaching.
    assertEquals(Color.GREEN, drawn.getPixel(300, 360));
    assertEquals(Color.GREEN, drawn.getPixel(120, 360));
  }

  @Test
  public void registerModeSendsEveryFace() throws Exception {
    open("front", true);
    // In register mode both faces are sent, even from an unsharp picture, in track order.
    frame(false, FACE, new Rect(420, 40, 560, 180));
    ReadableArray data = payload(await("detectionFaces", 1).get(0)).getArray("data");
    assertEquals(2, data.size());
    assertEquals(1, data.getMap(0).getInt("trackId"));
    assertEquals(2, data.getMap(1).getInt("trackId"));
  }

  @Test
  public void setDetectStatusStopsAndStartsTheViewsEvents() throws Exception {
    open("front", false);
    // The package's second native module is also a FaceCameraManager, and it takes setDetectStatus
    // calls by view tag.
    FaceCameraManager module = (FaceCameraManager) reactPackage.createNativeModules(host).get(1);
    RecordingPromise stop = new RecordingPromise();
    // Status 0 stops detection, and the promise resolves true once the main looper has run the
    // change.
    module.setDetectStatus(TAG, 0, stop);
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
    assertEquals(true, stop.value);
    frame(true, FACE);
    // While detection is stopped, onReady still arrives, but await with count 0 shows that no face
    // event did.
    await("onReady", 2);
    await("detectionFaces", 0);

    module.setDetectStatus(TAG, 1, new RecordingPromise());
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
    frame(true, FACE);
    await("detectionFaces", 1);

    RecordingPromise invalid = new RecordingPromise();
    module.setDetectStatus(0, 1, invalid);
    // Tag 0 names no registered view, so the promise is rejected with code 1.
    assertEquals("1", invalid.code);
  }
}
