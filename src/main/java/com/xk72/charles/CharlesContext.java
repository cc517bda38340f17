/*
 * Holds the program-wide state in a singleton that is built on the first getInstance call.
 * Building it reads the configuration from the XML file, falling back to defaults when the file is
 * absent or unreadable, and then pushes the configured display font into the Swing look and feel.
 * The proxy manager is also created on its first request and is given this context, so it reads
 * the same Configuration object that saveConfig later writes back to the same file. The error and
 * info helpers show modal dialogs that have no parent window.
 */
package com.xk72.charles;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.config.UserInterfaceConfiguration;

import java.awt.Font;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

/**
 * The program's single context: its strings, its configuration (read from the file at the first
 * getInstance, written by saveConfig) and its proxy manager.
 * The file is the system property xk72.config, else ~/.xk72-proxy/config.xml.
 */
public class CharlesContext {
   private static CharlesContext instance;

   /**
    * Resolved once for each instance: the xk72.config system property wins, and otherwise the path
    * under the user's home directory is used.
    */
   private final File configFile = new File(System.getProperty("xk72.config",
           System.getProperty("user.home") + File.separator + ".xk72-proxy" + File.separator + "config.xml"));
   private final ResourceBundle bundle = ResourceBundle.getBundle("com.xk72.charles.messages");
   private final Configuration configuration;
   private ProxyManager proxyManager;

   private CharlesContext() {
      // The order matters, because the font settings are read from the configuration that was just
      // loaded.
      configuration = loadConfig();
      applyDisplayFont(configuration.getUserInterfaceConfiguration());
   }

   /**
    * Synchronized so that concurrent first calls build only one context; every later call returns
    * that same instance.
    */
   public static synchronized CharlesContext getInstance() {
      if (instance == null)
         instance = new CharlesContext();
      return instance;
   }

   public static int getJavaVersion() {
      return Runtime.version().feature();
   }

   public ResourceBundle getBundle() {
      return bundle;
   }

   public Configuration getConfiguration() {
      return configuration;
   }

   public synchronized ProxyManager getProxyManager() {
      if (proxyManager == null)
         proxyManager = new ProxyManager(this);
      return proxyManager;
   }

   private Configuration loadConfig() {
      if (configFile.exists()) {
         try (XMLDecoder in = new XMLDecoder(new FileInputStream(configFile))) {
            return (Configuration) in.readObject();
         }
         catch (Exception e) {
            // Any failure, including a file that holds something other than a Configuration (a
            // ClassCastException), ends here and startup continues with defaults.
            System.err.println("Cannot read " + configFile + ", using defaults: " + e);
         }
      }
      return new Configuration();
   }

   public synchronized void saveConfig() {
      // Creates the parent directories first so that the first save works where the directory does
      // not exist yet; the result of mkdirs is not checked, so a failure shows up as the
      // IOException from the stream below.
      configFile.getAbsoluteFile().getParentFile().mkdirs();
      try (XMLEncoder out = new XMLEncoder(new FileOutputStream(configFile))) {
         out.writeObject(configuration);
      }
      catch (IOException e) {
         error("Configuration", "Cannot write " + configFile + ": " + e.getMessage());
      }
   }

   /**
    * Puts the configured display font family and size into every font of the look and feel, so
    * the components made after this use them. The page stores "Default" for no family.
    */
   private static void applyDisplayFont(UserInterfaceConfiguration uic) {
      // Example: family "Default" with size 14 keeps each font's own family and style but sets
      // every size to 14.
      String family = "Default".equals(uic.getDisplayFont()) ? null : uic.getDisplayFont();
      Integer size = uic.getDisplayFontSize();
      if (family == null && size == null)
         return;
      // The keys are copied into a list first, so the loop does not run over the live key set
      // while fonts are being put.
      for (Object key: new ArrayList<>(UIManager.getLookAndFeelDefaults().keySet())) {
         if (UIManager.get(key) instanceof Font f)
            UIManager.put(key, new FontUIResource(family != null ? family : f.getFamily(), f.getStyle(), size != null ? size : f.getSize()));
      }
   }

   public void error(String title, String message) {
      JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
   }

   public void info(String message) {
      JOptionPane.showMessageDialog(null, message);
   }

   public void info(String title, String message) {
      JOptionPane.showMessageDialog(null, message, title, JOptionPane.INFORMATION_MESSAGE);
   }
}
