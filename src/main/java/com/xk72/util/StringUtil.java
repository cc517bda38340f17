package com.xk72.util;

public final class StringUtil {
   private StringUtil() {
   }

   /**
    * True for null or blank text.
    */
   public static boolean isBlank(String s) {
      // Whitespace-only text such as " \t" counts as blank.
      return s == null || s.isBlank();
   }
}
