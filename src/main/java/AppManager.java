/*
 * Holds the MIDlet, a version string read from it and the Scene that is built around this manager,
 * and offers a helper that finds where to insert a layer in a LayerManager by its slot.
 */
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.midlet.MIDlet;

public final class AppManager
{
  private Scene controller;
  private MIDlet midlet;
  private String version;
  
  /**
   * Reads MIDlet-Version from the application properties on every call and also caches it in
   * version, so setMidlet must have been called first.
   */
  public final String getVersion()
  { return this.version = this.midlet.getAppProperty( "MIDlet-Version" ); }
  
  public final MIDlet getMidlet()
  { return this.midlet; }
  
  public final void setMidlet( MIDlet midlet )
  { this.midlet = midlet; }
  
  public AppManager()
  {
    this.controller = null;
    this.midlet = null;
    this.version = "";
    this.controller = new Scene( this );
  }
  
  public final Scene getController()
  { return this.controller; }
  
  // index of the topmost layer with the given slot, or 1 if none has it
  public static int findLayerIndex( LayerManager layers, int slot )
  {
    for( int i = layers.getSize() - 1; i >= 0; --i )
      if( layers.getLayerAt( i ) instanceof IndexedSprite
       && ((IndexedSprite) layers.getLayerAt( i )).getSlot() == slot )
        return i;
    return 1;
  }
}
