/*
 * Robolectric tests of the orientation module that DraneLixPackage gives, under a host context
 * that records emitted events. One test follows lock, unlock and reset through the activity's
 * requested orientation and the lock and interface events. The other reads orientations from the
 * lock, the display rotation, the auto-rotation setting and accelerometer events while the sensors
 * are enabled.
 */
package com.dranelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.view.Surface;
import com.facebook.react.bridge.ReadableMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import reacthost.HostContext;
import reacthost.Recorder.RecordingPromise;

@RunWith(RobolectricTestRunner.class)
public class DraneLixPackageTest {
  private final HostContext host = new HostContext(RuntimeEnvironment.getApplication());
  private final Activity activity = host.getCurrentActivity();
  private final NativeDraneLixSpec module = (NativeDraneLixSpec) new DraneLixPackage().getModule("DraneLix", host);

  /**
   * The promise settles within the call, since its value is read right after and unboxed as an
   * Integer.
   */
  private int interfaceOrientation() {
    RecordingPromise promise = new RecordingPromise();
    module.getInterfaceOrientation(promise);
    return (Integer) promise.value;
  }

  private Object lastPayload(String event, String key) {
    // Takes the newest event of that name and reads its second argument as the payload map;
    // numbers in it come back as Double, hence the 2.0 comparison below.
    return ((ReadableMap) host.eventsNamed(event).get(host.eventsNamed(event).size() - 1).args.get(1)).toHashMap().get(key);
  }

  @Test
  public void lockToUnlockAndResetDriveTheActivitysRequestedOrientation() {
    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    // A value the module doesn't map to an orientation, 9, is ignored rather than locking.
    module.lockTo(9);
    assertFalse(module.isLocked());

    module.lockTo(2);
    assertTrue(module.isLocked());
    // Orientation 2 maps to SCREEN_ORIENTATION_LANDSCAPE and, below, 3 to
    // SCREEN_ORIENTATION_REVERSE_PORTRAIT; locking again while locked changes the requested
    // orientation directly.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    assertEquals(true, lastPayload("onLockChanged", "locked"));
    assertEquals(2.0, lastPayload("onInterfaceOrientationChanged", "orientation"));
    module.lockTo(3);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, activity.getRequestedOrientation());

    module.unlock();
    assertFalse(module.isLocked());
    // Unlocking hands rotation to the sensor instead of returning to the earlier USER value.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, activity.getRequestedOrientation());
    assertEquals(false, lastPayload("onLockChanged", "locked"));

    module.lockTo(4);
    module.resetSupportedInterfaceOrientations();
    assertFalse(module.isLocked());
    // Reset, unlike unlock, restores USER, the value set before the first lock, even though unlock
    // had since replaced it with FULL_SENSOR.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.getRequestedOrientation());
  }

  @Test
  public void orientationsFollowTheLockTheDisplayAndTheAccelerometer() {
    shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);
    // Unlocked, the interface orientation follows the display, so rotation 270 reads as 4; once
    // locked, the locked value is reported instead.
    assertEquals(4, interfaceOrientation());
    module.lockTo(1);
    assertEquals(1, interfaceOrientation());

    Settings.System.putInt(host.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
    assertTrue(module.isAutoRotationEnabled());

    RecordingPromise before = new RecordingPromise();
    module.getDeviceOrientation(before);
    assertEquals(0, before.value);
    ShadowSensorManager sensors = shadowOf((SensorManager) host.getSystemService(Context.SENSOR_SERVICE));
    Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    sensors.addSensor(accelerometer);
    module.enableOrientationSensors();
    // Gravity along the device's x axis: turned 270 degrees clockwise, landscape-right.
    sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {9.8f, 0, 0}).build());
    RecordingPromise after = new RecordingPromise();
    module.getDeviceOrientation(after);
    // One accelerometer event is enough to move the device orientation from 0 to 2 and emit one
    // onDeviceOrientationChanged.
    assertEquals(2, after.value);
    assertEquals(2.0, lastPayload("onDeviceOrientationChanged", "orientation"));

    module.disableOrientationSensors();
    sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 9.8f, 0}).build());
    // After disabling, the event with gravity along y adds nothing, so the count stays at the
    // single event from before.
    assertEquals(1, host.eventsNamed("onDeviceOrientationChanged").size());
  }
}
