package com.xk72.charles;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyDenyException;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.handler.ProxyModel;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.logging.Logger;

/**
 * The program's proxy model: moves each transaction through its stages, logs one line as each one
 * ends, and answers from the live proxy configuration.
 */
public class LoggingProxyModel implements ProxyModel {
   private static final Logger LOG = Logger.getLogger(LoggingProxyModel.class.getName());

   private final Configuration configuration;
   /** The events whose line is written: an event that has already ended adds no second line. */
   private final Set<ProxyEvent> ended = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

   public LoggingProxyModel(Configuration configuration) {
      this.configuration = configuration;
   }

   private ProxyConfiguration config() {
      return configuration.getProxyConfiguration();
   }

   public void connectionOpened(Connection connection) {
      LOG.fine("Connection opened from " + connection.getClient().getAddress());
   }

   public void connectionClosed(Connection connection) {
      LOG.fine("Connection closed from " + connection.getClient().getAddress());
   }

   /**
    * A stage is only ever moved forward, so a CONNECT that is connected stays so.
    */
   private static void move(ProxyEvent event, ProxyEventStatus status) {
      // Late or repeated callbacks cannot move a stage back. For example, responseStarted after
      // COMPLETE leaves the event at COMPLETE.
      if (event.getStatus().before(status))
         event.setStatus(status);
   }

   public void transactionStarted(ProxyEvent event) {
      move(event, ProxyEventStatus.STARTED);
   }

   public void requestParsed(ProxyEvent event) {
      move(event, ProxyEventStatus.REQUEST_PARSED);
   }

   public void requestReady(ProxyEvent event) {
      move(event, ProxyEventStatus.REQUEST_READY);
   }

   /**
    * An empty list of allowed clients allows all.
    */
   public void authorize(ProxyEvent event) throws ProxyDenyException {
      String address = event.getClientAddress().getHostAddress();
      // Compares text from getHostAddress, so entries must be numeric addresses in that exact
      // form, and a host name never matches. The list is read on every request.
      if (!config().getAllowedClients().isEmpty() && !config().getAllowedClients().contains(address))
         throw new ProxyDenyException("client " + address + " is not in the allowed list");
   }

   /**
    * The CONNECT is over: its tunnel serves requests of their own, or the client went away.
    */
   public void connectFinished(ProxyEvent event) {
      move(event, ProxyEventStatus.COMPLETE);
      // Logs the CONNECT itself. The requests inside the tunnel log lines of their own.
      log(event, "connected");
   }

   public void responseStarted(ProxyEvent event) {
      move(event, ProxyEventStatus.RESPONSE_STARTED);
   }

   public void responseHeadersSent(ProxyEvent event) {
      move(event, ProxyEventStatus.RESPONSE_HEADERS_SENT);
   }

   public void responseComplete(ProxyEvent event) {
      move(event, ProxyEventStatus.COMPLETE);
   }

   public void tunnelClosed(ProxyEvent event) {
      LOG.fine("Tunnel closed: " + event.getUrl());
   }

   public void transactionEnded(ProxyEvent event) {
      move(event, ProxyEventStatus.COMPLETE);
      // The outcome is "tunnel", the HTTP status code, or "-" when there is no parsed response
      // header.
      log(event, event.isTunnel() ? "tunnel" : event.getResponseHeader() instanceof HttpFields h ? String.valueOf(h.getResponseStatus()) : "-");
   }

   public void transactionFailed(ProxyEvent event) {
      move(event, ProxyEventStatus.EXCEPTION);
      log(event, "FAILED " + event.getException());
   }

   public void transactionAborted(ProxyEvent event) {
      move(event, ProxyEventStatus.EXCEPTION);
      log(event, "ABORTED " + event.getException());
   }

   public void webSocketMessage(ProxyEvent event, boolean fromClient, int opcode, byte[] payload) {
      // Opcode 1 is a text frame, so only its payload is decoded as UTF-8 and logged. Other frames
      // log their size only.
      LOG.info("WebSocket " + event.getUrl() + (fromClient ? " > " : " < ") + "opcode " + opcode + " " + payload.length + " B"
              + (opcode == 1 ? " " + new String(payload, java.nio.charset.StandardCharsets.UTF_8) : ""));
   }

   /**
    * Method, URL, outcome, and the request and response sizes, headers and bodies.
    */
   private void log(ProxyEvent event, String outcome) {
      // a request whose URL could not be parsed shows its request line
      String request = event.getHost() == null && event.getRequestHeader() instanceof HttpFields h ? h.getFirstLine() : event.getMethod() + " " + event.getUrl();
      if (event.getStartTime() != null && ended.add(event))
         LOG.info(request + " " + outcome + " request " + event.getRequestHeaderSize() + "+"
                 + event.getRequestSize() + " B response " + event.getResponseHeaderSize() + "+" + event.getResponseSize() + " B");
   }

   /**
    * Read from the live configuration on each call, so a change applies to the next request
    * without a restart.
    */
   public boolean isTransparent() {
      return config().isTransparent();
   }

   public boolean isOriginFormAllowed() {
      return config().isOriginFormAllowed();
   }

   public boolean usesExternalProxy(String host, String protocol) {
      return getExternalProxy(host, protocol) != null;
   }

   public InetSocketAddress getExternalProxy(String host, String protocol) {
      String proxyHost = config().getExternalProxyHost();
      // A null or blank host means no external proxy. The address stays unresolved, so no lookup
      // happens here, and a port outside 0..65535 throws IllegalArgumentException.
      return proxyHost == null || proxyHost.isBlank() ? null : InetSocketAddress.createUnresolved(proxyHost, config().getExternalProxyPort());
   }
}
