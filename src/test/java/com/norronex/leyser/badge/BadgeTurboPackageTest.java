/*
 * Checks BadgeTurboModule's count through promises: zero before anything is stored, and a value
 * set by one module instance read back by another, since the count lives in shared preferences
 * rather than in the module.
 */
package com.norronex.leyser.badge;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.ReactApplicationContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import reacthost.HostContext;
import reacthost.Recorder.RecordingPromise;

@RunWith(RobolectricTestRunner.class)
public class BadgeTurboPackageTest {
  private final ReactApplicationContext context = new HostContext(RuntimeEnvironment.getApplication());

  /**
   * Each call builds a new module, so a read can only see a count that was stored.
   */
  private NativeBadgeTurboSpec module() {
    return (NativeBadgeTurboSpec) new BadgeTurboPackage().getModule("BadgeTurbo", context);
  }

  private Object call(java.util.function.Consumer<RecordingPromise> call) {
    RecordingPromise promise = new RecordingPromise();
    call.accept(promise);
    return promise.value;
  }

  @Test
  public void countIsZeroBeforeAnySet() {
    assertEquals(0, call(module()::getBadgeCount));
  }

  @Test
  public void setCountIsKeptAcrossModulesAndSupportedFromApi26() {
    call(promise -> module().setBadgeCount(7, promise));
    assertEquals(7, call(module()::getBadgeCount));
    assertEquals(true, call(module()::isBadgeSupported));
  }
}
