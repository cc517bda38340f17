package com.xk72.net;

/**
 * A location pattern (host, or host:port) that can be switched on and off.
 */
public class LajB implements Cloneable {
   private String location;
   private boolean enabled;

   public LajB() {
   }

   public LajB(String location, boolean enabled) {
      this.location = location;
      this.enabled = enabled;
   }

   public String getLocation() {
      return location;
   }

   public void setLocation(String location) {
      this.location = location;
   }

   public boolean isEnabled() {
      return enabled;
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   @Override
   public LajB clone() {
      try {
         return (LajB) super.clone();
      }
      catch (CloneNotSupportedException e) {
         throw new AssertionError(e);
      }
   }
}
