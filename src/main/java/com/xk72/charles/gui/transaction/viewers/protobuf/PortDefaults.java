/*
 * Gives the default port of a URL scheme, matched without regard to case, and refuses any other
 * scheme by throwing.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.xk72.proxy.http.HttpUtils;

/**
 * The default ports of the schemes the proxy serves.
 */
public class PortDefaults {
   public static int getDefaultPort(String protocol) throws HttpUtils.UnsupportedProtocolException {
      // A null protocol becomes "null", so it reaches the default branch and throws the
      // unsupported-protocol exception rather than a NullPointerException.
      switch (String.valueOf(protocol).toLowerCase()) {
         case "http":
         case "ws":
            return 80;
         case "https":
         case "wss":
            return 443;
         default:
            throw new HttpUtils.UnsupportedProtocolException(protocol);
      }
   }
}
