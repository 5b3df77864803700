package com.bridato.http.response;

import com.bridato.http.client.ProtocolException;
import com.bridato.snc.log.Logger;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class SocketOpener {
   public final SocketConnection openSocket(final String address) {
      try {
         return (SocketConnection)Connector.open((new StringBuffer()).append("socket://").append(address).toString());
      } catch (Throwable e) {
         // Every failure, unchecked ones included, is logged and surfaced as a TYPE_CONNECTION
         // ProtocolException carrying only the message.
         Logger.logException("Exception opening socket", e);
         throw new ProtocolException(ProtocolException.TYPE_CONNECTION, e.getMessage());
      }
   }
}
