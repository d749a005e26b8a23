/*
 * Checks the TelveTor module's promise methods under Robolectric, against a shadowed
 * ActivityManager and the Play services library as Robolectric leaves it.
 */
package com.telvetor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import com.facebook.react.bridge.ReadableMap;
import com.google.android.gms.common.ConnectionResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import reacthost.HostContext;
import reacthost.Recorder.RecordingPromise;

@RunWith(RobolectricTestRunner.class)
public class TelveTorPackageTest {
  private final HostContext context = new HostContext(RuntimeEnvironment.getApplication());
  private final TelveTorModule module = (TelveTorModule) new TelveTorPackage().createNativeModules(context).get(0);
  /**
   * JUnit builds a new test object for each test, so each test gets its own promise.
   */
  private final RecordingPromise promise = new RecordingPromise();

  @Test
  public void isBackgroundRestrictedResolvesTheActivityManagersAnswer() {
    // The module must resolve with the activity manager's own isBackgroundRestricted answer.
    shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setBackgroundRestricted(true);
    module.isBackgroundRestricted(promise);
    assertEquals(true, promise.value);
  }

  @Test
  public void playServicesStatusWithoutPlayServicesGivesTheErrorBranch() {
    module.getGooglePlayServiceStatus(promise);
    // The status comes as a map of the library's result code, its name and whether it can be
    // resolved.
    ReadableMap status = (ReadableMap) promise.value;
    assertEquals("TelveTor", module.getName());
    // Robolectric has no signed Play services package: the library answers SERVICE_INVALID.
    assertEquals(ConnectionResult.SERVICE_INVALID, status.getInt("status"));
    assertEquals(false, status.getBoolean("isAvailable"));
    assertEquals("SERVICE_INVALID", status.getString("error"));
    // SERVICE_INVALID counts as user-resolvable, yet this status offers no resolution to start.
    assertEquals(true, status.getBoolean("isUserResolvableError"));
    assertEquals(false, status.getBoolean("hasResolution"));
  }
}
