/*
 * Fetches a URL on a thread that the constructor starts, leaves the body in text and data, and
 * sets bDownloaded when finished. With postContent set, it posts that string instead and reads
 * nothing back; with bNoDownload set, it only opens the connection. abort closes everything once
 * the deadline from construction has passed. split and decodeText help with parsing a received
 * body.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpFetcher implements Runnable
{
  private HttpConnection con;
  private String url;
  private Thread thread;
  private boolean bNoDownload;			// only open the connection, don't read the response
  public String text;
  public byte[] data;
  public boolean bDownloaded;
  private InputStream is;
  private ByteArrayOutputStream os;
  private long timeout;				// time after which abort() closes everything
  private String postContent;			// request body; when set, it is posted instead of downloading
  
  public HttpFetcher( String url, long timeInMilis, boolean bNoDownload, String postContent )
  {
    this.con = null;
    this.is = null;
    this.os = null;
    this.bNoDownload = bNoDownload;
    this.url = url;
    this.thread = new Thread( this );
    // The deadline is absolute: construction time plus timeInMilis, which abort compares against
    // later.
    this.timeout = System.currentTimeMillis() + timeInMilis;
    this.postContent = postContent;
    // Posting forces bNoDownload, so no response is read.
    if( this.postContent != null )
      this.bNoDownload = true;
    this.thread.start();
  }
  
  public final void run()
  {
    this.bDownloaded = false;
    
    if( this.postContent != null )
    {
      // post the <postContent>
      if( this.postContent != null )
      {
        DataOutputStream output = null;
        try
        {
          this.con = (HttpConnection) Connector.open( this.url );
          this.con.setRequestMethod( "POST" );
          
          output = this.con.openDataOutputStream();
          for( int pos = 0; pos < this.postContent.length(); ++pos )
            output.writeByte( (byte) this.postContent.charAt( pos ) );
        }
        catch( Exception e ) {}
        try
        {
          if( output != null )
            output.close();
          if( this.con != null )
            this.con.close();
        }
        catch( Exception t ) {}
      }
      // bDownloaded is set even when the post failed, so it marks completion, not success.
      this.bDownloaded = true;
      this.thread.interrupt();
      return;
    }
    
    try
    {
      // download the page
      this.con = (HttpConnection) Connector.open( this.url );
      this.is = this.con.openInputStream();
      this.os = new ByteArrayOutputStream();
      
      // transferredBytes gets the URL length for the request, then one more per body byte read.
      Game.transferredBytes += this.url.length();
      
      if( this.con == null || this.is == null || this.os == null )
        throw new Exception();
      
      if( this.bNoDownload )
      {
        if( this.os != null )
          this.os.close();
        if( this.is != null )
          this.is.close();
        if( this.con != null )
          this.con.close();
        this.bDownloaded = true;
        this.thread.interrupt();
        return;
      }
      
      int ch;
      // pump the stream
      while( ( ch = this.is.read() ) != -1 )
      {
        this.os.write( ch );
        ++Game.transferredBytes;
      }
      
      // text uses the platform default encoding; decodeText can later replace it with a two-byte
      // reading of data.
      this.text = this.os.toString();
      this.data = this.os.toByteArray();
      
      if( this.os != null )
        this.os.close();
      if( this.is != null )
        this.is.close();
      if( this.con != null )
        this.con.close();
    
    }
    catch( Exception e )
    {
      try
      {
        if( this.os != null )
          this.os.close();
        if( this.is != null )
          this.is.close();
        if( this.con != null )
          this.con.close();
      }
      catch( Exception t ) {}
      
      // On any failure both results become null, while bDownloaded still ends true.
      this.data = null;
      this.text = null;
    }
    this.bDownloaded = true;
  }
  
  public final void abort()
  {
    // only once the timeout has passed
    if( this.timeout != -1L && System.currentTimeMillis() - this.timeout >= 0L )
      try
      {
        this.bDownloaded = true;
        this.thread.interrupt();
        this.thread = null;
        
        if( this.os != null )
        {
          this.os.close();
          this.os = null;
        }
        if( this.is != null )
        {
          this.is.close();
          this.is = null;
        }
        if( this.con != null )
        {
          this.con.close();
          this.con = null;
        }
      }
      catch( Exception e )
      { this.timeout = -1L; }
  }
  
  public static String[] split( String toSplit, char separator )
  {
    // The array has one entry per separator, so each field is expected to end with one, e.g.
    // "a,b," gives {"a","b"}; a separator at index 0 does not advance the slot. Null input gives
    // null.
    if( toSplit != null )
    {
      int howMany = 0;
      // count the number of instances of separator
      for( int pos = 0; pos < toSplit.length(); ++pos )
        if( toSplit.charAt( pos ) == separator )
          ++howMany;
      // create the result array and initialize its elements to empty strings
      final String[] results = new String[howMany];
      for( int i = 0; i < results.length; ++i )
        results[i] = "";
      int c = 0;
      for( int pos = 0; pos < toSplit.length(); ++pos )
        // a separator moves on to the next slot, except at the very start
        if( toSplit.charAt( pos ) == separator )
        {
          if( pos != 0 )
            ++c;
        }
        else
          // append the character to the current slot
          results[c] += toSplit.charAt( pos );
      return results;
    }
    return null;
  }
  
  /**
   * Replaces text only when both data and text exist, which holds only after a download that
   * finished without error.
   */
  public final void decodeText()
  { if( this.data != null ) if( this.text != null ) this.text = decodeChars( this.data ); }
  
  // reads the bytes as a sequence of two-byte chars
  private static String decodeChars( byte[] toDecode )
  {
    if( toDecode != null )
    {
      String convertedToChar = "";
      try
      {
        ByteArrayInputStream bais = new ByteArrayInputStream( toDecode );
        DataInputStream dis = new DataInputStream( bais );
        // Each pair of bytes is read big-endian as one char, and an odd trailing byte is ignored,
        // e.g. 5 bytes give 2 chars.
        int size = dis.available() / 2;
        while( size > 0 )
        {
          convertedToChar += dis.readChar();
          --size;
        }
        dis.close();
        bais.close();
      }
      catch( Exception e )
      { return null; }
      return convertedToChar;
    }
    return null;
  }
}
