/*
 * Starts the proxy with no window. It sets a one-line log format unless one was already given,
 * loads the context, applies the startup throttling flag, opens the listener and logs its address
 * and port.
 */
package com.xk72.charles;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * Starts the proxy without a window; it runs until stopped.
 */
public class Main {
   public static void main(String[] args) throws IOException {
      if (System.getProperty("java.util.logging.SimpleFormatter.format") == null)
         System.setProperty("java.util.logging.SimpleFormatter.format", "%1$tT %4$s %5$s%6$s%n");
      CharlesContext ctx = CharlesContext.getInstance();
      ProxyManager proxyManager = ctx.getProxyManager();
      // Throttling is set before start, so the first connections already see the flag.
      proxyManager.setThrottling(ctx.getConfiguration().getStartupConfiguration().isThrottling());
      proxyManager.start();
      Logger.getLogger(Main.class.getName()).info("Proxy listening on " + ctx.getConfiguration().getProxyConfiguration().getListenAddress() + ":" + proxyManager.getPort());
   }
}
