package com.xk72.util;

public final class Ysdz {
   private Ysdz() {
   }

   /**
    * True for null or blank text.
    */
   public static boolean Syrr(String s) {
      return s == null || s.isBlank();
   }
}
