/*
 * Plays short 100x100 sprite animations centred on a point. create returns null when Game.tier is
 * below 3 or the shared sheet fails to load. Each created overlay joins the static instances list
 * and a layer chosen by kind. Every advance call runs one step of a frame script: kind 5 runs
 * steps 0 to 7 and then removes itself. Kind 4 holds on step 2 until finish is called, then steps
 * back down and removes itself at step 5.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Overlay extends Sprite
{
	
	public static Vector instances = null;

	/**
	 * Current animation step.
	 */
	private int step = 0;
	private int kind = 0;
	
	/**
	 * <code>true</code> once finish() was called; lets a kind 4 overlay
	 * animate past step 2.
	 */
	private boolean finished = false;

	public static Overlay create(int centerX, int centerY, int kind, int progress)
	{
		/*
		 * Enforce Instance Repository.
		 */
		if (instances == null) instances = new Vector();
		
		Overlay ov = null;

		/*
		 * Dismiss request if graphics quality is too low.
		 */
		if (Game.tier >= 3)
		{
			/*
			 * Enforce global Asset Sheet Instance.
			 */
			if (Game.overlaySheet == null)
			{
				try
				{
					// OutOfMemoryError is rethrown as an Exception so one catch handles both; a
					// failed load lowers Game.tier by one, leaves the sheet null and makes this
					// call return null.
					try { Game.overlaySheet = Image.createImage("/overlays.png"); }
					catch (OutOfMemoryError oome) { throw new Exception(); }
				}
				catch (Exception exc) { if (Game.tier > 0) --Game.tier; }
			}
			
			if (Game.overlaySheet != null)
			{
				ov = new Overlay(Game.overlaySheet, centerX, centerY, kind, progress);
				instances.addElement(ov);
			}
		}
		return ov;
	}

	private Overlay(Image sheet, int centerX, int centerY, int kind, int progress)
	{
		super(sheet, 100, 100);
		// For kinds 4 and 5, a negative progress delays the start: with -3 the overlay turns
		// visible on the fourth advance call.
		step = progress;
		finished = false;
		// Kind of animation runs in this particular instance
		this.kind = kind;	

		// Hidden while the starting step is negative
		setVisible(step >= 0);
		/*
		 * Center by width/height of frame image.
		 */
		setPosition(centerX - (getWidth() / 2), centerY - (getHeight() / 2));
		switch (kind)
		{
		case 1: {setFrame(0); break; } 
		case 2: { setFrame(1); break; } 
		case 3: { setFrame(4); break; } 
		case 4: { setFrame(2); break; } 
		case 5: { setFrame(2); break; } 
		}
		// Kind 5 goes to layer slot 11, while every other kind uses slot 5.
		if (this.kind == 5)
		{
			Game.layers.insert(this,AppManager.findLayerIndex(Game.layers, 11));
		}
		else Game.layers.insert(this, AppManager.findLayerIndex(Game.layers, 5));
		
	}
	
	final void advance()
	{
		if (kind == 5)
		{
			switch (step)
			{
				case 0: { setVisible(true); setFrame(2); break; }
				case 1: { setFrame(3); break; }
				case 2: { setFrame(4); break; }
				case 3: { setFrame(4); break; }
				case 4: { setFrame(4); break; }
				case 5: { setFrame(3); break; }
				case 6: { setFrame(2); break; }
				case 7: { remove(); break; }
			}
		}
		else if (kind == 4)
		{
			switch (step)
			{
				case 0: { setVisible(true); setFrame(2); break; }
				case 1: { setFrame(3); break; }
				case 2: { setFrame(4); break; }
				case 3: { setFrame(3); break; }
				case 4: { setFrame(2); break; }
				case 5: { remove(); break; }
			}
		}
		
		if (kind == 5) ++step;
		else if (kind == 4 && (step < 2 || finished)) ++step;
	}
	
	final void finish()
	{
		finished = true;
	}

	public final void remove()
	{
		Game.layers.remove(this);
		instances.removeElement(this);
	}

}
