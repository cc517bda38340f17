package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ThrottlingConfiguration;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The throttle page's global setting: a preset combo (built-in presets, then custom ones) with Add
 * and Remove, and the bandwidth and latency fields. Picking a preset fills the fields.
 */
class UTUd {
   final ThrottleSettingsPanel DdNM;
   final JPanel RgPH = new JPanel(com.xk72.charles.gui.lib.HrrO.SWQP(null));
   final JComboBox<Object> atZY = new JComboBox<>();
   final JTextField download = new JTextField(8), upload = new JTextField(8), latency = new JTextField(8);
   private final JButton bRemove;

   UTUd(ThrottleSettingsPanel panel) {
      DdNM = panel;
      JButton bAdd = new JButton(new ThrottleSettingsPanelThrottleConfigurationPanelClosure3(this, panel));
      bAdd.setText("Add");
      bRemove = new JButton(new ThrottleSettingsPanelThrottleConfigurationPanelClosure4(this, panel));
      bRemove.setText("Remove");
      atZY.addActionListener(e -> {
         if (atZY.getSelectedItem() instanceof ThrottlingConfiguration.ThrottlePreset tp)
            showSetting(tp);
         lPpR();
      });
      // Remove follows the panel being enabled as well as the selection.
      RgPH.addPropertyChangeListener("enabled", e -> lPpR());

      RgPH.add(new JLabel("Preset:"));
      RgPH.add(atZY, "split 3");
      RgPH.add(bAdd);
      RgPH.add(bRemove);
      RgPH.add(new JLabel("Bandwidth, download (kbps):"));
      RgPH.add(download);
      RgPH.add(new JLabel("Bandwidth, upload (kbps):"));
      RgPH.add(upload);
      RgPH.add(new JLabel("Latency (ms):"));
      RgPH.add(latency);
      com.xk72.charles.gui.lib.HrrO.DdNM(RgPH);
   }

   JPanel twLa() {
      return RgPH;
   }

   ThrottlingConfiguration.ThrottleSetting gbef() throws SettingsException {
      ThrottlingConfiguration.ThrottleSetting ts = new ThrottlingConfiguration.ThrottleSetting();
      gbef(ts);
      return ts;
   }

   void gbef(ThrottlingConfiguration.ThrottleSetting ts) throws SettingsException {
      ts.setDownloadBandwidth(DdNM.prefToDouble("Bandwidth, download", download.getText().trim()));
      ts.setUploadBandwidth(DdNM.prefToDouble("Bandwidth, upload", upload.getText().trim()));
      ts.setLatency(DdNM.prefToInt("Latency", latency.getText().trim(), 0, Integer.MAX_VALUE));
   }

   /**
    * Refills the combo with the built-in presets.
    */
   void DdNM() {
      atZY.removeAllItems();
      for (ThrottlingConfiguration.PermanentThrottlePreset tp: ThrottlingConfiguration.PRESETS)
         atZY.addItem(tp);
   }

   void DdNM(ThrottlingConfiguration.ThrottlePreset cp) {
      atZY.addItem(cp);
      atZY.setSelectedItem(cp);
   }

   void DdNM(Object o) {
      // Deselected first, so removing it does not pick (and apply) a neighbour.
      if (atZY.getSelectedItem() == o)
         atZY.setSelectedItem(null);
      atZY.removeItem(o);
   }

   /**
    * Shows the setting and selects its preset, or none when no preset has its content.
    */
   void DdNM(ThrottlingConfiguration.ThrottleSetting ts) {
      showSetting(ts);
      atZY.setSelectedItem(ThrottleSettingsPanel.access$900(DdNM, ts));
   }

   private void showSetting(ThrottlingConfiguration.ThrottleSetting ts) {
      download.setText(ThrottleSettingsPanel.access$800(DdNM, ts.getDownloadBandwidth()));
      upload.setText(ThrottleSettingsPanel.access$800(DdNM, ts.getUploadBandwidth()));
      latency.setText(ThrottleSettingsPanel.access$800(DdNM, ts.getLatency()));
   }

   /**
    * Remove is enabled for a custom preset only.
    */
   void lPpR() {
      Object selected = atZY.getSelectedItem();
      bRemove.setEnabled(RgPH.isEnabled() && selected instanceof ThrottlingConfiguration.ThrottlePreset
              && !(selected instanceof ThrottlingConfiguration.PermanentThrottlePreset));
   }
}
