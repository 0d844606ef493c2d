// Stand-in for the WMA (JSR-120) javax.wireless.messaging.MessageConnection interface; only called members.
package javax.wireless.messaging;

import java.io.IOException;

public interface MessageConnection extends javax.microedition.io.Connection
{
  Message newMessage( String type );

  void send( Message msg ) throws IOException;

  Message receive() throws IOException;
}
