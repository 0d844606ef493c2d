import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;

public class MediaProbe
{
  private DataInputStream in;
  
  public MediaProbe()
  {}
  
  /**
   * getSupportedProtocols(null) asks for the protocols of every supported content type.
   */
  public static void probeMedia()
  {
    // check content type
    String[] ctype = Manager.getSupportedContentTypes( null );
    for( int i = 0; i < ctype.length; ++i )
    { String ctypeStr = "" + i + "check content type: " + ctype[i]; }
    
    // check protocols
    String[] protoc = Manager.getSupportedProtocols( null );
    for( int k = 0; k < protoc.length; ++k )
    { String protocStr = "" + k + " snd: " + protoc[k]; }
  }
  
  MediaProbe( DataInputStream is )
  {
    this.in = is;
  }
  
  // reads up to n chars from the stream into the buffer, starting at index 0; returns how many were read
  public int readChars( StringBuffer sb, int n )
  {
    int numRead = 0;
    for( int i = n; i > 0; --i )
    {
      try
      { sb.setCharAt( numRead, this.in.readChar() ); ++numRead; }
      catch( IOException e )
      { e.printStackTrace(); break; }
    }
    
    return numRead;
  }
}
