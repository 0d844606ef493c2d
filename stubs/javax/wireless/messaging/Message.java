// Stand-in for the WMA (JSR-120) javax.wireless.messaging.Message interface; only called members.
package javax.wireless.messaging;

public interface Message
{
  /** The address this message goes to (outgoing) or came from (incoming), e.g. "sms://+5550001". */
  String getAddress();
}
