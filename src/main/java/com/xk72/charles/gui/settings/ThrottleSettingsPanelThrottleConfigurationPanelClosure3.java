package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ThrottlingConfiguration;
import com.xk72.util.Ysdz;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

class ThrottleSettingsPanelThrottleConfigurationPanelClosure3 extends AbstractAction {
   final ThrottleSettingsPanel settingsPanel;
   final UTUd configPanel;

   ThrottleSettingsPanelThrottleConfigurationPanelClosure3(UTUd configPanel, ThrottleSettingsPanel settingsPanel) {
      this.configPanel = configPanel;
      this.settingsPanel = settingsPanel;
   }

   /**
    * Saves the current global settings as a new named custom preset.
    */
   public void actionPerformed(ActionEvent e) {
      ThrottlingConfiguration.ThrottlePreset cp;

      try {
         cp = new ThrottlingConfiguration.ThrottlePreset();
         configPanel.gbef(cp);
      }
      catch (SettingsException e2) {
         String field = e2.getField();
         configPanel.DdNM.ctx.error(configPanel.DdNM.getTitle() + " Error",
                 (field != null ? (field + ": ") : "") + e2.getMessage());
         return;
      }
      catch (NumberFormatException e2) {
         // Malformed numbers only beep, with no message.
         Toolkit.getDefaultToolkit().beep();
         return;
      }

      String name;
      // Prompts until a unique non-blank name is entered; cancelling the dialog returns null and
      // abandons the preset.
      while (true) {
         name = JOptionPane.showInputDialog(configPanel.RgPH, "Preset Name", "New Throttle Preset", JOptionPane.QUESTION_MESSAGE);
         if (name == null)
            return;
         if (Ysdz.Syrr(name))
            configPanel.DdNM.ctx.info("You must provide a non-empty preset name.");
         else if (!ThrottleSettingsPanel.access$100(configPanel.DdNM, name.trim()))
            break;
         else
            configPanel.DdNM.ctx.info("You must provide a unique preset name, '" + name.trim() + "' has already been used.");
      }

      // The stored name is trimmed, matching the name checked for uniqueness.
      cp.setName(name.trim());
      configPanel.DdNM.customPresets.add(cp);
      ThrottleSettingsPanel.access$500(configPanel.DdNM, cp);
      configPanel.lPpR();
      // Persists at once, so the preset survives even if the dialog is cancelled.
      ThrottleSettingsPanel.access$600(configPanel.DdNM);
   }
}
