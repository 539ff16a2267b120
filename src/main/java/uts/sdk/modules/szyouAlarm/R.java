package uts.sdk.modules.szyouAlarm;

public final class R {
  private R() {
  }
}
