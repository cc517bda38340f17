/*
 * Owns the proxy's listening socket and a single LoggingProxyModel that every connection shares.
 * The constructor builds the model from the context's configuration and hands the throttling
 * configuration to the Throttle singleton. start then opens the socket and spawns a listener
 * thread, which spawns one thread for each accepted socket. Each of those threads serves its
 * socket with a fresh HttpProxyHandler on the proxy route. The throttling on/off state lives in
 * the Throttle singleton, not in this object.
 */
package com.xk72.charles;

import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.proxy.ClientConnection;
import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.handler.ProxyModel;
import com.xk72.proxy.http.HttpProxyHandler;
import com.xk72.throttle.Throttle;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the proxy: the listener on the configured port, the model, and the throttle.
 */
public class ProxyManager {
   private static final Logger LOG = Logger.getLogger(ProxyManager.class.getName());

   private final CharlesContext ctx;
   private final ProxyModel model;
   private ServerSocket serverSocket;

   public ProxyManager(CharlesContext ctx) {
      this.ctx = ctx;
      model = new LoggingProxyModel(ctx.getConfiguration());
      configureThrottle();
   }

   /**
    * Whether throttling is on.
    */
   public boolean isThrottling() {
      return Throttle.getInstance().isEnabled();
   }

   public void setThrottling(boolean throttling) {
      Throttle.getInstance().setEnabled(throttling);
   }

   /**
    * Hands the throttling configuration to the running proxy.
    */
   public void configureThrottle() {
      Throttle.getInstance().configure(ctx.getConfiguration().getThrottlingConfiguration());
   }

   /**
    * Opens the configured address and port (0 takes a free one) and serves each connection on a thread of its
    * own.
    */
   public synchronized void start() throws IOException {
      ProxyConfiguration pc = ctx.getConfiguration().getProxyConfiguration();
      serverSocket = new ServerSocket(pc.getPort(), 50, InetAddress.getByName(pc.getListenAddress()));
      Thread listener = new Thread(this::accept, "Proxy listener " + getPort());
      listener.start();
   }

   private void accept() {
      // The loop ends only once the socket is closed; an accept error on an open socket is logged
      // and the loop tries again.
      while (!serverSocket.isClosed()) {
         try {
            Socket socket = serverSocket.accept();
            new Thread(() -> serve(socket), "Proxy " + socket.getRemoteSocketAddress()).start();
         }
         catch (IOException e) {
            // Closing the socket makes a blocked accept throw; that case is expected and is not
            // logged.
            if (!serverSocket.isClosed())
               LOG.log(Level.WARNING, "Accept failed: " + e, e);
         }
      }
   }

   private void serve(Socket socket) {
      try {
         new HttpProxyHandler(model, Connection.Route.PROXY).handleConnection(new ClientConnection(socket));
      }
      catch (ProxyException | IOException e) {
         LOG.log(Level.WARNING, "Connection from " + socket.getRemoteSocketAddress() + " failed: " + e, e);
      }
   }

   /**
    * Valid only after start; when port 0 is configured, this reports the port that was actually
    * taken.
    */
   public int getPort() {
      return serverSocket.getLocalPort();
   }
}
