/*
 * An animated blast sprite that create builds with an image sheet and geometry chosen by kind, and
 * that update advances on each tick. update counts down a hidden start delay, then steps frames.
 * On frame 4, or at once when forced, it damages actors, tanks and blockers in its 20-pixel cell
 * and clears shells, creatures, hazards and breakable ground there. On frame 1 it triggers
 * matching slots once. addToWorld puts it into the layer stack and the effects list, and
 * removeFromWorld hides it after its loops run out.
 */
import javax.microedition.lcdui.Image;

public final class Explosion extends GameSprite
{
  public int damage;
  private int repeats;				// how many times the animation loops
  private int delay;				// updates before the animation starts advancing
  private int lifeDelay;			// while negative, the explosion stays hidden
  public boolean alive;
  private GameSprite owner;			// sprite that caused the explosion
  private int power;				// spawns particles when above zero
  private boolean pierce;			// also takes 8 hit points from actors
  private boolean scorch;			// also clears tile 11 and the scorch layer
  private boolean shock;			// hits even without damage and clears any ground tile
  private boolean flashed;			// a slot has already been triggered
  public boolean forced;			// hits regardless of the current frame
  
  private Explosion( Image spriteSheet, int x, int y, int offsetX, int offsetY,
                     int width, int height, int zOrder, int lifeDelay, GameSprite owner )
  {
    super( spriteSheet, x, y, offsetX, offsetY, true, width, height, zOrder );
    // With delay 1, the first visible update does not advance the frame, so frame 0 stays for one
    // extra update.
    this.delay = 1;
    this.alive = false;
    this.damage = 0;
    this.pierce = false;
    this.scorch = false;
    this.shock = false;
    this.flashed = false;
    this.repeats = 1;
    this.setFrame( 0 );
    this.setVisible( lifeDelay >= 0 );
    this.lifeDelay = lifeDelay;
    this.offsetX = offsetX;
    this.offsetY = offsetY;
    this.owner = owner;
  }
  
  public final void update()
  {
    // A negative lifeDelay counts up to 0 with early returns; e.g. -3 gives three hidden updates,
    // and the fourth shows the sprite and carries on.
    if( this.lifeDelay < 0 )
    {
      ++this.lifeDelay;
      return;
    }
    if( this.lifeDelay == 0 )
    {
      this.setVisible( true );
      ++this.lifeDelay;
    }
    super.update();
    
    if( this.delay == 0 )
    {
      // A return to frame 0 counts as one finished loop; with repeats 1 the sprite is removed the
      // first time this happens, before any damage step on that update.
      this.nextFrame();
      if( super.getFrame() == 0 )
        if( --this.repeats <= 0 )
        {
          this.removeFromWorld();
          return;
        }
    }
    else
      --this.delay;
    
    // From tier 5, an explosion with power spawns particles on the frame equal to zOrder - 4. Kind
    // 2 is the only kind that create gives power, so this is frame 24 for its zOrder of 28.
    if( Game.tier >= 5 && this.power > 0 && this.getFrame() == super.zOrder - 4 )
      Particle.spawn( this.posX + this.offsetX, this.posY + this.offsetY, 2 );
    
    if( ( this.damage > 0 || this.shock ) && ( this.getFrame() == 4 || this.forced ) )
    {
      // Adding half a tile before dividing picks the cell around the sprite's corner point, e.g. x
      // 29 gives (29+10)/20 = 1.
      int sCol = ( this.posX + 10 ) / 20; // tiles are 20 pixels wide
      int sRow = ( this.posY + 10 ) / 20;
      
      // everything in the explosion's cell is hit
      
      if( !this.alive )
        for( int i = 0; i < Game.units.size(); ++i )
        {
          Actor actor = (Actor) Game.units.elementAt( i );
          if( actor != null )
            if( actor.isAtCell( sCol, sRow ) )
            {
              // Pierce first takes 8 health, floored at 0, before the normal blast damage is
              // applied.
              if( this.pierce )
              {
                actor.health -= 8;
                if( actor.health < 0 )
                  actor.health = 0;
              }
              actor.takeBlast( this.damage, this.owner, this.posX, this.posY );
            }
        }
      
      // remove shells, except kinds 5 to 9
      for( int j = 0; j < Game.shells.size(); ++j )
        if( ((Unit) Game.shells.elementAt( j )).isAtCell( sCol, sRow ) )
        {
          final Unit unit = (Unit) Game.shells.elementAt( j );
          if( unit.kind != 7 && unit.kind != 8 && unit.kind != 9 && unit.kind != 5 && unit.kind != 6 )
            unit.removeFromWorld();
        }
      
      // remove creatures
      for( int k = 0; k < Game.creatures.size(); ++k )
        if( ((Creature) Game.creatures.elementAt( k )).isAtCell( sCol, sRow ) )
          ((Creature) Game.creatures.elementAt( k )).removeFromWorld();
      
      // remove hazards
      for( int l = 0; l < Game.hazardCount; ++l )
        if( Game.hazards[l] != null && Game.hazards[l].isAtCell( sCol, sRow ) )
          if( ! Game.hazards[l].spawning )
            Game.hazards[l].removeFromWorld();
      
      if( Clock.isWalkable( sCol, sRow ) )
      {
        // clear destructible ground tiles
        if(        shock || Game.terrain.getCell( sCol, sRow ) < 9
           || ( ( Game.terrain.getCell( sCol, sRow ) == 11 ) && scorch )
           ||   Game.terrain.getCell( sCol, sRow ) >= 14 )
          Game.terrain.setCell( sCol, sRow, 0 );
        
        if( scorch )
          if( Game.scorchLayer.getCell( sCol, sRow ) != 0 )
            Game.scorchLayer.setCell( sCol, sRow, 0 );
        
        // blast any blockers in the cell
        for( int n = 0; n < Game.blockers.length; ++n )
          if( Game.blockers[n] != null && Game.blockers[n].isAtCell( sCol, sRow ) )
            Game.blockers[n].hit( null, this.damage, this.owner == Game.clock.player );
      }
      
      // tanks take double damage
      for( int n2 = 0; n2 < Game.tanks.length; ++n2 )
        if( Game.tanks[n2] != null && Game.tanks[n2].isAtCell( sCol, sRow ) )
          Game.tanks[n2].hit( sCol, sRow, this.damage << 1, 0, this.owner == Game.clock.player );
      
      // With damage zeroed, this block runs again only for shock explosions, on later frame-4 or
      // forced updates.
      this.damage = 0;
    }
    
    // on frame 1, trigger the matching slots in the explosion's cell
    if( this.getFrame() == 1 )
    {
      // flashed keeps a lingering frame 1 from triggering slots again once one was hit.
      if( !this.flashed )
      {
        final int sCol2 = ( this.posX + 10 ) / 20;
        final int sRow2 = ( this.posY + 10 ) / 20;
        for( int n3 = 0; n3 < Game.slots.length; ++n3 )
        {
          // A slot qualifies when its state is 1, its flags have bit 0x10 and its cell matches; it
          // is then moved to state 3 and activated.
          if( Game.slotState[n3] == 1 )
            if( ( Game.slotFlags[n3] & 0x10 ) == 0x10 )
              if( Game.slotX[n3] == sCol2 && Game.slotY[n3] == sRow2 )
              {
                Game.slotState[n3] = 3;
                Game.activateSlot( n3 );
                this.flashed = true;
              }
          // A slot in state 100 ends the scan early, and later slots are left unchecked.
          if( Game.slotState[n3] == 100 )
            return;
        }
        return;
      }
    }
  }
  
  protected final void addToWorld()
  {
    // Inserted at the index of the topmost slot-10 layer, or at 1 when there is none, and also
    // tracked in Game.effects.
    Game.layers.insert( this, AppManager.findLayerIndex( Game.layers, 10 ) );
    Game.effects.addElement( this );
  }
  
  protected final void removeFromWorld()
  {
    super.removeFromWorld();
    this.alive = false;
    this.hidden = true;
  }
  
  /**
   * Kinds 0 to 4 are handled; any other kind returns null. The plasma and red images are loaded on
   * first use from level 2 up. A load failure returns null, and for kind 1 it also lowers
   * Game.tier by one.
   */
  public static Explosion create( int posX, int posY, int kind, int delay, GameSprite owner )
  {
    Explosion ret = null;
    switch( kind )
    {
      case 0:
        ret = new Explosion( Game.explosionImage, posX, posY, 3, 3, 15, 15, 17, delay, owner );
        break;
      case 1:
        if( Game.tier >= 2 )
        {
          if( Game.plasmaImage == null )
            try
            {
              try
              { Game.plasmaImage = Image.createImage( "/expl_plasma.png" ); }
              catch( OutOfMemoryError e )
              { throw new Exception(); }
            }
            catch( Exception t )
            {
              // Once the tier is below 2, later kind-1 calls take the plain sheet and skip the
              // load.
              --Game.tier;
              return null;
            }
          if( Game.plasmaImage != null )
            ret = new Explosion( Game.plasmaImage, posX, posY, 3, 3, 15, 15, 13, delay, owner );
          break;
        }
        ret = new Explosion( Game.explosionImage, posX, posY, 3, 3, 15, 15, 17, delay, owner );
        break;
      case 2:
        ret = new Explosion( Game.bigExplosionImage, posX, posY, -8, -8, 35, 35, 28, delay, owner );
        ret.power = 2;
        break;
      case 3:
        if( Game.tier >= 2 )
        {
          if( Game.bigPlasmaImage == null )
            try
            {
              try
              { Game.bigPlasmaImage = Image.createImage( "/expl_big_plasma.png" ); }
              catch( OutOfMemoryError e2 )
              { throw new Exception(); }
            }
            catch( Exception ex )
            { return null; }
          ret = new Explosion( Game.bigPlasmaImage, posX, posY, -8, -8, 40, 40, 12, delay, owner );
          break;
        }
        ret = new Explosion( Game.bigExplosionImage, posX, posY, -8, -8, 35, 35, 28, delay, owner );
        break;
      case 4:
        if( Game.tier >= 2 )
        {
          if( Game.bigRedImage == null )
            try
            {
              try
              { Game.bigRedImage = Image.createImage( "/expl_big_red.png" ); }
              catch( OutOfMemoryError e3 )
              { throw new Exception(); }
            }
            catch( Exception ex2 )
            { return null; }
          ret = new Explosion( Game.bigRedImage, posX, posY, -8, -8, 40, 40, 12, delay, owner );
          break;
        }
        ret = new Explosion( Game.bigExplosionImage, posX, posY, -8, -8, 35, 35, 28, delay, owner );
        break;
    }
    return ret;
  }
  
  public static void spawn( int posX, int posY, int kind, int delay, int damage, boolean pierce, boolean scorch, boolean shock, GameSprite owner )
  {
    final Explosion explosion;
    // A null from create is dropped silently, so nothing happens for an unknown kind or a failed
    // image load.
    if( ( explosion = create( posX, posY, kind, delay, owner ) ) != null )
    {
      explosion.damage = damage;
      explosion.pierce = pierce;
      explosion.scorch = scorch;
      explosion.shock  = shock;
    }
  }
}
