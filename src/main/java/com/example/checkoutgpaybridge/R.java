package com.example.checkoutgpaybridge;

public final class R {
  private R() {}
}
