/*
 * Flies a sprite diagonally up and to the right across a target, with a ground shadow. Positions
 * are kept in tenths of a pixel. Each update moves the sprite 15 units right and 15 up, draws it
 * raised through Wanderer's screen offset and draws the shadow at ground position. It tests for a
 * hit whenever the path crosses a 20-pixel column boundary. The missile registers itself as
 * Game.clock.missile and removes itself once it passes the top of the map or the clock goes
 * inactive.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Missile extends GameSprite
{
  private int damage = 0;

  private int scaledX = 0;
  private int scaledY = 0;

  private int prevScaledX = 0;

  private int range = 50;

  private GameSprite source;
  private Sprite shadowSprite;
  private int targetX;
  private int targetY;
  private int spare;

  public Missile(Image image, int targetX, int targetY, int damage, int range, GameSprite source)
  {
    super(image, targetX - 300, targetY + 300, 0, 0, true, 84, 84, 1);

    this.source = source;

    // Start far enough down-left of the target to fly in diagonally
    int start = targetX > Game.mapRows * 20 - targetY ? targetX : Game.mapRows * 20 - targetY;
    // Example: if mapRows*20 is 400 and the target is (100, 300), both candidates are 100, so
    // start is raised to 150 and the missile begins at (-500, 4500) in scaled units.
    if (start < 150) start = 150;

    this.scaledX = (targetX - start);
    this.scaledY = (targetY + start);
    this.scaledX *= 10;
    this.scaledY *= 10;

    setPosition(this.scaledX / 10 - 32 + Wanderer.toScreenX(this.scaledX / 10 - 32), this.scaledY / 10 - 32 + Wanderer.toScreenY(this.scaledY / 10 - 32));
    setFrame(0);
    this.damage = damage;

    this.spare = 0;

    this.targetX = targetX;
    this.targetY = targetY;
    this.range = range;

    this.shadowSprite = new Sprite(image, 84, 84);
    this.shadowSprite.setPosition(this.scaledX / 10 - 32, this.scaledY / 10 - 32);
    this.shadowSprite.setFrame(1);

    Game.layers.insert(this.shadowSprite, AppManager.findLayerIndex(Game.layers, 13));

    Game.clock.missile = this;
  }

  public final void update()
  {
    this.prevScaledX = this.scaledX;

    this.scaledX += 15;
    this.scaledY -= 15;

    setPosition(this.scaledX / 10 - 32 + Wanderer.toScreenX(this.scaledX / 10 - 32), this.scaledY / 10 - 32 + Wanderer.toScreenY(this.scaledY / 10 - 32));
    this.shadowSprite.setPosition(this.scaledX / 10 - 32, this.scaledY / 10 - 32);

    // The hit test runs only when scaledX/200 changes, about once every 13 or 14 updates. It uses
    // a square centred 40 pixels right of and 40 above the target, with half-width range on each
    // axis.
    if (this.prevScaledX / 200 != this.scaledX / 200) {
      if (Math.abs(this.scaledX / 10 - this.targetX - 40) <= this.range)
      {
        if (Math.abs(this.scaledY / 10 - this.targetY + 40) <= this.range) {
          // A damage of 0 falls back to 10.
          int damage = this.damage == 0 ? 10 : this.damage;

          int kind = Effects.levelOf(this.source);
          Effects.spawn(this.scaledX / 10 - 40, this.scaledY / 10 + 40, kind, damage, 0, true, false, false, this.source);

          Game.clock.shakeFrames = 15;
          Game.clock.shakeAmount = 10;
        }
      }
    }
    if (this.scaledY / 10 < -100) {
      Game.clock.active = false;
    }
    if (!Game.clock.active)
      removeFromWorld();
  }

  protected final void addToWorld()
  {
    Game.layers.insert(this, AppManager.findLayerIndex(Game.layers, 14));
  }

  protected final void removeFromWorld() {
    super.removeFromWorld();
    Game.layers.remove(this);
    Game.layers.remove(this.shadowSprite);

    Game.clock.missile = null;
  }
}
