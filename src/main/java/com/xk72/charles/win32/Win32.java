package com.xk72.charles.win32;

public final class Win32 {
   private Win32() {
   }

   /**
    * True when running on Windows.
    */
   public static boolean isWindows() {
      // Without an os.name property the empty default gives false.
      return System.getProperty("os.name", "").startsWith("Windows");
   }
}
