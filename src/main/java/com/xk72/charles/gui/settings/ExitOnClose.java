package com.xk72.charles.gui.settings;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Ends the program when the dialog of a page shown on its own closes.
 */
class ExitOnClose extends WindowAdapter {

   ExitOnClose(SettingsPanel panel) {
   }

   public void windowClosed(WindowEvent e) {
      // Runs once the dialog is disposed, whether by OK, Cancel or the window's close box.
      System.exit(0);
   }
}
