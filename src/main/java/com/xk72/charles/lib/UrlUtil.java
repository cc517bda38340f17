/*
 * Parses URL strings so that ws and wss URLs get a handler of their own, which lets the URL
 * constructor accept them. It also finds a URL's default port, trying the PortDefaults table first
 * and the URL's handler second.
 */
package com.xk72.charles.lib;

import com.xk72.charles.gui.transaction.viewers.protobuf.PortDefaults;
import com.xk72.proxy.http.HttpUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * URL parsing that knows the WebSocket schemes too, which java.net.URL alone refuses.
 */
public class UrlUtil {
   /**
    * Lets ws and wss URLs parse, but opening a connection to one always fails with an IOException.
    */
   private static final URLStreamHandler WEBSOCKET = new URLStreamHandler() {
      @Override
      protected URLConnection openConnection(URL u) throws IOException {
         throw new IOException("Cannot open " + u);
      }
   };

   public static URL parseUrl(String url) throws MalformedURLException {
      String lower = url.toLowerCase();
      // Any other scheme passes a null handler, so the URL constructor picks the JDK's own handler
      // and rejects schemes it lacks.
      return new URL(null, url, lower.startsWith("ws://") || lower.startsWith("wss://") ? WEBSOCKET : null);
   }

   public static int getDefaultPort(URL url) {
      try {
         return PortDefaults.getDefaultPort(url.getProtocol());
      }
      catch (HttpUtils.UnsupportedProtocolException e) {
         return url.getDefaultPort();
      }
   }
}
