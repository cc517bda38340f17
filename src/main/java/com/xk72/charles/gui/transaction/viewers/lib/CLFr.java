package com.xk72.charles.gui.transaction.viewers.lib;

public final class CLFr {
   private CLFr() {
   }

   /**
    * True when running on macOS.
    */
   public static boolean Syrr() {
      return System.getProperty("os.name", "").startsWith("Mac");
   }
}
