// Stand-in for the WMA (JSR-120) javax.wireless.messaging.MessageListener interface.
package javax.wireless.messaging;

public interface MessageListener
{
  void notifyIncomingMessage( MessageConnection conn );
}
