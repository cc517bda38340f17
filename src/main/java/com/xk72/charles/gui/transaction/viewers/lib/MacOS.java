package com.xk72.charles.gui.transaction.viewers.lib;

public final class MacOS {
   private MacOS() {
   }

   /**
    * True when running on macOS.
    */
   public static boolean isMacOS() {
      // A missing os.name property reads as empty, so this gives false.
      return System.getProperty("os.name", "").startsWith("Mac");
   }
}
