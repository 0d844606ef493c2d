/*
 * Keeps a short-lived sprite on the 20-pixel cell under an Actor, using a shared static list and a
 * display layer. create snaps the owner's position to its cell. The constructor picks a start
 * frame by kind, records it as baseFrame, joins instances and inserts itself into the layers. Each
 * update call counts lifetime down, steps the frame at fixed lifetime values, and at zero hides
 * the sprite and takes it out of both the list and the layers.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Debris extends GameSprite
{
	
	/**
	 * Instance initiating this {@link Debris} instance.
	 */
	private Actor owner ;
	
	private int lifetime;
	
	public static Vector instances;
	
	private int frame = 0;
	private int baseFrame = 0;
	private int kind = 0;
	
	private Debris(Image spriteSheet, int x, int y, int kind, Actor owner)
	{
		super(spriteSheet, x, y, 0, 0, true,
				20, 20, 6);
		this.owner = owner;
		this.kind = kind;		
		switch ( this.kind )
		{
		case 0:
			frame = 0;
			break;
			
		case 1:
			frame = 4;
			break;		

		case 2:
			frame = 8;
			break;
				
		case 3:
			frame = 11;
			break;
		
		case 4:
			frame = 14;
			break;
		
		case 5:
			frame = 17;
			break;	
		
		} // END switch ( kind )		
		// baseFrame fixes the lower bound for the frame cap that kinds 2 and above use in update.
		baseFrame = frame;
		setFrame(frame);
		
		// Be added to render list and Drawn.
		setVisible(true);
		
		// register in the shared instance list
		if (instances == null) instances = new Vector();
		instances.addElement(this);
		
		// add to the display layers
		addToWorld();
		
		// Kinds 0 and 1 step at lifetimes 75, 50 and 25, and kinds 2 and above at 75 and 35, so
		// all steps are reached with either lifetime, just later with 150.
		lifetime = (Game.tier >= 4) ? 150 : 80;		
	}
	
	/**
	 * Return the owner of this instance.
	 */
	public final GameSprite getOwner()
	{
		return owner;
	}
	
	public static Debris create(Actor owner, int kind)
	{
		// Integer division snaps to the cell, so an owner at posX 47 gives column 2 and x 40.
		int x = owner.posX / 20;
		int y = owner.posY / 20;
		return new Debris(Game.debrisSheet, x * 20, y * 20, kind, owner);
	}
	
	// add itself to the display list
	protected final synchronized void addToWorld()
	{
		try
		{
			Game.layers.insert(this, AppManager.findLayerIndex(Game.layers, 3));
		}
		catch ( IndexOutOfBoundsException e ) { e.printStackTrace(); }
	}
	
	public final synchronized void removeFromWorld()
	{
		instances.removeElement(this);
		Game.layers.remove(this);
	}
	
	public final void update()
	{
		// lifecycle
		--lifetime;
		
		// check for death
		if ( lifetime <= 0 )
		{
			lifetime = 0;
			setVisible( false );
			removeFromWorld();
		}
		
		else if ( ( kind == 0 || kind == 1 )
				  && ( lifetime == 75 || lifetime == 50 || lifetime == 25 ) )
    {
			// Kind 0 runs frames 0 to 3 and kind 1 runs frames 4 to 7, so three steps end on the
			// last frame and the cap keeps it there.
			++frame;
			
			if ( kind == 1 )
			{
				if ( frame >= 7 )
				{
					frame = 7;
				}
			}
			else
			{
				if ( frame >= 3 )
				{
					frame = 3;
				}
			}
			
			setFrame(frame);
		}
		else if ( kind >= 2 && ( lifetime == 75 || lifetime == 35 ) )
		{
			++frame;

			// At most two steps past the start frame, so kind 3 shows 11, then 12, then 13.
			if ( frame - baseFrame > 2 ) frame = baseFrame + 2;
			setFrame(frame);
		}
	}
}
