/*
 * Root bean of the configuration file, grouping four sections. Each section is a JavaBeans
 * property, which XMLDecoder fills through its setter after the no-argument constructor has run.
 */
package com.xk72.charles.config;

/**
 * Everything the configuration file holds; written and read with java.beans XMLEncoder/XMLDecoder.
 */
public class Configuration {
   /**
    * The sections are created eagerly because XMLEncoder writes only properties that differ from a
    * freshly built instance. A section left at its defaults can therefore be absent from the file,
    * and it is rebuilt here when the file is read.
    */
   private StartupConfiguration startupConfiguration = new StartupConfiguration();
   private UserInterfaceConfiguration userInterfaceConfiguration = new UserInterfaceConfiguration();
   private ThrottlingConfiguration throttlingConfiguration = new ThrottlingConfiguration();
   private ProxyConfiguration proxyConfiguration = new ProxyConfiguration();

   public StartupConfiguration getStartupConfiguration() {
      return startupConfiguration;
   }

   public void setStartupConfiguration(StartupConfiguration startupConfiguration) {
      this.startupConfiguration = startupConfiguration;
   }

   public UserInterfaceConfiguration getUserInterfaceConfiguration() {
      return userInterfaceConfiguration;
   }

   public void setUserInterfaceConfiguration(UserInterfaceConfiguration userInterfaceConfiguration) {
      this.userInterfaceConfiguration = userInterfaceConfiguration;
   }

   public ThrottlingConfiguration getThrottlingConfiguration() {
      return throttlingConfiguration;
   }

   public void setThrottlingConfiguration(ThrottlingConfiguration throttlingConfiguration) {
      this.throttlingConfiguration = throttlingConfiguration;
   }

   public ProxyConfiguration getProxyConfiguration() {
      return proxyConfiguration;
   }

   public void setProxyConfiguration(ProxyConfiguration proxyConfiguration) {
      this.proxyConfiguration = proxyConfiguration;
   }
}
