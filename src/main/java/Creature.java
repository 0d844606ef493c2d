import javax.microedition.lcdui.Image;

/**
 * Grid-bound creature on 20-pixel cells. Kinds 0 to 5 animate through three frames each. Kinds 6
 * and up keep one frame and return early from update().
 */
public final class Creature extends GameSprite
{
	
	public int kind;
	
	private int frame;
	
	/**
	 * Interval between sprite frame changes.
	 */
	private int interval;
	
	/**
	 * Number of render cycles past since last frame change.
	 */
	private int elapsed;
	
	private boolean attached = false;
	public int timer = -1;
	
	private Actor holder;
	
	/**
	 * Wrapped {@link Overlay} instance or <code>null</code> if there is none.
	 */
	private Overlay overlay = null;
	
	public final void addToWorld()
	{
		Game.layers.insert(this, AppManager.findLayerIndex(Game.layers, 4));
		Game.creatures.addElement(this);
	}
	
	public final void removeFromWorld()
	{
		super.removeFromWorld();
		hidden = true;
		
		if (overlay != null)
		{
			overlay.finish();
			if (Game.creatures != null)
			{
				// Overlays are 100 wide and centred 10 pixels into a cell, so getX() is the cell's
				// x minus 40 and centerX lands back on the cell's x. A range of 25 then reaches
				// neighbours 20 pixels away but not 40.
				int centerX = overlay.getX() - 10 + (overlay.getWidth() >> 1);
				int centerY = overlay.getY() - 10 + (overlay.getHeight() >> 1);
				int range = overlay.getHeight() >> 2;

				// total number of creatures within range
				int count = 0;	
				// copy of creatures within range
				Creature[] local = new Creature[8]; 
				for (int i = 0; i < Game.creatures.size(); ++i)
				{		
					int coordX = ((Creature) Game.creatures.elementAt(i)).posX;
					int coordY = ((Creature) Game.creatures.elementAt(i)).posY;
					// collect nearby creatures
					if (Game.creatures.elementAt(i) != this
							&& coordX > centerX - range	&& coordX < centerX + range
							&& coordY > centerY - range && coordY < centerY + range)
					{
						local[count] = (Creature) Game.creatures.elementAt(i);
						++count;
					}
				}
				
				// give nearby creatures without an overlay one of their own
				for (int t = 0; count > 0; ++t)
				{
					Creature creat;
					if ((creat = local[t]) != null && creat.overlay == null)
					{
						if ( Game.checkCell(creat.posX / 20, creat.posY / 20, overlay, 2, 3, 4) )
						{
							// Adding 10 puts the overlay centre in the middle of the 20-pixel
							// cell.
							Overlay ov = Overlay.create(creat.posX + 10, creat.posY + 10, 4, 0);
							if (ov != null) creat.overlay = ov;
						}
					}
					local[t] = null;
					--count;
				}

			}	
			// The finished overlay keeps animating and removes itself through Overlay.advance().
			overlay = null;
		}
	}
	
	private Creature(Image image, int x, int y, int kind, int interval)
	{
		super(image, x, y, (kind >= 6) ? (Game.randomInt(0, 4) - 1) : 0,
				(kind >= 6) ? (Game.randomInt(0, 4) - 1) : 0, true,
				20, 20, 19);
		// Kinds 0 to 5 start at frame kind*3, so kind 2 uses frames 6, 7 and 8. Other kinds start
		// at a frame from Game.randomInt(18, 20).
		this.kind = kind;
		if (kind <= 5) {
			this.frame = kind * 3;
		} else {
			this.frame = Game.randomInt(18, 20);
		}
		setFrame(this.frame);
		persistent = true;
		this.interval = interval;
		elapsed = 0;
		// 2x2 hit box at the centre of the 20x20 frame.
		defineCollisionRectangle(9, 9, 2, 2);

	}
	
	/**
	 * Attaches this creature to the given {@link Actor} for the given number
	 * of ticks. If the actor is already occupied, the timer of its attached
	 * kind 0 creature is reset instead. For the countdown, see update().
	 */
	public final void attachTo(Actor actor, int timerValue)
	{
		if (actor.occupied == false)
		{
			++actor.occupantCount;
			actor.state = 5;
			holder = actor;
			attached = true;
			timer = timerValue;
			actor.occupants.addElement(this);
			actor.occupied = true;
		}
		
		else
		{
			int index = -1;
			for (int i = 0; i < actor.occupants.size(); ++i)
			{
				if (((Creature) actor.occupants.elementAt(i)).kind == 0)
				{
					index = i;
					break;
				}
			}
			if (index != -1)
			{
				Creature c = (Creature) actor.occupants.elementAt(index);
				// Refreshes the existing kind 0 occupant instead of adding a second one. With
				// counters[0] = 2 this gives 1125 + 750 + 24 = 1899 ticks.
				c.timer = 1125 + actor.counters[0] * 25 * 15 + 24;
			}
		}
	}
	
	public final void update()
	{
		if (kind >= 6) return;
		
		++elapsed;
		
		/*
		 * Count down while attached to an Actor.
		 */
		if (attached)
		{
			// While holder.phase is negative, every third tick is skipped, so the countdown runs
			// at two thirds speed.
			if (holder.phase >= 0 || Clock.ticks % 3 != 0) --timer;
			
			/*
			 * Remove from attached Actor instance.
			 */
			if (timer <= 0)
			{
				attached = false;
				
				// Only kind 0 resets the actor's state and occupied flag. Every kind leaves
				// occupants below.
				switch (kind)
				{
				/*
				 * Timer countdown on attached creature has ended.
				 */
				case 0:
				{
					/*
					 * Deactivate Bond and Counter.
					 */
					if (holder.occupied)
					{
						--holder.occupantCount;
						holder.state = 0;
						holder.occupied = false;
					}
					
					break;
				}
				
				}
				
				// detach from the holder
				holder.occupants.removeElement(this);
			}
		}
		
		/*
		 * If not currently a bonded creature, update frame on criteria:
		 */
		else if (elapsed >= interval)
		{
			// Cycles base, base+1, base+2 and back, for example 3, 4, 5, 3.
			if (frame % 3 == 2) frame -= 2;
			
			else ++frame;
			
			setFrame(frame);
			
			elapsed = 0;
		}
	}
	
	public final void onHit(int x, int y, Unit unit)
	{
		// destroy the unit unless it is tough
		if (!unit.tough) unit.removeFromWorld();
		
		Explosion.create(x, y, 2, 0, null);
		
		removeFromWorld();
	}
	
	public static Creature spawnRandom()
	{
		int r = Game.randomInt(0, 1001);
		
		int emptyBand = 100;
		if (Game.clock.player != null)
		{
			// With a weapon, the no-spawn band is armed*15 wide, capped at 110 from armed 7. With
			// armed 3, r above 955 returns null and 851 to 955 give kind 1. Without a weapon the
			// band is 100.
			emptyBand = (Game.clock.player.armed < 7) ? (Game.clock.player.armed * 15) : 110;			
		}
		
		int type = 1;
		if (r <= 250) {
			type = 0;
		} else if (r <= 450) {
			// While spares remain, the 251 to 450 band also yields kind 0.
			type = (Game.spares > 0) ? 0 : 2;
		} else if (r <= 650) {
			type = 3;
		} else if (r <= 750) {
			type = 5;
		} else if (r <= 850) {
			type = 4;
		} else if (r > 1000 - emptyBand) {
			return null;
		}
		Game.clock.pickRandomCell();
		byte tries = 0;
		// Eleven candidate cells are tried before giving up with null, each taken after a call to
		// Game.clock.pickRandomCell().
		while (true)
		{
			/* Is the cell already taken? */
			boolean matched = false;
			
			for (int i = 0; i < Game.wallsA.length; ++i)
			{
				// Walls and bonuses compare pixel positions and unit slots compare cell indices.
				// The cell must be free in all four lists.
				if (Game.wallsA[i] != null
						&& ((GameSprite) Game.wallsA[i]).posX == Game.clock.cellX * 20
						&& ((GameSprite) Game.wallsA[i]).posY == Game.clock.cellY * 20)
				{
					matched = true;
					break;
				}
			}
			
			for (int i = 0; matched == false && i < Game.wallsB.length; ++i)
			{
				if (Game.wallsB[i] != null
						&& ((GameSprite) Game.wallsB[i]).posX == Game.clock.cellX * 20
						&& ((GameSprite) Game.wallsB[i]).posY == Game.clock.cellY * 20)
				{
					matched = true;
					break;
				}
			}
			
			for (int i = 0; matched == false && i < Game.bonuses.size(); ++i)
			{
				Bonus bonus;
				if ((bonus = (Bonus) Game.bonuses.elementAt(i)) != null
						&& bonus.posX == Game.clock.cellX * 20
						&& bonus.posY == Game.clock.cellY * 20)
				{
					matched = true;
					break;
				}
			}
			
			for (int i = 0; matched == false && i < Game.unitSlots.length; ++i)
			{
				if (Game.unitSlots[i] == null) continue;
				
				if (Game.unitCellX[i] == Game.clock.cellX && Game.unitCellY[i] == Game.clock.cellY)
				{
					matched = true;
					break;
				}				
			}
			
			if (matched == false)
			{
				Creature c = new Creature(Game.creatureSheet, Game.clock.cellX * 20,
						Game.clock.cellY * 20, type, Game.randomInt(3, 6));
				// Overlays are added only at Game.tier 5 and above.
				if (Game.checkCell(Game.clock.cellX, Game.clock.cellY, null, 2, 3, 4) && Game.tier >= 5)
				{
					Overlay ov = Overlay.create(Game.clock.cellX * 20 + 10,
							Game.clock.cellY * 20 + 10, 4, 0);
					if (ov != null) c.overlay = ov;
				}
				return c;
			}
			
			else Game.clock.pickRandomCell();
			if (++tries <= 10)
			{
				continue;
			}
			
			return null;
		}
		
	}
	
	public static Creature createAt(int col, int row, int kind)
	{
		// Kinds 6 to 8 never receive an overlay.
		Creature creat = new Creature(Game.creatureSheet, col * 20,
				row * 20, kind, Game.randomInt(3, 6));
		if (Game.checkCell(col, row, null, 2, 3, 4) && kind != 6 && kind != 7 && kind != 8 && Game.tier >= 5)
		{
			Overlay ov = Overlay.create(col * 20 + 10,
					row * 20 + 10, 4, 0);
			if (ov != null) creat.overlay = ov;
		}
		return creat;
	}
	
	public final void placeOverlay()
	{
		if (overlay == null && Game.checkCell(posX / 20, posY / 20, null, 2, 3, 4) && Game.tier >= 5)
		{
			// Snaps to the cell before centring: posX 47 gives 40 + 10 = 50.
			Overlay ov = Overlay.create(posX / 20 * 20 + 10,
					posY / 20 * 20 + 10, 4, 0);
			if (ov != null) overlay = ov;
		}
	}
	
}
