// Stand-in for the game's web server: serves static files from a folder over HTTP on 127.0.0.1.
// Usage: java WebServer <dir> [port]   (port defaults to 8080; 0 picks a free port)

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class WebServer
{
  private WebServer()
  {}

  public static void main( String[] args ) throws IOException
  {
    String dir = args.length > 0 ? args[0] : ".";
    int port = args.length > 1 ? Integer.parseInt( args[1] ) : 8080;
    HttpServer server = start( dir, port );
    // The server's dispatcher thread is not a daemon, so the JVM keeps running.
    System.out.println( "Serving " + new File( dir ).getCanonicalPath() + " on http://127.0.0.1:"
        + server.getAddress().getPort() + "/" );
  }

  /** Starts serving dir on 127.0.0.1:port (0 = any free port); stop it with server.stop(0). */
  public static HttpServer start( String dir, int port ) throws IOException
  {
    final File root = new File( dir ).getCanonicalFile();
    HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", port ), 0 );
    server.createContext( "/", new HttpHandler()
    {
      public void handle( HttpExchange ex ) throws IOException
      {
        try
        {
          drain( ex.getRequestBody() );
          if( ! "GET".equals( ex.getRequestMethod() ) )
          {
            ex.getResponseHeaders().set( "Allow", "GET" );
            ex.sendResponseHeaders( 405, -1 );
            return;
          }
          File file = resolve( root, ex.getRequestURI().getPath() );
          if( file == null )
          {
            ex.sendResponseHeaders( 404, -1 );
            return;
          }
          byte[] body = Files.readAllBytes( file.toPath() );
          String type = URLConnection.guessContentTypeFromName( file.getName() );
          ex.getResponseHeaders().set( "Content-Type", type != null ? type : "application/octet-stream" );
          // A length of 0 would mean chunked to HttpServer; -1 means "no body".
          ex.sendResponseHeaders( 200, body.length == 0 ? -1 : body.length );
          if( body.length > 0 )
          {
            OutputStream out = ex.getResponseBody();
            out.write( body );
            out.close();
          }
        }
        finally
        { ex.close(); }
      }
    } );
    server.start();
    return server;
  }

  /** The regular file under root named by the URL path, or null (missing, a folder, or outside root). */
  private static File resolve( File root, String path ) throws IOException
  {
    if( path == null )
      return null;
    File file = new File( root, path ).getCanonicalFile();
    String rootPath = root.getPath().endsWith( File.separator ) ? root.getPath() : root.getPath() + File.separator;
    if( ! file.getPath().startsWith( rootPath ) || ! file.isFile() )
      return null;
    return file;
  }

  private static void drain( InputStream in ) throws IOException
  {
    byte[] buf = new byte[4096];
    while( in.read( buf ) != -1 )
    {}
    in.close();
  }
}
