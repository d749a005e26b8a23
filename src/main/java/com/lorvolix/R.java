package com.lorvolix;

public final class R {
  private R() {}
}
