package com.norronex.leyserkids.foregroundService;

public final class R {
  private R() {}

  public static final class drawable {
    public static int service_notification = 2131231190;

    private drawable() {}
  }
}
