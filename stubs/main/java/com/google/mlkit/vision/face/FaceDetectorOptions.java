/*
 * Stand-in for ML Kit face detection (not served by any registry here): the options the app builds. Only
 * tracking and the minimum face size change what FaceDetector finds; the other modes are kept as given.
 */
package com.google.mlkit.vision.face;

public class FaceDetectorOptions {
  public static final int CONTOUR_MODE_NONE = 1;
  public static final int LANDMARK_MODE_NONE = 1;
  public static final int CLASSIFICATION_MODE_ALL = 2;
  public static final int PERFORMANCE_MODE_FAST = 1;

  final boolean trackingEnabled;
  final float minFaceSize;

  private FaceDetectorOptions(Builder builder) {
    this.trackingEnabled = builder.trackingEnabled;
    this.minFaceSize = builder.minFaceSize;
  }

  public static class Builder {
    private int contourMode;
    private int landmarkMode;
    private int classificationMode;
    private int performanceMode;
    private boolean trackingEnabled;
    private float minFaceSize = 0.1f;

    public Builder setContourMode(int mode) { contourMode = mode; return this; }

    public Builder setLandmarkMode(int mode) { landmarkMode = mode; return this; }

    public Builder setClassificationMode(int mode) { classificationMode = mode; return this; }

    public Builder setPerformanceMode(int mode) { performanceMode = mode; return this; }

    /** The smallest face to find, as its width's share of the image's width. */
    public Builder setMinFaceSize(float size) { minFaceSize = size; return this; }

    public Builder enableTracking() { trackingEnabled = true; return this; }

    public FaceDetectorOptions build() { return new FaceDetectorOptions(this); }
  }
}
