package com.norronex.leyser.badge;

public final class R {
  private R() {}
}
