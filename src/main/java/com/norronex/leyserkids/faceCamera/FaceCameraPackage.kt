/*
 * Registers the face camera feature with React Native. FaceDetectionModule and a FaceCameraManager
 * are returned as native modules, and a separate FaceCameraManager instance is returned as the
 * view manager that renders FaceCamera views.
 */
package com.norronex.leyserkids.faceCamera

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class FaceCameraPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    val modules: MutableList<NativeModule> = ArrayList()
    modules.add(FaceDetectionModule(reactContext))
    // Listing the manager as a module is what makes its @ReactMethod setDetectStatus callable from
    // JS.
    modules.add(FaceCameraManager(reactContext))

    return modules
  }

  override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<*, *>> {
    val modules: MutableList<ViewManager<*, *>> = ArrayList()
    modules.add(FaceCameraManager(reactContext))
    return modules
  }
}
