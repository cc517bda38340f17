/*
 * Holds the throttle data that ProxyManager hands to the Throttle singleton: the setting in force,
 * the presets saved by the user, and a host list with a flag that chooses whether only those hosts
 * are throttled. The built-in presets form a fixed, static list kept apart from the stored custom
 * ones. The nested classes have no-argument constructors and setters, so XMLEncoder and XMLDecoder
 * can write and read them.
 */
package com.xk72.charles.config;

import com.xk72.net.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * The global throttle setting, the custom presets, and the hosts throttled when only selected
 * hosts are.
 */
public class ThrottlingConfiguration {
   /**
    * List.of makes this list unmodifiable, and being static it is not a bean property, so it is
    * never written to the file. Example: the modem preset is 56 kbps down, 33.6 kbps up and 200 ms
    * latency.
    */
   public static final List<PermanentThrottlePreset> PRESETS = List.of(
           new PermanentThrottlePreset("56 kbps Modem", 56, 33.6, 200),
           new PermanentThrottlePreset("256 kbps DSL", 256, 64, 50),
           new PermanentThrottlePreset("3G", 2048, 512, 150),
           new PermanentThrottlePreset("4G", 10240, 5120, 50));

   /**
    * Starts with the modem preset's numbers but is a separate ThrottleSetting object.
    */
   private ThrottleSetting globalThrottleSetting = new ThrottleSetting(56, 33.6, 200);
   private List<ThrottlePreset> customPresets = new ArrayList<>();
   private ThrottleHosts hosts = new ThrottleHosts();
   private boolean selectedHosts;

   public void configure(ThrottleSetting setting) {
      // Has the same effect as setGlobalThrottleSetting: the object is stored, not copied, so
      // later changes to it show here.
      globalThrottleSetting = setting;
   }

   public ThrottleSetting getGlobalThrottleSetting() {
      return globalThrottleSetting;
   }

   public void setGlobalThrottleSetting(ThrottleSetting globalThrottleSetting) {
      this.globalThrottleSetting = globalThrottleSetting;
   }

   public List<ThrottlePreset> getCustomPresets() {
      return customPresets;
   }

   public void setCustomPresets(List<ThrottlePreset> customPresets) {
      this.customPresets = customPresets;
   }

   public ThrottleHosts getHosts() {
      return hosts;
   }

   public void setHosts(ThrottleHosts hosts) {
      this.hosts = hosts;
   }

   public boolean isSelectedHosts() {
      return selectedHosts;
   }

   public void setSelectedHosts(boolean selectedHosts) {
      this.selectedHosts = selectedHosts;
   }

   /**
    * Bandwidths in kilobits per second, latency in milliseconds.
    */
   public static class ThrottleSetting {
      private double downloadBandwidth, uploadBandwidth;
      private int latency;

      public ThrottleSetting() {
      }

      public ThrottleSetting(double downloadBandwidth, double uploadBandwidth, int latency) {
         this.downloadBandwidth = downloadBandwidth;
         this.uploadBandwidth = uploadBandwidth;
         this.latency = latency;
      }

      public double getDownloadBandwidth() {
         return downloadBandwidth;
      }

      public void setDownloadBandwidth(double downloadBandwidth) {
         this.downloadBandwidth = downloadBandwidth;
      }

      public double getUploadBandwidth() {
         return uploadBandwidth;
      }

      public void setUploadBandwidth(double uploadBandwidth) {
         this.uploadBandwidth = uploadBandwidth;
      }

      public int getLatency() {
         return latency;
      }

      public void setLatency(int latency) {
         this.latency = latency;
      }

      public boolean contentEquals(ThrottleSetting o) {
         // Compares the three numbers only, ignoring class and name, so a preset and a plain
         // setting with equal values match. The doubles are compared with ==, so 33.6 has to match
         // exactly.
         return o != null && downloadBandwidth == o.downloadBandwidth && uploadBandwidth == o.uploadBandwidth && latency == o.latency;
      }
   }

   public static class ThrottlePreset extends ThrottleSetting {
      private String name;

      public ThrottlePreset() {
      }

      public ThrottlePreset(String name, double downloadBandwidth, double uploadBandwidth, int latency) {
         super(downloadBandwidth, uploadBandwidth, latency);
         this.name = name;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      @Override
      public String toString() {
         // Lets a preset display as its name wherever toString is used, such as in a Swing list or
         // combo box.
         return name;
      }
   }

   /**
    * A built-in preset, never stored and never removed.
    */
   public static class PermanentThrottlePreset extends ThrottlePreset {
      /**
       * The constructor is package-private, so code outside this package cannot create a built-in
       * preset. With no public no-argument constructor, XMLDecoder cannot build one either.
       */
      PermanentThrottlePreset(String name, double downloadBandwidth, double uploadBandwidth, int latency) {
         super(name, downloadBandwidth, uploadBandwidth, latency);
      }
   }

   /**
    * A Location with a no-argument constructor, so it can be decoded as a bean.
    */
   public static class ThrottleHost extends Location {
      public ThrottleHost() {
      }

      public ThrottleHost(String location, boolean enabled) {
         super(location, enabled);
      }
   }

   public static class ThrottleHosts {
      private List<ThrottleHost> list = new ArrayList<>();

      public List<ThrottleHost> getList() {
         return list;
      }

      public void setList(List<ThrottleHost> list) {
         this.list = list;
      }
   }
}
