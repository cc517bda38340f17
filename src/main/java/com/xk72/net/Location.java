/*
 * Holds a location pattern string with an on/off flag, both mutable; the no-argument constructor
 * leaves location null and enabled false.
 */
package com.xk72.net;

/**
 * A location pattern (host, or host:port) that can be switched on and off.
 */
public class Location implements Cloneable {
   private String location;
   private boolean enabled;

   public Location() {
   }

   public Location(String location, boolean enabled) {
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

   /**
    * The copy is shallow; the only reference it shares is the immutable String, and Cloneable
    * means the AssertionError cannot fire.
    */
   @Override
   public Location clone() {
      try {
         return (Location) super.clone();
      }
      catch (CloneNotSupportedException e) {
         throw new AssertionError(e);
      }
   }
}
