import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A tank on the move: the player's, and the base of MapUnit. It keeps a companion marker sprite,
 * its health, ammunition and the power-ups attached to it, and its index in unitGrid.
 */
public class Actor extends AnimatedSprite
{
  // [col][row] -> index in Game.units, -1 for an empty cell
  public static int[][] unitGrid = null;

  public Sprite sprite;
  public char[] frameTable = new char[7];
  public Object linkedObject;
  public long lastSeen = 0L;
  public int frameIndex = 0;
  public int baseSpeed = 4;
  public boolean armored = false;
  public boolean fast = false;
  public int kind = 0;
  public int special = 0;
  public int health = 5;
  public int maxHealth = 5;
  public int[] ammo = new int[17];
  public int cooldown = 0;
  public int actorType = 0;
  public boolean occupied = false;
  public int occupantCount = 0;
  public int state = 0;
  public Vector occupants = new Vector();
  public int[] counters = new int[1];
  public int phase = 0;
  public int armed = 0;				// weapon level
  public int range = 6;				// air-strike range in cells
  public int gold = 0;
  public boolean heroDown = false;
  public boolean selected = false;
  private int reload = 0;

  public Actor(Image image, int x, int y, int offsetX, int offsetY, boolean persistent, int width, int height, int zOrder, Image markerImage, int actorType)
  {
    super(image, x, y, offsetX, offsetY, persistent, width, height, zOrder);
    this.actorType = actorType;
    this.sprite = new Sprite(markerImage, 24, 24);
    this.sprite.setPosition(getX(), getY());
    Game.layers.insert(this.sprite, AppManager.findLayerIndex(Game.layers, 8));
  }

  protected void addToWorld()
  {
    Game.layers.insert(this, AppManager.findLayerIndex(Game.layers, 6));
    Game.units.addElement(this);
  }

  protected void removeFromWorld()
  {
    Game.layers.remove(this);
    if (this.sprite != null)
      Game.layers.remove(this.sprite);
    Game.units.removeElement(this);
    rebuildGrid();
  }

  // indices shift when an actor leaves, so the grid is filled again from Game.units
  public static void rebuildGrid()
  {
    if (unitGrid == null)
      return;
    for (int c = 0; c < unitGrid.length; c++)
      for (int r = 0; r < unitGrid[c].length; r++)
        unitGrid[c][r] = -1;
    for (int i = 0; i < Game.units.size(); i++) {
      Actor a = (Actor) Game.units.elementAt(i);
      int c = (a.posX + 10) / 20;
      int r = (a.posY + 10) / 20;
      if (c >= 0 && r >= 0 && c < unitGrid.length && r < unitGrid[c].length)
        unitGrid[c][r] = i;
    }
  }

  public void setBounds(int health, int maxHealth, int phase, int armed, int a, int b)
  {
    this.health = health;
    this.maxHealth = maxHealth;
    this.phase = phase;
    this.armed = armed;
    this.frameTable[0] = (char) a;
    this.frameTable[1] = (char) b;
  }

  public void setHealth(int health)
  {
    this.health = health;
  }

  public void setRange(int range)
  {
    this.range = range;
  }

  public int getLevel()
  {
    return Game.level > 0 ? Game.level : 1;
  }

  // a cell taken by another actor, a tank or a blocker
  protected boolean isBlocked(int col, int row)
  {
    for (int i = 0; i < Game.units.size(); i++) {
      Actor a = (Actor) Game.units.elementAt(i);
      if (a != this && a.isAtCell(col, row))
        return true;
    }
    return (Tank.occupancy != null && Tank.occupancy[col][row] != -1)
        || (Blocker.blockGrid != null && Blocker.blockGrid[col][row] != -1);
  }

  public void update()
  {
    if (this.reload > 0)
      this.reload -= 1;
    if (this.cooldown > 0)
      this.cooldown -= 1;
    super.update();
    this.sprite.setPosition(getX(), getY());
  }

  public void fire()
  {
    if (this.reload > 0)
      return;
    this.reload = 20;
    tryShoot(1, 1);
  }

  // the armored class lobs its shell over walls, the others fire a heavy shell
  public void fireHeavy()
  {
    if (this.reload > 0)
      return;
    this.reload = 40;
    if (this.armored)
      Unit.spawnUnit(this.posX, this.posY, 2, 7, 4, this.direction, this, false, true);
    else
      tryShoot(2, 2);
  }

  public void onHit(int x, int y, Unit unit)
  {
    super.onHit(x, y, unit);
    onCollide(x, y, unit);
  }

  // a shell strikes: it is spent unless tough, and its health is the damage
  public void onCollide(int x, int y, Unit unit)
  {
    if (!unit.tough)
      unit.removeFromWorld();
    Explosion.create(x, y, 0, 0, unit.owner);
    takeBlast(unit.health, unit.owner, x, y);
  }

  public void takeBlast(int damage, GameSprite owner, int x, int y)
  {
    // a piercing blast may already have taken health to 0; only an actor that has left is spared
    if (damage <= 0 || !Game.units.contains(this))
      return;
    this.health -= damage;
    if (this.health > 0)
      return;
    this.health = 0;
    Actor player = Game.clock.player;
    if (owner == player && player != this && this.friendly != player.friendly)
      player.kills += 1;
    Debris.create(this, this.kind % 6);
    Explosion.create(this.posX, this.posY, 2, 0, null);
    Game.clock.shakeFrames = 10;
    Game.clock.shakeAmount = 6;
    if (this == player) {
      this.heroDown = true;
      Game.clock.playerHidden = true;
    }
    removeFromWorld();
  }
}
