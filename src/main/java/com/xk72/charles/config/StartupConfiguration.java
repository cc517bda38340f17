/*
 * Startup flags, all false until set; Main reads the throttling flag and passes it to the proxy
 * manager before the proxy starts.
 */
package com.xk72.charles.config;

public class StartupConfiguration {
   private boolean newSession, throttling, checkUpdates;

   public boolean isNewSession() {
      return newSession;
   }

   public void setNewSession(boolean newSession) {
      this.newSession = newSession;
   }

   public boolean isThrottling() {
      return throttling;
   }

   public void setThrottling(boolean throttling) {
      this.throttling = throttling;
   }

   public boolean isCheckUpdates() {
      return checkUpdates;
   }

   public void setCheckUpdates(boolean checkUpdates) {
      this.checkUpdates = checkUpdates;
   }
}
