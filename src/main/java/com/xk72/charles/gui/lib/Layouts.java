package com.xk72.charles.gui.lib;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

import net.miginfocom.swing.MigLayout;

/**
 * The layouts and border the settings pages share.
 */
public final class Layouts {
   private Layouts() {
   }

   /**
    * A page: one column of the given width, each component on its own row.
    */
   public static MigLayout pageLayout(int width) {
      // The width is both minimum and preferred. For example, 400 gives "[400:400:, grow, fill]":
      // the column can widen but never narrows below 400.
      return new MigLayout("wrap 1, insets dialog", "[" + width + ":" + width + ":, grow, fill]");
   }

   /**
    * A form: labels in the first column, controls in the second.
    */
   public static MigLayout formLayout(String constraints) {
      // Extra constraints are appended after "wrap 2"; null gives "wrap 2" alone.
      return new MigLayout(constraints == null ? "wrap 2" : "wrap 2, " + constraints, "[][grow]");
   }

   public static void setBorder(JComponent c) {
      c.setBorder(BorderFactory.createEmptyBorder(6, 0, 6, 0));
   }
}
