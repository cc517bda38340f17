/*
 * Exercises the settings pages inside a real dialog and checks what the dialog's OK button writes
 * to a configuration file in the temp directory, reading it back with XMLDecoder. Before any test
 * runs, the configuration path is pointed at a fresh file and a Swing timer starts polling every
 * 50 ms for showing dialogs. The timer answers the first component of each dialog's content pane:
 * input prompts and file choosers take the next entry of the shared answers queue, and plain
 * messages are recorded in messages. Tests therefore queue answers before the click that opens a
 * dialog, and clear messages before the step whose messages they check. Controls are found by
 * their button text.
 */
package com.xk72.charles.gui.settings;

import static org.junit.jupiter.api.Assertions.*;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.*;
import com.xk72.charles.config.ThrottlingConfiguration.ThrottleSetting;

import java.awt.*;
import java.beans.XMLDecoder;
import java.io.*;
import java.lang.reflect.Method;
import java.util.List;
import java.util.*;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** Drives the pages as the program joins them (needs a display). A timer answers dialogs from answers and records messages. */
class SettingsPagesTest {
   /**
    * Set once per run; read() decodes whatever the last save wrote here.
    */
   static File file;
   /**
    * Vector is synchronized: the timer adds messages on the event thread while the test thread
    * reads them.
    */
   static final List<String> messages = new Vector<>();
   /**
    * Consumed in order: strings for input prompts, File objects for file choosers.
    */
   static final Queue<Object> answers = new ConcurrentLinkedQueue<>();

   @BeforeAll
   static void start() throws Exception {
      file = new File(System.getProperty("java.io.tmpdir"), "settings-test-" + System.nanoTime() + ".xml");
      // Set before the context's configuration is first fetched on the next line.
      System.setProperty("xk72.config", file.getPath());
      // The launch-page test asserts that this box starts checked.
      CharlesContext.getInstance().getConfiguration().getStartupConfiguration().setCheckUpdates(true);
      // A dialog opened by a click blocks the clicking thread until this timer, firing on the
      // event thread, answers and closes it.
      new javax.swing.Timer(50, e -> {
         for (Window w: Window.getWindows())
            if (w instanceof JDialog d && d.isShowing())
               answer(d.getContentPane().getComponent(0));
      }).start();
   }

   static void answer(Component c) {
      if (c instanceof JOptionPane p) {
         // An input prompt takes the next queued answer, and a message records its text. Either
         // way OK is chosen, which closes the dialog.
         if (p.getWantsInput())
            p.setInputValue(answers.poll());
         else
            messages.add(String.valueOf(p.getMessage()));
         p.setValue(JOptionPane.OK_OPTION);
      }
      else if (c instanceof JFileChooser f) {
         // The head of the queue must be a File here, or the cast throws on the timer's thread.
         f.setSelectedFile((File) answers.poll());
         f.approveSelection();
      }
   }

   /**
    * Depth-first, including components nested in other containers; every Swing component is a
    * Container, so this reaches all descendants.
    */
   static <T> List<T> all(Container root, Class<T> type) {
      List<T> l = new ArrayList<>();
      for (Component c: root.getComponents()) {
         if (type.isInstance(c))
            l.add(type.cast(c));
         if (c instanceof Container k)
            l.addAll(all(k, type));
      }
      return l;
   }

   static AbstractButton find(Container root, String text) {
      // Returns the first button whose text matches exactly; get() throws when none does.
      return all(root, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
   }

   static void click(Container root, String text) {
      find(root, text).doClick();
   }

   static Configuration read() throws Exception {
      try (XMLDecoder in = new XMLDecoder(new FileInputStream(file))) {
         // The file holds the whole saved configuration as its first object.
         return (Configuration) in.readObject();
      }
   }

   @Test
   void launchPageShowsTheFileAndOkWritesIt() throws Exception {
      StartupSettingsPanel page = new StartupSettingsPanel();
      // Reflects the check-updates flag set in start().
      assertTrue(find(page, "Check for updates").isSelected());
      find(page, "Start throttling").setSelected(true);
      // The dialog is built around the page but never shown; clicking its OK saves the page to the
      // file.
      click(new SettingsDialog(null, "", page).getContentPane(), "OK");
      StartupConfiguration c = read().getStartupConfiguration();
      assertTrue(c.isThrottling() && c.isCheckUpdates());
   }

   @Test
   void uiPageSavesFontAndAsksForRestart() throws Exception {
      UISettingsPanel page = new UISettingsPanel();
      List<JComboBox> combos = all(page, JComboBox.class);
      // The first combo is the font family and the second is the size.
      combos.get(0).setSelectedIndex(1);
      combos.get(1).setSelectedItem(12);
      // Minimise-to-tray is enabled only while the tray icon box is checked.
      page.bShowTrayIcon.setSelected(true);
      assertTrue(page.bMinimiseToTray.isEnabled());
      page.bShowTrayIcon.setSelected(false);
      assertFalse(page.bMinimiseToTray.isEnabled());
      messages.clear();
      click(new SettingsDialog(null, "", page).getContentPane(), "OK");
      UserInterfaceConfiguration uic = read().getUserInterfaceConfiguration();
      assertEquals(combos.get(0).getSelectedItem(), uic.getDisplayFont());
      assertEquals(12, uic.getDisplayFontSize());
      // Changing the font brings up a restart notice, which the timer answers and records.
      assertTrue(messages.get(0).startsWith("Please restart"));
   }

   @Test
   void throttlePageChecksPresetsAndFieldsThenSaves() throws Exception {
      ThrottleSettingsPanel page = new ThrottleSettingsPanel();
      SettingsDialog dialog = new SettingsDialog(null, "", page);
      find(page, "Enable Throttling").setSelected(true);
      find(page, "Only for selected hosts").setSelected(true);
      // The name the input prompt behind the host Add button will receive.
      answers.add("a.example");
      click(page, "Add");
      ThrottleConfigurationPanel g = page.globalConfig;
      g.download.setText("100");
      g.upload.setText("50");
      g.latency.setText("20");
      // Queued in order: a blank name and the built-in name 3G are refused with the two messages
      // checked below, and Slow is accepted.
      answers.addAll(List.of(" ", "3G", "Slow"));
      messages.clear();
      click(g.getPanel(), "Add");
      assertEquals(List.of("You must provide a non-empty preset name.",
              "You must provide a unique preset name, '3G' has already been used."), messages);
      // Adding a preset writes the file at once, before OK is clicked.
      assertEquals("Slow", read().getThrottlingConfiguration().getCustomPresets().get(0).getName());

      Object slow = g.presets.getSelectedItem();
      g.presets.setSelectedItem(ThrottlingConfiguration.PRESETS.get(2));
      // Choosing a built-in preset fills the fields from it.
      assertEquals("2048", g.download.getText());
      g.presets.setSelectedItem(slow);
      click(g.getPanel(), "Remove");
      // Removing the custom preset leaves only the built-in ones.
      assertEquals(ThrottlingConfiguration.PRESETS.size(), g.presets.getItemCount());

      g.download.setText("abc");
      messages.clear();
      click(dialog.getContentPane(), "OK");
      // A bad field stops OK with a message naming that field, and nothing is written: the host
      // added earlier is not yet in the file.
      assertEquals(List.of("Bandwidth, download: Please enter a valid number."), messages);
      assertTrue(read().getThrottlingConfiguration().getHosts().getList().isEmpty());

      g.download.setText("64");
      click(dialog.getContentPane(), "OK");
      ThrottlingConfiguration tc = read().getThrottlingConfiguration();
      assertEquals("a.example", tc.getHosts().getList().get(0).getLocation());
      assertTrue(tc.isSelectedHosts());
      // Saved as 64 down, 50 up and 20 latency, taken from the fields.
      assertTrue(tc.getGlobalThrottleSetting().contentEquals(new ThrottleSetting(64, 50, 20)));
      assertTrue(tc.getCustomPresets().isEmpty());
      // Saving with throttling enabled also switches the running proxy's throttling on.
      assertTrue(CharlesContext.getInstance().getProxyManager().isThrottling());
   }

   @Test
   void exportThenImportRestoresThePage() throws Exception {
      ThrottleSettingsPanel page = new ThrottleSettingsPanel();
      SettingsDialog dialog = new SettingsDialog(null, "", page);
      AbstractButton selected = find(page, "Only for selected hosts");
      JComboBox<?> presets = page.globalConfig.presets;
      selected.setSelected(true);
      presets.setSelectedItem(ThrottlingConfiguration.PRESETS.get(1));
      // Export and Import are both given this same file from the queued answers.
      File f = File.createTempFile("throttle", ".xml");
      answers.add(f);
      click(dialog.getContentPane(), "Export...");
      selected.setSelected(false);
      presets.setSelectedItem(ThrottlingConfiguration.PRESETS.get(2));
      answers.add(f);
      click(dialog.getContentPane(), "Import...");
      assertTrue(selected.isSelected());
      assertSame(ThrottlingConfiguration.PRESETS.get(1), presets.getSelectedItem()); // found again from the setting
   }

   static void assertRefused(String message, Executable e) {
      // Passes only when the call throws SettingsException with exactly this text.
      assertEquals(message, assertThrows(SettingsException.class, e).getMessage());
   }

   @Test
   void numbersAreRefusedWhenBlankBadOrOutOfRange() {
      SettingsPanel p = new StartupSettingsPanel();
      // After the field name come the text and the inclusive bounds 0 and 9.
      assertRefused("Please enter a number.", () -> p.prefToInt("F", "", 0, 9));
      assertRefused("Please enter a valid whole number.", () -> p.prefToInt("F", "1.5", 0, 9));
      assertRefused("Please enter a number larger than or equal to 0", () -> p.prefToInt("F", "-3", 0, 9));
      assertRefused("Please enter a number smaller than or equal to 9", () -> p.prefToInt("F", "10", 0, 9));
      assertRefused("Please enter a number.", () -> p.prefToDouble("F", ""));
   }

   @Test
   void fontListDropsSystemFamilies() throws Exception {
      // Called by reflection because the method is private; it is static, so invoke takes null.
      Method m = UISettingsPanel.class.getDeclaredMethod("filterFonts", String[].class);
      m.setAccessible(true);
      // Family names beginning with a dot are dropped, and the order of the rest is kept.
      assertArrayEquals(new String[] {"Serif", "Dialog"},
              (String[]) m.invoke(null, (Object) new String[] {".SystemUIFont", "Serif", ".System Bold", "Dialog"}));
   }
}
