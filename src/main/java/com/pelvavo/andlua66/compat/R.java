package com.pelvavo.andlua66.compat;

public final class R {
  private R() {
  }
}
