/*
 * Action that removes the preset selected in the chooser. It does nothing for built-in permanent
 * presets or for anything that is not a preset. Otherwise it drops the preset from the working
 * list and the chooser, refreshes the remove control, and saves the presets.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ThrottlingConfiguration;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ThrottleSettingsPanelThrottleConfigurationPanelClosure4 extends AbstractAction {
   final ThrottleSettingsPanel settingsPanel;
   final ThrottleConfigurationPanel configPanel;

   ThrottleSettingsPanelThrottleConfigurationPanelClosure4(ThrottleConfigurationPanel configPanel, ThrottleSettingsPanel settingsPanel) {
      this.configPanel = configPanel;
      this.settingsPanel = settingsPanel;
   }

   public void actionPerformed(ActionEvent e) {
      Object selected = configPanel.presets.getSelectedItem();
      // instanceof is false for null, so having no selection also returns here.
      if (!(selected instanceof ThrottlingConfiguration.ThrottlePreset) || selected instanceof ThrottlingConfiguration.PermanentThrottlePreset)
         return;
      configPanel.settingsPanel.customPresets.remove(selected);
      configPanel.settingsPanel.applyToGlobal(selected);
      configPanel.updateRemove();
      configPanel.settingsPanel.saveCustomPresets();
   }
}
