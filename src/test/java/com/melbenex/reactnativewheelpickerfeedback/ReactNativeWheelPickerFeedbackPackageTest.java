/*
 * Checks that ReactNativeWheelPickerFeedbackPackage builds its module, a TurboModule named
 * ReactNativeWheelPickerFeedback, only for that name and gives null for any other.
 */
package com.melbenex.reactnativewheelpickerfeedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.react.turbomodule.core.interfaces.TurboModule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import reacthost.HostContext;

@RunWith(RobolectricTestRunner.class)
public class ReactNativeWheelPickerFeedbackPackageTest {
  @Test
  public void packageGivesTheTurboModuleByName() {
    HostContext context = new HostContext(RuntimeEnvironment.getApplication());
    ReactNativeWheelPickerFeedbackPackage reactPackage = new ReactNativeWheelPickerFeedbackPackage();
    // Held as Object, the result is checked for TurboModule before it is cast to the module class
    // to read its name.
    Object module = reactPackage.getModule("ReactNativeWheelPickerFeedback", context);
    assertTrue(module instanceof TurboModule);
    assertEquals("ReactNativeWheelPickerFeedback", ((ReactNativeWheelPickerFeedbackModule) module).getName());
    assertNull(reactPackage.getModule("Other", context));
  }
}
