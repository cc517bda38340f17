/*
 * Base class for one page of the settings dialog. It stores the page title, optional help text,
 * and the shared context captured when the page is built. Subclasses implement save() and may
 * override preSave() to reject input before saving. The prefTo* helpers turn text fields into
 * numbers, and report blank or unparsable input as a SettingsException that carries the field
 * name. test() shows a page on its own in a dialog, which each subclass's main method uses.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.Layouts;

import javax.swing.JPanel;

public abstract class SettingsPanel extends JPanel {

   protected CharlesContext ctx;
   private final String sPanelTitle;
   private String help;

   public SettingsPanel(String title) {
      sPanelTitle = title;
      ctx = CharlesContext.getInstance();
      setLayout(Layouts.pageLayout(500));
   }

   protected void init() {
   }

   /**
    * Opens this page alone in a SettingsDialog with no owner and an empty title, then registers
    * the ExitOnClose listener.
    */
   protected final void test() {
      SettingsDialog p = new SettingsDialog(null, "", this);
      p.setVisible(true);
      p.addWindowListener(new ExitOnClose(this));
   }

   /**
    * The default accepts everything. Subclasses override it to validate, as ThrottleSettingsPanel
    * does, and throw SettingsException to stop the save.
    */
   public boolean preSave() throws SettingsException {
      return true;
   }

   public abstract boolean save();

   protected int prefToInt(String field, String sValue) throws SettingsException {
      return prefToInt(field, sValue, Integer.MIN_VALUE, Integer.MAX_VALUE);
   }

   /**
    * A blank value arrives from prefToIntSafe as -1 and is reported as a missing number. With a
    * range of 1 to 100, "0" fails the minimum check, "250" fails the maximum check, and "abc"
    * throws NumberFormatException, which becomes the whole-number message.
    */
   protected int prefToInt(String field, String sValue, int minimum, int maximum) throws SettingsException {
      try {
         int n = prefToIntSafe(sValue);
         if (n == -1)
            throw new SettingsException(field, "Please enter a number.");
         else if (n < minimum)
            throw new SettingsException(field, "Please enter a number larger than or equal to " + minimum);
         else if (n > maximum)
            throw new SettingsException(field, "Please enter a number smaller than or equal to " + maximum);
         return n;
      }
      catch (NumberFormatException e) {
         throw new SettingsException(field, "Please enter a valid whole number.");
      }
   }

   protected double prefToDouble(String field, String sValue) throws SettingsException {
      return prefToDouble(field, sValue, false);
   }

   /**
    * Blank input is reported through the same -1 sentinel as in the int version. Unparsable text
    * becomes the "valid number" error.
    */
   protected double prefToDouble(String field, String sValue, boolean allowBlank) throws SettingsException {
      try {
         double n = prefToDoubleSafe(sValue);
         if (n == -1)
            throw new SettingsException(field, "Please enter a number.");
         return n;
      }
      catch (NumberFormatException e) {
         throw new SettingsException(field, "Please enter a valid number.");
      }
   }

   /**
    * An empty string gives -1 without parsing. Non-numeric text lets Integer.parseInt throw
    * NumberFormatException, and a null argument fails on length().
    */
   protected int prefToIntSafe(String sValue) {
      int n = -1;
      if (sValue.length() > 0)
         n = Integer.parseInt(sValue);
      return n;
   }

   protected double prefToDoubleSafe(String sValue) {
      double n = -1;
      if (sValue.length() > 0)
         n = Double.parseDouble(sValue);
      return n;
   }

   public String getTitle() {
      return sPanelTitle;
   }

   public String getHelp() {
      return help;
   }

   public void setHelp(String help) {
      this.help = help;
   }
}
