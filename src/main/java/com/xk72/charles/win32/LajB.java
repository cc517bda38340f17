package com.xk72.charles.win32;

public final class LajB {
   private LajB() {
   }

   /**
    * True when running on Windows.
    */
   public static boolean DdNM() {
      return System.getProperty("os.name", "").startsWith("Windows");
   }
}
