/*
 * Copies each byte into a React Native array as a signed int, from -128 to 127.
 */
package com.norronex.leyserkids.faceCamera.extensions

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableArray

fun ByteArray.toWritableArray(): WritableArray {
  return Arguments.createArray().apply {
    forEach {
      pushInt(it.toInt())
    }
  }
}
