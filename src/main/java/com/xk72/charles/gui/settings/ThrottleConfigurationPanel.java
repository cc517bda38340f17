package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ThrottlingConfiguration;
import com.xk72.charles.gui.lib.Layouts;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The throttle page's global setting: a preset combo (built-in presets, then custom ones) with Add
 * and Remove, and the bandwidth and latency fields. Picking a preset fills the fields.
 */
class ThrottleConfigurationPanel {
   final ThrottleSettingsPanel settingsPanel;
   final JPanel panel = new JPanel(Layouts.formLayout(null));
   final JComboBox<Object> presets = new JComboBox<>();
   final JTextField download = new JTextField(8), upload = new JTextField(8), latency = new JTextField(8);
   private final JButton bRemove;

   ThrottleConfigurationPanel(ThrottleSettingsPanel settingsPanel) {
      this.settingsPanel = settingsPanel;
      JButton bAdd = new JButton(new ThrottleSettingsPanelThrottleConfigurationPanelClosure3(this, settingsPanel));
      bAdd.setText("Add");
      bRemove = new JButton(new ThrottleSettingsPanelThrottleConfigurationPanelClosure4(this, settingsPanel));
      bRemove.setText("Remove");
      presets.addActionListener(e -> {
         // Only presets fill the fields; a null selection leaves them as they are, but Remove is
         // still brought up to date.
         if (presets.getSelectedItem() instanceof ThrottlingConfiguration.ThrottlePreset tp)
            showSetting(tp);
         updateRemove();
      });
      // Remove follows the panel being enabled as well as the selection.
      panel.addPropertyChangeListener("enabled", e -> updateRemove());

      panel.add(new JLabel("Preset:"));
      panel.add(presets, "split 3");
      panel.add(bAdd);
      panel.add(bRemove);
      panel.add(new JLabel("Bandwidth, download (kbps):"));
      panel.add(download);
      panel.add(new JLabel("Bandwidth, upload (kbps):"));
      panel.add(upload);
      panel.add(new JLabel("Latency (ms):"));
      panel.add(latency);
      Layouts.setBorder(panel);
   }

   JPanel getPanel() {
      return panel;
   }

   ThrottlingConfiguration.ThrottleSetting readSetting() throws SettingsException {
      ThrottlingConfiguration.ThrottleSetting ts = new ThrottlingConfiguration.ThrottleSetting();
      readSetting(ts);
      return ts;
   }

   /**
    * Fields are set in order; when a later one is refused, ts keeps the values already set.
    */
   void readSetting(ThrottlingConfiguration.ThrottleSetting ts) throws SettingsException {
      ts.setDownloadBandwidth(settingsPanel.prefToDouble("Bandwidth, download", download.getText().trim()));
      ts.setUploadBandwidth(settingsPanel.prefToDouble("Bandwidth, upload", upload.getText().trim()));
      ts.setLatency(settingsPanel.prefToInt("Latency", latency.getText().trim(), 0, Integer.MAX_VALUE));
   }

   /**
    * Refills the combo with the built-in presets.
    */
   void resetPresets() {
      // Adding to the emptied combo selects the first built-in preset, which fires the listener
      // and fills the fields with it; custom presets are dropped.
      presets.removeAllItems();
      for (ThrottlingConfiguration.PermanentThrottlePreset tp: ThrottlingConfiguration.PRESETS)
         presets.addItem(tp);
   }

   void addPreset(ThrottlingConfiguration.ThrottlePreset cp) {
      presets.addItem(cp);
      // Selecting fires the listener, so the fields show the new preset and Remove is updated.
      presets.setSelectedItem(cp);
   }

   void removePreset(Object o) {
      // Deselected first, so removing it does not pick (and apply) a neighbour.
      if (presets.getSelectedItem() == o)
         presets.setSelectedItem(null);
      presets.removeItem(o);
   }

   /**
    * Shows the setting and selects its preset, or none when no preset has its content.
    */
   void setSetting(ThrottlingConfiguration.ThrottleSetting ts) {
      // Filled directly, since findPreset may give null and a null selection leaves the fields
      // alone.
      showSetting(ts);
      presets.setSelectedItem(settingsPanel.findPreset(ts));
   }

   private void showSetting(ThrottlingConfiguration.ThrottleSetting ts) {
      download.setText(ThrottleSettingsPanel.formatNumber(ts.getDownloadBandwidth()));
      upload.setText(ThrottleSettingsPanel.formatNumber(ts.getUploadBandwidth()));
      latency.setText(ThrottleSettingsPanel.formatNumber(ts.getLatency()));
   }

   /**
    * Remove is enabled for a custom preset only.
    */
   void updateRemove() {
      Object selected = presets.getSelectedItem();
      // Built-in presets are PermanentThrottlePreset; null and plain settings also leave Remove
      // disabled.
      bRemove.setEnabled(panel.isEnabled() && selected instanceof ThrottlingConfiguration.ThrottlePreset
              && !(selected instanceof ThrottlingConfiguration.PermanentThrottlePreset));
   }
}
