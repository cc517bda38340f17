package com.xk72.charles.gui.settings;

/**
 * A value the user entered was refused; field names the control it came from.
 */
public class SettingsException extends Exception {
   private final String field;

   /**
    * message goes to Exception; field is only kept for getField.
    */
   public SettingsException(String field, String message) {
      super(message);
      this.field = field;
   }

   public String getField() {
      return field;
   }
}
