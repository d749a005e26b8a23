package com.norronex.leyserkids.faceDetection;

public final class R {
  private R() {}
}
