/*
 * Launch settings page that copies three startup flags between checkboxes and a
 * StartupConfiguration. The constructor loads the live configuration into the boxes. save() writes
 * the boxes back into that live object, while export fills a new object through the same
 * writeConfiguration, so both paths set the same three fields.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.StartupConfiguration;

import javax.swing.JCheckBox;

public class StartupSettingsPanel extends SettingsPanel implements ImportExportPanel<StartupConfiguration> {
   private final JCheckBox bNewSession, bThrottling, bCheckUpdates;


   public StartupSettingsPanel() {
      super("Launch");
      bNewSession = new JCheckBox("Open a new session");
      bThrottling = new JCheckBox("Start throttling");
      bCheckUpdates = new JCheckBox("Check for updates");

      // The checkboxes must exist before this call, because setImportedConfiguration sets their
      // selection directly.
      setImportedConfiguration(ctx.getConfiguration().getStartupConfiguration());

      add(bNewSession);
      add(bThrottling);
      add(bCheckUpdates);
   }

   public static void main(String[] args) {
      new StartupSettingsPanel().test();
   }

   /**
    * Builds a separate configuration object, so exporting leaves the live startup configuration
    * untouched.
    */
   public StartupConfiguration getExportConfiguration() {
      StartupConfiguration k = new StartupConfiguration();
      writeConfiguration(k);
      return k;
   }

   public void setImportedConfiguration(StartupConfiguration k) {
      bNewSession.setSelected(k.isNewSession());
      bThrottling.setSelected(k.isThrottling());
      bCheckUpdates.setSelected(k.isCheckUpdates());
   }

   public boolean save() {
      writeConfiguration(ctx.getConfiguration().getStartupConfiguration());
      return true;
   }

   private void writeConfiguration(StartupConfiguration k) {
      k.setNewSession(bNewSession.isSelected());
      k.setThrottling(bThrottling.isSelected());
      k.setCheckUpdates(bCheckUpdates.isSelected());
   }
}
