/*
 * Places 120x80 background pieces that shift with the camera, each paired with a plain Sprite
 * showing the next frame of the same sheet. The world position x and y is kept in hundredths of a
 * pixel, apart from the Sprite position. The constructor draws a random spot over the map plus
 * half a screen and redraws it to keep clear of the pieces in instances. updateScreenPosition
 * turns x and y into screen positions for both sprites, and removeFromWorld takes both out of the
 * layers.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Wanderer extends AnimatedSprite2
{
	
	private Sprite sprite = null;
	private int frame = 0;
	private int x = 0;
	private int y = 0;
	
	public final int getWorldX()
	{
		return x;
	}
	
	public final void setX(int x)
	{
		this.x = x;
	}
	
	public final int getWorldY()
	{
		return y;
	}
	
	public final void setY(int y)
	{
		this.y = y;
	}
	
	public static Vector instances = null;
	
	public Wanderer(Image spriteSheet, int frame)
	{
		super(spriteSheet, 120, 80);
		this.frame = frame;
		setFrame(this.frame);
		
		Game.layers.insert(this, AppManager.findLayerIndex(Game.layers, 16));
		
		// Positions are drawn in pixels and stored scaled by 100.
		x = 100 * Game.randomInt(0, (Game.mapCols * 20 + Game.screenWidth / 2));
		y = 100 * Game.randomInt(0, (Game.mapRows * 20 + Game.screenHeight / 2));
		
		/*
		 * Recompute position from existing Wanderers to prevent clusters.
		 */
		if (instances != null)
		{
			boolean match = true;
			
			// At most 3000 redraws; if every one overlaps another piece, the last drawn spot is
			// kept.
			for (int tries = 3000; match && tries > 0; --tries)
			{
				match = false;
				
				for (int i = 0; i < instances.size(); ++i)
				{
		            // Differences are converted back to pixels, and a clash needs both axes closer
		            // than this sprite's width and height.
		            if (Math.abs(x - ((Wanderer) instances.elementAt(i)).x) / 100 < getWidth()
		            		&& Math.abs(y - ((Wanderer) instances.elementAt(i)).y) / 100 < getHeight())
		            {
		              match = true;
		              x = 100 * Game.randomInt(0, (Game.mapCols * 20 + Game.screenWidth / 2));
		      			  y = 100 * Game.randomInt(0, (Game.mapRows * 20 + Game.screenHeight / 2));
		              break;
		            }
				}
			}
		}
		
		sprite = new Sprite(spriteSheet, 120, 80);
		sprite.setFrame(this.frame + 1);
		
		/*
		 * Update relative screen position.
		 */
		updateScreenPosition();
		Game.layers.insert(sprite, AppManager.findLayerIndex(Game.layers, 13));
		
	}
	
	/**
	 * Only stores the new position; the sprites move at the next updateScreenPosition call.
	 */
	public final void relocate(int x, int y)
	{
		this.x = x;
		this.y = y;
	}
	
	public static int toScreenX(int x)
	{
		// With screenWidth 240, cameraX 0 and x 220: (220 - 120 + 20) * 25 / 120 - 11 gives 14.
		return (x - (Game.clock.cameraX / 10) - (Game.screenWidth / 2) + 20) * 25 / (Game.screenWidth / 2) - 11;
	}
	
	public static int toScreenY(int y)
	{
		return (y - (Game.clock.cameraY / 10) - (Game.screenHeight / 2) + 20) * 25 / (Game.screenHeight / 2) - 17;
	}
	
	public final void updateScreenPosition()
	{
		// Adds to the pixel position an offset scaled by 80 per half screen. With screenWidth 240,
		// cameraX 0 and x 12000, the offset is (120 - 120 + 60) * 80 / 120 - 36 = 4, giving 124.
		setPosition(

				(int) (float) (x / 100.0 + (float) (((float) (x / 100.0) - (Game.clock.cameraX / 10) - (Game.screenWidth / 2)
				+ (getWidth() / 2)) * 80.0F / (Game.screenWidth / 2) - 36.0)),
				
				(int) (float) (y / 100.0 + (float) (((float) (y / 100.0) - (Game.clock.cameraY / 10) - (Game.screenHeight / 2)
				+ (getHeight() / 2)) * 80.0F / (Game.screenHeight / 2) - 56.0)));
		
		// The companion sprite sits at the plain pixel position, with no camera offset.
		sprite.setPosition(x / 100, y / 100);
	}
	
	public final synchronized void removeFromWorld()
	{
		Game.layers.remove(sprite);
		Game.layers.remove(this);
		instances.removeElement(this);
	}
	
}
