/*
 * Checks that LorvoLixPackage gives its module only under the name LorvoLix and lists it as a
 * TurboModule, and that lorvoLix settles its promise with null.
 */
package com.lorvolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.NativeModule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import reacthost.HostContext;
import reacthost.Recorder.RecordingPromise;

@RunWith(RobolectricTestRunner.class)
public class LorvoLixPackageTest {
  @Test
  public void packageGivesTheModuleByNameAndItResolves() {
    HostContext context = new HostContext(RuntimeEnvironment.getApplication());
    LorvoLixPackage reactPackage = new LorvoLixPackage();
    NativeModule module = reactPackage.getModule("LorvoLix", context);
    assertEquals("LorvoLix", module.getName());
    assertTrue(reactPackage.getReactModuleInfoProvider().getReactModuleInfos().get("LorvoLix").isTurboModule());
    // Any other name gets null instead of an error.
    assertNull(reactPackage.getModule("Other", context));

    RecordingPromise promise = new RecordingPromise();
    ((NativeLorvoLixSpec) module).lorvoLix(promise);
    // settled tells a promise resolved with null from one never answered, since value is null in
    // both.
    assertTrue(promise.settled);
    assertNull(promise.value);
  }
}
