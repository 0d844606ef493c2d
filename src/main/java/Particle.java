import javax.microedition.lcdui.Image;

/**
 * Short-lived effect sprite positioned in hundredths of a pixel. It is only created at Game.tier 5
 * and above.
 */
public final class Particle extends AnimatedSprite2
{
	
	private int lifetime = 100;
	
	private boolean expired = false;
	
	/**
	 * {@code true} while stepping back to the start frame.
	 */
	private boolean fading = false;
	
	public int kind = 0;
	
	private int startFrame = 0;
	public int age = 0;
	
	private Particle(
			Image spriteSheet, int velX, int velY, int __animWidth, int __animHeight,
			int __frame0, 
			int __frame, int kind
	)
	{
		super(spriteSheet, __animWidth, __animHeight);
		setFrame(__frame);
		setX(velX * 100);
		setY(velY * 100);
		
		/*
		 * Update relative screen position.
		 */
		updateScreenPosition();

		this.kind = kind;
		expired = false;
		// When the start frame differs, update() steps back one frame per call. Kinds 1 and 3 go
		// from 16 down to 9.
		fading = (__frame0 != __frame);
		startFrame = __frame0;
		age = 0;
		setVisible(true);
		
		// Duration in frames
		switch(kind)
		{
			case 1: { lifetime = 30; break; } 
			case 2: { lifetime = 300 + Game.randomInt(0, 50); break; }
			case 3: { lifetime = 55; break;	}
			default: { lifetime = 30; break; }
		}
	}
	
	public static void maybeSpawn(int velX, int velY, int count, int ticks,
			long start, int max)
	{
		if (Game.tier < 5) return;
		if ((Clock.ticks % 6) == 0)
		{
			if (!Game.clock.modal)
			{
				long c = 0;
				// Past max ticks since start, the weight drops by one per 100 ticks.
				if (Clock.ticks - start > max) c = (Clock.ticks - start - max) / 100;
				// ticks is a copy, so the caller's value is unchanged.
				final int ss = ++ticks;
				int n = 0;
				// spawn weight grows as count drops below a half, a third and a quarter of the total
				if (count <= (ss / 2)){n = 3; if (count <= (ss / 4)) n = 5; else if (count <= (ss / 3)) n = 4;}
				// A weight of 2 or less spawns nothing. Count 9 of ss 40 gives weight 5, and 250
				// ticks past max cut it to 3. Game.randomInt(0, 5) must then come out below the
				// weight.
				if ((n = (int) (n - c)) <= 2) return;
				if (Game.randomInt(0, 5) < n) spawn(velX + (2 * 2), velY + (2 * 2), 1);
			}
		}
	}

	public static void spawn(int velX, int velY, int kind)
	{
		if ( Game.tier < 5 ){ return; }
		 
		 Particle instance = null;
		 
		 // Set particle def by type
		 switch ( kind )
		 {
		 case 2 :
			 // && binds first: more than 25 blocks spawning below tier 6, and more than 75 blocks
			 // it at every tier.
			 if ( Game.particles.size() > 25 && Game.tier < 6 || Game.particles.size() > 75 ) { return; }
			 int rand0 = 28 - Game.randomInt(4, 7);
			 instance = new Particle(Game.particleSheetLarge, velX, velY, 5 * 7, 5 * 7, rand0, 27, kind);
			 break;

		 case 1 :
		 case 3 :
			 instance = new Particle(Game.particleSheetSmall, velX, velY, 3 * 5, 3 * 5, 9, 16, kind);
			 break;
		 }
		 
		 Particle spawned = instance;
		 if (Game.particles != null)
		 {
			 Game.particles.addElement(spawned);
			 Game.layers.insert(spawned, AppManager.findLayerIndex(Game.layers, 12));
		 }
	}
	
	public final void update()
	{
		// expire particles that die of old age
		if ( lifetime == 0 ) expired = true;
		
		else
		{
			--lifetime;
		}
		
		if (fading) // step back toward the start frame
		{
			if ( 0 == 0 )
			{
				prevFrame();
				if (getFrame() == startFrame) fading = false;
			}
		}
		
		if (expired)
		{
			if ( ( Clock.ticks % 2 ) == 0 )
			{
				nextFrame();
				
				if (getFrame() == 0) remove();
			}
		}
	}
	
	public final void relocate(int velX, int velY)
	{
		super.relocate(velX, velY);
		
		// remove when completely outside world
		int x = velX / 100;
		int y = velY / 100;
		if ( x < -getWidth() || x > Game.mapCols * 20
			 || y < -getHeight() || y > Game.mapRows * 20 )
		{
			remove();
		}
	}
	
	private void remove()
	{
		Game.layers.remove(this);
		Game.particles.removeElement(this);
	}
}
