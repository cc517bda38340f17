/*
 * Wraps a SettingsPanel in a dialog. The constructor calls init so the controls show the current
 * configuration, then lays out optional help text on top, the panel in the middle and a row of
 * buttons below. OK runs preSave, showing any SettingsException as an error dialog, then save, and
 * writes the file through the context and closes only when both succeed. Export and import move a
 * separate configuration object through an XML file. Importing only fills the controls, and
 * nothing is applied until OK.
 */
package com.xk72.charles.gui.settings;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionListener;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Shows one settings page with OK and Cancel, and Import and Export for a page that is an
 * ImportExportPanel. OK validates (preSave), saves the page and writes the configuration file.
 */
public class SettingsDialog extends JDialog {
   private final SettingsPanel panel;

   public SettingsDialog(Frame owner, String title, SettingsPanel panel) {
      super(owner, title);
      this.panel = panel;
      panel.init();
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);

      JPanel buttons = new JPanel(new MigLayout("insets dialog, nogrid, fillx"));
      if (panel instanceof ImportExportPanel) {
         buttons.add(button("Import...", e -> importConfiguration()));
         buttons.add(button("Export...", e -> exportConfiguration()));
      }
      // "gapbefore push" pushes Cancel and OK to the right edge, leaving Import and Export on the
      // left.
      buttons.add(button("Cancel", e -> dispose()), "gapbefore push");
      JButton ok = button("OK", e -> ok());
      buttons.add(ok);
      getRootPane().setDefaultButton(ok);

      if (panel.getHelp() != null) {
         // The help is HTML with a fixed body width, so long text wraps instead of widening the
         // dialog.
         JLabel help = new JLabel("<html><body style='width: 400px'>" + panel.getHelp());
         help.setBorder(BorderFactory.createEmptyBorder(12, 12, 0, 12));
         add(help, BorderLayout.NORTH);
      }
      add(panel, BorderLayout.CENTER);
      add(buttons, BorderLayout.SOUTH);
      pack();
      setLocationRelativeTo(owner);
   }

   private static JButton button(String text, ActionListener action) {
      JButton b = new JButton(text);
      b.addActionListener(action);
      return b;
   }

   private boolean validatePanel() {
      try {
         return panel.preSave();
      }
      catch (SettingsException e) {
         // Example: field "Port" with message "must be a number" shows "Port: must be a number";
         // when there is no field, only the message is shown.
         panel.ctx.error(panel.getTitle() + " Error", (e.getField() != null ? (e.getField() + ": ") : "") + e.getMessage());
         return false;
      }
   }

   private void ok() {
      if (validatePanel() && panel.save()) {
         panel.ctx.saveConfig();
         dispose();
      }
   }

   private void exportConfiguration() {
      JFileChooser chooser = new JFileChooser();
      // Export validates first, so a page that fails preSave is never written; the object written
      // comes from getExportConfiguration, not from the saved configuration.
      if (!validatePanel() || chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
         return;
      try (XMLEncoder out = new XMLEncoder(new FileOutputStream(chooser.getSelectedFile()))) {
         out.writeObject(((ImportExportPanel<?>) panel).getExportConfiguration());
      }
      catch (Exception e) {
         panel.ctx.error("Export", String.valueOf(e));
      }
   }

   @SuppressWarnings("unchecked")
   private void importConfiguration() {
      JFileChooser chooser = new JFileChooser();
      if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
         return;
      // Any error, including an object of the wrong type, is shown in a dialog rather than thrown.
      // Because the cast is unchecked, a wrong type only fails inside setImportedConfiguration.
      try (XMLDecoder in = new XMLDecoder(new FileInputStream(chooser.getSelectedFile()))) {
         ((ImportExportPanel<Object>) panel).setImportedConfiguration(in.readObject());
      }
      catch (Exception e) {
         panel.ctx.error("Import", String.valueOf(e));
      }
   }
}
