/*
 * Sends text messages over the wireless messaging API and shows received text messages in an
 * alert. send opens a fresh sms connection to the address, sends one message, closes the
 * connection and records any failure in the static failed flag. run loops forever while holding
 * this object's monitor; for each pending count it receives one message from the shared
 * connection, and when none is pending it waits for a notify.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable, MessageListener
{
  public static boolean failed = false;
  
  private static int pending = 0;
  private static MessageConnection connection;
  
  public SmsSender()
  { failed = false; }
  
  // incoming messages are not handled
  public final void notifyIncomingMessage( MessageConnection conn )
  {}
  
  public final void run()
  {
    synchronized( this )
    {
        do
          if( pending > 0 )
          {
            --pending;
            Message message = null;
            try
            { message = connection.receive(); }
            catch( IOException e )
            { e.printStackTrace(); }
            // A failed receive or a non-text message ends the whole loop, so the thread stops.
            if( ! ( message instanceof TextMessage ) )
              return;
            
            final TextMessage textMessage = (TextMessage) message;
            final String payloadText = textMessage.getPayloadText();
            final String address = textMessage.getAddress();
            if( payloadText != null )
            {
              final Alert alert = new Alert( "Alert", address + ": " + payloadText, null, null );
              // The alert stays until dismissed.
              alert.setTimeout( Alert.FOREVER );
              Game.display.setCurrent( alert );
              try
              {
                // After showing an alert, the loop waits up to 10 seconds, or until notified,
                // before the next message.
                this.wait( 10000L );
              }
              catch( InterruptedException f )
              {
                // An interrupt only sets failed, and the loop carries on.
                failed = true;
                f.printStackTrace();
              }
            }
          }
          else
          {
            // wait until notified
            try
            { this.wait(); }
            catch( InterruptedException e2 )
            {
              failed = true;
              e2.printStackTrace();
            }
          }
        while( true );
    }
  }
  
  public static void send( String address, String payloadText )
  {
    // failed is cleared first so that it reflects only this send.
    failed = false;
    try
    {
      // remove the old connection (if any) and open a new one
      if( connection != null )
      {
        connection.close();
        connection = null;
      }
      connection = (MessageConnection) Connector.open( "sms://" + address );
      // create a new text message
      final TextMessage textMessage = (TextMessage) connection.newMessage( "text" );
      textMessage.setPayloadText( payloadText );
      connection.send( textMessage );
      // The connection is closed right after sending, so connection is null again once send
      // returns without error.
      connection.close();
      connection = null;
    }
    catch( Exception e )
    {
      failed = true;
      e.printStackTrace();
    }
  }
}
