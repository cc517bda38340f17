package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.ThrottlingConfiguration;
import com.xk72.charles.gui.lib.LocationsTableHelper;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

public class ThrottleSettingsPanel extends AbstractImportExportSettingsPanel<ThrottlingConfiguration> {
   private final com.xk72.charles.tools.gui.bDfH modePanel;
   final List<ThrottlingConfiguration.ThrottlePreset> customPresets = new ArrayList<>();
   final UTUd globalConfig;
   private final LocationsTableHelper helper;

   public ThrottleSettingsPanel() {
      super(CharlesContext.getInstance().getBundle().getString("tools.Throttling.name"));
      setHelp(CharlesContext.getInstance().getBundle().getString("tools.Throttling.help"));

      modePanel = new com.xk72.charles.tools.gui.bDfH(getTitle(), 2, "hosts");
      add(modePanel.DdNM());

      helper = new LocationsTableHelper(new ArrayList<>(), false, true);
      helper.DdNM(100);
      modePanel.DdNM(helper);
      helper.DdNM(this);
      com.xk72.charles.gui.lib.HrrO.DdNM(this);

      globalConfig = new UTUd(this);
      JPanel globalPanel = globalConfig.twLa();
      modePanel.DdNM(globalPanel, false);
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
    * The global setting was already checked in preSave, so a SettingsException here means the
    * panel changed state between the two calls.
    */
   protected void getPanelConfiguration(ThrottlingConfiguration tc) {
      try {
         tc.configure(globalConfig.gbef());
      }
      catch (SettingsException e) {
         throw new IllegalStateException("Unexpected SettingsException", e);
      }
      tc.setSelectedHosts(modePanel.gbef());

      List<ThrottlingConfiguration.ThrottleHost> hosts = new ArrayList<ThrottlingConfiguration.ThrottleHost>();
      for (com.xk72.net.LajB lh: helper.lPpR().getRows())
         hosts.add(new ThrottlingConfiguration.ThrottleHost(lh.getLocation(), lh.isEnabled()));
      tc.getHosts().setList(hosts);

      // Hands over the panel's own list, not a copy, unlike saveCustomPresets.
      tc.setCustomPresets(customPresets);
   }

   private void saveCustomPresets() {
      ThrottlingConfiguration tc = getConfiguration();
      // Copies the list so later edits in the panel do not change the stored configuration before
      // it is saved.
      tc.setCustomPresets(new ArrayList<>(customPresets));
      // Custom preset changes are persisted at once, separately from the dialog's save.
      CharlesContext.getInstance().saveConfig();
   }

   protected void setPanelConfiguration(ThrottlingConfiguration tc) {
      // Replaces rather than appends, so importing twice never duplicates presets.
      customPresets.clear();
      customPresets.addAll(tc.getCustomPresets());
      refreshGlobal();

      modePanel.DdNM(ctx.getProxyManager().SWQP() || modePanel.twLa());
      modePanel.twLa(tc.isSelectedHosts());
      globalConfig.DdNM(tc.getGlobalThrottleSetting());

      List<com.xk72.net.LajB> hosts = new ArrayList<>();
      // Hosts are cloned so table edits do not touch the configuration until it is saved.
      for (ThrottlingConfiguration.ThrottleHost th: tc.getHosts().getList())
         hosts.add(th.clone());
      helper.lPpR().setRows(hosts);
   }

   /**
    * Resets the global panel, then reapplies every custom preset in list order.
    */
   private void refreshGlobal() {
      globalConfig.DdNM();
      for (ThrottlingConfiguration.ThrottlePreset customPreset: customPresets)
         applyPreset(customPreset);
   }

   private void applyPreset(ThrottlingConfiguration.ThrottlePreset cp) {
      globalConfig.DdNM(cp);
   }

   private void applyToGlobal(Object o) {
      globalConfig.DdNM(o);

   }

   protected void configurationUpdated() {
      ctx.getProxyManager().RrJZ();
      ctx.getProxyManager().DdNM(modePanel.twLa());
   }

   /**
    * Built-in presets are checked first, so a custom preset with the same content as a built-in
    * one is never returned.
    */
   private ThrottlingConfiguration.ThrottlePreset findPreset(ThrottlingConfiguration.ThrottleSetting ts) {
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
    * Names are compared exactly; callers trim before calling. Built-in names are reserved too.
    */
   private boolean isPresetNameTaken(String name) {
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
    * Drops a zero fraction: 64.0 gives "64", 1.5 gives "1.5". Values beyond int range are clamped
    * by the cast and shown with a decimal.
    */
   private static String formatNumber(double n) {
      if (n == (int) n)
         return String.valueOf((int) n);
      else
         return String.valueOf(n);
   }

   /**
    * Run only for its validation; a SettingsException from the global settings stops the save.
    */
   public boolean preSave() throws SettingsException {
      globalConfig.gbef();
      return super.preSave();
   }

   // Accessors used by the configuration panel and its actions in other files
   static boolean access$100(ThrottleSettingsPanel panel, String name) {
      return panel.isPresetNameTaken(name);
   }

   static void access$500(ThrottleSettingsPanel panel, ThrottlingConfiguration.ThrottlePreset cp) {
      panel.applyPreset(cp);
   }

   static void access$600(ThrottleSettingsPanel panel) {
      panel.saveCustomPresets();
   }

   static void access$700(ThrottleSettingsPanel panel, Object o) {
      panel.applyToGlobal(o);
   }

   static String access$800(ThrottleSettingsPanel panel, double n) {
      return formatNumber(n);
   }

   static ThrottlingConfiguration.ThrottlePreset access$900(ThrottleSettingsPanel panel,
           ThrottlingConfiguration.ThrottleSetting ts) {
      return panel.findPreset(ts);
   }
}
