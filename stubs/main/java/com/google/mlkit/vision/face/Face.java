/*
 * Stand-in for ML Kit face detection (not served by any registry here): one face found, boxed in the upright
 * frame. This stand-in measures no head pose, so the angles are 0.
 */
package com.google.mlkit.vision.face;

import android.graphics.Rect;

public class Face {
  private final Rect boundingBox;
  private final Integer trackingId;

  Face(Rect boundingBox, Integer trackingId) {
    this.boundingBox = boundingBox;
    this.trackingId = trackingId;
  }

  public Rect getBoundingBox() { return boundingBox; }

  /** Null unless the options enabled tracking. */
  public Integer getTrackingId() { return trackingId; }

  public float getHeadEulerAngleX() { return 0f; }

  public float getHeadEulerAngleY() { return 0f; }

  public float getHeadEulerAngleZ() { return 0f; }
}
