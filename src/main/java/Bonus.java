/*
 * A 20 by 20 bonus sprite whose frame 0 means open and friendly and whose frame 1 means closed.
 * setOpen keeps the friendly flag and the frame in step, and findTarget reports which actor is
 * touching it, if any.
 */
import javax.microedition.lcdui.Image;

public final class Bonus extends GameSprite
{
  public int offsetX2;
  public int offsetY2;
  public int count;
  public int index;
  public int priority;
  public boolean enabled;
  public boolean collected;
  
  public Bonus( Image img, int x, int y, int frame )
  {
    super( img, x, y, 0, 0, true, 20, 20, 0 );
    this.setFrame( frame );
    super.frameCount = 0;
    this.offsetX2 = 0;
    this.offsetY2 = 0;
    this.count = 0;
    this.index = 0;
    this.enabled = true;
    this.collected = false;
    // Only frame 0 starts friendly; any other starting frame starts closed.
    super.friendly = ( frame == 0 );
  }
  
  // first actor touching the bonus, skipping the player's body while the player is dead
  public final Actor findTarget()
  {
    // Returns the first match in Game.units order.
    for( int u = 0; u < Game.units.size(); ++u )
    {
      final Actor actor = (Actor) Game.units.elementAt( u );
      if( super.collidesWith( actor, false ) )
        if( actor != Game.clock.player || !Game.clock.playerHidden )
          return actor;
    }
    return null;
  }
  
  public final void setOpen( boolean open )
  {
    super.friendly = open;
    if( open )
    {
      this.setFrame( 0 );
      return;
    }
    this.setFrame( 1 );
  }
}
