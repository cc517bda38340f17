/*
 * Throttling settings page. It combines an on/off mode panel, a table of hosts to throttle, and a
 * global throttle panel with a preset chooser. The base class drives import and export through
 * getPanelConfiguration and setPanelConfiguration. customPresets is the panel's working list of
 * user presets; the add and remove actions edit it directly and then call saveCustomPresets to
 * persist it at once. configurationUpdated pushes the saved settings into the proxy manager.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.ThrottlingConfiguration;
import com.xk72.charles.gui.lib.Layouts;
import com.xk72.charles.gui.lib.LocationsTableHelper;
import com.xk72.charles.tools.gui.ToolModePanel;
import com.xk72.net.Location;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

public class ThrottleSettingsPanel extends AbstractImportExportSettingsPanel<ThrottlingConfiguration> {
   private final ToolModePanel modePanel;
   /**
    * Package-visible because the preset add and remove actions change this list themselves before
    * refreshing the combo box and saving.
    */
   final List<ThrottlingConfiguration.ThrottlePreset> customPresets = new ArrayList<>();
   final ThrottleConfigurationPanel globalConfig;
   private final LocationsTableHelper helper;

   public ThrottleSettingsPanel() {
      super(CharlesContext.getInstance().getBundle().getString("tools.Throttling.name"));
      setHelp(CharlesContext.getInstance().getBundle().getString("tools.Throttling.help"));

      modePanel = new ToolModePanel(getTitle(), 2, "hosts");
      add(modePanel.getComponent());

      helper = new LocationsTableHelper(new ArrayList<>(), false, true);
      helper.setPreferredHeight(100);
      modePanel.setLocations(helper);
      helper.setParent(this);
      Layouts.setBorder(this);

      globalConfig = new ThrottleConfigurationPanel(this);
      JPanel globalPanel = globalConfig.getPanel();
      modePanel.addPanel(globalPanel, false);
      add(globalPanel);
   }

   public static void main(String[] args) {
      new ThrottleSettingsPanel().test();
   }

   protected ThrottlingConfiguration getConfiguration() {
      return ctx.getConfiguration().getThrottlingConfiguration();
   }

   protected ThrottlingConfiguration newConfiguration() {
      return new ThrottlingConfiguration();
   }

   /**
    * preSave runs the same readSetting first, so invalid values should reach the user there as a
    * SettingsException; at this point one is treated as an internal error.
    */
   protected void getPanelConfiguration(ThrottlingConfiguration tc) {
      try {
         tc.configure(globalConfig.readSetting());
      }
      catch (SettingsException e) {
         throw new IllegalStateException("Unexpected SettingsException", e);
      }
      tc.setSelectedHosts(modePanel.isSelectedOnly());

      List<ThrottlingConfiguration.ThrottleHost> hosts = new ArrayList<ThrottlingConfiguration.ThrottleHost>();
      for (Location lh: helper.getModel().getRows())
         hosts.add(new ThrottlingConfiguration.ThrottleHost(lh.getLocation(), lh.isEnabled()));
      tc.getHosts().setList(hosts);

      // Passes the working list itself, whereas saveCustomPresets hands over a new ArrayList copy.
      tc.setCustomPresets(customPresets);
   }

   /**
    * Writes the presets into the live configuration and saves the whole config straight away,
    * without waiting for the dialog's save.
    */
   void saveCustomPresets() {
      ThrottlingConfiguration tc = getConfiguration();
      tc.setCustomPresets(new ArrayList<>(customPresets));
      CharlesContext.getInstance().saveConfig();
   }

   /**
    * The presets are reloaded before refreshGlobal so that the chooser lists them. Host rows are
    * cloned, so table edits stay out of tc until getPanelConfiguration writes a new host list.
    */
   protected void setPanelConfiguration(ThrottlingConfiguration tc) {
      customPresets.clear();
      customPresets.addAll(tc.getCustomPresets());
      refreshGlobal();

      // The tool shows as enabled if the proxy is already throttling or the mode panel was already
      // switched on; this step never switches it off.
      modePanel.setToolEnabled(ctx.getProxyManager().isThrottling() || modePanel.isToolEnabled());
      modePanel.setSelectedOnly(tc.isSelectedHosts());
      globalConfig.setSetting(tc.getGlobalThrottleSetting());

      List<Location> hosts = new ArrayList<>();
      for (ThrottlingConfiguration.ThrottleHost th: tc.getHosts().getList())
         hosts.add(th.clone());
      helper.getModel().setRows(hosts);
   }

   /**
    * Rebuilds the chooser as the reset list followed by each custom preset in list order.
    */
   private void refreshGlobal() {
      globalConfig.resetPresets();
      for (ThrottlingConfiguration.ThrottlePreset customPreset: customPresets)
         applyPreset(customPreset);
   }

   void applyPreset(ThrottlingConfiguration.ThrottlePreset cp) {
      globalConfig.addPreset(cp);
   }

   void applyToGlobal(Object o) {
      globalConfig.removePreset(o);

   }

   protected void configurationUpdated() {
      ctx.getProxyManager().configureThrottle();
      ctx.getProxyManager().setThrottling(modePanel.isToolEnabled());
   }

   /**
    * Built-in presets are checked first, so a custom preset with the same values as a built-in
    * resolves to the built-in. A null setting, or one that matches nothing, returns null.
    */
   ThrottlingConfiguration.ThrottlePreset findPreset(ThrottlingConfiguration.ThrottleSetting ts) {
      if (ts == null)
         return null;

      for (ThrottlingConfiguration.PermanentThrottlePreset tp: ThrottlingConfiguration.PRESETS) {
         if (tp.contentEquals(ts))
            return tp;
      }

      for (int i=0; i < customPresets.size(); i++) {
         ThrottlingConfiguration.ThrottlePreset cp = customPresets.get(i);
         if (cp.contentEquals(ts))
            return cp;
      }

      return null;
   }

   /**
    * Exact, case-sensitive match against built-in and custom names. The caller trims the name
    * first, so " Fast " is checked as "Fast".
    */
   boolean isPresetNameTaken(String name) {
      for (ThrottlingConfiguration.PermanentThrottlePreset tp: ThrottlingConfiguration.PRESETS) {
         if (name.equals(tp.getName()))
            return true;
      }

      for (int i=0; i < customPresets.size(); i++)
         if (name.equals(customPresets.get(i).getName()))
            return true;

      return false;
   }

   /**
    * Whole values drop the decimal: 56.0 gives "56" and 1.5 gives "1.5". Beyond int range the cast
    * saturates, so 3e9 fails the test and prints as "3.0E9".
    */
   static String formatNumber(double n) {
      if (n == (int) n)
         return String.valueOf((int) n);
      else
         return String.valueOf(n);
   }

   /**
    * Reading the global setting here throws SettingsException on bad input, which stops the save
    * before getPanelConfiguration runs.
    */
   public boolean preSave() throws SettingsException {
      globalConfig.readSetting();
      return super.preSave();
   }
}
