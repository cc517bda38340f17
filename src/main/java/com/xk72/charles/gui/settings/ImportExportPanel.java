package com.xk72.charles.gui.settings;

/**
 * A settings page whose configuration can be written to a file and read back.
 */
public interface ImportExportPanel<T> {
   /**
    * Called by SettingsDialog after preSave passes. The result is written with XMLEncoder.
    */
   T getExportConfiguration();

   void setImportedConfiguration(T configuration);
}
