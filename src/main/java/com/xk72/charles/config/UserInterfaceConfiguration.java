/*
 * Display options kept in the configuration. CharlesContext reads the font family and size once,
 * when it is created, and applies them to the look and feel; the boolean flags are all false until
 * set.
 */
package com.xk72.charles.config;

public class UserInterfaceConfiguration {
   /**
    * CharlesContext treats "Default" the same as null, meaning each font keeps its own family.
    */
   private String displayFont;
   /**
    * An Integer rather than an int, so that null can mean each font keeps its own size.
    */
   private Integer displayFontSize;
   private boolean showTrayIcon, minimiseToTray, showMemoryUsage, enableHotkeys, alwaysOnTop, highlightTreeChanges;

   public String getDisplayFont() {
      return displayFont;
   }

   public void setDisplayFont(String displayFont) {
      this.displayFont = displayFont;
   }

   public Integer getDisplayFontSize() {
      return displayFontSize;
   }

   public void setDisplayFontSize(Integer displayFontSize) {
      this.displayFontSize = displayFontSize;
   }

   public boolean isShowTrayIcon() {
      return showTrayIcon;
   }

   public void setShowTrayIcon(boolean showTrayIcon) {
      this.showTrayIcon = showTrayIcon;
   }

   public boolean isMinimiseToTray() {
      return minimiseToTray;
   }

   public void setMinimiseToTray(boolean minimiseToTray) {
      this.minimiseToTray = minimiseToTray;
   }

   public boolean isShowMemoryUsage() {
      return showMemoryUsage;
   }

   public void setShowMemoryUsage(boolean showMemoryUsage) {
      this.showMemoryUsage = showMemoryUsage;
   }

   public boolean isEnableHotkeys() {
      return enableHotkeys;
   }

   public void setEnableHotkeys(boolean enableHotkeys) {
      this.enableHotkeys = enableHotkeys;
   }

   public boolean isAlwaysOnTop() {
      return alwaysOnTop;
   }

   public void setAlwaysOnTop(boolean alwaysOnTop) {
      this.alwaysOnTop = alwaysOnTop;
   }

   public boolean isHighlightTreeChanges() {
      return highlightTreeChanges;
   }

   public void setHighlightTreeChanges(boolean highlightTreeChanges) {
      this.highlightTreeChanges = highlightTreeChanges;
   }
}
