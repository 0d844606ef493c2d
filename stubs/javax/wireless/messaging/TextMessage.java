// Stand-in for the WMA (JSR-120) javax.wireless.messaging.TextMessage interface; only called members.
package javax.wireless.messaging;

public interface TextMessage extends Message
{
  void setPayloadText( String data );

  String getPayloadText();
}
