package com.dranelix;

public final class R {
  private R() {}
}
