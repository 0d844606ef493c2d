/*
 * A timer task that on each run refreshes the screen position of every pickup sprite and, from
 * tier 5 up, moves wanderers and particles along a shared drift. The drift's angle and amplitude
 * wander randomly every third tick, and both kinds of sprite use them, so they all drift the same
 * way. The constructor creates the two static lists that run and the clear methods walk.
 */
import java.util.TimerTask;
import java.util.Vector;

public final class BackgroundTask extends TimerTask implements Runnable
{
  private int angle = 45;			// drift direction in degrees
  private int angleDelta = 0;			// drift direction change per step
  private int amplitude = 50;			// drift strength
  private int amplitudeDelta = 1;		// drift strength change per step
  
  /**
   * Puts only the drift strength back to 50; the angle and both per-step changes are kept.
   */
  public final void resetScale()
  { this.amplitude = 50; }
  
  public static void clearFloaters()
  {
    if( PickupSprite.activeList != null )
      for( int i = 0; i < PickupSprite.activeList.size(); ++i )
        ( (PickupSprite) PickupSprite.activeList.elementAt( i ) ).remove();
    PickupSprite.activeList.removeAllElements();
  }
  
  public static void clearDrifters()
  {
    if( Wanderer.instances != null )
      for( int i = 0; i < Wanderer.instances.size(); ++i )
        ((Wanderer) Wanderer.instances.elementAt( i )).removeFromWorld();
    Wanderer.instances.removeAllElements();
  }
  
  public BackgroundTask()
  {
    // The lists are static, so a new task replaces the earlier lists without removing the sprites
    // they held.
    Wanderer.instances = new Vector();
    PickupSprite.activeList = new Vector();
  }
  
  public final void run()
  {
    int sizeY = 0;
    int sizeX = 0;
    if( PickupSprite.activeList != null )
      for( int i = 0; i < PickupSprite.activeList.size(); ++i )
      {
        AnimatedSprite2 act;
        if( ( act = (AnimatedSprite2) PickupSprite.activeList.elementAt( i ) ) != null )
          act.updateScreenPosition();
      }
    // Below tier 5 only pickups are refreshed; wanderers and particles are neither moved nor
    // redrawn.
    if( Game.tier < 5 )
      return;
    
    // area size in pixels: the map or the view, whichever is larger
    if( Game.mapCols * 20 < Game.screenWidth )
      sizeX = Game.screenWidth;
    else
      sizeX = Game.mapCols * 20;
    if( Game.mapRows * 20 < Game.screenHeight )
      sizeY = Game.screenHeight;
    else
      sizeY = Game.mapRows * 20;
    // every third tick, let direction and strength of the drift wander randomly
    if( Clock.ticks % 3L == 0L )
    {
      this.angle += this.angleDelta;
      // When the angle leaves 0..360 it jumps to the other end, e.g. 361 becomes 0 and -1 becomes
      // 360.
      if( this.angle < 0 )
        this.angle = 360;
      else if( this.angle > 360 )
        this.angle = 0;
      // A still angle starts turning only on a rare random draw, and a turning one stops on
      // another, so turns come in runs.
      if( this.angleDelta == 0 && Game.randomInt( 0, 140 ) == 0 )
      {
        this.angleDelta = Game.randomInt( 0, 3 ) - 1;
      }
      else if( this.angleDelta != 0 && Game.randomInt( 0, 100 ) == 0 )
        this.angleDelta = 0;
      this.amplitude += this.amplitudeDelta;
      if( this.amplitude <= 30 )
        this.amplitude = 30;
      else if( this.amplitude > 80 )
        this.amplitude = 80;
      if( this.amplitudeDelta == 0 && Game.randomInt( 0, 80 ) == 0 )
        this.amplitudeDelta = Game.randomInt( 0, 4 ) - 2;
      else if( this.amplitudeDelta != 0 && Game.randomInt( 0, 20 ) == 0 )
        this.amplitudeDelta = 0;
    }
    if( Clock.running && Wanderer.instances != null )
    {
      for( int i = 0; i < Wanderer.instances.size(); ++i )
      {
        AnimatedSprite2 act;
        if( ( act = (AnimatedSprite2) Wanderer.instances.elementAt( i ) ) != null )
        {
          if( ! Game.clock.paused )
          {
            // wrap around the area edges; positions are in hundredths of a pixel
            if( Clock.ticks % 5L == 0L )
            {
              // A sprite past the far edge reappears one width before 0, and one a full width
              // before 0 reappears at the far edge; e.g. with sizeX 400, a 20-wide sprite at x 401
              // px moves to -20 px, stored as -2000.
              if( act.getWorldX() / 100 > sizeX )
                act.setX( -act.getWidth() * 100 );
              if( act.getWorldY() / 100 > sizeY )
                act.setY( -act.getHeight() * 100 );
              if( act.getWorldX() / 100 < -act.getWidth() )
                act.setX( sizeX * 100 );
              if( act.getWorldY() / 100 < -act.getHeight() )
                act.setY( sizeY * 100 );
            }
            // Example: amplitude 50 and angle 90 give 0.5*sin(1.5)*100, about 49.9, and the cast
            // truncates that to 49 hundredths per tick in x.
            int driftX = (int) ( this.amplitude / 100.0 * Math.sin( this.angle / 360.0 * 6.0 ) * 100.0 );
            int driftY = (int) ( this.amplitude / 100.0 * Math.cos( this.angle / 360.0 * 6.0 ) * 100.0 );
            act.moveTo( act.getWorldX() + driftX, act.getWorldY() + driftY );
          }
          
          act.updateScreenPosition();
        }
      }
    }
    
    if( Game.particles != null )
      for( int i = 0; i < Game.particles.size(); ++i )
      {
        Particle act;
        if( ( act = (Particle) Game.particles.elementAt( i ) ) != null )
        {
          if( ! Game.clock.paused )
          {
            // Kinds 1 and 2 may grow past the shared strength: azimuth rises while it is below
            // amplitude plus 70 or 20, by 3 or 1 per tick; e.g. at amplitude 50 a kind-1 particle
            // keeps gaining 3 until its azimuth reaches 120.
            int extra = 0;
            if( act.kind == 2 )
              extra = 20;
            if( act.kind == 1 )
              extra = 70;
            if( this.amplitude + extra > act.azimuth )
              act.azimuth += ( (act.kind == 1) ? 3 : 1 );
            // Particles use their own azimuth as strength but the shared angle, so they move the
            // same way as the wanderers.
            int driftX = (int) ( act.azimuth / 100.0 * Math.sin( this.angle / 360.0 * 6.0 ) * 100.0 );
            int driftY = (int) ( act.azimuth / 100.0 * Math.cos( this.angle / 360.0 * 6.0 ) * 100.0 );
            act.relocate( act.getWorldX() + driftX, act.getWorldY() + driftY );
          }
          act.updateScreenPosition();
        }
      }
  }
}
