import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;

public class MediaProbe
{
  private DataInputStream ms;
  
  public MediaProbe()
  { return; }
  
  /**
   * getSupportedProtocols(null) asks for the protocols of every supported content type.
   */
  public static void probeMedia()
  {
    // check content type
    String[] ctype = Manager.getSupportedContentTypes( "audio/amr" );
    for( int i = 0; i < ctype.length; ++i )
    { String ctypeStr = "" + i + "check content type: " + ctype[i]; }
    
    // check protocols
    String[] protoc = Manager.getSupportedProtocols( null );
    for( int k = 0; k < protoc.length; ++k )
    { String protocStr = "" + k + " snd: " + protoc[k]; }
  }
  
  MediaProbe( DataInputStream is )
  {
    this.ms = is;
  }
  
  // reads n chars from the stream into the buffer, starting at index 0
  public int readChars( StringBuffer sb, int n )
  {
    int numRead = 0;
    for( int i = n; i > 0; --i )
    {
      try
      { sb.setCharAt( numRead++, this.ms.readChar() ); }
      catch( IOException e )
      { e.printStackTrace(); }
    }
    
    return numRead;
  }
}
