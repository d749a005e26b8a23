/*
 * Callback through which a detector reports either an error message or a bundle of results.
 */
package com.norronex.leyserkids.faceCamera.configs

interface DetectorListener {
  fun onDetectionError(error: String)
  fun onDetectionResults(
    resultBundle: DetectorResultBundle
  )
}
