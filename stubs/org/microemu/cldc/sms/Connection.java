// Stand-in for a phone's SMS network: the "sms" protocol for MicroEmulator's Connector.open.
// MicroEmulator's ConnectorImpl loads org.microemu.cldc.<scheme>.Connection by name and calls
// ConnectionImplementation.openConnection(name, mode, timeouts). Sent messages are appended as
// lines "address<TAB>text" (UTF-8) to the file named by the system property sms.outbox
// (default sms-outbox.txt in the working directory). Nothing is ever received.
package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation
{
  /** System property naming the outbox file. */
  public static final String OUTBOX_PROPERTY = "sms.outbox";

  /** Outbox file used when the property is unset. */
  public static final String DEFAULT_OUTBOX = "sms-outbox.txt";

  private static final String SCHEME = "sms://";

  private static final Object OUTBOX_LOCK = new Object();

  /** "sms://" plus the number, or null when the URL names no number (e.g. "sms://" or "sms://:5000"). */
  private String address;

  private boolean closed;

  /** Used by ConnectorImpl through Class.newInstance, then openConnection. */
  public Connection()
  {}

  public javax.microedition.io.Connection openConnection( String name, int mode, boolean timeouts )
      throws IOException
  {
    if( name == null || ! name.startsWith( SCHEME ) )
      throw new IllegalArgumentException( "not an sms URL: " + name );
    String rest = name.substring( SCHEME.length() );
    // Drop URL parameters (";...") and a port (":5000"); what remains is the number.
    int cut = rest.indexOf( ';' );
    if( cut >= 0 )
      rest = rest.substring( 0, cut );
    cut = rest.indexOf( ':' );
    if( cut >= 0 )
      rest = rest.substring( 0, cut );
    Connection conn = new Connection();
    conn.address = rest.length() == 0 ? null : SCHEME + rest;
    return conn;
  }

  public Message newMessage( String type )
  {
    if( ! "text".equals( type ) )
      throw new IllegalArgumentException( "unsupported message type: " + type );
    return new Text( address );
  }

  public void send( Message msg ) throws IOException
  {
    if( closed )
      throw new IOException( "connection closed" );
    if( msg == null )
      throw new NullPointerException( "message is null" );
    String to = msg.getAddress();
    if( to == null || to.length() <= SCHEME.length() || ! to.startsWith( SCHEME ) )
      throw new IOException( "message has no address" );
    String text = msg instanceof TextMessage ? ( (TextMessage) msg ).getPayloadText() : null;
    String line = to + '\t' + escape( text == null ? "" : text ) + '\n';

    String path = System.getProperty( OUTBOX_PROPERTY );
    File file = new File( path == null || path.length() == 0 ? DEFAULT_OUTBOX : path );
    synchronized( OUTBOX_LOCK )
    {
      Writer out = new OutputStreamWriter( new FileOutputStream( file, true ), "UTF-8" );
      try
      { out.write( line ); }
      finally
      { out.close(); }
    }
  }

  public Message receive() throws IOException
  {
    if( closed )
      throw new IOException( "connection closed" );
    throw new InterruptedIOException( "no incoming messages" );
  }

  public void close() throws IOException
  { closed = true; }

  /** Keeps one message on one line: backslash, tab, CR and LF become \\, \t, \r, \n. */
  private static String escape( String s )
  {
    StringBuffer b = new StringBuffer( s.length() );
    for( int i = 0; i < s.length(); ++i )
    {
      char c = s.charAt( i );
      switch( c )
      {
        case '\\': b.append( "\\\\" ); break;
        case '\t': b.append( "\\t" ); break;
        case '\r': b.append( "\\r" ); break;
        case '\n': b.append( "\\n" ); break;
        default: b.append( c );
      }
    }
    return b.toString();
  }

  /** The text message handed out by newMessage. */
  private static final class Text implements TextMessage
  {
    private final String address;
    private String payloadText;

    Text( String address )
    { this.address = address; }

    public String getAddress()
    { return address; }

    public void setPayloadText( String data )
    { payloadText = data; }

    public String getPayloadText()
    { return payloadText; }
  }
}
