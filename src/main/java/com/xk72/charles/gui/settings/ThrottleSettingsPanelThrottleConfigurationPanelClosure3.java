/*
 * Action that saves the values currently entered in the global throttle panel as a new named
 * custom preset. It reads the values into a fresh preset, then asks for a name until the user
 * gives a non-blank, unused one or cancels. It then adds the preset to the working list and the
 * chooser, refreshes the remove control, and persists the presets at once.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ThrottlingConfiguration;
import com.xk72.util.StringUtil;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

class ThrottleSettingsPanelThrottleConfigurationPanelClosure3 extends AbstractAction {
   final ThrottleSettingsPanel settingsPanel;
   final ThrottleConfigurationPanel configPanel;

   ThrottleSettingsPanelThrottleConfigurationPanelClosure3(ThrottleConfigurationPanel configPanel, ThrottleSettingsPanel settingsPanel) {
      this.configPanel = configPanel;
      this.settingsPanel = settingsPanel;
   }

   public void actionPerformed(ActionEvent e) {
      ThrottlingConfiguration.ThrottlePreset cp;

      // A read failure ends the action before any name is asked for. A SettingsException is shown
      // as an error dialog, prefixed by the field name when one is set; a NumberFormatException
      // only beeps.
      try {
         cp = new ThrottlingConfiguration.ThrottlePreset();
         configPanel.readSetting(cp);
      }
      catch (SettingsException e2) {
         String field = e2.getField();
         configPanel.settingsPanel.ctx.error(configPanel.settingsPanel.getTitle() + " Error",
                 (field != null ? (field + ": ") : "") + e2.getMessage());
         return;
      }
      catch (NumberFormatException e2) {
         Toolkit.getDefaultToolkit().beep();
         return;
      }

      String name;
      // Cancelling returns null and exits with nothing added. A blank name or an already used
      // trimmed name shows a message and asks again.
      while (true) {
         name = JOptionPane.showInputDialog(configPanel.panel, "Preset Name", "New Throttle Preset", JOptionPane.QUESTION_MESSAGE);
         if (name == null)
            return;
         if (StringUtil.isBlank(name))
            configPanel.settingsPanel.ctx.info("You must provide a non-empty preset name.");
         else if (!configPanel.settingsPanel.isPresetNameTaken(name.trim()))
            break;
         else
            configPanel.settingsPanel.ctx.info("You must provide a unique preset name, '" + name.trim() + "' has already been used.");
      }

      // Stores the trimmed name, the same string that passed the uniqueness check.
      cp.setName(name.trim());
      configPanel.settingsPanel.customPresets.add(cp);
      configPanel.settingsPanel.applyPreset(cp);
      configPanel.updateRemove();
      configPanel.settingsPanel.saveCustomPresets();
   }
}
