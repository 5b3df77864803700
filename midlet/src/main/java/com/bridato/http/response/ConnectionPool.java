/*
 * Tracks HttpSocket objects in two lists: activeSockets for sockets handed out and
 * availableSockets for idle ones that acquire may reuse. acquire scans the idle list for a socket
 * with the same host, port and proxy, moves it to the active list and stamps its use time;
 * otherwise it creates and activates a new one. release drops a socket from the active list and
 * closes it. HttpConnectionImpl also locks this pool and edits activeSockets directly.
 */
package com.bridato.http.response;

import com.bridato.snc.log.Logger;
import com.bridato.snc.core.system.SystemUtil;

import java.util.Vector;

public final class ConnectionPool {
   Vector activeSockets;
   Vector availableSockets;

   public ConnectionPool() {
      this.activeSockets = new Vector();
      this.availableSockets = new Vector();
   }

   public final synchronized HttpSocket acquire(final String host, final int port, final String proxyHost, final String proxyPort) {
      for(int i = 0; i < this.availableSockets.size(); ++i) {
         HttpSocket socket;
         // The first idle socket whose host, port, proxy host and proxy port all equal the
         // request's is reused.
         if ((socket = (HttpSocket)this.availableSockets.elementAt(i)).matches(host, port, proxyHost, proxyPort)) {
            SystemUtil.getInstance();
            socket.setLastUsed(SystemUtil.currentTimeMillis());
            this.availableSockets.removeElementAt(i);
            this.activeSockets.addElement(socket);
            Logger.log((new StringBuffer()).append(" **** socket ").append(socket).append(" ACTIVATE active(").append(this.activeSockets.size()).append(") available(").append(this.availableSockets.size()).append(")").toString());
            return socket;
         }

         SystemUtil.getInstance();
         // sockets idle for more than 30 seconds are discarded
         if((SystemUtil.currentTimeMillis() > socket.getLastUsed() + 30000L ? 1 : 0) != 0) {
            this.availableSockets.removeElementAt(i);
            this.release(socket);
            return this.createSocket(host, port, proxyHost, proxyPort);
         }
      }

      return this.createSocket(host, port, proxyHost, proxyPort);
   }

   private HttpSocket createSocket(final String host, final int port, final String proxyHost, final String proxyPort) {
      HttpSocket socket;
      (socket = new HttpSocket(host, port)).setProxy(proxyHost, proxyPort);
      this.activeSockets.addElement(socket);
      Logger.log((new StringBuffer()).append(" **** socket ").append(socket).append(" CREATE active(").append(this.activeSockets.size()).append(") available(").append(this.availableSockets.size()).append(")").toString());
      return socket;
   }

   public final void release(final HttpSocket socket) {
      synchronized(this) {
         // The close below runs whether or not the socket was listed as active.
         if(this.activeSockets.contains(socket)) {
            this.activeSockets.removeElement(socket);
         }

         socket.close();
         Logger.log((new StringBuffer()).append(" **** socket ").append(socket).append(" DESTROY active(").append(this.activeSockets.size()).append(") available(").append(this.availableSockets.size()).append(")").toString());
      }
   }
}
