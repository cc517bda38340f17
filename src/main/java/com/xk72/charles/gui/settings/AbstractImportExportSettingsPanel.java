package com.xk72.charles.gui.settings;

/**
 * A page that shows one configuration object: init loads it, save writes the controls back into
 * it, and export and import go through a fresh object.
 */
public abstract class AbstractImportExportSettingsPanel<T> extends SettingsPanel implements ImportExportPanel<T> {

   public AbstractImportExportSettingsPanel(String title) {
      super(title);
   }

   protected abstract T getConfiguration();

   protected abstract T newConfiguration();

   protected abstract void getPanelConfiguration(T configuration);

   protected abstract void setPanelConfiguration(T configuration);

   protected abstract void configurationUpdated();

   protected void init() {
      setPanelConfiguration(getConfiguration());
   }

   public boolean save() {
      // Writes the controls into the live configuration object and then notifies the subclass.
      // Always returns true.
      getPanelConfiguration(getConfiguration());
      configurationUpdated();
      return true;
   }

   public T getExportConfiguration() {
      // Export fills a fresh object, leaving the live configuration untouched.
      T configuration = newConfiguration();
      getPanelConfiguration(configuration);
      return configuration;
   }

   public void setImportedConfiguration(T configuration) {
      // Import fills only the controls. The live configuration changes only when OK saves.
      setPanelConfiguration(configuration);
   }
}
