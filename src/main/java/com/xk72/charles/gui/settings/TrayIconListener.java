package com.xk72.charles.gui.settings;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Minimising to the tray needs the tray icon, so its box follows the tray icon box.
 */
class TrayIconListener implements ChangeListener {
   private final UISettingsPanel panel;

   TrayIconListener(UISettingsPanel panel) {
      this.panel = panel;
   }

   public void stateChanged(ChangeEvent e) {
      // Only the enabled state follows; a ticked minimise box stays ticked while disabled.
      panel.bMinimiseToTray.setEnabled(panel.bShowTrayIcon.isSelected());
   }
}
