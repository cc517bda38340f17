/*
 * User-interface settings page: display font and size, tray icon, minimising, hotkeys,
 * always-on-top, tree highlighting and memory display. The constructor loads every control from
 * the live UserInterfaceConfiguration but only adds the options the platform supports. save()
 * writes all of them back and shows a restart notice when the font or size changed.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.lib.Layouts;
import com.xk72.charles.gui.transaction.viewers.lib.MacOS;
import com.xk72.charles.win32.Win32;

import java.awt.GraphicsEnvironment;
import java.awt.SystemTray;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class UISettingsPanel extends SettingsPanel {
   /**
    * Both combos mix the String "Default" with font names or Integer sizes, hence the Comparable
    * element type.
    */
   private final JComboBox<Comparable<?>> cFont, cFontSize;

   final JCheckBox bShowTrayIcon = new JCheckBox(MacOS.isMacOS() ? "Show Charles icon in the menu bar" : "Show system tray icon"),
                   bMinimiseToTray = new JCheckBox("Minimise to system tray");
   private final JCheckBox bShowMemoryUsage = new JCheckBox("Show memory usage"),
                           bEnableHotkeys = new JCheckBox("Enable global hotkeys"),
                           bAlwaysOnTop = new JCheckBox("Charles window always on top"),
                           bHighlightTreeChanges = new JCheckBox("Highlight changes in the Structure view");

   public UISettingsPanel() {
      super(CharlesContext.getInstance().getBundle().getString("settings.ui.name"));
      setHelp(ctx.getBundle().getString("settings.ui.help"));

      UserInterfaceConfiguration uic = ctx.getConfiguration().getUserInterfaceConfiguration();
      String[] families = filterFonts(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());

      cFont = new JComboBox<Comparable<?>>(families);
      // "Default" is placed and selected first. A stored font that is not in the list leaves a
      // non-editable combo unchanged, so it stays on "Default".
      cFont.insertItemAt("Default", 0);
      cFont.setSelectedIndex(0);
      if (uic.getDisplayFont() != null)
         cFont.setSelectedItem(uic.getDisplayFont());

      cFontSize = new JComboBox<>();
      cFontSize.addItem("Default");
      // Sizes 9 to 24 are Integer objects, so a stored Integer selects by equals. A stored size
      // such as 30 matches nothing and leaves "Default" selected.
      for (int i=9; i <= 24; i++)
         cFontSize.addItem(Integer.valueOf(i));
      if (uic.getDisplayFontSize() != null)
         cFontSize.setSelectedItem(uic.getDisplayFontSize());

      bShowTrayIcon.setSelected(uic.isShowTrayIcon());
      bMinimiseToTray.setSelected(uic.isMinimiseToTray());
      // The minimise box starts enabled only when the tray icon box is checked; later changes to
      // the tray box go to TrayIconListener.
      bMinimiseToTray.setEnabled(bShowTrayIcon.isSelected());
      bShowTrayIcon.addChangeListener(new TrayIconListener(this));

      bShowMemoryUsage.setSelected(uic.isShowMemoryUsage());
      bEnableHotkeys.setSelected(uic.isEnableHotkeys());
      bAlwaysOnTop.setSelected(uic.isAlwaysOnTop());
      bHighlightTreeChanges.setSelected(uic.isHighlightTreeChanges());

      JPanel config = new JPanel(Layouts.formLayout(null));
      config.add(new JLabel("Display font:"));
      config.add(cFont);
      config.add(new JLabel("Display font size:"));
      config.add(cFontSize);
      Layouts.setBorder(config);

      // Boxes left out on this platform are still loaded and written back by save(), so their
      // stored values carry through unchanged.
      if (SystemTray.isSupported())
         config.add(bShowTrayIcon, "skip");
      if (Win32.isWindows()) {
         config.add(bMinimiseToTray, "skip");
         config.add(bEnableHotkeys, "skip");
      }
      if (CharlesContext.getJavaVersion() >= 15)
         config.add(bAlwaysOnTop, "skip");
      config.add(bHighlightTreeChanges, "skip");
      config.add(bShowMemoryUsage, "skip");
      add(config);
   }

   /**
    * Removes families whose names start with ".System" and returns a new array.
    */
   private static String[] filterFonts(String[] families) {
      List<String> l = new ArrayList<>(Arrays.asList(families));
      for (Iterator<String> i = l.iterator(); i.hasNext(); ) {
         String family = i.next();
         if (family.startsWith(".System"))
            i.remove();
      }
      families = l.toArray(new String[l.size()]);
      return families;
   }

   public static void main(String[] args) {
      new UISettingsPanel().test();
   }

   public boolean save() {
      UserInterfaceConfiguration uic = ctx.getConfiguration().getUserInterfaceConfiguration();

      // Choosing "Default" stores the string "Default", not null; the next load then selects index
      // 0 by matching that string.
      String newDisplayFont = cFont.getSelectedItem().toString();
      Integer newDisplayFontSize = cFontSize.getSelectedItem() instanceof Integer ? (Integer) cFontSize.getSelectedItem() : null;
      // For example, a stored size of 12 with 14 now chosen counts as a change and triggers the
      // restart notice, even though the new values are stored anyway.
      boolean displayFontChanged = !valuesEqual(uic.getDisplayFont(), newDisplayFont) || !valuesEqual(uic.getDisplayFontSize(), newDisplayFontSize);

      uic.setDisplayFont(newDisplayFont);
      uic.setDisplayFontSize(newDisplayFontSize);

      if (displayFontChanged)
         ctx.info("Display Font Changes", "Please restart Charles to complete the application of display font changes.");

      uic.setShowTrayIcon(bShowTrayIcon.isSelected());
      uic.setMinimiseToTray(bMinimiseToTray.isSelected());
      uic.setShowMemoryUsage(bShowMemoryUsage.isSelected());
      uic.setEnableHotkeys(bEnableHotkeys.isSelected());
      uic.setAlwaysOnTop(bAlwaysOnTop.isSelected());
      uic.setHighlightTreeChanges(bHighlightTreeChanges.isSelected());

      return true;
   }

   /**
    * Null-safe equality: both null is equal, exactly one null is unequal, otherwise equals()
    * decides.
    */
   private static boolean valuesEqual(Object v1, Object v2) {
      if (v1 != v2 && (v1 == null || v2 == null || !v1.equals(v2)))
         return false;
      return true;
   }
}
