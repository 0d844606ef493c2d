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
			Image spriteSheet, int x, int y, int frameWidth, int frameHeight,
			int startFrame, 
			int frame, int kind
	)
	{
		super(spriteSheet, frameWidth, frameHeight);
		setFrame(frame);
		setX(x * 100);
		setY(y * 100);
		
		/*
		 * Update relative screen position.
		 */
		updateScreenPosition();

		this.kind = kind;
		expired = false;
		// When the start frame differs, update() steps back one frame per call. Kinds 1 and 3 go
		// from 16 down to 9.
		fading = (startFrame != frame);
		this.startFrame = startFrame;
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
	
	public static void maybeSpawn(int x, int y, int health, int maxHealth,
			long lastHit, int max)
	{
		if (Game.tier < 5) return;
		if ((Clock.ticks % 6) == 0)
		{
			if (!Game.clock.modal)
			{
				long c = 0;
				// Past max ticks since the last hit, the weight drops by one per 100 ticks.
				if (Clock.ticks - lastHit > max) c = (Clock.ticks - lastHit - max) / 100;
				// maxHealth is a copy, so the caller's value is unchanged.
				final int total = ++maxHealth;
				int n = 0;
				// spawn weight grows as health drops below a half, a third and a quarter of the total
				if (health <= (total / 2)){n = 3; if (health <= (total / 4)) n = 5; else if (health <= (total / 3)) n = 4;}
				// A weight of 2 or less spawns nothing. Health 9 of a total of 40 gives weight 5, and
				// 250 ticks past max cut it to 3. Game.randomInt(0, 5) must then come out below the
				// weight.
				if ((n = (int) (n - c)) <= 2) return;
				if (Game.randomInt(0, 5) < n) spawn(x + 4, y + 4, 1);
			}
		}
	}

	public static void spawn(int x, int y, int kind)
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
			 instance = new Particle(Game.particleSheetLarge, x, y, 35, 35, 28 - Game.randomInt(4, 7), 27, kind);
			 break;

		 case 1 :
		 case 3 :
			 instance = new Particle(Game.particleSheetSmall, x, y, 15, 15, 9, 16, kind);
			 break;
		 }
		 
		 if (Game.particles != null)
		 {
			 Game.particles.addElement(instance);
			 Game.layers.insert(instance, AppManager.findLayerIndex(Game.layers, 12));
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
			prevFrame();
			if (getFrame() == startFrame) fading = false;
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
	
	public final void relocate(int worldX, int worldY)
	{
		super.relocate(worldX, worldY);
		
		// remove when completely outside world
		int x = worldX / 100;
		int y = worldY / 100;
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
