package com.beltaria.http;

public final class R {

   private R() {}
}
