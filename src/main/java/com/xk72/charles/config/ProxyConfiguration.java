package com.xk72.charles.config;

import java.util.ArrayList;
import java.util.List;

/**
 * The listener and its routing: address and port (loopback unless set, 0.0.0.0 serves other
 * machines), transparent and origin-form requests, the client addresses
 * allowed (an empty list allows all) and an external proxy (none while the host is null).
 */
public class ProxyConfiguration {
   /**
    * Loopback by default, so only this machine can connect until the address is changed.
    */
   private String listenAddress = "127.0.0.1";
   private int port = 8888;
   private boolean transparent, originFormAllowed;
   /**
    * Returned by reference and read on every request, so edits apply at once. Entries are compared
    * as numeric address strings.
    */
   private List<String> allowedClients = new ArrayList<>();
   /**
    * Null or blank means no external proxy, and the port is then ignored.
    */
   private String externalProxyHost;
   private int externalProxyPort;

   public String getListenAddress() {
      return listenAddress;
   }

   public void setListenAddress(String listenAddress) {
      this.listenAddress = listenAddress;
   }

   public int getPort() {
      return port;
   }

   public void setPort(int port) {
      this.port = port;
   }

   public boolean isTransparent() {
      return transparent;
   }

   public void setTransparent(boolean transparent) {
      this.transparent = transparent;
   }

   public boolean isOriginFormAllowed() {
      return originFormAllowed;
   }

   public void setOriginFormAllowed(boolean originFormAllowed) {
      this.originFormAllowed = originFormAllowed;
   }

   public List<String> getAllowedClients() {
      return allowedClients;
   }

   public void setAllowedClients(List<String> allowedClients) {
      this.allowedClients = allowedClients;
   }

   public String getExternalProxyHost() {
      return externalProxyHost;
   }

   public void setExternalProxyHost(String externalProxyHost) {
      this.externalProxyHost = externalProxyHost;
   }

   public int getExternalProxyPort() {
      return externalProxyPort;
   }

   public void setExternalProxyPort(int externalProxyPort) {
      this.externalProxyPort = externalProxyPort;
   }
}
